package com.drasatia.studio.core.notification;

import java.util.concurrent.TimeUnit;

/**
 * A notification to be displayed to the user.
 * 
 */
public interface Notification {
    
    int MIN_DURATION = 0;

    /**
     * Upper bound in milliseconds: one minute, 60000 ms, narrowed to int.
     */
    int MAX_DURATION = (int) TimeUnit.MINUTES.toMillis(1);
    
    /**
     * Five seconds, 5000 ms.
     */
    int DEFAULT_DURATION = (int) TimeUnit.SECONDS.toMillis(5);
    
    /**
     * Shared callback that ignores dismissal, for notifications that need no reaction.
     */
    Callback NO_CALLBACK = new Callback() {

        /**
         * {@inheritDoc}
         */
        public void dismissed() {
            /**
             * 
             * Do nothing
             * 
             */

        }
    };
    
    /**
     * Invoked once the notification has been dismissed, after its UI is removed and the remaining
     * notifications are repositioned.
     */
    interface Callback {
        
        void dismissed();
    }

    /**
     * Gets the notification message. This message can be both plain text and
     * HTML; the latter by using HTML tags. The message cannot be {@code null}
     * or empty.
     * 
     * 
     * @return the notification message.
     */
    String getMessage();

    /**
     * Gets the duration in milliseconds.
     * 
     * 
     * @return the duration in milliseconds.
     */
    int getDuration();
    
    /**
     * Gets the callback of the Notification.
     * 
     * 
     * @return the callback of the Notification.
     */
    Callback getCallback();
}
