package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.schedule.TaskScheduler;
import com.drasatia.studio.editors.ContentEditor;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Task;

/**
 * Refreshes the active editor of an editors area at regular intervals, through a
 * {@link TaskScheduler}.
 */
class EditorRefreshScheduler {

    private final EditorsAreaUI mEditorsArea;

    private final TaskScheduler mTaskScheduler;

    public EditorRefreshScheduler(EditorsAreaUI pEditorsArea, TaskScheduler pTaskScheduler) {
        Validate.notNull(pEditorsArea, "Editors area may not be null");
        Validate.notNull(pTaskScheduler, "Task scheduler may not be null");
        mEditorsArea = pEditorsArea;
        mTaskScheduler = pTaskScheduler;
    }

    /**
     * Runs the refresh every pInterval milliseconds on the editor active at that moment, if any.
     */
    public void schedule(String pID, int pInterval, final EditorRefreshTask pRefreshTask) {
        // Each run gets a new task, because a task of the application framework, being a
        // SwingWorker, can be executed only once.
        mTaskScheduler.schedule(pID, new TaskScheduler.TaskFactory() {
            public Task createTask() {
                return new RefreshActiveEditorTask(pRefreshTask).getTask();
            }
        }, pInterval);
    }

    /**
     * The ID is the one given to schedule; pInterrupt is passed on to the scheduler.
     */
    public void remove(String pID, boolean pInterrupt) {
        mTaskScheduler.remove(pID, pInterrupt);
    }

    /**
     * A refresh of an editor; it is run on the event dispatch thread.
     */
    public interface EditorRefreshTask {
        void refresh(ContentEditor pActiveEditor);
    }

    private class RefreshActiveEditorTask extends StudioTask<Void, Void> {

        private final EditorRefreshTask mRefreshTask;

        RefreshActiveEditorTask(EditorRefreshTask pRefreshTask) {
            super(EditorRefreshScheduler.class.getName(), false);
            mRefreshTask = pRefreshTask;
        }

        @Override
        protected Void doInBackground() {
            // Nothing is done in the background; the task only brings the refresh onto the event
            // dispatch thread, where succeeded runs.
            return null;
        }

        @Override
        protected void succeeded(Void pResult) {
            super.succeeded(pResult);
            // The active editor is read when the task runs, not when it is scheduled; with no
            // active editor the run does nothing.
            ContentEditor activeEditor = mEditorsArea.getActiveEditor();
            if (activeEditor != null) {
                mRefreshTask.refresh(activeEditor);
            }
        }
    }
}
