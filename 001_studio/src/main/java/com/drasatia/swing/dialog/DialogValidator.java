package com.drasatia.swing.dialog;

import com.drasatia.common.util.Pair;

/**
 * Checks the text entered in an input dialog of {@link StandardDialogs}.
 */
public interface DialogValidator {

    /**
     * @param pValue the text entered so far.
     * @return whether the text may be accepted, and the message to show below the input.
     */
    Pair<Boolean, String> isValid(String pValue);
}
