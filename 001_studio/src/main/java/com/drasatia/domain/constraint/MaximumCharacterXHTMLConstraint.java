package com.drasatia.domain.constraint;

/**
 * Limits the number of characters of the text of an XHTML value.
 */
public class MaximumCharacterXHTMLConstraint extends MaximumCharacterConstraint {

    /**
     * Every instance of this constraint returns this one shared counter.
     */
    public static final CharacterCounter sCounter = new CharacterCounter(true);

    public MaximumCharacterXHTMLConstraint(long pMaxChar) {
        super(pMaxChar);
    }

    @Override
    public CharacterCounter getCounter() {
        return sCounter;
    }
}
