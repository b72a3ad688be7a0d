/*
 * Tests how SafeRunnable.run treats failures thrown from safeRun: an ordinary exception is caught
 * so run returns normally, while a StopException leaves run as a RuntimeException.
 */
package com.drasatia.common.util.thread;

import org.junit.Test;

public class SafeRunnableTest {

    @Test
    public void aFailureLeavesTheTaskScheduled() {
        // The test passes only if run returns without throwing the IllegalStateException.
        new SafeRunnable() {
            @Override
            protected void safeRun() {
                throw new IllegalStateException("failed once");
            }
        }.run();
    }

    @Test(expected = RuntimeException.class)
    public void aStopExceptionEndsTheTask() {
        new SafeRunnable() {
            @Override
            protected void safeRun() throws StopException {
                throw new StopException();
            }
        }.run();
    }
}
