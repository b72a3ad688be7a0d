/*
 * Takes notifications from scripts and puts them on the shared queue after checking and
 * normalising them. The message is required, the duration is clamped and a missing callback is
 * replaced by the no-op one. The poll task takes the items off the other end of that queue.
 */
package com.drasatia.studio.core.script.notifier;

import com.drasatia.studio.core.notification.Notification;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.Validate;

/**
 * Bound into the scripts as {@code javaNotifier}: queues their notifications for the
 * {@link NotificationPollTask}.
 */
public class Notifier {

    private final BlockingQueue<Notification> mQueue;

    public Notifier(BlockingQueue<Notification> pQueue) {
        mQueue = pQueue;
    }

    /**
     * @param pDuration milliseconds, kept between {@link Notification#MIN_DURATION} and
     *            {@link Notification#MAX_DURATION}.
     */
    public void notify(String pMessage, int pDuration, Notification.Callback pCallback) {
        // A null or empty message throws IllegalArgumentException, and nothing is queued.
        Validate.notEmpty(pMessage, "Message may not be null or empty");

        // Clamped on both sides: a value below MIN_DURATION becomes MIN_DURATION and one above
        // MAX_DURATION becomes MAX_DURATION. On a full bounded queue, add throws
        // IllegalStateException rather than waiting.
        mQueue.add(new ScriptNotification(pMessage,
                Math.max(Notification.MIN_DURATION, Math.min(Notification.MAX_DURATION, pDuration)),
                pCallback == null ? Notification.NO_CALLBACK : pCallback));
    }

    /**
     * An immutable value that holds the already normalised message, duration and callback.
     */
    private static class ScriptNotification implements Notification {
        private final String mMessage;
        private final int mDuration;
        private final Callback mCallback;

        ScriptNotification(String pMessage, int pDuration, Callback pCallback) {
            mMessage = pMessage;
            mDuration = pDuration;
            mCallback = pCallback;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getDuration() {
            return mDuration;
        }

        public Callback getCallback() {
            return mCallback;
        }
    }
}
