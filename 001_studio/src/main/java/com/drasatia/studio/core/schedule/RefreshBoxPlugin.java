/*
 * Periodically calls the "refresh" action of each box in a BoxContainerConfiguration. startRefresh
 * stores the configuration and registers this factory with DefaultTaskScheduler at a ten-second
 * interval, each scheduled run creates a task whose background work is doRefresh, and stopRefresh
 * removes the entry again.
 */
package com.drasatia.studio.core.schedule;

import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.box.BoxContainerConfiguration;

import java.awt.event.ActionEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.ActionMap;

import org.jdesktop.application.Task;

/**
 * This refreshes the Box Plugins periodically.
 */
public class RefreshBoxPlugin implements TaskScheduler.TaskFactory
{
    private static final long TIMER_DELAY = TimeUnit.SECONDS.toMillis(10);

    /**
     * Set by startRefresh before the schedule call, so the first run already sees it.
     */
    private BoxContainerConfiguration mConfiguration;
    private static RefreshBoxPlugin sInstance = null;

    private RefreshBoxPlugin()
    {
        // restrict constructor
    }

    public static RefreshBoxPlugin getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new RefreshBoxPlugin();
        }

        return sInstance;
    }

    @Override
    public Task<Void, Void> createTask()
    {
        return new StudioTask<Void, Void>(RefreshBoxPlugin.class.getName(), false)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                doRefresh();
                return null;
            }
        }.getTask();
    }

    private void doRefresh()
    {
        for (final BoxPlugin box : mConfiguration.getBoxes())
        {
            final ActionMap maps = box.getUI().getAvaliableActions();
            // Boxes whose action map is null or empty are skipped.
            if (maps == null || maps.size() <= 0)
                continue;

            final Action refresh = maps.get("refresh");
            if (refresh != null)
            {
                // Actions are invoked directly from the task's doInBackground, one box after
                // another; an exception from one action propagates and ends this pass.
                refresh.actionPerformed(new ActionEvent(box, -1, "RefreshBoxPlugin"));
            }
        }
    }

    public void startRefresh(BoxContainerConfiguration pBoxContainerConfiguration)
    {
        mConfiguration = pBoxContainerConfiguration;
        // Calling startRefresh again reuses the same ID, so the scheduler replaces the earlier
        // entry instead of adding a second one.
        getTaskFactory().schedule(getTaskID(), this, TIMER_DELAY);
    }

    public void stopRefresh()
    {
        getTaskFactory().remove(getTaskID(), false);
    }

    private TaskScheduler getTaskFactory()
    {
        return DefaultTaskScheduler.getInstance();
    }

    private String getTaskID()
    {
        return String.format("RefreshBoxPlugin_%s", hashCode());
    }
}
