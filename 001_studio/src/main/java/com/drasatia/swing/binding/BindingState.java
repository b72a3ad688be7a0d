package com.drasatia.swing.binding;

/**
 * The state of a {@link Binding}: unbound, or bound and then edited or not, valid or not.
 */
public enum BindingState {

    /**
     * Counts as not valid, so nothing is written while unbound.
     */
    UNBOUND(false, false),

    BOUND_UNEDITED(true, false),

    /**
     * Bound and unedited, yet the value shown may not be written.
     */
    BOUND_UNEDITED_INVALID(false, false),

    BOUND_EDITED_VALID(true, true),

    /**
     * Edited but not valid; write and writeTo(bean) throw unless told to ignore it.
     */
    BOUND_EDITED_INVALID(false, true);

    private final boolean mValid;

    private final boolean mModification;

    private BindingState(boolean pValid, boolean pModification) {
        mValid = pValid;
        mModification = pModification;
    }

    /**
     * @return whether the bound value may be written: bound and valid.
     */
    public boolean isValid() {
        return mValid;
    }

    /**
     * @return whether the value was edited since it was last read or written.
     */
    public boolean isModification() {
        return mModification;
    }
}
