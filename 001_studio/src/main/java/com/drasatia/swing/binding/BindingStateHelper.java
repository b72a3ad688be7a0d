package com.drasatia.swing.binding;

import java.util.Arrays;
import java.util.Collection;

/**
 * Sums up the states of several bindings.
 */
public final class BindingStateHelper {

    private BindingStateHelper() {
    }

    /**
     * @return {@link BindingState#UNBOUND} if all the states are unbound, else the bound state
     *         that is valid if all bound states are valid, and edited if any of them is edited.
     */
    public static BindingState selectMostSignificantState(BindingState... pStates) {
        return selectMostSignificantState(Arrays.asList(pStates));
    }

    public static BindingState selectMostSignificantState(Collection<BindingState> pStates) {
        boolean bound = false;
        // Starts valid and unedited, so a single bound state comes back as itself; an empty
        // collection gives UNBOUND.
        boolean valid = true;
        boolean modified = false;
        for (BindingState state : pStates) {
            // Unbound states are skipped: they neither make the result invalid nor count as bound.
            // BOUND_UNEDITED with BOUND_EDITED_INVALID gives BOUND_EDITED_INVALID.
            if (state != BindingState.UNBOUND) {
                bound = true;
                valid &= state.isValid();
                modified |= state.isModification();
            }
        }
        return bound ? getBindingStateFromValidAndModified(valid, modified) : BindingState.UNBOUND;
    }

    public static BindingState getBindingStateFromValidAndModified(boolean pValid, boolean pModified) {
        if (pModified) {
            return pValid ? BindingState.BOUND_EDITED_VALID : BindingState.BOUND_EDITED_INVALID;
        }
        return pValid ? BindingState.BOUND_UNEDITED : BindingState.BOUND_UNEDITED_INVALID;
    }
}
