package com.drasatia.studio.core.locking;

import com.drasatia.domain.lock.Lock;

import java.util.EventListener;

/**
 * A listener informing about lock detection, removal and aquisition/release failures.
 * 
 */
public interface LockListener extends EventListener {

    /**
     * Gets notified about a failure to acquire a lock with the specified name. This method is
     * called using the event dispatching thread.
     * 
     * @param pLockName
     *            the lock name not null.
     * @param pFailureCode
     *            the failure code describing the type of failure, not null.
     */
    void acquireLockFailed(String pLockName, LockManager.FailureCode pFailureCode);

    /**
     * Gets notified about a failure to release the lock with the specified name. This method is
     * called using the event dispatching thread.
     * 
     * @param pLockName
     *            the lock name not null.
     * @param pFailureCode
     *            the failure code describing the type of failure, not null.
     */
    void releaseLockFailed(String pLockName, LockManager.FailureCode pFailureCode);

    /**
     * Gets notified about a newly detected lock. This method is called using the event dispatching
     * thread.
     * 
     * @param pLock
     *            the new lock, not null.
     * @param pIsOurLock
     *            <code>true</code> if the lock was created by us; <code>false</code> otherwise.
     */
    void lockDetected(Lock pLock, boolean pIsOurLock);

    /**
     * Gets notified about the removal of a lock.
     * <p>
     * This method is called using the event dispatching thread.
     * 
     * @param pLock
     *            the removed lock, not null.
     * @param pWasOurLock
     *            <code>true</code> if the lock was created by us; <code>false</code> otherwise.
     * @param pIsReleaseRequest
     *            <code>true</code> if the lock removal was caused by us requesting the release of
     *            the lock; <code>false</code> otherwise.
     */
    void lockRemoved(Lock pLock, boolean pWasOurLock, boolean pIsReleaseRequest);
}
