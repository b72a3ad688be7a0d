// Stand-in for RealObjects edit-on's spell check engine interface: what the editor's spell checker asks
// of the engine the application sets on the component.
package com.realobjects.edf.spellcheck;

import java.util.List;

public interface SpellCheckEngine {

    /**
     * The misspelled words of pText, each as {start, end} indexes.
     */
    List<int[]> getMisspelledWords(String pText);

    List<String> getSuggestions(String pWord);

    /**
     * Adds pWord to the user's dictionary.
     */
    void learnWord(String pWord);
}
