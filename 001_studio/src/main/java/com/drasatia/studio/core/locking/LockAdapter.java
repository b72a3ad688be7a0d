package com.drasatia.studio.core.locking;

import com.drasatia.domain.lock.Lock;

/**
 * No-op versions of every LockListener callback, so subclasses override only the ones they need.
 */
public abstract class LockAdapter implements LockListener {

    @Override
    public void acquireLockFailed(String pLockName, LockManager.FailureCode pFailureCode) {
        // empty on purpose
    }

    @Override
    public void releaseLockFailed(String pLockName, LockManager.FailureCode pFailureCode) {
        // empty on purpose
    }

    @Override
    public void lockDetected(Lock pLock, boolean pOur) {
        // empty on purpose
    }

    @Override
    public void lockRemoved(Lock pLock, boolean pOur, boolean pReleaseRequested) {
        // empty on purpose
    }
}
