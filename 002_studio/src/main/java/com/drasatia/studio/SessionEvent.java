package com.drasatia.studio;

import com.drasatia.domain.Content;

/**
 * Session lifecycle.
 *
 */
public class SessionEvent extends LifeCycleEvent {
    /**
     * Constructs a new <code>SessionEvent</code>.
     *
     * @param pSource The event source
     */
    public SessionEvent(StudioContext pSource) {
        super(pSource);
    }

    /**
     * Returns the user.
     *
     * @return The user.
     */
    public final Content getUser() {
        // Reads the user from the context at call time, not when the event was created.
        return getSource().getUser();
    }
}
