/*
 * Adapts a DrasatiaSpellChecker to SpellCheckEngine. Each method reads the volatile checker once
 * into a local, so a concurrent setSpellChecker cannot swap it in the middle of a call. Without a
 * checker, every method yields nothing: empty lists and no learning. Misspelled words are returned
 * as start and end offset pairs within the checked text.
 */
package com.drasatia.studio.core.editors.spellcheck.martha;

import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.SpellCheckerResult;
import com.drasatia.studio.spellcheck.WordRegion;
import com.realobjects.edf.spellcheck.SpellCheckEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the XHTML editor component check spelling with a {@link DrasatiaSpellChecker}; without one,
 * it finds no misspelled words.
 */
public class MarthaSpellCheckerAdapter implements SpellCheckEngine {
    /**
     * Volatile, so a checker set on one thread is seen by the threads that call the engine
     * methods.
     */
    private volatile DrasatiaSpellChecker mSpellChecker;

    public MarthaSpellCheckerAdapter() {
        this(null);
    }

    public MarthaSpellCheckerAdapter(DrasatiaSpellChecker pSpellChecker) {
        mSpellChecker = pSpellChecker;
    }

    public void setSpellChecker(DrasatiaSpellChecker pSpellChecker) {
        mSpellChecker = pSpellChecker;
    }

    @Override
    public List<int[]> getMisspelledWords(String pText) {
        final DrasatiaSpellChecker spellChecker = mSpellChecker;
        final List<int[]> words = new ArrayList<int[]>();
        if (spellChecker == null) {
            return words;
        }
        // The whole text is checked, from offset 0 to its length.
        final SpellCheckerResult result = spellChecker.getMisspelledWords(pText, 0, pText.length());
        if (result != null) {
            // the words' regions start at the checked region
            final int offset = result.getCheckedRegion().getStart();
            for (WordRegion word : result.getMisspelledWords()) {
                // For example, a checked region starting at 10 and a word at 3 with length 5 give
                // {13, 18}, with the end exclusive.
                final int start = offset + word.getStart();
                words.add(new int[] {start, start + word.getLength()});
            }
        }
        return words;
    }

    @Override
    public List<String> getSuggestions(String pWord) {
        final DrasatiaSpellChecker spellChecker = mSpellChecker;
        return spellChecker == null ? Collections.<String>emptyList() : spellChecker.getSuggestions(pWord);
    }

    @Override
    public void learnWord(String pWord) {
        final DrasatiaSpellChecker spellChecker = mSpellChecker;
        if (spellChecker != null) {
            // Learned words go into the dictionary named by PERSISTENT_PERSONAL_DICTIONARY.
            spellChecker.learnWord(pWord, DrasatiaSpellChecker.PERSISTENT_PERSONAL_DICTIONARY);
        }
    }
}
