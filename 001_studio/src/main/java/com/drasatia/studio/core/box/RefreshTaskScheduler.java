/*
 * Runs one shared task, turned on through a system property, that every three minutes fires the
 * "refresh" action of each box from the configuration's getBoxes(). Instances come only from
 * startTask. startTask and stopTask use the same task id, so stopTask removes what startTask
 * scheduled.
 */
package com.drasatia.studio.core.box;

import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.schedule.TaskScheduler;

import java.awt.event.ActionEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.ActionMap;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Task;

class RefreshTaskScheduler implements TaskScheduler.TaskFactory {

    private static final String ENABLE_PROPERTY =
        "com.drasatia.studio.box.autorefresh";

    private static final String TASK_ID =
        "com.drasatia.studio.core.box.RefreshTask";
    private static final String REFRESH_ACTION = "refresh";
    private static final String ACTION_COMMAND = "autoRefresh";

    /**
     * Three minutes is 180000 milliseconds.
     */
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(3);

    private final BoxContainerConfiguration mConfiguration;

    private RefreshTaskScheduler(
        final BoxContainerConfiguration pConfiguration) {
        Validate.notNull(pConfiguration, "Configuration may not be null");

        mConfiguration = pConfiguration;
    }

    @Override
    public Task<Void, Void> createTask() {
        return new StudioTask<Void, Void>(TASK_ID, false) {

            @Override
            protected Void doInBackground() throws Exception {
                return null;
            }

            // Runs after the empty background step, on the event dispatch thread, so the actions
            // it fires may touch Swing components.
            @Override
            public void succeeded(final Void pResult) {
                doRefresh();
            }
        }.getTask();
    }

    private void doRefresh() {
        for (final BoxPlugin box : mConfiguration.getBoxes()) {
            final ActionMap actionMap = box.getUI().getAvaliableActions();

            // Boxes without actions are skipped, as are boxes whose map has no "refresh" key.
            if ((actionMap == null) || (actionMap.size() == 0)) {
                continue;
            }

            final Action refreshAction = actionMap.get(REFRESH_ACTION);

            if (refreshAction != null) {
                // The box is the event source, -1 is the event id and "autoRefresh" is the command
                // string.
                refreshAction.actionPerformed(new ActionEvent(box, -1,
                    ACTION_COMMAND));
            }
        }
    }

    public static void startTask(
        final BoxContainerConfiguration pConfiguration) {
        Validate.notNull(pConfiguration, "Configuration may not be null");

        // BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case; an unset property
        // gives null, which counts as false, so nothing is scheduled.
        if (BooleanUtils.toBoolean(System.getProperty(ENABLE_PROPERTY))) {
            DefaultTaskScheduler.getInstance().schedule(TASK_ID,
                new RefreshTaskScheduler(pConfiguration), INTERVAL);
        }
    }

    public static void stopTask() {
        DefaultTaskScheduler.getInstance().remove(TASK_ID, false);
    }
}
