/*
 * Keeps the shared TaskScheduler's per-box refresh schedule in step with the configured boxes.
 * updateBoxRefreshSchedulers first drops every scheduled BoxRefreshTaskFactory, whichever box it
 * belongs to. It then schedules one for each configured box that supports auto-refresh and has a
 * positive interval, keyed by the box id. Each scheduled task does nothing in the background and
 * calls the box UI's refresh when it succeeds.
 */
package com.drasatia.studio.core.box;

import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.schedule.TaskScheduler;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.application.Task;

/**
 * Helper to setup schedulers for BoxPlugins
 * 
 */
public class BoxPluginScheduleHelper {

    /** protected logger */
    protected final Logger mLogger = Logger.getLogger(this.getClass().getName());
    private final TaskScheduler mTaskScheduler;
    
    public BoxPluginScheduleHelper(TaskScheduler pTaskScheduler) {
        mTaskScheduler = pTaskScheduler;
    }

    public void updateBoxRefreshSchedulers(BoxContainerConfiguration pConfiguration) {
        // Only getBoxes() is read here, so boxes from getDefaultBoxes() get no schedule from this
        // method.
        List<BoxPlugin> configuredBoxPlugins = pConfiguration.getBoxes();

        Collection<TaskScheduler.TaskFactory> taskFactories = mTaskScheduler.getScheduledTaskFactories();
        
        if (! taskFactories.isEmpty()) {
            for (TaskScheduler.TaskFactory taskFactory : taskFactories) {
                // Factories of other kinds, such as the shared refresh task, stay scheduled.
                if (taskFactory instanceof BoxRefreshTaskFactory) {
                    BoxPlugin boxPlugin = ((BoxRefreshTaskFactory)taskFactory).getBoxPlugin();
                    // The guard skips building the message string when FINE logging is off.
                    if (mLogger.isLoggable(Level.FINE)) { 
                        logFine(boxPlugin, "removed schedule");
                    }
                    mTaskScheduler.remove(boxPlugin.getId(), true);
                }
            }
        }

        if (! configuredBoxPlugins.isEmpty()) {
            for (BoxPlugin boxPlugin : configuredBoxPlugins) {
                int boxRefreshInterval = boxPlugin.getConfiguration().getRefreshInterval();
                if (boxPlugin.isAutoRefreshSupported() && boxRefreshInterval > 0) {
                    if (mLogger.isLoggable(Level.FINE)) {
                        logFine(boxPlugin, "scheduled, refresh every " + boxRefreshInterval + " seconds...");
                    }
                    // The interval is configured in seconds and passed in milliseconds, so 30
                    // becomes 30000.
                    mTaskScheduler.schedule(boxPlugin.getId(), 
                            new BoxRefreshTaskFactory(boxPlugin),
                            1000 * boxPlugin.getConfiguration().getRefreshInterval());
                }
            }
        }
    }

    private void logFine(BoxPlugin pBoxPlugin, String pMessage) {
        mLogger.fine("[Box: " + pBoxPlugin.getId() + "] " + pBoxPlugin.getUI().getTitle() + " - " + pMessage);
    }

    /**
     * Task factory for scheduled refresh task.
     */
    private class BoxRefreshTaskFactory implements TaskScheduler.TaskFactory {

        private final BoxPlugin mBoxPlugin; 
        
        public BoxRefreshTaskFactory(BoxPlugin pBoxPlugin) {
            mBoxPlugin = pBoxPlugin;
        }
        
        public BoxPlugin getBoxPlugin() {
            return mBoxPlugin;
        }
        
        @Override
        public Task createTask() {
            return new BoxRefreshTask().getTask();
        }
        
        private class BoxRefreshTask extends StudioTask {

            public BoxRefreshTask() {
                super(BoxPluginScheduleHelper.class.getName() + ".BoxRefreshTask" , false);
            }

            @Override
            protected Object doInBackground() throws Exception {
                // NOOP task
                return null;
            }
            
            @Override
            protected void succeeded(Object result) {
                // Checked again at run time; if support is gone, this run does nothing.
                if (mBoxPlugin.isAutoRefreshSupported()) {
                    if (mLogger.isLoggable(Level.FINE)) {
                        logFine(mBoxPlugin, "refreshing...");
                    }
                    try {
                        mBoxPlugin.getUI().refresh();
                    } catch(UnsupportedOperationException unEx) {
                        logFine(mBoxPlugin, "doesn't support auto-refresh");
                    }
                }
            }

        }
    }
    
    
}
