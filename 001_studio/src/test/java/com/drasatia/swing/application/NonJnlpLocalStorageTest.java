/*
 * Checks that NonJnlpLocalStorage saves, loads and deletes files in whichever directory was set
 * last, so switching to a subdirectory and back changes which files are visible.
 */
package com.drasatia.swing.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.LocalStorage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NonJnlpLocalStorageTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * ContentStudio moves the storage into a per-user subdirectory at login and back out at logout.
     */
    @Test
    public void keepsFilesInTheDirectoryOfTheUser() throws Exception {
        // An empty anonymous ApplicationContext is enough here; the directory set next decides
        // where files go.
        final LocalStorage storage = new NonJnlpLocalStorage(new ApplicationContext() {
        });
        storage.setDirectory(mFolder.getRoot());
        storage.setDirectory(new File(storage.getDirectory(), "user"));

        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("toggleDockAction", Boolean.TRUE);
        // The map is written as default.xml under the user subdirectory and read back as an equal
        // map.
        storage.save(values, "default.xml");

        assertTrue(new File(mFolder.getRoot(), "user/default.xml").isFile());
        assertEquals(values, storage.load("default.xml"));

        storage.setDirectory(storage.getDirectory().getParentFile());
        // The parent directory has no default.xml of its own, so load returns null instead of the
        // user's file.
        assertNull(storage.load("default.xml"));

        storage.setDirectory(new File(mFolder.getRoot(), "user"));
        // deleteFile reports success and removes the file from the user subdirectory.
        assertTrue(storage.deleteFile("default.xml"));
        assertFalse(new File(mFolder.getRoot(), "user/default.xml").exists());
    }
}
