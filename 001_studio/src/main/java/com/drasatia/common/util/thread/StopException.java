package com.drasatia.common.util.thread;

/**
 * Thrown by {@link SafeRunnable#safeRun()} to stop a repeated task.
 */
public class StopException extends Exception {

    /**
     * Checked, so only a safeRun that declares it can stop repetition.
     */
    private static final long serialVersionUID = 1L;
}
