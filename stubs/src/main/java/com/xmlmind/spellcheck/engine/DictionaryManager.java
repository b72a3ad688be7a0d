// Stand-in for the XMLmind spell checker's DictionaryManager: the dictionaries of a directory and those
// defined by URL. A dictionary is a plain word list: in a ".dar" archive a line "[language]" starts the
// list of each language, in a ".cdi" file the list is of the language it is defined for. "#" starts a
// comment; "@suffixes s ies=y ..." names the endings a listed word may take ("ies=y": "flies" is a word
// if "fly" is; after an ending that starts with a vowel a doubled last letter counts once: "running").
package com.xmlmind.spellcheck.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DictionaryManager {

    private final Map<String, Dictionary> mDictionaries = new LinkedHashMap<String, Dictionary>();
    private final Map<String, URL> mDefined = new HashMap<String, URL>();

    public DictionaryManager(String pDirectory) throws IOException {
        File[] archives = new File(pDirectory).listFiles((pDir, pName) -> pName.endsWith(".dar"));
        if (archives == null) {
            throw new IOException("Not a directory: " + pDirectory);
        }
        for (File archive : archives) {
            read(archive.toURI().toURL(), null);
        }
    }

    /**
     * Defines the dictionary of language pName at pLocation; it is read when first used.
     */
    public void defineDictionary(String pName, URL pLocation) {
        mDefined.put(pName, pLocation);
    }

    String[] getLanguages() {
        Set<String> languages = new HashSet<String>(mDictionaries.keySet());
        languages.addAll(mDefined.keySet());
        return languages.toArray(new String[0]);
    }

    /**
     * The dictionary of a language, or null if there is none.
     */
    synchronized Dictionary getDictionary(String pLanguage) throws IOException {
        URL defined = mDefined.remove(pLanguage);
        if (defined != null) {
            read(defined, pLanguage);
        }
        return mDictionaries.get(pLanguage);
    }

    private void read(URL pLocation, String pLanguage) throws IOException {
        Dictionary dictionary = pLanguage == null ? null : mDictionaries.computeIfAbsent(pLanguage, pKey -> new Dictionary());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(pLocation.openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    dictionary = mDictionaries.computeIfAbsent(line.substring(1, line.length() - 1), pKey -> new Dictionary());
                } else if (dictionary != null && line.startsWith("@suffixes")) {
                    for (String suffix : line.substring("@suffixes".length()).trim().split("\\s+")) {
                        dictionary.mSuffixes.add(suffix.split("=", 2));
                    }
                } else if (dictionary != null && !line.isEmpty() && !line.startsWith("#")) {
                    dictionary.mWords.add(line.toLowerCase());
                }
            }
        }
    }

    /**
     * The words of one language.
     */
    static final class Dictionary {

        private final Set<String> mWords = new HashSet<String>();
        private final List<String[]> mSuffixes = new ArrayList<String[]>();

        /**
         * True if the word (in lower case) is listed, or a listed word with one of the endings.
         */
        boolean contains(String pWord) {
            if (isListed(pWord)) {
                return true;
            }
            for (String[] suffix : mSuffixes) {
                if (pWord.endsWith(suffix[0]) && pWord.length() > suffix[0].length() + 2) {
                    String stem = pWord.substring(0, pWord.length() - suffix[0].length());
                    if (mWords.contains(stem + (suffix.length > 1 ? suffix[1] : ""))
                        || suffix.length == 1 && "aeiou".indexOf(suffix[0].charAt(0)) >= 0 && stem.length() > 2
                           && stem.charAt(stem.length() - 1) == stem.charAt(stem.length() - 2)
                           && mWords.contains(stem.substring(0, stem.length() - 1))) {
                        return true;
                    }
                }
            }
            return false;
        }

        boolean isListed(String pWord) {
            return mWords.contains(pWord);
        }
    }
}
