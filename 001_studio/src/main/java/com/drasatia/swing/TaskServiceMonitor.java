/*
 * Shows the last task in a task service's task list and keeps the display current. The constructor
 * listens to the service's "tasks" property, and setTask moves one shared listener from the old
 * task to the new one. Any change of the followed task, or of any of its properties, calls update.
 * update shows the task's message, or its title when the message is null, with its progress. When
 * no task is followed or the task is done, it clears the label and hides the bar.
 */
package com.drasatia.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;

/**
 * A status bar part showing the message and progress of the task of a task service started last
 * and not yet done; empty while no task runs.
 */
public class TaskServiceMonitor extends JPanel {

    private final JLabel mMessageLabel = new JLabel();

    private final JProgressBar mProgressBar = new JProgressBar(0, 100);

    /**
     * One listener instance is kept so that setTask can detach exactly the one it attached; any
     * property change of the task redraws everything.
     */
    private final PropertyChangeListener mTaskListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvent) {
            update();
        }
    };

    private Task<?, ?> mTask;

    public TaskServiceMonitor(TaskService pTaskService) {
        super(new BorderLayout(5, 0));
        setOpaque(false);
        add(mMessageLabel, BorderLayout.CENTER);
        add(mProgressBar, BorderLayout.EAST);
        pTaskService.addPropertyChangeListener("tasks", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                final List<?> tasks = (List<?>) pEvent.getNewValue();
                // A null or empty list means nothing to follow; otherwise the element added last
                // is taken.
                setTask(tasks == null || tasks.isEmpty() ? null : (Task<?, ?>) tasks.get(tasks.size() - 1));
            }
        });
        // mTask is still null here, so this first call clears the label and hides the bar.
        update();
    }

    private void setTask(Task<?, ?> pTask) {
        // Detaching first stops a replaced task from still triggering updates.
        if (mTask != null) {
            mTask.removePropertyChangeListener(mTaskListener);
        }
        mTask = pTask;
        if (mTask != null) {
            mTask.addPropertyChangeListener(mTaskListener);
        }
        update();
    }

    private void update() {
        final boolean running = mTask != null && !mTask.isDone();
        mMessageLabel.setText(running ? StringUtils.defaultString(mTask.getMessage(), mTask.getTitle()) : "");
        mProgressBar.setVisible(running);
        if (running) {
            // While the task's progress is not valid, the bar animates instead of showing
            // getProgress.
            mProgressBar.setIndeterminate(!mTask.isProgressPropertyValid());
            mProgressBar.setValue(mTask.getProgress());
        }
    }
}
