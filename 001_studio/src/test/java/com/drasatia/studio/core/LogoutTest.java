/*
 * Tests that quitting keeps the user's workspace and that logging out and quitting wipes the
 * stored login, running both steps in one JVM with the program's exit stopped. The security
 * manager installed in setUp throws from checkExit only while exit() has raised sExiting and only
 * on the event dispatch thread. exit() clicks an action and catches that exception, which onEdt
 * carries back to the test thread, and checks that the status was 0. Name order makes step1 run
 * before step2, and step2 reuses the login step1 left.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.security.Permission;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.drasatia.studio.core.editors.ContentEditorPlaceHolder;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.core.search.SearchDialog;

/**
 * The workspace saved at quitting and restored at the next login; log out and quit.
 * The program's exit (Runtime.exit on the event dispatch thread) is stopped there, so that the test
 * can log in again and look at what the exit left. Both run in one program, the workspace first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogoutTest {

    /**
     * The class rule creates this folder before setUp and deletes it after the last test. Because
     * its name is not "test-home", RunningStudio.start leaves it as the home, so the saved session
     * files belong to this run only.
     */
    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    /**
     * True only while exit() is clicking its action, so exits at any other time are not blocked.
     * It is volatile because the event dispatch thread reads it and the test thread writes it.
     */
    private static volatile boolean sExiting;

    /**
     * The status that checkExit recorded. exit() clears it to null first, so a value left from an
     * earlier exit cannot satisfy the check.
     */
    private static volatile Integer sExitStatus;

    @BeforeClass
    public static void setUp() {
        // This has to be set before RunningStudio.start reads user.home, and both tests call start
        // only after setUp.
        System.setProperty("user.home", HOME.getRoot().getPath());
        // checkPermission does nothing, so every permission other than exit passes. checkExit lets
        // an exit go through unless both conditions below hold.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission pPermission) {
            }

            @Override
            public void checkExit(int pStatus) {
                if (sExiting && SwingUtilities.isEventDispatchThread()) {
                    sExitStatus = pStatus;
                    // The exception is thrown inside Runtime.exit, passes up through the action's
                    // doClick and out of the onEdt callable. onEdt then rethrows it on the test
                    // thread.
                    throw new SecurityException("exit " + pStatus);
                }
            }
        });
    }

    @Test
    public void step1TheWorkspaceIsSavedAtQuittingAndRestoredAtTheNextLogin() throws Exception {
        final RunningStudio studio = logInRemembered();
        // The second URI is expected to open as a ContentEditorPlaceHolder, as the check below
        // shows, so the saved workspace holds both a real editor and a placeholder.
        final URI story = studio.serviceURI().resolve("drasatia/content/story-1");
        final URI missing = studio.serviceURI().resolve("drasatia/content/story-missing");
        onEdt(() -> {
            ContentStudioRootUI root = studio.studio().getContentStudioRootUI();
            root.getEditorsAreaUI().open(story, null);
            root.getEditorsAreaUI().open(missing, null);
            searchField(root).setText("concert");
            studio.studio().show(new SearchDialog(root.getLeftUI().getSearchUI().getConfigurationUI().getQuery(), null));
            // The throwaway menu item is bound to the clipboard toggle action, so its click fires
            // the action and flips the action's SELECTED_KEY value, which is read again after the
            // next login.
            new JCheckBoxMenuItem(root.getLeftUI().getToggleClipboardAction()).doClick();
            return null;
        });
        // Editors open asynchronously, so the test polls until both are open instead of checking
        // at once.
        waitFor(() -> isOpen(studio, story) && isOpen(studio, missing));
        assertTrue(onEdt(() -> studio.studio().getContentStudioRootUI().getEditorsAreaUI()
                .getContentEditorFor(missing) instanceof ContentEditorPlaceHolder));

        // exit() fails unless the quit reaches Runtime.exit with status 0.
        exit(studio.studio().getQuitAction());
        assertFalse(searchDialogShowing());
        // start returns the instance that already exists without waiting again. The studio
        // variable still refers to the same running program, so its result is discarded.
        logInRemembered();

        // Only the real story is awaited after the restore. The search dialog must reappear from
        // the saved session as well.
        waitFor(() -> isOpen(studio, story) && searchDialogShowing());
        onEdt(() -> {
            ContentStudioRootUI root = studio.studio().getContentStudioRootUI();
            assertEquals("concert", searchField(root).getText());
            assertEquals(Boolean.FALSE, root.getLeftUI().getToggleClipboardAction().getValue(Action.SELECTED_KEY));
            return null;
        });
    }

    @Test
    public void step2LogOutAndQuitSavesTheSessionForgetsThePasswordClearsTheCacheAndEnds() throws Exception {
        RunningStudio studio = RunningStudio.start();
        // When this step runs after step1 the user is already logged in. A null root UI means the
        // login window is showing, so the test logs in first.
        if (!onEdt(() -> studio().getContentStudioRootUI() != null)) {
            studio = logInRemembered();
        }
        File userDirectory = studio.studio().getContext().getLocalStorage().getDirectory();
        File session = new File(userDirectory, "rootui.session.xml");
        // Deleting the session file first means its existence afterwards proves that
        // log-out-and-quit wrote it.
        session.delete();

        exit(studio.studio().getLogOutAndQuitAction());
        assertFalse(studio.studio().getMainFrame().isDisplayable());
        assertTrue(session.isFile());
        // The stored user is read back after the exit. Both a null name and a null password mean
        // the remembered login was dropped.
        User stored = User.restore();
        assertNull(stored.getPassword());
        assertNull(stored.getUserName());
        // The cache directory is looked up for the same user name and password the tests log in
        // with.
        assertFalse(new File(studio.studio().getCacheDirectory(new User("jane", "jane".toCharArray())),
                "persistent.ser").exists());
    }

    private static ContentStudio studio() {
        return ContentStudio.getInstance();
    }

    private static RunningStudio logInRemembered() throws Exception {
        RunningStudio studio = RunningStudio.start();
        onEdt(() -> {
            // The remember box is found by its component name and ticked before the login, so this
            // login is one the program remembers.
            find((Container) studio().getMainView().getComponent(), JCheckBox.class,
                    b -> "com.drasatia.studio.core.LoginUI.remember".equals(b.getName())).setSelected(true);
            return null;
        });
        return RunningStudio.loggedIn("jane", "jane");
    }

    /** Runs the exit action as its menu item does; the program reaches its end (Runtime.exit). */
    private static void exit(final Action pAction) throws Exception {
        sExitStatus = null;
        sExiting = true;
        try {
            onEdt(() -> {
                // A fresh menu item bound to the action makes doClick deliver the ActionEvent that
                // the real menu item would.
                new JMenuItem(pAction).doClick();
                return null;
            });
            // This is reached only if the click returned without Runtime.exit being called. The
            // AssertionError it throws is not the SecurityException caught below, so it fails the
            // test.
            fail("the program did not exit");
        } catch (SecurityException e) {
            assertEquals(Integer.valueOf(0), sExitStatus);
        } finally {
            // Clearing the flag in finally keeps later exits unblocked, even when the click
            // failed.
            sExiting = false;
        }
    }

    private static JTextField searchField(ContentStudioRootUI pRoot) {
        // The search field is the text field whose "JTextField.variant" client property is
        // "search".
        return find(pRoot.getLeftUI().getSearchUI().getRootComponent(), JTextField.class,
                f -> "search".equals(f.getClientProperty("JTextField.variant")));
    }

    private static boolean isOpen(RunningStudio pStudio, URI pContent) {
        for (ContentEditor editor : pStudio.studio().getContentStudioRootUI().getEditorsAreaUI().getContentEditors()) {
            // An editor's resource handle can be null, so it is checked before its URI is
            // compared.
            if (editor.getResourceHandle() != null && pContent.equals(editor.getResourceHandle().getURI())) {
                return true;
            }
        }
        return false;
    }

    private static boolean searchDialogShowing() {
        // Every window in the JVM is scanned, so a search dialog counts whatever window owns it.
        for (Window window : Window.getWindows()) {
            if (window instanceof SearchDialog && window.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
