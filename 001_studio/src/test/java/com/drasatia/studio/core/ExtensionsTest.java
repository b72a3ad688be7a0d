/*
 * Tests the boxes dock, the JavaScript plug-ins and script console, and script notifications in a
 * studio that was set up before login. Setup PUTs a box configuration with one feed box into the
 * user's roaming storage, writes a developer plug-in into a temporary script root that adds a
 * "Developer Hello" item, and then logs in. The boxes test refreshes and clears the restored feed,
 * replaces it with a saved-search box and a web-page box, and reads the saved configuration back
 * over HTTP. The extensions test needs Developer Mode, switched on through the Debug menu, before
 * the developer plug-in's item appears. UI steps run inside onEdt, and components are found by
 * type and predicate under the main frame, the dock or the glass pane.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.dialog;
import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.findAll;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.request;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdesktop.swingx.JXLabel;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drasatia.studio.box.spi.BoxPluginSpi;
import com.drasatia.studio.core.box.BoxContainerConfigurationDialog;
import com.drasatia.studio.core.box.browser.BrowserBoxPluginSpi;
import com.drasatia.studio.core.box.feed.WebResourceConfigurationPanel;
import com.drasatia.studio.core.editors.tab.EditorContainerTabbedPane;
import com.drasatia.studio.core.script.ScriptEngine;
import com.drasatia.swing.columnlist.ColumnList;

/** The boxes dock (feed, web-page and saved-search boxes), the JavaScript plug-ins, notifications. */
public class ExtensionsTest {

    /**
     * The roaming resource holding the box configuration; the setup seeds it and the boxes test
     * reads it back.
     */
    private static final String BOXES = "drasatia/roaming/user/com.drasatia.studio.core.box.BoxContainerConfiguration";

    /**
     * The folder is removed after the class; it holds the developer plug-in that script.root
     * points to.
     */
    @ClassRule
    public static TemporaryFolder sScripts = new TemporaryFolder();

    private static RunningStudio sStudio;

    @BeforeClass
    public static void logIn() throws Exception {
        sStudio = RunningStudio.start();
        // A single feed box with refreshInterval -1, reading an RSS file from the same host as the
        // service.
        http("PUT", BOXES, "{\"boxes\":[{\"providerClassName\":\"com.drasatia.studio.core.box.feed.FeedBoxPluginSpi\","
                + "\"pluginName\":\"feed\",\"refreshInterval\":-1,\"feedURL\":\"" + site("public/rss.xml") + "\"}]}");
        File developer = sScripts.newFolder("developer");
        FileUtils.writeStringToFile(new File(developer, "package.json"),
                "{\"name\": \"developer\", \"version\": \"0.1\", \"main\": \"main.js\"}", StandardCharsets.UTF_8);
        // Its main.js adds a "Developer Hello" item to the tools menu through the content-studio
        // module.
        FileUtils.writeStringToFile(new File(developer, "main.js"), "require('content-studio').addMenuItem('tools', "
                + "new (require('actions'))('Developer Hello'));", StandardCharsets.UTF_8);
        System.setProperty("com.drasatia.script.root", sScripts.getRoot().getPath());
        sStudio.logIn("jane", "jane");
        // The tests use the menu bar through menu(), so the wait also covers its creation.
        waitFor(() -> sStudio.studio().getContentStudioRootUI() != null && frame().getJMenuBar() != null);
    }

    @Test
    public void theBoxesComeBackAtLoginAndAreRefreshedClearedAddedAndRemoved() throws Exception {
        // The boxes dock is the bottom UI's root component.
        Container dock = onEdt(() -> sStudio.studio().getContentStudioRootUI().getBottomUI().getRootComponent());
        // Three rows come from the seeded feed, fetched after login.
        waitFor(() -> feedRows(dock) == 3);
        // more refreshes than the feed's HTTP client has connections to the site (each also asks for its icon)
        for (int i = 0; i < 6; i++) {
            onEdt(() -> click(find(dock, AbstractButton.class, b -> isAction(b.getAction(), "Clear"))));
            waitFor(() -> feedRows(dock) == 0);
            // Each refresh is awaited until all three rows are back, so a refresh that never
            // completes stalls the wait before the next round starts.
            onEdt(() -> click(find(dock, AbstractButton.class, b -> isAction(b.getAction(), "Refresh"))));
            waitFor(() -> feedRows(dock) == 3);
        }

        JMenuItem configure = onEdt(() -> find(menu(2), JMenuItem.class, i -> "Configure Boxes...".equals(i.getText())));
        // invokeLater leaves the test thread free while the dialog opens; dialog() then supplies
        // it.
        SwingUtilities.invokeLater(configure::doClick);
        BoxContainerConfigurationDialog boxes = (BoxContainerConfigurationDialog) dialog();
        onEdt(() -> {
            boxes.setActiveBox(null); // a saved search, the type a new box starts with
            JTabbedPane tabs = find(boxes, JTabbedPane.class, t -> true);
            find((Container) tabs.getSelectedComponent(), JTextField.class,
                    f -> "search".equals(f.getClientProperty("JTextField.variant"))).setText("concert");
            // A second new box is added; this one becomes the web-page box below.
            boxes.setActiveBox(null);
            JComponent added = (JComponent) tabs.getSelectedComponent();
            // The type combo is the one whose selected item is a BoxPluginSpi; the loop picks the
            // BrowserBoxPluginSpi entry.
            JComboBox<?> type = find(added, JComboBox.class, c -> c.getSelectedItem() instanceof BoxPluginSpi);
            for (int i = 0; i < type.getItemCount(); i++) {
                if (type.getItemAt(i) instanceof BrowserBoxPluginSpi) {
                    type.setSelectedIndex(i);
                }
            }
            find(added, WebResourceConfigurationPanel.class, p -> true).getURLTextField().setText(site("public/story-1"));
            // Tab 0 is the seeded feed box, which Remove Box deletes before OK saves the
            // configuration.
            tabs.setSelectedIndex(0);
            click(find(boxes, AbstractButton.class, b -> "Remove Box".equals(b.getText())));
            return click(find(boxes, AbstractButton.class, b -> "OK".equals(b.getText())));
        });
        // -1 means no feed box is left; exactly one ColumnList with one entry must then be in the
        // dock.
        waitFor(() -> feedRows(dock) == -1
                && findAll(dock, ColumnList.class, l -> l.getModel().getSize() == 1).size() == 1);
        // The saved configuration on the server must hold the web-page box with its URL and the
        // search box, and no feed box.
        String saved = http("GET", BOXES, null);
        assertTrue(saved, saved.contains("BrowserBoxPluginSpi") && saved.contains(site("public/story-1"))
                && saved.contains("SearchBoxPluginSpi") && !saved.contains("FeedBoxPluginSpi"));
    }

    @Test
    public void theExtensionsRunAtLoginAndInDeveloperModeAndTheScriptConsoleRunsScripts() throws Exception {
        // "Hello Page" is added to menu 3 at login without Developer Mode.
        waitFor(() -> !findAll(menu(3), JMenuItem.class, i -> "Hello Page".equals(i.getText())).isEmpty());
        EditorContainerTabbedPane tabs = onEdt(() -> find(frame(), EditorContainerTabbedPane.class, t -> true));
        int pinned = onEdt(() -> tabs.getPinnedTabCount());
        onEdt(() -> click(find(menu(3), JMenuItem.class, i -> "Hello Page".equals(i.getText()))));
        // Clicking it pins one more editor tab and selects the toggle button whose action is named
        // "Hello".
        assertEquals(pinned + 1, (int) onEdt(() -> tabs.getPinnedTabCount()));
        assertTrue(onEdt(() -> find(frame(), AbstractButton.class, b -> isAction(b.getAction(), "Hello")).isSelected()));

        onEdt(() -> click(find(menu(3), JMenuItem.class, i -> "Published Items".equals(i.getText()))));
        // The item's result shows as a toast on the glass pane.
        waitFor(() -> !toasts("3 published items").isEmpty());

        URI story = sStudio.serviceURI().resolve("drasatia/content/story-1");
        onEdt(() -> {
            JComponent root = sStudio.studio().getContentStudioRootUI();
            // A drop of the URI as plain text onto the root component must open an editor for that
            // content.
            return root.getTransferHandler().importData(new TransferHandler.TransferSupport(root, text(story)));
        });
        waitFor(() -> sStudio.studio().getContentEditorContainer().getContentEditorFor(story) != null);

        JMenu debug = onEdt(() -> {
            JMenu view = frame().getJMenuBar().getMenu(2);
            // The ctrl-press is what adds the Debug submenu. Clearing the selection path closes
            // the menu it opened, and the Debug submenu is then found in the View menu's popup.
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.CTRL_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return find(menu(2), JMenu.class, m -> "Debug".equals(m.getText()));
        });
        onEdt(() -> click(find(debug.getPopupMenu(), JMenuItem.class, i -> "Developer Mode".equals(i.getText()))));
        // With Developer Mode on, the developer plug-in from the temporary script root runs and
        // its item appears in menu 3.
        waitFor(() -> !findAll(menu(3), JMenuItem.class, i -> "Developer Hello".equals(i.getText())).isEmpty());

        JMenuItem console = onEdt(() -> find(debug.getPopupMenu(), JMenuItem.class,
                i -> "Script Console".equals(i.getText())));
        SwingUtilities.invokeLater(console::doClick);
        JDialog dialog = dialog();
        onEdt(() -> {
            JTextField input = find(dialog, JTextField.class, f -> true);
            input.setText("[1, 2].map(function (n) { return n * 21; }).join()");
            // postActionEvent submits the input the way the Enter key would; [1, 2] mapped by n *
            // 21 and joined gives "21,42".
            input.postActionEvent();
            return null;
        });
        waitFor(() -> find(dialog, JTextArea.class, a -> true).getText().contains("21,42"));
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
    }

    @Test
    public void aScriptsNotificationShowsOnTheMainWindowForItsTimeThenCallsBack() throws Exception {
        AtomicBoolean dismissed = new AtomicBoolean();
        ScriptEngine engine = sStudio.studio().getScriptEngineManager().getEngine();
        onEdt(() -> {
            // The Java AtomicBoolean is bound as the script global "dismissed", so the script's
            // callback can set it.
            engine.addToGlobalBinding("dismissed", dismissed);
            // The toast is shown for 1500 ms, after which the callback runs.
            return engine.eval("require('notifier').notify('Saved in time', 1500, function () { dismissed.set(true); })",
                    "test");
        });
        waitFor(() -> !toasts("Saved in time").isEmpty());
        JXLabel toast = onEdt(() -> toasts("Saved in time").get(0));
        // Converted to glass-pane coordinates, the toast's right edge must lie within the glass
        // pane's width.
        assertTrue(onEdt(() -> toast.isShowing() && SwingUtilities.convertPoint(toast, toast.getWidth(), 0,
                frame().getGlassPane()).x <= frame().getGlassPane().getWidth()));
        // After its time the toast is gone and the callback has set the flag.
        waitFor(() -> toasts("Saved in time").isEmpty() && dismissed.get());
    }

    private static JFrame frame() {
        return sStudio.studio().getMainFrame();
    }

    private static Container menu(int pIndex) {
        // Returns the popup of the menu at pIndex, the container its items are found in.
        return frame().getJMenuBar().getMenu(pIndex).getPopupMenu();
    }

    private static Void click(AbstractButton pButton) {
        pButton.doClick();
        return null;
    }

    private static boolean isAction(Action pAction, String pName) {
        // Buttons without an action never match.
        return pAction != null && pName.equals(pAction.getValue(Action.NAME));
    }

    /** The rows of the feed box in the dock, -1 without a feed box. */
    private static int feedRows(Container pDock) {
        // String.valueOf turns a missing name into "null", so unnamed tables are skipped without a
        // null check.
        List<JTable> tables = findAll(pDock, JTable.class, t -> String.valueOf(t.getName()).contains("FeedBoxPluginUI"));
        return tables.isEmpty() ? -1 : tables.get(0).getRowCount();
    }

    private static List<JXLabel> toasts(String pText) {
        return findAll((Container) frame().getGlassPane(), JXLabel.class, l -> pText.equals(l.getText()));
    }

    private static Transferable text(URI pURI) {
        // A plain-text flavor whose representation class is String, the only flavor this
        // transferable offers.
        final DataFlavor flavor = new DataFlavor("text/plain;class=java.lang.String", "text");
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { flavor };
            }

            public boolean isDataFlavorSupported(DataFlavor pFlavor) {
                return flavor.equals(pFlavor);
            }

            public Object getTransferData(DataFlavor pFlavor) {
                // The requested flavor is not checked; the URI text is returned for any flavor.
                return pURI.toString();
            }
        };
    }

    private static String site(String pPath) {
        return sStudio.serviceURI().resolve("/" + pPath).toString();
    }

    /** A request to the web service as jane; answers the body. */
    private static String http(String pMethod, String pPath, String pJSON) throws IOException {
        // The stream is closed by try-with-resources once the body has been read as UTF-8 text.
        try (InputStream in = request(sStudio.serviceURI().resolve(pPath), pMethod, "jane", "application/json", pJSON)
                .getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
