/*
 * Checks a plain-text value's length against a maximum.
 */
package com.drasatia.domain.constraint;

import com.drasatia.domain.Constraint;

/**
 * Limits the number of characters of a plain text value.
 */
public class MaximumCharacterConstraint implements Constraint {

    /**
     * Counts the code points of the value's plain text, without stripping markup; null counts as
     * zero.
     */
    public static final CharacterCounter sCounter = new CharacterCounter(false);

    private final long mMaxChar;

    public MaximumCharacterConstraint(long pMaxChar) {
        mMaxChar = pMaxChar;
    }

    public long getMaxChar() {
        return mMaxChar;
    }

    public CharacterCounter getCounter() {
        return sCounter;
    }

    public boolean isValid(Object pValue) {
        // With a maximum of 5, "hello" counts 5 and passes, while "hello!" counts 6 and fails.
        return getCounter().getCharacterCount(pValue) <= mMaxChar;
    }
}
