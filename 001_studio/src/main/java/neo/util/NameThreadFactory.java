/*
 * Hands out daemon threads named from a prefix built once from the owner's simple class name and a
 * name, followed by a count kept per factory.
 */
package neo.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named {@code <owner's simple class name>-<name>-<number>}.
 */
public class NameThreadFactory implements ThreadFactory {

    private final String mPrefix;

    private final AtomicInteger mCount = new AtomicInteger();

    public NameThreadFactory(Class<?> pOwner, String pName) {
        mPrefix = pOwner.getSimpleName() + "-" + pName + "-";
    }

    @Override
    public Thread newThread(Runnable pRunnable) {
        // The count starts at 1, so owner Foo and name io give Foo-io-1, then Foo-io-2.
        Thread thread = new Thread(pRunnable, mPrefix + mCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
