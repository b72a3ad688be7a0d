/*
 * Checks the studio's diagnostic tools after login: the keyboard-shortcut overview against the
 * resource map, the response-time collector with its status-bar lamp and performance dump, the
 * Debug menu's windows, a JavaScript plug-in, and thread dumps, including the one written when the
 * event thread hangs. Before login, setup writes a one-file plug-in that sets the system property
 * hello.plugin to "ran", points com.drasatia.script.root at it, and sets the thread-dump interval
 * property. Debug menu items are reached through debugItem, which fakes a ctrl-press on the View
 * menu. Log output is read through logOf, which attaches a handler to a class's logger before the
 * step that logs, and dump files are counted in the temp directory's log folder.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ResourceMap;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drasatia.client.webservice.bandwidth.LongHitCollector;
import com.drasatia.studio.core.performance.PerformanceReporter;
import com.drasatia.studio.core.performance.ui.IndicatorPanel;
import com.drasatia.swing.DebugGlassPane;

import neo.nursery.GlobalBus;

/** The keyboard-shortcut overview, the performance monitor and the debug menu. */
public class DiagnosticsTest {

    private static RunningStudio sStudio;

    @BeforeClass
    public static void logIn() throws Exception {
        // The plug-in folder is named hello inside a fresh temp directory; that directory then
        // becomes the script root.
        File plugin = Files.createTempDirectory("plugins").resolve("hello").toFile();
        FileUtils.writeStringToFile(new File(plugin, "package.json"), "{\"name\":\"hello\",\"version\":\"1\",\"main\":\"main.js\"}",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(plugin, "main.js"),
                "java.lang.System.setProperty('hello.plugin', 'ran');", StandardCharsets.UTF_8);
        // Both properties are set before loggedIn, so the studio started there can see them.
        System.setProperty("com.drasatia.script.root", plugin.getParent());
        System.setProperty("com.drasatia.studio.thread.dump.interval", "1");
        sStudio = RunningStudio.loggedIn("jane", "jane");
        // The status bar has to exist because the lamp test searches it.
        waitFor(() -> sStudio.studio().getMainView().getStatusBar() != null);
    }

    @Test
    public void theKeyboardShortcutsListTheShortcutOfEveryActionInTheResourceMap() throws Exception {
        // Menu 2 is the View menu, the one debugItem presses for the Debug submenu.
        onEdt(() -> click(find(menu(2).getPopupMenu(), JMenuItem.class, i -> i.getText().equals("Keyboard Shortcuts..."))));
        KeymapContainerConfigurationDialog dialog = onEdt(() -> find(frame(), KeymapContainerConfigurationDialog.class,
                d -> d.isShowing()));
        List<String> rows = new ArrayList<String>();
        // mModel is read directly; each row becomes "action name=shortcut" from columns 1 and 2.
        for (int i = 0; i < dialog.mModel.getRowCount(); i++) {
            rows.add(dialog.mModel.getValueAt(i, 1) + "=" + dialog.mModel.getValueAt(i, 2));
        }
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Script Console=SHIFT+CTRL+J", "Content Studio Help=F1")));
        ResourceMap map = sStudio.studio().getContext().getResourceMap();
        // Every accelerator key in the resource map must appear in the overview unless its
        // includeInShortcutOverview value is "false".
        for (String key : map.keySet()) {
            if (key.endsWith(".accelerator") && !"false".equals(map.getString(key + ".includeInShortcutOverview"))) {
                // Only "accelerator" is cut off, so the dot stays: "fooAction.accelerator" gives
                // base "fooAction.", and then "fooAction.text" is looked up.
                String base = key.substring(0, key.length() - "accelerator".length());
                String text = StringUtils.defaultString(map.getString(base + "text"), map.getString(base + "shortDescription"));
                // Mnemonic markers and leading non-letters are stripped, for example "&Script
                // Console" gives "Script Console", which must begin a row followed by "=". With
                // neither text nor shortDescription the name is empty.
                String action = StringUtils.defaultString(text).replace("&", "").replaceFirst("^[^\\p{L}]*", "");
                assertTrue(key, rows.stream().anyMatch(r -> r.startsWith(action + "=")));
            }
        }
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
    }

    @Test
    public void theLampAndItsDetailsShowTheClientsRequestStatisticsAndTheDumpLogsThem() throws Exception {
        LongHitCollector responseTimes =
                (LongHitCollector) GlobalBus.lookupSafe("/com/drasatia/studio/collectors/Client/responseTime");
        // Login has already sent requests, so the collector counts more than zero.
        assertTrue(responseTimes.getStatistic("count").longValue() > 0);
        // The handler is attached before the dump is clicked, so the report's log lines are
        // caught.
        List<String> report = logOf(PerformanceReporter.class);
        onEdt(() -> click(debugItem("PerformanceDumpAction")));
        waitFor(() -> report.stream().anyMatch(r -> r.contains("Response time: Since last sample: ")));

        for (int i = 0; i < 50; i++) {
            // Fifty hits of 10000 each shift the collector's statistics until the lamp's
            // getErrorIndex reports 0.
            responseTimes.hit(10000);
        }
        IndicatorPanel lamp = onEdt(() -> find(sStudio.studio().getMainView().getStatusBar(), IndicatorPanel.class,
                p -> true));
        waitFor(() -> lamp.getErrorIndex() == 0);
        onEdt(() -> {
            // The click goes to the lamp's parent, the component that opens the details with the
            // message awaited below.
            lamp.getParent().dispatchEvent(new MouseEvent(lamp.getParent(), MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false));
            return null;
        });
        waitFor(() -> !RunningStudio.findAll(frame(), JLabel.class,
                l -> l.isShowing() && "The server answers slowly.".equals(l.getText())).isEmpty());
    }

    @Test
    public void theDebugMenuOpensItsToolsAndTheHangDetectorDumpsTheBlockedEventThread() throws Exception {
        // The overlay action toggles: the first click puts a DebugGlassPane on the main frame and
        // the second click removes it.
        onEdt(() -> click(debugItem("OverlayAction")));
        assertTrue(frame().getRootPane().getGlassPane() instanceof DebugGlassPane);
        onEdt(() -> click(debugItem("OverlayAction")));
        assertFalse(frame().getRootPane().getGlassPane() instanceof DebugGlassPane);

        for (String action : new String[] { "ConsoleAction", "ExploreContentTypesAction", "ScriptConsoleAction",
                "LoggingConfigAction", "DeveloperModeAction" }) {
            onEdt(() -> click(debugItem(action)));
        }
        // Hidden windows are added as "", so containsAll passes only for windows that are showing.
        List<String> windows = new ArrayList<String>();
        for (Window window : Window.getWindows()) {
            windows.add(window.isShowing() ? window.getName() : "");
        }
        assertTrue(windows.toString(), windows.containsAll(Arrays.asList("com.drasatia.swing.util.DebugConsoleUI",
                "com.drasatia.studio.core.action.ExploreContentTypesAction.dialog",
                "com.drasatia.studio.core.script.ScriptConsoleDialog", "com.drasatia.swing.util.LoggingDialog")));
        // The script-root plug-in runs after Developer Mode has been switched on in the loop
        // above.
        waitFor(() -> "ran".equals(System.getProperty("hello.plugin")));

        File logs = new File(System.getProperty("java.io.tmpdir"), "com.drasatia.studio/log");
        // Dumps are counted before the click, so files from the periodic interval or from earlier
        // runs still require at least one new file.
        int dumps = dumps(logs).size();
        onEdt(() -> click(debugItem("ThreadDumpGenerateAction")));
        waitFor(() -> dumps(logs).size() > dumps);

        List<String> warnings = logOf(EDTCheckerTask.class);
        // The sleep runs inside onEdt and blocks the event thread for three seconds, long enough
        // for EDTCheckerTask to log its hang warning.
        onEdt(() -> {
            Thread.sleep(3000);
            return null;
        });
        // The warning is checked right away, without waiting, so it must have been logged during
        // the sleep.
        assertTrue(warnings.toString(), warnings.stream().anyMatch(w -> w.startsWith("EDT has been hanging")));
        // The blocked thread's stack contains this class's lambda, so a dump written during the
        // hang names DiagnosticsTest.
        waitFor(() -> dumps(logs).stream().anyMatch(f -> read(f).contains("DiagnosticsTest")));
    }

    private static JFrame frame() {
        return sStudio.studio().getMainFrame();
    }

    private static JMenu menu(int pIndex) {
        return frame().getJMenuBar().getMenu(pIndex);
    }

    /** The item of the Debug menu that a ctrl-press on the View menu adds. */
    private static JMenuItem debugItem(String pAction) {
        // The listener is found by its simple name and its mousePressed is called directly with
        // CTRL_DOWN_MASK, which adds the Debug submenu to the View menu.
        JMenu view = menu(2);
        for (MouseListener listener : view.getMouseListeners()) {
            if (listener.getClass().getSimpleName().equals("DebugMenuMainMenuListener")) {
                listener.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.CTRL_DOWN_MASK, 1, 1, 1, false));
            }
        }
        JMenu debug = find(view.getPopupMenu(), JMenu.class, m -> m.getText().equals("Debug"));
        // The item is matched by the simple class name of its action, not by its visible text.
        return find(debug.getPopupMenu(), JMenuItem.class,
                i -> i.getAction() != null && i.getAction().getClass().getSimpleName().equals(pAction));
    }

    /**
     * It returns Void so a click can be passed to onEdt, which expects a lambda that returns a
     * value.
     */
    private static Void click(AbstractButton pButton) {
        pButton.doClick();
        return null;
    }

    private static List<String> logOf(Class<?> pClass) {
        // Records arrive on studio threads while the test thread reads them, hence the
        // copy-on-write list. Only the raw message is stored, so parameters are left
        // unsubstituted.
        List<String> messages = new CopyOnWriteArrayList<String>();
        Logger.getLogger(pClass.getName()).addHandler(new Handler() {
            public void publish(LogRecord pRecord) {
                messages.add(pRecord.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return messages;
    }

    private static List<File> dumps(File pLogs) {
        // Only .log files directly in the folder whose names start with "thread-dump-" count as
        // dumps.
        return new ArrayList<File>(FileUtils.listFiles(pLogs, new String[] { "log" }, false)).stream()
                .filter(f -> f.getName().startsWith("thread-dump-")).toList();
    }

    private static String read(File pFile) {
        try {
            return FileUtils.readFileToString(pFile, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // An unreadable file is read as "", so the waitFor over it keeps waiting instead of
            // failing.
            return "";
        }
    }
}
