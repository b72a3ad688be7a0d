package com.drasatia.studio;

import java.util.EventObject;

/**
 * Lifecycle event.
 *    */
public class LifeCycleEvent extends EventObject {
    /**
     * Constructs a new <code>LifeCycleEvent</code>.
     *
     * @param pSource The event source.
     */
    public LifeCycleEvent(StudioContext pSource) {
        super(pSource);
    }

    /**
     * Returns the event source.
     *
     * @return The event source.
     *
     * @see java.util.EventObject#getSource()
     */
    @Override
    public StudioContext getSource() {
        // The cast cannot fail, because the only constructor accepts just a StudioContext as
        // source.
        return (StudioContext) super.getSource();
    }
}
