/*
 * Runs background work through the desktop application framework's Task while letting subclasses
 * override plain callbacks instead of extending Task directly. Each StudioTask owns one
 * RobustTask, which the TaskService actually executes. On each lifecycle event the RobustTask
 * calls the matching StudioTask method, and those defaults call back into RobustTask's *Super
 * methods to reach the framework's own behaviour. Both the task callbacks and registered listeners
 * run inside try/catch blocks that log any Throwable, so a failing callback never escapes into the
 * framework. Status messages are looked up under the task's resource prefix, falling back to
 * shared defaults.
 */
package com.drasatia.studio.core;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.TaskService;

public abstract class StudioTask<T, V> {
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    private final String mResourcePrefix;
    private final boolean mMustAskBeforeCancelling;
    /**
     * The framework task that is actually executed; title, message, progress, listeners and
     * cancellation state all live here, and most methods below just forward to it.
     */
    private final RobustTask<T, V> mTask;

    protected StudioTask(String pResourcePrefix, boolean pMustAskBeforeCancelling) {
        // Binds the task to the shared Application instance.
        this(Application.getInstance(), pResourcePrefix, pMustAskBeforeCancelling);
    }

    protected StudioTask(Application pApplication, String pResourcePrefix, boolean pMustAskBeforeCancelling) {
        super();
        Validate.notNull(pApplication, "Application may not be null");
        Validate.notNull(pResourcePrefix, "Resource prefix may not be null");
        // mTask and mResourcePrefix must both be set before the setMessage call below, because
        // getTaskTitle and getString read them; any subclass override of getTitle or getString
        // runs here, before the subclass's own fields are initialised.
        mTask = new RobustTask<T, V>(this, pApplication, pResourcePrefix);
        mResourcePrefix = pResourcePrefix;
        mMustAskBeforeCancelling = pMustAskBeforeCancelling;
        // Gives the task its "initial" message with the title as parameter {0}.
        setMessage(getMessageForState("initial", getTaskTitle()));
    }

    @SuppressWarnings("unchecked")
    public static <T, V> StudioTask<T, V> getStudioTask(Task<T, V> pTask) {
        // Maps a Task seen by a TaskService or listener back to the StudioTask that owns it; any
        // other kind of Task yields null.
        if (pTask instanceof StudioTask.RobustTask) {
            return ((RobustTask<T, V>) pTask).mStudioTask;
        } else {
            return null;
        }
    }

    public void execute() {
        // Uses the application context's default TaskService; the overload below lets a caller
        // pick another service.
        getContext().getTaskService().execute(mTask);
    }

    public void execute(TaskService pTaskService) {
        pTaskService.execute(mTask);
    }

    /**
     * Tries the key "<prefix>.<state>" first, then the shared key
     * "com.drasatia.studio.core.StudioTask.defaultTask.<state>". Any exception from either lookup
     * is swallowed, and a null result falls through to the next step. For example, with prefix
     * "export" and state "succeeded", "export.succeeded" is tried before the shared default.
     */
    private String getMessageForState(String pStateName, Object... pParams) {
        String localizedMessage = null;
        try {
            localizedMessage = getString(pStateName, pParams);
        } catch (Exception ignore) {}
        if (localizedMessage == null) {
            try {
                localizedMessage =
                        mTask.getTaskResourceMap().getString("com.drasatia.studio.core.StudioTask.defaultTask." +
                                pStateName,
                                pParams);
            } catch (Exception ignore) {
            }
        }
        // Returns the empty string, never null, when neither key resolves.
        return localizedMessage == null ? "" : localizedMessage;
    }

    public boolean isMustAskBeforeCancelling() {
        return mMustAskBeforeCancelling;
    }

    protected String getString(String pKey, Object... pParams) {
        Validate.notNull(pKey, "Key may not be null");
        // Resolves the prefixed key in the task's resource map and formats it with the given
        // parameters.
        return getResourceMap().getString(getFullResourceKey(pKey), pParams);
    }

    /**
     * Falls back in order: the task's current title, then the "<prefix>.title" resource, then the
     * simple class name, so the result is never null.
     */
    protected String getTaskTitle() {
        String title = getTitle();
        if (title == null) {
            title = getString("title");
        }
        if (title == null) {
            title = getClass().getSimpleName();
        }
        return title;
    }

    protected String getResourcePrefix() {
        return mResourcePrefix;
    }

    protected final ResourceMap getResourceMap() {
        return mTask.getTaskResourceMap();
    }

    protected String getFullResourceKey(String pKey) {
        Validate.notNull(pKey, "Key may not be null");
        // For prefix "export" and key "title" this yields "export.title".
        return mResourcePrefix + "." + pKey;
    }

    /**
     * Called once doInBackground returns normally; the "succeeded" message receives {0} = title
     * and {1} = execution time in milliseconds.
     */
    protected void succeeded(T result) {
        setMessage(getMessageForState("succeeded",
                getTaskTitle(),
                getExecutionDuration(TimeUnit.MILLISECONDS)));
    }

    protected void cancelled() {
        setMessage(getMessageForState("cancelled",
                getTaskTitle(),
                getExecutionDuration(TimeUnit.MILLISECONDS)));
    }

    /**
     * Parameter order differs from succeeded and cancelled: {0} = the cause's localized message,
     * {1} = duration in ms, {2} = title. After setting the message it still runs the framework's
     * default failure handling through failedSuper.
     */
    protected void failed(Throwable pCause) {
        setMessage(getMessageForState("failed",
                pCause.getLocalizedMessage(),
                getExecutionDuration(TimeUnit.MILLISECONDS),
                getTaskTitle()));
        mTask.failedSuper(pCause);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("resourcePrefix", mResourcePrefix)
                .append("mustAskBeforeCancelling", mMustAskBeforeCancelling)
                .toString();
    }

    /**
     * Runs on the worker thread; its return value goes to succeeded, and a thrown exception goes
     * to failed.
     */
    protected abstract T doInBackground() throws Exception;

    /**
     * Receives chunks passed to publish; by default it only hands them to the framework's default
     * process.
     */
    protected void process(List<V> pValues) {
        mTask.processSuper(pValues);
    }

    protected void interrupted(final InterruptedException pException) {
        mTask.interruptedSuper(pException);
    }

    protected void finished() {
        mTask.finishedSuper();
    }

    public Task<T, V> getTask() {
        return mTask;
    }

    public TaskService getTaskService() {
        return mTask.getTaskService();
    }

    public String getTitle() {
        return mTask.getTitle();
    }

    protected void setTitle(final String pTitle) {
        mTask.setTitle(pTitle);
    }

    public String getDescription() {
        return mTask.getDescription();
    }

    protected void setDescription(final String pDescription) {
        mTask.setDescription(pDescription);
    }

    public long getExecutionDuration(final TimeUnit pUnit) {
        return mTask.getExecutionDuration(pUnit);
    }

    public String getMessage() {
        return mTask.getMessage();
    }

    protected void setMessage(final String pMessage) {
        mTask.setMessage(pMessage);
    }

    public long getMessageDuration(final TimeUnit pUnit) {
        return mTask.getMessageDuration(pUnit);
    }

    public synchronized boolean getUserCanCancel() {
        return mTask.getUserCanCancel();
    }

    protected void setUserCanCancel(final boolean pUserCanCancel) {
        mTask.setUserCanCancel(pUserCanCancel);
    }

    public synchronized boolean isProgressPropertyValid() {
        return mTask.isProgressPropertyValid();
    }

    public void addTaskListener(final TaskListener<T, V> pListener) {
        mTask.addTaskListener(pListener);
    }

    public void removeTaskListener(final TaskListener<T, V> pListener) {
        mTask.removeTaskListener(pListener);
    }

    public TaskListener<T, V>[] getTaskListeners() {
        return mTask.getTaskListeners();
    }

    public void setInputBlocker(final Task.InputBlocker pInputBlocker) {
        mTask.setInputBlocker(pInputBlocker);
    }

    public void cancel(final boolean pMayInterrruptIfRunning) {
        mTask.cancel(pMayInterrruptIfRunning);
    }

    /**
     * Forwards to the framework's protected message method, which StudioTask can only reach
     * through RobustTask.
     */
    protected final void message(final String pFormatResourceKey, final Object... pArgs) {
        mTask.messageTask(pFormatResourceKey, pArgs);
    }

    public Application getApplication() {
        return mTask.getApplication();
    }

    public ApplicationContext getContext() {
        return mTask.getContext();
    }

    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    public boolean isDone() {
        return mTask.isDone();
    }

    /**
     * Queues chunks that later arrive in process.
     */
    protected final void publish(V... pChunks) {
        mTask.publishTask(pChunks);
    }

    public void setProgress(final int pProgress) {
        mTask.setTaskProgress(pProgress);
    }

    public void setProgress(final float pPercentage) {
        mTask.setTaskProgress(pPercentage);
    }

    public void setProgress(final int pValue, final int pMin, final int pMax) {
        mTask.setTaskProgress(pValue, pMin, pMax);
    }

    public void setProgress(final float pValue, final float pMin, final float pMax) {
        mTask.setTaskProgress(pValue, pMin, pMax);
    }

    /**
     * Task that delegates its lifecycle callbacks to the owning StudioTask and logs
     * any error thrown by them instead of propagating it.
     */
    public static final class RobustTask<T, V> extends Task<T, V> {
        private final Logger mLogger = Logger.getLogger(getClass().getName());
        private final StudioTask<T, V> mStudioTask;
        
        public RobustTask(StudioTask<T, V> pStudioTask, Application pApplication,
                String pResourcePrefix) {
            super(pApplication, pResourcePrefix);
            mStudioTask = pStudioTask;
        }

        /**
         * Task's resource map, message, publish and progress setters can only be called by a
         * subclass, so these public bridge methods let the owning StudioTask reach them.
         */
        public ResourceMap getTaskResourceMap() {
            return super.getResourceMap();
        }

        public void messageTask(String pFormatResourceKey, Object... pArgs) {
            super.message(pFormatResourceKey, pArgs);
        }

        @Override
        public void setTitle(String pTitle) {
            super.setTitle(pTitle);
        }

        @Override
        public void setDescription(String pDescription) {
            super.setDescription(pDescription);
        }

        @Override
        public void setMessage(String pMessage) {
            super.setMessage(pMessage);
        }

        public void setTaskProgress(final int pProgress) {
            super.setProgress(pProgress);
        }

        public void setTaskProgress(final float pPercentage) {
            super.setProgress(pPercentage);
        }

        public void setTaskProgress(final int pValue, final int pMin, final int pMax) {
            super.setProgress(pValue, pMin, pMax);
        }

        public void setTaskProgress(final float pValue, final float pMin, final float pMax) {
            super.setProgress(pValue, pMin, pMax);
        }

        @Override
        public void setUserCanCancel(boolean pUserCanCancel) {
            super.setUserCanCancel(pUserCanCancel);
        }

        @Override
        protected T doInBackground() throws Exception {
            // Propagates exceptions on purpose, so the framework reports them through failed.
            return mStudioTask.doInBackground();
        }

        @Override
        protected final void succeeded(T pResult) {
            // Any Throwable thrown by the StudioTask callback is logged and dropped, so a bad
            // handler cannot disturb the framework's completion sequence; the other callbacks
            // below follow the same pattern.
            try {
                mStudioTask.succeeded(pResult);
            } catch (Throwable error) {
                logError(error);
            }
        }

        public void publishTask(V... pChunks) {
            super.publish(pChunks);
        }

        @Override
        protected final void process(List<V> pValues) {
            try {
                mStudioTask.process(pValues);
            } catch (Throwable error) {
                logError(error);
            }
        }

        /**
         * processSuper and the other *Super methods give StudioTask's default callbacks access to
         * Task's own implementations, because StudioTask's methods are reached through the
         * overriding callbacks and cannot use super themselves.
         */
        public void processSuper(List<V> pValues) {
            super.process(pValues);
        }

        @Override
        protected final void cancelled() {
            try {
                mStudioTask.cancelled();
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        protected final void failed(Throwable pCause) {
            try {
                mStudioTask.failed(pCause);
            } catch (Throwable error) {
                logError(error);
            }
        }

        public void failedSuper(Throwable pCause) {
            super.failed(pCause);
        }

        @Override
        protected final void finished() {
            try {
                mStudioTask.finished();
            } catch (Throwable error) {
                logError(error);
            }
        }

        public void finishedSuper() {
            super.finished();
        }

        @Override
        protected final void interrupted(final InterruptedException pException) {
            try {
                mStudioTask.interrupted(pException);
            } catch (Throwable error) {
                logError(error);
            }
        }

        public void interruptedSuper(final InterruptedException pException) {
            super.interrupted(pException);
        }

        @Override
        public final void addTaskListener(final TaskListener<T, V> pListener) {
            // Every listener is stored wrapped, so its exceptions are logged rather than
            // propagated.
            super.addTaskListener(new RobustTaskListener<T, V>(pListener));
        }

        @Override
        public final void removeTaskListener(final TaskListener<T, V> pListener) {
            // A fresh wrapper can remove the stored one because RobustTaskListener equality and
            // hash code compare delegates.
            super.removeTaskListener(new RobustTaskListener<T, V>(pListener));
        }

        @Override
        public final TaskListener<T, V>[] getTaskListeners() {
            // Replaces wrappers in the returned array with their delegates, so callers see the
            // same objects they added.
            TaskListener<T, V>[] taskListeners = super.getTaskListeners();
            // Expose the original listeners rather than their wrappers
            for (int i = 0; i < taskListeners.length; i++) {
                if (taskListeners[i] instanceof StudioTask.RobustTaskListener) {
                    taskListeners[i] = ((RobustTaskListener<T, V>) taskListeners[i]).mDelegate;
                }
            }
            return taskListeners;
        }

        /**
         * Logs at SEVERE with the full stack trace of the intercepted Throwable.
         */
        void logError(Throwable pError) {
            mLogger.log(Level.SEVERE, "Intercepted error during task execution", pError);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append(mStudioTask)
                    .toString();
        }
    }

    /**
     * Listener wrapper that logs errors thrown by the delegate instead of propagating them.
     */
    private static class RobustTaskListener<T, V> implements TaskListener<T, V> {
        /**
         * The caller's listener that receives every event; it also defines this wrapper's
         * identity.
         */
        private final TaskListener<T, V> mDelegate;
        private final Logger mLogger;

        public RobustTaskListener(TaskListener<T, V> pDelegate) {
            super();
            mDelegate = pDelegate;
            // The logger is named after the delegate's class, so errors are reported under the
            // listener that raised them; a null delegate fails right here.
            mLogger = Logger.getLogger(mDelegate.getClass().getName());
        }

        @Override
        public void doInBackground(TaskEvent<Void> pEvent) {
            try {
                mDelegate.doInBackground(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        public void process(TaskEvent<List<V>> pEvent) {
            try {
                mDelegate.process(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        public void succeeded(TaskEvent<T> pEvent) {
            try {
                mDelegate.succeeded(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        public void failed(TaskEvent<Throwable> pEvent) {
            try {
                mDelegate.failed(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        public void cancelled(TaskEvent<Void> pEvent) {
            try {
                mDelegate.cancelled(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        public void interrupted(TaskEvent<InterruptedException> pEvent) {
            try {
                mDelegate.interrupted(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        @Override
        public void finished(TaskEvent<Void> pEvent) {
            try {
                mDelegate.finished(pEvent);
            } catch (Throwable error) {
                logError(error);
            }
        }

        void logError(Throwable pError) {
            mLogger.log(Level.SEVERE, "Intercepted error in task listener", pError);
        }

        @Override
        public int hashCode() {
            // Matches the delegate's hash so wrappers around equal delegates fall into the same
            // bucket.
            return mDelegate.hashCode();
        }

        @Override
        public boolean equals(Object pOther) {
            // A wrapper equals another wrapper with an equal delegate, and also equals the bare
            // delegate itself.
            if (pOther instanceof RobustTaskListener) {
                return mDelegate.equals(((RobustTaskListener<?, ?>) pOther).mDelegate);
            }
            return mDelegate.equals(pOther);
        }
    }
}
