/*
 * Sets up one script engine with the bundled scripts and two Java-side globals, then runs small
 * plug-in scripts against it. The first global is a notifier that feeds a queue. The second is a
 * studio context that records the menu items it is given and keeps the event emitter handed to it.
 * The tests drive the plug-in from the Java side, by firing a recorded action or by emitting on
 * the kept emitter. They then read the plug-in's variables back through the engine.
 */
package com.drasatia.studio.core.script;

import static org.junit.Assert.assertEquals;

import com.drasatia.studio.core.notification.Notification;
import com.drasatia.studio.core.script.notifier.Notifier;
import com.drasatia.studio.core.script.rhino.RhinoScriptEngine;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.Action;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A plug-in runs on the bundled scripts as the script engine manager loads them.
 */
public class PluginScriptsTest {

    /**
     * Evaluated in array order before each test, one classpath resource per name with a .js
     * suffix.
     */
    private static final String[] BUNDLED = { "require", "console", "notifier", "event-emitter", "actions", "timer",
            "content-studio" };

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final ScriptEngine mEngine = new RhinoScriptEngine();

    private final BlockingQueue<Notification> mNotifications = new LinkedBlockingQueue<Notification>();

    private final List<Action> mMenuItems = new ArrayList<Action>();

    /**
     * Assigned only through the context's setEventEmitter, so it stays null until a script hands
     * over its emitter.
     */
    private EventEmitter mStudioEvents;

    @Before
    public void loadBundledScripts() throws Exception {
        // The globals are bound before the first bundled script is evaluated, so the scripts can
        // reach them while they load.
        mEngine.addToGlobalBinding("javaNotifier", new Notifier(mNotifications));
        mEngine.addToGlobalBinding("jsStudioContext", new JsStudioContextAdapter() {
            @Override
            public void addMenuItem(String pMenuPlacement, Action pAction) {
                mMenuItems.add(pAction);
            }

            @Override
            public void setEventEmitter(EventEmitter pEventEmitter) {
                mStudioEvents = pEventEmitter;
            }
        });
        for (String name : BUNDLED) {
            String path = "/com/drasatia/studio/core/script/" + name + ".js";
            // The resource path doubles as the source name passed to eval.
            mEngine.eval(IOUtils.toString(getClass().getResourceAsStream(path), "UTF-8"), path);
        }
    }

    /**
     * Writes the script as main.js in this test's temporary folder and evaluates it with the
     * plug-in passed to eval; the later reads of its variables pass the same plug-in.
     */
    private JavaScriptPlugin plugin(String pScript) throws Exception {
        FileUtils.writeStringToFile(new File(mFolder.getRoot(), "main.js"), pScript, "UTF-8");
        JavaScriptPlugin plugin = new JavaScriptPlugin(mFolder.getRoot().getPath(), "main.js", "hello", "1.0");
        mEngine.eval(plugin, plugin.getScript(), plugin.getFileName());
        return plugin;
    }

    @Test
    public void aMenuItemRunsThePluginsHandlerWhoseNotificationIsQueued() throws Exception {
        JavaScriptPlugin plugin = plugin("var studio = require('content-studio');\n"
                + "var hello = new (require('actions'))('Hello', 'ctrl H');\n"
                + "var dismissed = false;\n"
                + "hello.on('action', function (pEvent) {\n"
                + "    require('notifier').notify('Hello ' + pEvent.getActionCommand(), 2000, function () { dismissed = true; });\n"
                + "});\n"
                + "studio.addMenuItem('file', hello);");

        assertEquals(1, mMenuItems.size());
        assertEquals("Hello", mMenuItems.get(0).getValue(Action.NAME));
        // The action command "world" becomes pEvent.getActionCommand() in the handler, which gives
        // the message "Hello world".
        mMenuItems.get(0).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "world"));

        // poll does not wait; it returns null if the handler queued nothing, and the next line
        // then throws.
        Notification notification = mNotifications.poll();
        assertEquals("Hello world", notification.getMessage());
        assertEquals(2000, notification.getDuration());
        // Calling the stored callback runs the script's dismiss function, which sets dismissed to
        // true in the plug-in's scope.
        notification.getCallback().dismissed();
        assertEquals(Boolean.TRUE, mEngine.eval(plugin, "dismissed", "test"));
    }

    @Test
    public void theStudiosEventsReachThePluginsListeners() throws Exception {
        JavaScriptPlugin plugin = plugin("var studio = require('content-studio');\n"
                + "var seen = [];\n"
                + "studio.on('editor-active', function (pEditor) { seen.push(this.name + ' ' + pEditor.getUri()); }, { name: 'on' });\n"
                + "studio.once('editor-active', function (pEditor) { seen.push('once'); });");

        EditorControl editor = new EditorControl();
        editor.setUri("http://localhost/a");
        mStudioEvents.emit("editor-active", editor);
        mStudioEvents.emit("editor-active", editor);

        // On the first emit both listeners run, the on listener first because it was registered
        // first. The once listener then no longer fires, so the second emit adds only the on
        // entry. this.name reads 'on' from the object passed as the third argument to studio.on.
        assertEquals("on http://localhost/a,once,on http://localhost/a", mEngine.eval(plugin, "seen.join()", "test"));
    }
}
