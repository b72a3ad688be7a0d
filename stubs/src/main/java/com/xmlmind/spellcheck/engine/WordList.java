// Stand-in for the XMLmind spell checker's WordList: the suggestions for a word.
package com.xmlmind.spellcheck.engine;

public class WordList {

    private final String[] mWords;

    WordList(String[] pWords) {
        mWords = pWords;
    }

    public String[] toArray() {
        return mWords.clone();
    }
}
