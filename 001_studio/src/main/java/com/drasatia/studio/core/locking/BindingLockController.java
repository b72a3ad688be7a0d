package com.drasatia.studio.core.locking;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.swing.binding.Binding;

import javax.swing.Icon;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A lock controller acquires and releases a named lock for a given property.
 * <p>
 * "To control" means, it makes sure to acquire a lock for a certain property name before the
 * binding takes any action and releases the lock after the binding has finished. Implements
 * {@link LockListener} in order to keep track of newly arrived, or removed locks and updates the
 * sub class accordingly.
 */
public abstract class BindingLockController implements LockListener {

    /**
     * LockedOur means the lock was created by us, LockedOther means by someone else.
     */
    public enum State {
        Unlocked, LockedOur, LockedOther
    }

    // class data

    protected static final Icon LOCKED_OTHER_ICON = ContentStudio.getInstance().getContext()
            .getResourceMap().getIcon("com.drasatia.studio.core.locking.lockOtherIcon");
    protected static final Icon LOCKED_OUR_ICON = ContentStudio.getInstance().getContext()
            .getResourceMap().getIcon("com.drasatia.studio.core.locking.lockOurIcon");
    protected static final Icon LOCK_WARNING_ICON = ContentStudio.getInstance().getContext()
            .getResourceMap().getIcon("com.drasatia.studio.core.locking.lockWarningIcon");
    protected static final Icon NOT_LOCKED_ICON = ContentStudio.getInstance().getContext()
            .getResourceMap().getIcon("com.drasatia.studio.core.locking.notLockedIcon");

    /**
     * These are resource keys, not display text.
     */
    protected static final String LOCKED_US_TOOLTIP = "com.drasatia.studio.core.locking.lockedByUs";
    protected static final String LOCKED_OTHER_TOOLTIP = "com.drasatia.studio.core.locking.lockedByOther";
    protected static final String LOCKED_CONFLICT_TOOLTIP = "com.drasatia.studio.core.locking.conflict";

    // instance data

    protected final LockManager mLockManager;
    protected final Binding mBinding;
    protected State mState;

    /**
     * Create a BindingLockController and register it as a lock listener with the passed lock
     * manager.
     * 
     * @param pLockManager
     *            the lock manager to interact with, not null.
     * @param pBinding
     *            the bound object to control locking over, not null.
     * @throws IllegalArgumentException
     *             if pLockManager or pBinding are null.
     */
    protected BindingLockController(LockManager pLockManager, Binding pBinding) {
        super();
        Validate.notNull(pLockManager, "Lock manager may not be null.");
        Validate.notNull(pBinding, "Binding may not be null.");
        mLockManager = pLockManager;
        mBinding = pBinding;
        // Starts as Unlocked whatever locks exist. Later state comes from the listener callbacks.
        mState = State.Unlocked;
        // Registered last, after this class's fields are set.
        mLockManager.addLockListener(this);
    }
    @Override
    public String toString() {
        // Reflection prints every field, including the lock manager and binding.
        return ToStringBuilder.reflectionToString(this);
    }
}
