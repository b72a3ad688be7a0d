/*
 * Tests the login window, the cache clearing and the status bar against one running program,
 * logging in through its Swing components. The first test by name order is the only one that
 * starts logged out. It fails one login, then logs in with the remember box ticked and reads back
 * the stored credentials. The later tests reuse that login through loggedIn and log in only if no
 * main window is built yet.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.drasatia.studio.Credentials;

/**
 * Logging in, clearing the cache, the status bar.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    /**
     * The class rule gives the run its own home folder, which RunningStudio.start keeps because
     * the folder is not named "test-home". The userinfo.xml read below therefore belongs to this
     * run.
     */
    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void setHome() {
        System.setProperty("user.home", HOME.getRoot().getPath());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndTheRightOneLogsInAndIsRemembered() throws Exception {
        final RunningStudio studio = RunningStudio.start();
        // The login container is captured first because a successful login replaces the main
        // view's component.
        final Container login = onEdt(() -> (Container) studio.studio().getMainView().getComponent());
        studio.logIn("jane", "wrong");
        // The error label is searched in the captured login container and polled, since the login
        // attempt completes asynchronously.
        waitFor(() -> !findAll(login, JLabel.class, l -> "Wrong user name or password".equals(l.getText())).isEmpty());

        onEdt(() -> {
            // Ticking the box found by its component name makes the next login store the
            // credentials that are read back at the end of this test.
            find(login, JCheckBox.class, b -> "com.drasatia.studio.core.LoginUI.remember".equals(b.getName()))
                    .setSelected(true);
            return null;
        });
        studio.logIn("jane", "jane");
        waitFor(() -> studio.studio().getContentStudioRootUI() != null);

        Metadata metadata = studio.studio().getMetadata();
        // Logging in loads the metadata, so its content descriptors, states and owner publication
        // must already be present.
        assertFalse(metadata.getAllContentDescriptors().isEmpty());
        assertFalse(metadata.getAllStates().isEmpty());
        assertNotNull(metadata.getOwnerPublication());
        onEdt(() -> {
            assertTrue(studio.studio().getMainView().getComponent() instanceof ContentStudioRootUI);
            assertNotNull(studio.studio().getMainView().getMenuBar());
            return null;
        });
        // The credentials file sits one level above the user's local storage directory.
        File root = studio.studio().getContext().getLocalStorage().getDirectory().getParentFile();
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(new File(root, "userinfo.xml")))) {
            // The stored password is a char array, so it is turned into a string before it is
            // compared.
            assertEquals("jane", new String(((Credentials) decoder.readObject()).getPassword()));
        }
    }

    @Test
    public void clearCacheReloadsTheMetadata() throws Exception {
        final RunningStudio studio = loggedIn();
        final Metadata metadata = studio.studio().getMetadata();
        // Only the object's identity matters. The wait below passes once the metadata returns a
        // different collection object, even one with equal contents.
        final Object contentTypes = metadata.getAllContentDescriptors();
        onEdt(() -> {
            for (JMenuItem item : menuItems(studio.studio().getMainView().getMenuBar())) {
                // The menu item is matched by its action's class name, because its text is not
                // checked.
                if (item.getAction() != null && item.getAction().getClass().getSimpleName().equals("ClearCacheAction")) {
                    item.doClick();
                }
            }
            return null;
        });
        waitFor(() -> metadata.getAllContentDescriptors() != contentTypes);
        assertFalse(metadata.getAllContentDescriptors().isEmpty());
    }

    @Test
    public void theStatusBarShowsUserPublicationHostAndTimeZone() throws Exception {
        final RunningStudio studio = loggedIn();
        final TimeZone zone = TimeZone.getDefault();
        // The time zone label is the zone's short name for whether daylight time is in effect now:
        // the daylight name in summer, the standard name otherwise.
        final List<String> expected = Arrays.asList("Jane Doe (jane)", "Demo",
                "localhost:" + studio.serviceURI().getPort(),
                zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT));
        waitFor(() -> {
            List<String> texts = new ArrayList<String>();
            for (JLabel label : findAll(studio.studio().getMainView().getStatusBar(), JLabel.class, l -> true)) {
                texts.add(label.getText());
            }
            // The status bar fills asynchronously, so the test polls for it. containsAll ignores
            // the labels' order and any extra labels.
            return texts.containsAll(expected);
        });
    }

    private static RunningStudio loggedIn() throws Exception {
        RunningStudio studio = RunningStudio.start();
        // The test logs in only when no main window exists, so it never tries to log in again
        // while already logged in.
        return onEdt(() -> studio.studio().getContentStudioRootUI() != null) ? studio : RunningStudio.loggedIn("jane", "jane");
    }

    private static List<JMenuItem> menuItems(JMenuBar pMenuBar) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        for (int i = 0; i < pMenuBar.getMenuCount(); i++) {
            for (Component item : pMenuBar.getMenu(i).getMenuComponents()) {
                // JMenu is itself a JMenuItem, so submenus are excluded here. Their own items are
                // not searched, so only the top-level items of each menu are collected.
                if (item instanceof JMenuItem && !(item instanceof JMenu)) {
                    items.add((JMenuItem) item);
                }
            }
        }
        return items;
    }
}
