package com.drasatia.studio.core.tasks;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

/**
 * A task that does nothing.
 * @param <T> the result type of {@link #doInBackground()}
 * @param <V> the type used for carrying out intermediate results
 */
public final class NoTask<T, V> extends Task<T, V>
{
    /**
     * Takes the shared application instance, so callers need not pass one.
     */
    public NoTask()
    {
        super(Application.getInstance());
    }

    /**
     * @return <code>null</code>
     */
    @Override
    protected T doInBackground()
        throws Exception
    {
        return null;
    }
}
