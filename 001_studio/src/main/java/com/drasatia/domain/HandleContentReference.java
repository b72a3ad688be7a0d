package com.drasatia.domain;

import java.net.URI;

/**
 * A content reference that is an item of a list (an inbox or a list): it carries the handle of
 * the item in the list.
 */
public interface HandleContentReference extends ContentReference {

    /**
     * The handle of this item in the list it was read from.
     */
    Handle getHandleObject();

    /**
     * The handle of an item of a list: its URI, its priority (position) and whether it is pinned
     * there.
     */
    public static class Handle {

        private final URI mURI;
        private final long mPriority;
        private final boolean mPinned;

        /**
         * Every field is set once here, so a change of priority or pinning needs a new handle.
         */
        public Handle(URI pURI, long pPriority, boolean pPinned) {
            mURI = pURI;
            mPriority = pPriority;
            mPinned = pPinned;
        }

        public URI getURI() {
            return mURI;
        }

        public long getPriority() {
            return mPriority;
        }

        public boolean isPinned() {
            return mPinned;
        }
    }
}
