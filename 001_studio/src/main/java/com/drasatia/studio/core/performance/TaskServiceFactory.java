/*
 * Builds named TaskService instances, each backed by its own thread pool sized from the injected
 * settings. Each pool's status source is registered under the same name in the injected composite.
 * startService checks the settings once, and createTaskService may then be called repeatedly.
 */
package com.drasatia.studio.core.performance;

import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.service.AbstractStudioService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neo.util.NameThreadFactory;
import neo.util.stats.CompositeStatusSource;
import neo.util.stats.ThreadPoolExecutorStatusSource;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.TaskService;

public final class TaskServiceFactory extends AbstractStudioService {

    @Inject
    private int mCorePoolSize;
    @Inject
    private int mMaximumPoolSize;
    @Inject
    private long mKeepAliveTime;
    @Inject
    private CompositeStatusSource mStatusSource;

    /**
     * {@inheritDoc}
     */
    protected void startService() throws Exception {

        validateIsTrue(mCorePoolSize > 0, "corePoolSize is not positive");
        validateIsTrue(mMaximumPoolSize >= mCorePoolSize, "maximumPoolSize is less than corePoolSize");
        validateIsTrue(mKeepAliveTime > 0, "keepAliveTime is not positive");

        validateNotNull(mStatusSource, "statusSource");
    }

    /**
     * Creates a task service with the specified name.
     * 
     * 
     * @param pName the specified name can't be empty.
     * @return new instance of task service.
     * @throws IllegalArgumentException if the specified name is empty.
     */
    public TaskService createTaskService(String pName) {

        assertServiceRunning();

        Validate.notEmpty(pName, "Name is null or empty");

        // Keep-alive is in seconds. The queue is unbounded, so once the core threads are busy new
        // tasks wait in the queue, and ThreadPoolExecutor does not create threads beyond the core
        // size.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(mCorePoolSize, mMaximumPoolSize,
                mKeepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new NameThreadFactory(this.getClass(), pName));

        final ThreadPoolExecutorStatusSource statusSource = new ThreadPoolExecutorStatusSource(executor, pName);
        // Registered under pName, the same name used for the TaskService and for its thread
        // factory.
        mStatusSource.addStatusSource(pName, statusSource);

        return new TaskService(pName, executor);
    }

    /**
     * {@inheritDoc}
     */
    protected void stopService() throws Exception {

        // Ignore
    }
}
