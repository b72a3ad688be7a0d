package com.drasatia.common.changelog;

/**
 * Keeps a {@link PollTask}'s place in its change log between polls.
 */
public interface StateStorage {

    /**
     * @return the stored state, or null before the first poll.
     */
    String getState();

    /**
     * PollTask stores an ISO-8601 instant here and parses it back.
     */
    void setState(String pState);
}
