package com.drasatia.studio;

/**
 * Studio life cycle listener.
 */
public interface StudioLifeCycleListener {
    /**
     * Called when the studio has been launched.
     *
     * @param pEvent The event.
     */
    void launched(LifeCycleEvent pEvent);

    /**
     * Called when the studio is exiting.
     *
     * @param pEvent The event.
     */
    void exiting(LifeCycleEvent pEvent);

    /**
     * Called when a user session has started.
     *
     * @param pEvent The event.
     */
    void userSessionStarted(SessionEvent pEvent);

    /**
     * Called when a user session has ended.
     *
     * @param pEvent The event.
     */
    void userSessionEnded(SessionEvent pEvent);

    /**
     * Empty implementation of this interface, to be used as a base class.
     *
     */
    class Stub implements StudioLifeCycleListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void launched(LifeCycleEvent pEvent) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void exiting(LifeCycleEvent pEvent) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void userSessionStarted(SessionEvent pEvent) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void userSessionEnded(SessionEvent pEvent) {
        }
    }
}
