/*
 * Nothing outlives the instance, so a new one returns null; volatile makes a set on one thread
 * visible to getState on others.
 */
package com.drasatia.common.changelog;

/**
 * Keeps the state in memory.
 */
public class MemoryStateStorage implements StateStorage {

    private volatile String mState;

    @Override
    public String getState() {
        return mState;
    }

    @Override
    public void setState(String pState) {
        mState = pState;
    }
}
