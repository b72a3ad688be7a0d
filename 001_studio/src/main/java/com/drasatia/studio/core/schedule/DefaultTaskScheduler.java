/*
 * Runs recurring background work. Callers register a TaskFactory under an ID with an interval, an
 * initial delay and a TaskService, and a single-thread timer calls safeRun once a second to start
 * each entry that is due and idle. Each run gets a new Task from the factory, and a listener on
 * that Task records when it finished, so the interval counts from the end of one run and runs of
 * one entry never overlap. Entries live in a concurrent map keyed by ID; schedule and remove write
 * it under the object lock, while the timer thread and getScheduledTaskFactories read it without
 * that lock.
 */
package com.drasatia.studio.core.schedule;

import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import neo.util.NameThreadFactory;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.TaskService;

/**
 * This is the default implementation of the task scheduler.
 */
public class DefaultTaskScheduler extends SafeRunnable implements TaskScheduler {
    private final Logger mLogger = Logger.getLogger(getClass().getName());
    private final TaskService mDefaultTaskService;

    /**
     * One named thread drives every tick, while the tasks themselves run on their TaskService.
     */
    private final ScheduledExecutorService mTimer = Executors.newScheduledThreadPool(1,
            new NameThreadFactory(getClass(), "Timer"));

    /**
     * Keyed by task ID. A ConcurrentHashMap lets safeRun iterate while schedule or remove change
     * entries on other threads, and lets safeRun drop a failing entry during its own iteration.
     */
    private Map<String, TaskInformation> mTaskMap = new ConcurrentHashMap<String, TaskInformation>();

    /**
     * Needs the Application context to exist and to provide a task service named "secondary",
     * which becomes the default for the schedule overloads that take no TaskService. The first
     * tick comes one second after construction.
     */
    private DefaultTaskScheduler() {
        mDefaultTaskService = Application.getInstance().getContext().getTaskService("secondary");
        mTimer.scheduleAtFixedRate(this, 1, 1, TimeUnit.SECONDS);
    }

    private static TaskScheduler sInstance = null;

    /**
     * Lazily creates the single scheduler under the class lock, so concurrent first calls share
     * one instance and one timer thread.
     */
    public static synchronized TaskScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new DefaultTaskScheduler();
        }

        return sInstance;
    }

    @Override
    public synchronized void schedule(final String pID, final TaskFactory pScheduledTask,
            final long pIntervalInBetweenInMillis) {
        // Delegates with no initial delay, so the first run starts on the next timer tick.
        schedule(pID, pScheduledTask, pIntervalInBetweenInMillis, 0, mDefaultTaskService);
    }

    @Override
    public synchronized void schedule(final String pID, final TaskFactory pScheduledTask,
            final long pIntervalInBetweenInMillis, final TaskService pTaskService) {
        schedule(pID, pScheduledTask, pIntervalInBetweenInMillis, 0, pTaskService);
    }

    @Override
    public synchronized void schedule(final String pID, final TaskFactory pScheduledTask,
            final long pIntervalInBetweenInMillis, final long pInitialDelayInMillis) {
        schedule(pID, pScheduledTask, pIntervalInBetweenInMillis, pInitialDelayInMillis,
                mDefaultTaskService);
    }

    @Override
    public Collection<TaskFactory> getScheduledTaskFactories() {
        // The map is read without the object lock, so the result is a snapshot that may miss
        // schedule or remove calls made at the same time.
        if (mTaskMap.isEmpty()) // no locking here
            return Collections.emptyList();

        final Collection<TaskInformation> taskInformations = mTaskMap.values();
        final List<TaskFactory> taskFactories = new LinkedList<TaskFactory>();
        for (TaskInformation taskInformation : taskInformations)
            taskFactories.add(taskInformation.mScheduledTask);
        // The copy is wrapped so callers cannot change it, and later scheduler changes do not show
        // up in it.
        return Collections.unmodifiableCollection(taskFactories);
    }

    @Override
    public synchronized void schedule(final String pID, final TaskFactory pScheduledTask,
            final long pIntervalInBetweenInMillis, final long pInitialDelayInMillis,
            final TaskService pTaskService) {
        // Null arguments, an interval of zero or less, or a negative initial delay throw
        // IllegalArgumentException before any state changes.
        Validate.notNull(pID, "Task ID may not be null");
        Validate.notNull(pScheduledTask, "Task may not be null");
        Validate.notNull(pTaskService, "Task service may not be null");
        Validate.isTrue(pIntervalInBetweenInMillis > 0, "Interval must be greater than 0");
        Validate.isTrue(pInitialDelayInMillis >= 0,
                "Initial delay must be greater than or equal to 0");
        
        // A clash is either the same ID or an equal factory under any ID. The helper then removes
        // the entry under pID, so re-scheduling an ID replaces its old entry and cancels its
        // running task.
        if (isTaskAlreadyScheduled(pID, pScheduledTask))
            logRedundantScheduleInfo(pID, pScheduledTask);

        final TaskInformation taskInfo = new TaskInformation(pID, pScheduledTask,
                pIntervalInBetweenInMillis, pInitialDelayInMillis, pTaskService);

        mTaskMap.put(taskInfo.mID, taskInfo);

        mLogger.log(Level.INFO, "Started Task: " + pID);
    }

    /**
     * Logs the clash and removes the entry under pID with interruption allowed before the caller
     * stores the new entry; remove re-enters the object lock that schedule already holds.
     */
    private void logRedundantScheduleInfo(final String pID, final TaskFactory pScheduledTask) {
        mLogger.log(
                Level.WARNING,
                String.format(
                        "A task: '%s' with ID: '%s' has already been scheduled. Removing it.",
                        pScheduledTask, pID));
        remove(pID, true);

        mLogger.log(
                Level.WARNING,
                String.format(
                        "Content Studio has stopped the old task and scheduled a new task with ID: '%s', task: '%s'",
                        pID, pScheduledTask));
        // The exception is created and caught only so that the log record carries the stack trace
        // of the scheduling call.
        try {
            throw new Exception(String.format(
                    "redundant task attempted with ID: '%s', task: '%s'", pID,
                    pScheduledTask));
        } catch (Exception ex) {
            mLogger.log(
                    Level.WARNING,
                    "The following stack-trace will allow the developers to find the cause of the problem",
                    ex);
        }
    }

    private boolean isTaskAlreadyScheduled(String pID, final TaskFactory pScheduledTask) {
	    if (mTaskMap.containsKey(pID))
	        return true;

        for (Map.Entry<String, TaskInformation> entry : mTaskMap.entrySet()) {
            if (entry.getValue().mScheduledTask.equals(pScheduledTask))
                return true;
        }
	    
        return false;
    }

    @Override
    public synchronized void remove(final String pID, final boolean pMayInterruptIfRunning) {
        // An unknown ID is ignored, so removing twice or removing an unscheduled ID does nothing.
        final TaskInformation taskInformation = mTaskMap.get(pID);
        if (taskInformation == null) {
            return;
        }

        // mTask is null between runs, so only an active run is cancelled. An exception from cancel
        // is logged, and the finally block still drops the entry, so safeRun starts no further
        // runs for it.
        try {
            final Task<Object, Object> task = taskInformation.mTask;
            if (task != null) {
                task.cancel(pMayInterruptIfRunning);
            }
        } catch (Exception pException) {
            mLogger.log(Level.SEVERE, "Exception while removing tasks ", pException);
        } finally {
            mTaskMap.remove(pID);
            mLogger.log(Level.INFO, "Removed Task: " + pID);
        }
    }

    @Override
    protected void safeRun() throws StopException {
        final long currentTime = System.currentTimeMillis();

        for (final Map.Entry<String, TaskInformation> entry : mTaskMap.entrySet()) {
            try {
                final TaskInformation scheduledTaskInformation = entry.getValue();
                // An entry starts only when it is due and idle. Example: with an interval of 5000
                // ms and a run ending at time 12300, mNextExecutionTime becomes 17300, and the
                // first tick at or after 17300 starts it again, so the real gap is the interval
                // plus up to one tick.
                if (scheduledTaskInformation.mNextExecutionTime <= currentTime
                        && !scheduledTaskInformation.mRunning) {
                    scheduledTaskInformation.mTask = scheduledTaskInformation.mScheduledTask
                            .createTask();

                    // If the factory returns null, nothing is marked running and the entry stays
                    // due, so the factory is asked again on the next tick.
                    if (scheduledTaskInformation.mTask != null) {
                        scheduledTaskInformation.mTask
                                .addTaskListener(new TaskListener.Adapter<Object, Object>() {
                                    @Override
                                    public void finished(TaskEvent<Void> pEvent) {
                                        // The due time is set from the moment the run ended;
                                        // clearing the running flag and the task lets a later tick
                                        // start the entry again.
                                        scheduledTaskInformation.mNextExecutionTime = System
                                                .currentTimeMillis()
                                                + scheduledTaskInformation.mInterval;
                                        scheduledTaskInformation.mRunning = false;
                                        scheduledTaskInformation.mTask = null;
                                    }
                                });
                        // The entry is marked running before execute, so the next tick cannot
                        // start a second run while this one is queued or working.
                        scheduledTaskInformation.mRunning = true;
                        scheduledTaskInformation.mService
                                .execute(scheduledTaskInformation.mTask);
                    }
                }
            } catch (Exception pCaught) {
                // Any exception while creating, wiring or submitting a task is logged and drops
                // the entry for good, and the loop goes on with the other entries.
                mLogger.log(Level.SEVERE,
                        String.format("failed to schedule task '%s'", entry.getValue().mScheduledTask
                                .getClass().getName()), pCaught);
                mTaskMap.remove(entry.getKey());
            }
        }
    }

    /**
     * Per-entry state. The timer thread and the task's finished listener both write mTask,
     * mNextExecutionTime and mRunning.
     */
    private static class TaskInformation {
        private final String mID;
        private final TaskFactory mScheduledTask;
        private final long mInterval;
        @SuppressWarnings("rawtypes")
        private Task mTask;
        private final TaskService mService;
        private long mNextExecutionTime;
        private boolean mRunning;

        public TaskInformation(String pId, TaskFactory pTask, long pInterval, long pInitialDelay,
                TaskService pTaskService) {
            mID = pId;
            mScheduledTask = pTask;
            mInterval = pInterval;
            mService = pTaskService;
            // The due time is measured from construction, so an initial delay of 0 makes the entry
            // due on the next tick.
            mNextExecutionTime = System.currentTimeMillis() + pInitialDelay;
            mRunning = false;
        }
    }
}
