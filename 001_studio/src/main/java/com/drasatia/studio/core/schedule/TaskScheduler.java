package com.drasatia.studio.core.schedule;

import java.util.Collection;

import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;

/**
 * Interface for a TaskScheudler which can be used to schedule a TaskFactory with a specified delay and interval.
 * 
 */
public interface TaskScheduler {
  /**
   * A factory is scheduled rather than a Task because a SwingWorker-based Task can run only once,
   * so each run needs a new instance.
   */
  public void schedule(String pTaskName, TaskFactory pTaskFactory, long pDelay);

  public void schedule(String pTaskName, TaskFactory pTaskFactory, long pDelay, TaskService pTaskService);

  public void schedule(String pTaskName, TaskFactory pTaskFactory, long pDelay, long pPeriod, TaskService pTaskService);

  public void schedule(String pTaskName, TaskFactory pTaskFactory, long pDelay, long pPeriod);

  public Collection<TaskFactory> getScheduledTaskFactories();

  /**
   * Removes the schedule registered under this name.
   */
  public void remove(String pName, boolean pInterrupt); 

  /**
   * An interface that defines contract to make a {@link Task} instance.
   */
  public interface TaskFactory {
    /**
     * @return a new Task instance.
     */
    public Task createTask();
  }
}
