package com.drasatia.swing.application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.LocalStorage;

/**
 * Local storage kept as plain files in {@link #getDirectory()}, also when the application runs under
 * Java Web Start (where BSAF would use the JNLP persistence service). Changing the directory, e.g.
 * to a per-user subdirectory, takes effect at once. A file that cannot be read loads as null.
 */
public class NonJnlpLocalStorage extends LocalStorage {

    public NonJnlpLocalStorage(ApplicationContext pContext) {
        super(pContext);
    }

    @Override
    public InputStream openInputFile(String pFileName) throws IOException {
        // getDirectory is read on every call, so a changed directory applies to the next file
        // opened; a missing file throws FileNotFoundException.
        return new BufferedInputStream(new FileInputStream(getFile(pFileName)));
    }

    @Override
    public OutputStream openOutputFile(String pFileName, boolean pAppend) throws IOException {
        final File file = getFile(pFileName);
        final File directory = file.getParentFile();
        // Directories are created only when writing; an IOException is thrown if they cannot be
        // made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create directory " + directory);
        }
        return new BufferedOutputStream(new FileOutputStream(file, pAppend));
    }

    @Override
    public boolean deleteFile(String pFileName) throws IOException {
        // Returns false, not an exception, when the file is missing or cannot be deleted.
        return getFile(pFileName).delete();
    }

    private File getFile(String pFileName) {
        if (pFileName == null) {
            // Rejected here with a clear message instead of the NullPointerException that File
            // would throw.
            throw new IllegalArgumentException("null file name");
        }
        return new File(getDirectory(), pFileName);
    }
}
