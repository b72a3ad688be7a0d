package com.drasatia.common.util.thread;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task that logs what it throws instead of ending a scheduled executor's repetitions; only a
 * {@link StopException} ends them.
 */
public abstract class SafeRunnable implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(SafeRunnable.class.getName());

    protected abstract void safeRun() throws StopException;

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (StopException e) {
            // Rethrown unchecked, so a scheduled executor cancels further runs; any other
            // RuntimeException is logged and swallowed, so repetition continues.
            throw new IllegalStateException("Task stopped", e);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Task " + getClass().getName() + " failed", e);
        }
    }
}
