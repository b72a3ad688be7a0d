// Stand-in for the XMLmind spell checker's SpellChecker: checks words against the dictionary of the
// selected language and the user's editable dictionaries ("<personal>", saved per language to the
// personal dictionary path, and "<temporary>", for the session), and suggests known words one or two
// letters away.
package com.xmlmind.spellcheck.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

public class SpellChecker {

    /** Editable dictionary actions: make it the one changeWord edits, open it, commit its changes. */
    public static final int EDIT = 0;
    public static final int OPEN = 1;
    public static final int COMMIT = 2;

    private static final String PERSONAL = "<personal>";
    private static final String TEMPORARY = "<temporary>";
    private static final int MAX_SUGGESTIONS = 10;

    private final DictionaryManager mManager;
    private final Set<String> mPersonal = new TreeSet<String>();
    private final Set<String> mTemporary = new TreeSet<String>();
    private DictionaryManager.Dictionary mDictionary;
    private String mLanguage;
    private String mPersonalPath;
    private String mEdited = PERSONAL;
    private boolean mCommitted;

    public SpellChecker(DictionaryManager pManager) {
        mManager = pManager;
    }

    public DictionaryManagerItem[] listLanguages() throws IOException {
        String[] languages = mManager.getLanguages();
        DictionaryManagerItem[] items = new DictionaryManagerItem[languages.length];
        for (int i = 0; i < languages.length; i++) {
            items[i] = new DictionaryManagerItem(languages[i]);
        }
        return items;
    }

    public String getSelectedLanguage() {
        return mLanguage;
    }

    public void setSelectedLanguage(String pLanguage) throws IOException, SpellException {
        DictionaryManager.Dictionary dictionary = mManager.getDictionary(pLanguage);
        if (dictionary == null) {
            throw new SpellException("No dictionary for " + pLanguage);
        }
        mDictionary = dictionary;
        mLanguage = pLanguage;
        loadPersonalDictionary();
    }

    /**
     * Where the personal dictionaries are saved: "%L%" in the path stands for the language.
     */
    public void setPersonalDictionaryPath(String pPath) {
        mPersonalPath = pPath;
        loadPersonalDictionary();
    }

    /**
     * 0 if the word from pStart to pEnd of pText is known, else 1.
     */
    public int checkWord(String pText, int pStart, int pEnd) throws SpellException {
        return isKnown(pText.substring(pStart, pEnd).toLowerCase()) ? 0 : 1;
    }

    /**
     * Known words one or two letters away: listed words first, then those that keep the first letter.
     */
    public WordList getSuggestions(String pWord) throws SpellException {
        String word = pWord.toLowerCase();
        Set<String> found = new LinkedHashSet<String>();
        List<String> edits = edits(word);
        for (String edit : edits) {
            if (isKnown(edit)) {
                found.add(edit);
            }
        }
        for (int i = 0; i < edits.size() && found.isEmpty() && word.length() <= 12; i++) {
            for (String edit : edits(edits.get(i))) {
                if (found.size() < MAX_SUGGESTIONS && isKnown(edit)) {
                    found.add(edit);
                }
            }
        }
        found.remove(word);
        List<String> ordered = new ArrayList<String>(found);
        ordered.sort(Comparator.comparing((String pCandidate) -> !mDictionary.isListed(pCandidate))
                               .thenComparing(pCandidate -> pCandidate.charAt(0) != word.charAt(0)));
        boolean capital = Character.isUpperCase(pWord.charAt(0));
        boolean upper = capital && pWord.length() > 1 && pWord.equals(pWord.toUpperCase());
        List<String> suggestions = new ArrayList<String>();
        for (String suggestion : ordered.subList(0, Math.min(MAX_SUGGESTIONS, ordered.size()))) {
            suggestions.add(upper ? suggestion.toUpperCase()
                                  : capital ? Character.toUpperCase(suggestion.charAt(0)) + suggestion.substring(1) : suggestion);
        }
        return new WordList(suggestions.toArray(new String[0]));
    }

    public void learnWord(String pWord, String pDictionary) throws SpellException {
        getEditable(pDictionary).add(pWord.toLowerCase());
    }

    public void manageEditableDictionary(String pDictionary, int pAction) throws SpellException {
        getEditable(pDictionary);
        if (pAction == EDIT) {
            mEdited = pDictionary;
        } else if (pAction == COMMIT && PERSONAL.equals(pDictionary)) {
            mCommitted = true;
        }
    }

    public void changeWord(EditableWord pWord) throws SpellException {
        if (pWord.type < 0) {
            getEditable(mEdited).remove(pWord.word.toLowerCase());
        } else {
            getEditable(mEdited).add(pWord.word.toLowerCase());
        }
    }

    /**
     * Writes the personal dictionary of the selected language if changes to it were committed.
     */
    public void savePersonalDictionaries() throws IOException {
        File file = getPersonalFile();
        if (mCommitted && file != null) {
            FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), mPersonal);
            mCommitted = false;
        }
    }

    private Set<String> getEditable(String pDictionary) throws SpellException {
        if (PERSONAL.equals(pDictionary)) {
            return mPersonal;
        } else if (TEMPORARY.equals(pDictionary)) {
            return mTemporary;
        }
        throw new SpellException("Not an editable dictionary: " + pDictionary);
    }

    private boolean isKnown(String pWord) throws SpellException {
        if (mDictionary == null) {
            throw new SpellException("No language selected");
        }
        return !pWord.chars().anyMatch(Character::isLetter) || mDictionary.contains(pWord) || mPersonal.contains(pWord)
               || mTemporary.contains(pWord);
    }

    private File getPersonalFile() {
        return mPersonalPath == null || mLanguage == null ? null : new File(mPersonalPath.replace("%L%", mLanguage));
    }

    private void loadPersonalDictionary() {
        mPersonal.clear();
        File file = getPersonalFile();
        try {
            if (file != null && file.isFile()) {
                mPersonal.addAll(FileUtils.readLines(file, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // an unreadable personal dictionary counts as empty
        }
    }

    // the words one letter away, likeliest typing slips first: two swapped, one replaced, one inserted,
    // one deleted
    private static List<String> edits(String pWord) {
        List<String> edits = new ArrayList<String>();
        for (int kind = 0; kind < 4; kind++) {
            for (int i = 0; i <= pWord.length(); i++) {
                String head = pWord.substring(0, i);
                String tail = pWord.substring(i);
                if (kind == 0 && tail.length() > 1) {
                    edits.add(head + tail.charAt(1) + tail.charAt(0) + tail.substring(2));
                }
                for (char c = 'a'; c <= 'z' && kind > 0 && kind < 3; c++) {
                    if (kind == 1 && !tail.isEmpty()) {
                        edits.add(head + c + tail.substring(1));
                    } else if (kind == 2) {
                        edits.add(head + c + tail);
                    }
                }
                if (kind == 3 && !tail.isEmpty()) {
                    edits.add(head + tail.substring(1));
                }
            }
        }
        return edits;
    }
}
