/*
 * Shows each incoming Notification as a NotificationUI stacked down the right side of the glass
 * pane, and removes it when its duration runs out. notify appends a UI, places it below those
 * already shown and starts a one-shot Swing Timer. When that timer fires, TimerAction removes the
 * UI and its timer, moves the remaining UIs up and calls the notification's callback.
 * mNotificationUIs and mTimers are parallel lists whose entry i belongs to the same notification,
 * so they are added to and removed from together.
 */
package com.drasatia.studio.core.notification;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.swing.Disposable;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Timer;

import org.apache.commons.lang.Validate;

public final class NotificationListUI implements NotificationListener,
        Disposable {

    private final Container mGlassPane;
    /**
     * Shown UIs in top-to-bottom order; the position in this list decides each box's vertical
     * slot.
     */
    private final List<NotificationUI> mNotificationUIs;
    private final List<Timer> mTimers;
    private final Logger mLogger;

    /**
     * Constructs an {@code NotificationListUI} with the specified glass pane.
     * 
     * 
     * @param pGlassPane the specified glass pane.
     * @throws IllegalArgumentException if the specified container is
     *             {@code null}.
     */
    public NotificationListUI(Container pGlassPane) {
        super();

        Validate.notNull(pGlassPane, "Container may not be null");

        mNotificationUIs = new ArrayList<NotificationUI>();
        mTimers = new ArrayList<Timer>();
        mLogger = Logger.getLogger(getClass().getName());
        mGlassPane = pGlassPane;
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {

        for (NotificationUI notificationUI : mNotificationUIs) {
            notificationUI.dispose();
        }
        mNotificationUIs.clear();

        // Stopping the timers means no TimerAction fires afterwards, so dismissed() is not called
        // for notifications still on screen.
        for (Timer timer : mTimers) {
            timer.stop();
        }
        mTimers.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void notify(Notification pNotification) {

        Validate.notNull(pNotification, "Notification may not be null");

        final NotificationUI notificationUI = new NotificationUI(
                mGlassPane, pNotification.getMessage());
        // Added before the location is computed, because calculateLocation sums heights up to and
        // including the new entry's own index.
        mNotificationUIs.add(notificationUI);

        final Point point = calculateLocation(mNotificationUIs.size() - 1);
        notificationUI.show(point.x, point.y);
        startTimer(notificationUI, pNotification.getDuration(),
                pNotification.getCallback());
    }

    private void startTimer(NotificationUI pNotificationUI, int pDuration,
            Notification.Callback pCallback) {

        final Action timerAction = new TimerAction(pNotificationUI, pCallback);
        final Timer timer = new Timer(pDuration, timerAction);
        // One-shot: the action fires once, after pDuration milliseconds, on the Swing event
        // thread.
        timer.setRepeats(false);
        mTimers.add(timer);
        timer.start();
        mLogger.log(Level.INFO, "Timer is started ...");
    }

    private Point calculateLocation(int pIndex) {

        // The y of slot pIndex is the sum of height + 10 over slots 0 to pIndex inclusive: two
        // boxes 40 px high give y = 50 for slot 0 and y = 100 for slot 1. The negative x is read
        // by NotificationUI as an offset from the right edge.
        int x = -10;
        int y = 0;
        final int index = pIndex;
        double size = 0;
        int count = 0;
        double spacing = 10.0;

        while (count <= index && count < mNotificationUIs.size()) {
            NotificationUI notificationUI = mNotificationUIs.get(count);
            size = notificationUI.getRootComponent().getPreferredSize()
                    .getHeight();
            y += size + spacing;
            count++;
        }

        return new Point(x, y);
    }

    private class TimerAction extends StudioAction {

        private final NotificationUI mNotificationUI;
        private final Notification.Callback mCallback;

        public TimerAction(NotificationUI pNotificationUI,
                Notification.Callback pCallback) {

            super(
                    "com.drasatia.studio.core.notification.NotificationUI.TimerAction");
            mNotificationUI = pNotificationUI;
            mCallback = pCallback;
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent pEvent) {

            mNotificationUI.hide();
            mNotificationUI.dispose();

            // Both lists share indices, so the index found for the UI also locates its timer.
            final int index = mNotificationUIs.indexOf(mNotificationUI);

            mNotificationUIs.remove(index);
            mTimers.remove(index);

            // Boxes below the removed one get positions recomputed from the shortened list, and
            // show() hides each before re-adding it.
            for (int i = index; i < mNotificationUIs.size(); i++) {
                NotificationUI notificationUI = mNotificationUIs.get(i);
                final Point point = calculateLocation(i);
                notificationUI.show(point.x, point.y);
            }
            // Called unconditionally, so a notification with nothing to do should return
            // Notification.NO_CALLBACK rather than null.
            mCallback.dismissed();

        }
    }
}
