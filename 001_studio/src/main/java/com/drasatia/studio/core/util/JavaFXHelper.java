/*
 * Runs work on the JavaFX application thread from any thread. Every public method funnels into the
 * private runOnFXThread(Runnable, boolean). On the FX thread the work runs inline at once;
 * elsewhere it is queued with Platform.runLater, and in waiting mode the caller blocks on a latch
 * until it has run. Callables are wrapped in a FutureTask, so their result or failure is read
 * through the returned Future.
 */
package com.drasatia.studio.core.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import org.apache.commons.lang.Validate;

public class JavaFXHelper {

    private JavaFXHelper() {
    }

    private static void runOnFXThread(Runnable pRunnable, boolean pWait) {
        if (!Platform.isFxApplicationThread()) {
            if (pWait) {
                // Counted down in finally, so the waiting caller wakes even when the runnable
                // throws.
                final CountDownLatch barrier = new CountDownLatch(1);
                // Carries a RuntimeException from the FX thread back to the caller, which rethrows
                // it; Errors are not captured.
                final AtomicReference<RuntimeException> exceptionReference = new AtomicReference<RuntimeException>();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pRunnable.run();
                        } catch (RuntimeException e) {
                            exceptionReference.set(e);
                        } finally {
                            barrier.countDown();
                        }
                    }
                };

                Platform.runLater(runnable);
                try {
                    barrier.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                final RuntimeException exception = exceptionReference.get();
                if (exception != null) {
                    throw exception;
                }
            } else {
                Platform.runLater(pRunnable);
            }
        } else {
            // Already on the FX thread, the runnable runs synchronously in both modes, and its
            // exceptions propagate directly.
            pRunnable.run();
        }
    }

    /**
     * Run the runnable on JavaFX thread.
     */
    public static void runOnFXThread(Runnable pRunnable) {
        Validate.notNull(pRunnable, "Runnable may not be null");
        runOnFXThread(pRunnable, false);
    }

    /**
     * Run the runnable on JavaFX thread and block, waiting for this operation to be completed.
     */
    public static void runOnFXThreadAndWait(Runnable pRunnable) {
        Validate.notNull(pRunnable, "Runnable may not be null");
        runOnFXThread(pRunnable, true);
    }

    private static <V> Future<V> callOnFXThread(Callable<V> pCallable, boolean pWait) {
        // FutureTask.run records the callable's exception instead of throwing it, so the failure
        // surfaces from Future.get as an ExecutionException.
        final RunnableFuture<V> futureTask = new FutureTask<V>(pCallable);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                futureTask.run();
            }
        };

        runOnFXThread(runnable, pWait);

        // In non-waiting mode the future may still be pending when returned.
        return futureTask;
    }

    /**
     * Execute a Callable on JavaFX thread without blocking
     */
    public static <V> Future<V> callOnFXThread(Callable<V> pCallable) {
        Validate.notNull(pCallable, "Callable may not be null");
        return callOnFXThread(pCallable, false);
    }

    /**
     * Execute a Callable on JavaFX thread waiting for the callable to complete.
     */
    public static <V> V callOnFXThreadAndWait(Callable<V> pCallable) throws InterruptedException, ExecutionException {
        Validate.notNull(pCallable, "Callable may not be null");
        Future<V> future = callOnFXThread(pCallable, true);
        // The task has normally run by now, so get returns at once or throws the callable's
        // failure.
        return future.get();
    }
}
