/*
 * Drives the running program, logged in once for the whole class, through the jobs that show web
 * pages: the editor preview, the home tab's pinned web tabs, and the help menu. Each test finds
 * Swing components by type and predicate with RunningStudio.find and findAll, and touches Swing
 * only inside onEdt. Results are awaited with waitFor, or with waitForPage, which polls the page
 * text through the browser component's own JavaScript call. All tests share one session, so
 * anything one test leaves behind, such as an open editor, a pinned tab or the JNLP stub, is still
 * there for the next.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.preview.RefreshPreviewAction;
import com.drasatia.studio.core.editors.tab.EditorContainerTabbedPane;

/** The jobs that show web pages in the program's JavaFX browser component. */
public class WebPagesTest {

    /**
     * Shared by every test in the class and set once in logIn.
     */
    private static RunningStudio sStudio;

    @BeforeClass
    public static void logIn() throws Exception {
        sStudio = RunningStudio.loggedIn("jane", "jane");
        // An existing status bar is taken as the sign that the main view is built.
        waitFor(() -> sStudio.studio().getMainView().getStatusBar() != null);
    }

    @Test
    public void thePreviewShowsTheItemAsEditedAtTheChosenDeviceAndTimeInItsTabAndDock() throws Exception {
        // Opens the item through the editor container on the event thread. The lambda returns null
        // because onEdt needs a value.
        onEdt(() -> {
            sStudio.studio().getContentEditorContainer().open(sStudio.serviceURI().resolve("drasatia/content/story-4"), null);
            return null;
        });
        // The test waits outside the event thread and only then fetches the editor, so the lookup
        // finds one that is already showing.
        waitFor(() -> !findAll(frame(), AbstractContentEditor.class, e -> e.isShowing()).isEmpty());
        AbstractContentEditor editor = onEdt(() -> find(frame(), AbstractContentEditor.class, e -> e.isShowing()));
        editTitle(editor, "New concert hall opens tonight");
        onEdt(() -> click(find(editor, AbstractButton.class, b -> "Preview".equals(b.getText()))));
        JComponent browser = onEdt(() -> find(editor, JComponent.class, c -> c instanceof BrowserComponent && c.isShowing()));
        // The preview must show the edited but unsaved title, so the browser text is matched
        // against the new title.
        waitForPage(browser, "New concert hall opens tonight");

        // The device radio buttons carry no text. The second of them (index 1) must narrow the
        // preview until its container prefers a width of 768.
        onEdt(() -> click(findAll(editor, JRadioButton.class, r -> r.getText().isEmpty()).get(1)));
        waitFor(() -> browser.getParent().getPreferredSize().width == 768);

        // The time-control button is found by its action's class name, because it has no text to
        // match.
        onEdt(() -> click(find(editor, AbstractButton.class, b -> b.getAction() != null
                && b.getAction().getClass().getSimpleName().equals("EnableTimeControlAction"))));
        onEdt(() -> {
            // Index 4 of the day list must lead to a page showing "As at" followed by tomorrow's
            // date in yyyy-MM-dd form and then "T", which is the form LocalDate plus a time takes.
            find(editor, JComboBox.class, c -> c.getSelectedItem() != null
                    && c.getSelectedItem().getClass().getSimpleName().equals("PreviewDay")).setSelectedIndex(4);
            return null;
        });
        waitForPage(browser, "As at " + LocalDate.now().plusDays(1) + "T");

        // Menu 2 of the menu bar holds the item bound to the preview dock's toggle action.
        // Clicking it moves the browser into another window, which the next wait detects.
        JMenuItem dock = onEdt(() -> find(menu(2), JMenuItem.class,
                i -> i.getAction() == sStudio.studio().getPreviewDockPanel().getToggleAction()));
        onEdt(() -> click(dock));
        waitFor(() -> SwingUtilities.getWindowAncestor(browser) != frame());
        editTitle(editor, "New concert hall opens in spring");
        // Once the preview is docked, it is refreshed through the RefreshPreviewAction button in
        // its own window before the new title is looked for.
        onEdt(() -> click(find(SwingUtilities.getWindowAncestor(browser), AbstractButton.class,
                b -> b.getAction() instanceof RefreshPreviewAction)));
        waitForPage(browser, "New concert hall opens in spring");
        // Toggles the dock off again, leaving the shared session with the preview back in place.
        onEdt(() -> click(dock));
    }

    @Test
    public void theHomeTabShowsTheDashboardAndScriptsPinWebTabs() throws Exception {
        // Pinned tab 0 is the home tab, which shows the dashboard.
        EditorContainerTabbedPane tabs = onEdt(() -> {
            EditorContainerTabbedPane pane = find(frame(), EditorContainerTabbedPane.class, t -> true);
            pane.setSelectedPinTabIndex(0);
            return pane;
        });
        waitForPage(visibleBrowser(tabs), "Welcome, Jane Doe.");

        // A script run through the program's script engine opens another pinned web tab. The
        // pinned tab count is expected to be 2 afterwards.
        onEdt(() -> sStudio.studio().getScriptEngineManager().getEngine()
                .eval("jsStudioContext.createTab('studio/third-party-licenses.html', 'Licences', '')", "test"));
        assertEquals(2, tabs.getPinnedTabCount());
        waitForPage(visibleBrowser(tabs), "Third-party licences");
        // The pin button with index 0 brings the home tab back.
        onEdt(() -> click(find(tabs, AbstractButton.class, b -> tabs.getPinButtonIndex(b) == 0)));
        waitForPage(visibleBrowser(tabs), "Welcome, Jane Doe.");
    }

    @Test
    public void theHelpMenuHandsItsLinksToTheDesktopBrowserAndShowsTheLicencesAndAbout() throws Exception {
        // A copy-on-write list, because the stub's showDocument may be called on another thread
        // while the test reads from and removes from it.
        final List<URL> browsed = new CopyOnWriteArrayList<URL>();
        System.setProperty("com.drasatia.studio.preview.jnlp", "true");
        // Every lookup, whatever name is asked for, returns a BasicService that records each shown
        // URL instead of opening a browser, so the test can compare the addresses handed over.
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            public Object lookup(String pName) {
                return new BasicService() {
                    public URL getCodeBase() {
                        return null;
                    }

                    public boolean isOffline() {
                        return true;
                    }

                    public boolean showDocument(URL pURL) {
                        return browsed.add(pURL);
                    }

                    public boolean isWebBrowserSupported() {
                        return true;
                    }
                };
            }

            public String[] getServiceNames() {
                return new String[] { "javax.jnlp.BasicService" };
            }
        });
        // Each link item must hand over exactly the address the resource map holds under
        // name.Task.uri. Removing the entry leaves the list empty for the next round.
        for (String link : new String[] { "help", "online", "technet" }) {
            onEdt(() -> click(helpItem(link)));
            waitFor(() -> !browsed.isEmpty());
            assertEquals(text(link + ".Task.uri"), browsed.remove(0).toString());
        }

        JMenuItem licences = onEdt(() -> helpItem("thirdPartyLicense"));
        // The click is queued rather than run through onEdt, so a dialog it opens cannot hold up
        // the test thread.
        SwingUtilities.invokeLater(licences::doClick);
        waitFor(() -> !findAll(frame(), JDialog.class, d -> d.isShowing()).isEmpty());
        JDialog dialog = onEdt(() -> find(frame(), JDialog.class, d -> d.isShowing()));
        // The licences page is recognised by one library name it lists.
        waitForPage(onEdt(() -> find(dialog, JComponent.class, c -> c instanceof BrowserComponent)), "HTTPCache4j");
        // The licences dialog is disposed first, so afterwards the only showing dialog is the
        // About box.
        onEdt(() -> {
            dialog.dispose();
            return click(helpItem("about"));
        });
        JDialog about = onEdt(() -> find(frame(), JDialog.class, d -> d.isShowing()));
        assertEquals("About Content Studio", about.getTitle());
        assertTrue(about.getWidth() > 300);
    }

    private static JFrame frame() {
        return sStudio.studio().getMainFrame();
    }

    private static String text(String pKey) {
        // Resource keys are prefixed with the ContentStudio class name. The & mnemonic markers are
        // stripped so the text equals a menu item's label.
        return sStudio.studio().getContext().getResourceMap().getString("com.drasatia.studio.core.ContentStudio." + pKey)
                .replace("&", "");
    }

    private static Container menu(int pIndex) {
        // Menus are picked by their position in the menu bar; helpItem uses index 5.
        return frame().getJMenuBar().getMenu(pIndex).getPopupMenu();
    }

    private static JMenuItem helpItem(String pName) {
        return find(menu(5), JMenuItem.class, i -> i.getText().equals(text(pName + ".Action.text")));
    }

    /**
     * Returns Void so that it can be the value of an onEdt lambda.
     */
    private static Void click(AbstractButton pButton) {
        pButton.doClick();
        return null;
    }

    private static void editTitle(AbstractContentEditor pEditor, String pTitle) throws Exception {
        onEdt(() -> {
            find(pEditor, JTextComponent.class, t -> t.isShowing() && t.getText().startsWith("New concert hall opens"))
                    .setText(pTitle);
            return null;
        });
    }

    private static JComponent visibleBrowser(EditorContainerTabbedPane pTabs) throws Exception {
        // Several browser components can sit in the tabbed pane; only the visible one belongs to
        // the selected tab.
        return onEdt(() -> find(pTabs, JComponent.class, c -> c instanceof BrowserComponent && c.isVisible()));
    }

    /** Waits until the page in the browser (read on the browser's own thread) holds the text. */
    private static void waitForPage(JComponent pBrowser, String pText) throws Exception {
        // Each try reads document.body.textContent, or an empty string while there is no body.
        // String.valueOf turns a null result into "null", so contains never fails on it. After 60
        // seconds the last text read goes into the error message.
        long end = System.currentTimeMillis() + 60000;
        String text;
        while (!(text = String.valueOf(((BrowserComponent) pBrowser)
                .executeJavaScriptWithResult("document.body ? document.body.textContent : ''"))).contains(pText)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + pText + "\" on the page: " + text);
            }
            Thread.sleep(200);
        }
    }
}
