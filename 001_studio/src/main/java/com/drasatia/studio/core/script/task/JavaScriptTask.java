/*
 * Wraps one call to the plug-in manager's executeScriptFromRoot in a studio task, so the scripts
 * run in the task's background step; the task yields no value.
 */
package com.drasatia.studio.core.script.task;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.script.JsPluginManager;

/**
 * Runs the plug-ins of the developers' script folder (developer mode).
 */
public class JavaScriptTask extends StudioTask<Void, Void> {

    private final JsPluginManager mJsPluginManager;

    public JavaScriptTask(JsPluginManager pJsPluginManager) {
        super(JavaScriptTask.class.getName(), false);
        mJsPluginManager = pJsPluginManager;
    }

    @Override
    protected Void doInBackground() throws Exception {
        mJsPluginManager.executeScriptFromRoot();
        return null;
    }
}
