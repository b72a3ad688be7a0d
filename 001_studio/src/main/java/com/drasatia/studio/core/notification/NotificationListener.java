package com.drasatia.studio.core.notification;

import java.util.EventListener;

/**
 * Receives notifications to display; NotificationListUI shows them on a glass pane.
 */
public interface NotificationListener extends EventListener {

    /**
     * Notifies the user of the specified notification.
     * 
     * 
     * @param pNotification the specified notification.
     * @throws IllegalArgumentException if the specified notification is
     *             {@code null}.
     */
    void notify(Notification pNotification);

}
