/*
 * Contract for a spell checker with a selectable language. It finds misspelled words and
 * suggestions, and can learn or unlearn words and suggestions at an int level.
 */
package com.drasatia.studio.spellcheck;

import java.util.List;

public abstract interface DrasatiaSpellChecker {

	/**
	 * Int codes for dictionary persistence; the learn and unlearn methods take an int level.
	 */
	public static final int PERSISTENT_PERSONAL_DICTIONARY = 1;
	public static final int PERSISTENT_TEMPORARY_SESSION_DICTIONARY = 2;

	void initialize();

	boolean isInitialized();

	int allowsSuggestionLearning();

	int allowsWordLearning();

	String getLanguage();

	List<String> getSuggestions(String misspelledWord);

	List<String> getSupportedLanguages();

	boolean hasSuggestions();

	boolean isMisspelledWord(String word);

	/**
	 * Returns the region actually checked together with the regions of the misspelled words found
	 * within the given offsets.
	 */
	SpellCheckerResult getMisspelledWords(String text, int startAtOffset,
			int endAtOffset);

	void learnSuggestion(String misspelledWord, String word, int level);

	void learnWord(String word, int level);

	boolean setLanguage(String language);

	void unlearnSuggestion(String misspelledWord, String word, int level);

	void unlearnWord(String word, int level);

	String getProviderName();
}
