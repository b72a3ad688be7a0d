package com.drasatia.client.content;

/**
 * Hears, on the event dispatch thread, of the items the content service created, saved or deleted.
 */
public interface ContentListener {

    void contentCreated(ContentEvent pEvent);

    void contentUpdated(ContentEvent pEvent);

    /**
     * The event's content is null here; only its handle says which item went.
     */
    void contentDeleted(ContentEvent pEvent);

    /**
     * A listener that does nothing, to override in part.
     */
    class Stub implements ContentListener {

        /**
         * Every method is empty, so a subclass overrides just the events it cares about.
         */
        @Override
        public void contentCreated(ContentEvent pEvent) {
        }

        @Override
        public void contentUpdated(ContentEvent pEvent) {
        }

        @Override
        public void contentDeleted(ContentEvent pEvent) {
        }
    }
}
