/*
 * Carries notifications from the queue, which Notifier fills, into the UI. The background loop
 * blocks on the queue and publishes each item. process, running on the event dispatch thread,
 * gives each item to every listener the callback returns at that moment.
 */
package com.drasatia.studio.core.script.notifier;

import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.notification.Notification;
import com.drasatia.studio.core.notification.NotificationListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Takes the notifications from the queue, until cancelled, and hands each to the listeners the
 * callback names, on the event dispatch thread.
 */
public class NotificationPollTask extends StudioTask<Void, Notification> {

    private final BlockingQueue<Notification> mQueue;

    private final Callback mCallback;

    public NotificationPollTask(BlockingQueue<Notification> pQueue, Callback pCallback) {
        super(NotificationPollTask.class.getName(), false);
        mQueue = pQueue;
        mCallback = pCallback;
    }

    @Override
    protected Void doInBackground() throws Exception {
        while (!isCancelled()) {
            // take blocks until a notification arrives, so cancellation is only checked between
            // notifications.
            publish(mQueue.take());
        }
        return null;
    }

    @Override
    protected void process(List<Notification> pNotifications) {
        for (Notification notification : pNotifications) {
            // Listeners are fetched for each notification, so additions and removals apply to the
            // next one.
            for (NotificationListener listener : mCallback.getListeners()) {
                listener.notify(notification);
            }
        }
    }

    public interface Callback {

        NotificationListener[] getListeners();
    }
}
