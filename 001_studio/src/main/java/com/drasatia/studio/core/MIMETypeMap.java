/*
 * Resolves a file name's MIME type from its extension. Types registered through addMIMEType are
 * tried first, then the JDK's URLConnection name guess, then a JavaBeans Activation
 * MimetypesFileTypeMap.
 */
package com.drasatia.studio.core;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.Validate;

public class MIMETypeMap extends FileTypeMap {
    // TODO: We might consider extending the SystemFileTypeMap to list
    // extensions on the disk under mime.types etc.

    private final Map<String, String> mFileTypeMap = new HashMap<String, String>();
    private final MimetypesFileTypeMap mActivationFileTypeMap = new MimetypesFileTypeMap();

    /**
     * The first registration for an extension wins; later ones are silently ignored. Lookup
     * compares extensions exactly, so "PDF" and "pdf" are different keys.
     */
    public void addMIMEType(final String pExtension, final String pMIMEType) {
        Validate.notEmpty(pExtension,
                "You may not have an empty extension");
        Validate.notEmpty(pMIMEType, "You may not have a empty mime-type");
        if (!mFileTypeMap.containsKey(pExtension)) {
            mFileTypeMap.put(pExtension, pMIMEType);
        }
    }

    @Override
    public String getContentType(File pFile) {
        return getContentType(pFile.getName());
    }

    @Override
    public synchronized String getContentType(String pFilename) {
        String extension = FilenameUtils.getExtension(pFilename);
        String mimeType = mFileTypeMap.get(extension);

        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(pFilename);
        }

        if (mimeType == null) {
            // MimetypesFileTypeMap falls back to application/octet-stream for unknown names, so
            // this last step returns a value even for unknown extensions.
            mimeType = mActivationFileTypeMap.getContentType(pFilename);
        }

        return mimeType;
    }
}
