package com.drasatia.studio.spellcheck;

import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Holds the result of a spell check, i.e. the checked region and the list
 * of found misspelled words
 * 
 */
public class SpellCheckerResult {
    /**
     * The region that was actually checked
     */
    private final WordRegion mCheckedRegion;
    /**
     * List of the words that were found to be misspelled
     */
    private final List<WordRegion> mMisspelledWords;


    /**
     * Constructs a result of a spell check
     * 
     * @param pCheckedRegion
     *            Checked region
     * @param pMisspelledWords
     *            List of words identified to be missspelled
     */
    public SpellCheckerResult(final WordRegion pCheckedRegion,
            final List<WordRegion> pMisspelledWords) {
        // Both arguments are required; a null fails here with an IllegalArgumentException, while
        // an empty list is accepted.
        Validate.notNull(pCheckedRegion, "Checked region may not be null");
        Validate.notNull(pMisspelledWords,
                "Misspelled word list may not be null");
        this.mCheckedRegion = pCheckedRegion;
        // The list is stored as given, not copied, so later changes by the caller show up in this
        // result.
        this.mMisspelledWords = pMisspelledWords;
    }


    /**
     * Returns the region that was checked
     */
    public WordRegion getCheckedRegion() {
        return mCheckedRegion;
    }

    /**
     * Returns a list of identified misspelled words
     */
    public List<WordRegion> getMisspelledWords() {
        // Returns the stored list itself, so changes through it alter this result.
        return mMisspelledWords;
    }

}
