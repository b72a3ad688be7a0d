package com.drasatia.swing.application;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neo.util.NameThreadFactory;

import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;

/**
 * A task service that runs its tasks one after the other, in the order they were given, on a
 * single thread; {@link #executeNow(Task)} puts a task ahead of those still waiting.
 */
public class SingleThreadTaskService extends TaskService {

    private final TaskQueue mQueue;

    public SingleThreadTaskService(String pName) {
        this(pName, new TaskQueue());
    }

    private SingleThreadTaskService(String pName, TaskQueue pQueue) {
        // One thread at most and an unbounded queue, so tasks run strictly one after the other;
        // the executor offers waiting tasks to this queue.
        super(pName, new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, pQueue,
                new NameThreadFactory(SingleThreadTaskService.class, pName)));
        mQueue = pQueue;
    }

    /**
     * Runs the task as soon as the running one is done, before the tasks that are waiting.
     */
    public void executeNow(Task<?, ?> pTask) {
        // The flag is per thread, so only the offer made by this call goes to the head; finally
        // clears it for later execute calls.
        mQueue.mFirst.set(Boolean.TRUE);
        try {
            execute(pTask);
        } finally {
            mQueue.mFirst.remove();
        }
    }

    private static class TaskQueue extends LinkedBlockingDeque<Runnable> {

        private final ThreadLocal<Boolean> mFirst = new ThreadLocal<Boolean>();

        @Override
        public boolean offer(Runnable pTask) {
            // Waiting tasks run in queue order, so offerFirst makes this the next one taken.
            return Boolean.TRUE.equals(mFirst.get()) ? offerFirst(pTask) : super.offer(pTask);
        }
    }
}
