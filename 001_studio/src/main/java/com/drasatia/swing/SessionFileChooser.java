package com.drasatia.swing;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

/**
 * A file chooser that starts in the directory last chosen from under the same key, in this or an
 * earlier session (kept in the user's preferences).
 */
public class SessionFileChooser extends JFileChooser {

    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(SessionFileChooser.class);

    private final String mKey;

    public SessionFileChooser(String pKey) {
        this(pKey, null);
    }

    /**
     * @param pDefaultDirectory the directory to start in the first time, or null for the user's.
     */
    public SessionFileChooser(String pKey, File pDefaultDirectory) {
        mKey = pKey;
        final String directory = PREFERENCES.get(pKey, null);
        // A stored directory is used only while it still exists as a directory; otherwise the
        // default is used.
        setCurrentDirectory(directory != null && new File(directory).isDirectory() ? new File(directory)
                : pDefaultDirectory);
    }

    @Override
    public void approveSelection() {
        if (getCurrentDirectory() != null) {
            // Stored only on approval, so cancelling keeps the directory remembered before.
            PREFERENCES.put(mKey, getCurrentDirectory().getAbsolutePath());
        }
        super.approveSelection();
    }
}
