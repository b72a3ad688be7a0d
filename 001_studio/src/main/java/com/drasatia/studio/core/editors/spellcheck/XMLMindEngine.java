package com.drasatia.studio.core.editors.spellcheck;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.URIListUtil;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.SpellCheckerResult;
import com.drasatia.studio.spellcheck.WordRegion;
import com.drasatia.swing.LoginAwareApplication;
import com.xmlmind.spellcheck.engine.DictionaryManager;
import com.xmlmind.spellcheck.engine.DictionaryManagerItem;
import com.xmlmind.spellcheck.engine.EditableWord;
import com.xmlmind.spellcheck.engine.SpellChecker;
import com.xmlmind.spellcheck.engine.SpellException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.DateUtils;
import org.jdesktop.application.Application;

public class XMLMindEngine implements DrasatiaSpellChecker {
	// Name of the folder in the local storage that contains the personal
	// dictionaries for the various languages
	private static final String PERSONAL_DICTIONARY_FOLDER_NAME = "personal_dictionary";

	// This is the default language, which should be supported by this spell
	// checker
	public static final String LANG_DEFAULT = "en";

	// The list of all bundled dictionary file names
	private static final List<String> sBundledDictionaryFileNames = Arrays.asList("dicts.dar");

	private static final String LAST_MODIFIED_HEADER_NAME = "Last-Modified";

	private static final List<String> VALID_DICTIONARY_EXTENSIONS = Collections
			.unmodifiableList(Arrays.asList("dar", "cdi"));

	private SpellChecker mSpellChecker;

	// can be overridden by calling #setLanguage
	public String mManuallySetLanguage = null;
	/**
	 * Evaluated before the constructor body runs. It creates the directory and copies bundled
	 * dictionaries as a side effect.
	 */
	private final File mDictionaryPath = determineDictionaryPath();

	private final String mdictionaryListURIString = System.getProperty("com.drasatia.xmlmind.dictionary.list.url");

	private final Client mClient = ContentStudio.getInstance().getClient();

	private static DictionaryManager sDictionaryManager = null;

	private final Logger mLogger;

	public XMLMindEngine() {
		mLogger = ((LoginAwareApplication) LoginAwareApplication.getInstance(LoginAwareApplication.class)).getLogger();
	}

	@Override
	public void initialize() {
		if (!isInitialized()) {
			// Downloads run first so the files are on disk when the shared DictionaryManager is
			// first built. Once built, it is not rebuilt for later instances.
			downloadExternalDictionaries();
			loadDictionaries();
		}
	}

	private void downloadExternalDictionaries() {
		if (StringUtils.isBlank(mdictionaryListURIString)) {
			return;
		}

		InputStreamReader streamReader = null;
		try {
			URI dictionaryListURI = new URI(mdictionaryListURIString);

			streamReader = new InputStreamReader(dictionaryListURI.toURL().openStream());

			List<URI> uriList = URIListUtil.toURIList(streamReader);

			for (URI dictionaryURI : uriList) {
				String fileName = FilenameUtils.getName(dictionaryURI.toString());
				if (!isExtensionValid(fileName)) {
					continue;
				}

				File file = new File(mDictionaryPath.getAbsolutePath() + File.separator + fileName);

				if (!file.exists()) {
					downloadDictionary(dictionaryURI, file);
				} else {
					downloadDictionaryIfModified(dictionaryURI, file);
				}
			}

		} catch (FileNotFoundException ex) {
			mLogger.log(Level.INFO, "Dictionary list file not available.");
			return;
		} catch (Exception ex) {
			mLogger.log(Level.SEVERE, "Error while downloading external dictionaries", ex);
		} finally {
			IOUtils.closeQuietly(streamReader);
		}
	}

	private void loadDictionaries() {
		try {
			// If the constructor throws, mSpellChecker stays null and a later initialize() tries
			// again. A failure after this assignment still leaves the checker counted as
			// initialized.
			mSpellChecker = new SpellChecker(getDictionaryManager());
			this.initPersonalDictionaries();
			// try to use the users locale
			String lang = LANG_DEFAULT;
			if (this.isSupportedLanguage(java.util.Locale.getDefault().getLanguage())) {
				lang = java.util.Locale.getDefault().getLanguage();
			}
			mSpellChecker.setSelectedLanguage(lang);
			// This records the language in mManuallySetLanguage. It needs mSpellChecker to be set
			// already, because setLanguage returns early when not initialized.
			this.setLanguage(lang);

		} catch (Exception e) {
			mLogger.log(Level.FINE, e.getMessage(), e);
		}
	}

	private void downloadDictionary(URI pDictionaryURL, File pFile) throws IOException {
		ResourceHandle resourceHandle = new ResourceHandle(pDictionaryURL);
		Resource resource;

		try {
			resource = mClient.read(resourceHandle, null, true);
		} catch (IOException ex) {
			mLogger.log(Level.SEVERE, "Error while retrieving data from url " + pDictionaryURL, ex);
			return;
		}

		Object data = resource.getData();

		// Data of any other type is ignored and nothing is written.
		if (data instanceof InputStream) {
			InputStream inputStream = (InputStream) data;
			FileOutputStream outputStream = null;

			try {
				outputStream = new FileOutputStream(pFile);

				// An empty download is removed so that the next run sees no file and downloads
				// again, instead of checking modification dates against an empty file.
				if (IOUtils.copy(inputStream, outputStream) == 0) {
					pFile.delete();
				}

			} catch (Exception ex) {
				mLogger.log(Level.INFO, "Unable to download dictionary file from: " + pDictionaryURL);
				// The stream is closed before the delete so the file is no longer held open when
				// it is removed.
				IOUtils.closeQuietly(outputStream);
				pFile.delete();
			} finally {
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
		}
	}

	private void downloadDictionaryIfModified(URI pDictionaryURI, File pFile) throws IOException {
		ResourceHandle resourceHandle = new ResourceHandle(pDictionaryURI);

		Map<String, List<String>> headers;

		try {
			headers = mClient.head(resourceHandle);
		} catch (IOException ex) {
			mLogger.log(Level.SEVERE, "Error while retrieving data from url " + pDictionaryURI, ex);
			return;
		}

		List<String> lastModifiedHeaderValues = headers.get(LAST_MODIFIED_HEADER_NAME);

		// Without a Last-Modified header the dictionary is always downloaded again.
		if (CollectionUtils.isEmpty(lastModifiedHeaderValues)) {
			downloadDictionary(pDictionaryURI, pFile);
		} else {
			// The remote date is compared with the local file's modification time. After a
			// download that time is the moment of writing.
			if (getLastModifiedDate(lastModifiedHeaderValues.get(0)).compareTo(new Date(pFile.lastModified())) > 0) {
				downloadDictionary(pDictionaryURI, pFile);
			}
		}
	}

	private Date getLastModifiedDate(String pDateString) {
		// This is the HTTP date format, with a day name, day, month name, year, time and zone.
		return DateUtils.parseDate(pDateString, new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz" });
	}

	private boolean isExtensionValid(String pFileName) {
		// The match is case-sensitive. "DICT.DAR" and names without an extension are rejected.
		return VALID_DICTIONARY_EXTENSIONS.contains(FilenameUtils.getExtension(pFileName));
	}

	private static DictionaryManager getDictionaryManager() throws IOException {
		// The DictionaryManager is created once and shared by all instances.
		if (sDictionaryManager == null) {
			File dictionaryDirectory = determineDictionaryPath();
			sDictionaryManager = new DictionaryManager(dictionaryDirectory.getAbsolutePath());
			// register every "cdi" dictionary file in the dictionary directory
			Collection<File> dictFiles = FileUtils.listFiles(dictionaryDirectory, new String[] { "cdi" }, false);
			for (File dictFile : dictFiles) {
				sDictionaryManager.defineDictionary(FilenameUtils.getBaseName(dictFile.getName()), dictFile.toURI()
						.toURL());
			}

		}
		return sDictionaryManager;
	}

	private static File determineDictionaryPath() {
		File dictionaryDirectory = new File(Application.getInstance().getContext().getLocalStorage().getDirectory(),
				"dictionary");

		if (!dictionaryDirectory.exists()) {
			dictionaryDirectory.mkdirs();
		}

		serializeDictionaryToDiskIfNecessary(dictionaryDirectory);

		return dictionaryDirectory;
	}

	private static void serializeDictionaryToDiskIfNecessary(File dictionaryDirectory) {
		// copy bundled dictionaries that are not yet on disk
		for (String dictionaryFileName : sBundledDictionaryFileNames) {
			File ondiskDictionary = new File(dictionaryDirectory, dictionaryFileName);
			// An existing file is never overwritten, so a changed bundled dictionary does not
			// replace one already on disk.
			if (ondiskDictionary.exists()) {
				continue;
			}
			InputStream resourceDictionaryStream = XMLMindEngine.class.getResourceAsStream(String.format(
					"/xmlmind/%s", new Object[] { dictionaryFileName }));
			// A bundled name with no matching classpath resource is skipped without logging.
			if (resourceDictionaryStream != null) {
				FileOutputStream diskDictionaryStream = null;
				try {
					diskDictionaryStream = new FileOutputStream(ondiskDictionary);
					IOUtils.copy(resourceDictionaryStream, diskDictionaryStream);
				} catch (Exception ex) {
					((LoginAwareApplication) LoginAwareApplication.getInstance(LoginAwareApplication.class)).getLogger().log(
							Level.FINE,
							String.format("Unable to load dictionary file '%s'",
									new Object[] { dictionaryFileName }));
				} finally {
					IOUtils.closeQuietly(resourceDictionaryStream);
					IOUtils.closeQuietly(diskDictionaryStream);
				}
			}
		}
	}

	private void initPersonalDictionaries() {
		File personalDictionaryFolder = new File(Application.getInstance().getContext().getLocalStorage()
				.getDirectory(), PERSONAL_DICTIONARY_FOLDER_NAME);
		if (!personalDictionaryFolder.exists()) {
			personalDictionaryFolder.mkdirs();
		}
		// The doubled percent signs make String.format emit a literal "%L%" in the path.
		String personalDictPath = String.format("%s/%%L%%.txt", new Object[] { personalDictionaryFolder
				.getAbsolutePath() });
		mSpellChecker.setPersonalDictionaryPath(personalDictPath);
	}

	/**
	 * 
	 * @return a List of Strings which represent the languages supported by this
	 *         provider.
	 */
	@Override
	public List<String> getSupportedLanguages() {
		if (!this.isInitialized()) {
			// This returns null, not an empty list, when the checker is not initialized.
			return null;
		}
		try {
			DictionaryManagerItem[] languages = mSpellChecker.listLanguages();
			List<String> languageNames = new ArrayList<String>();
			if (languages != null && languages.length > 0) {
				for (DictionaryManagerItem language : languages) {
					languageNames.add(language.name);
				}
			}
			return languageNames;
		} catch (IOException e) {
			mLogger.log(Level.FINE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 
	 * @return true if word is a misspelled word or an Exception occurs, false
	 *         if it is not or the checker is not initialized.
	 */
	@Override
	public boolean isMisspelledWord(String pWord) {
		if (!this.isInitialized()) {
			return false;
		}
		try {
			// A non-zero result from checkWord means the word is not accepted. A SpellException is
			// also reported as misspelled.
			return mSpellChecker.checkWord(pWord, 0, pWord.length()) != 0;
		} catch (SpellException e) {
			// means the word is not known
			return true;
		}
	}

	/**
	 * 
	 * @return a SpellCheckerResult, null if the text is blank, the start index
	 *         exceeds the text length or the checker is not initialized.
	 */
	@Override
	public SpellCheckerResult getMisspelledWords(String pText, int pStartIndex, int pChangeLength) {
		// This guard also stops the boundary scan below from spinning: the last boundary is
		// pText.length(), so next() reaches a value of at least pStartIndex before it can return
		// DONE (-1).
		if (pStartIndex > pText.length() || StringUtils.isBlank(pText)) {
			return null;
		}
		if (!this.isInitialized()) {
			return null;
		}

		// Checks from the word containing the start index up to and including
		// the word at the end of the change.
		int safeEnd = Math.min(pStartIndex + pChangeLength, pText.length());
		BreakIterator wordSplitter = BreakIterator.getWordInstance(new Locale(getLanguage()));
		wordSplitter.setText(pText);
		while (wordSplitter.next() < pStartIndex)
			continue;

		// Step back one boundary so that start is the beginning of the word containing
		// pStartIndex. For "ab cd" with pStartIndex 4, the boundaries are 0, 2, 3, 5; the scan
		// stops at 5 and previous() gives 3.
		wordSplitter.previous();
		List<WordRegion> misspelledWords = new ArrayList<WordRegion>();

		int start = wordSplitter.current();
		int checkedRegionStart = start;
		int end = wordSplitter.next();
		// The loop runs while start <= safeEnd, so the segment that begins exactly at the end of
		// the change is still checked. For "ab cd ef" with start 0 and length 2, the segments
		// [0,2) and [2,3) are checked, and the checked region is (0, 3).
		while ((end != BreakIterator.DONE) && start <= safeEnd) {
			String currentWord = pText.substring(start, end);
			if (!StringUtils.isBlank(currentWord)) {
				if (isMisspelledWord(currentWord)) {
					// Misspelled offsets are relative to checkedRegionStart, not to pText. Only
					// checkedRegion carries the absolute start.
					misspelledWords.add(new WordRegion(start - checkedRegionStart, currentWord.length()));
				}
			}
			start = end;
			end = wordSplitter.next();
		}
		WordRegion checkedRegion = new WordRegion(checkedRegionStart, start - checkedRegionStart);
		return new SpellCheckerResult(checkedRegion, misspelledWords);
	}

	/**
	 * 
	 * @return the supported persistence levels for learning words
	 */
	@Override
	public int allowsWordLearning() {
		return 3;
	}

	/**
	 * Add word to a dictionary regarding to the persistence level. Level 1
	 * uses the personal dictionary, which is saved; any other level uses a
	 * temporary dictionary.
	 */
	@Override
	public void learnWord(String pWord, int pPersistenceLevel) {
		if (mSpellChecker == null || pWord == null || pWord.length() <= 0) {
			return;
		}
		// Level 1 selects the personal dictionary; every other value selects the temporary one.
		// Null means the dictionary could not be selected.
		String dictionary = loadDictionary(pPersistenceLevel);
		// check if correct persistence layer requested
		if (dictionary == null) {
			return;
		}

		try {
			// add to dictionary layer
			mSpellChecker.learnWord(pWord, dictionary);
			// Only the personal dictionary is written to disk. Temporary entries are not saved.
			this.savePersonalDictOnOccurence(dictionary);

		} catch (SpellException e) {
			mLogger.log(Level.FINE, e.getMessage(), e);
		}
	}

	/**
	 * Remove word from a dictionary regarding to the persistence level. Level
	 * 1 uses the personal dictionary, which is saved; any other level uses a
	 * temporary dictionary.
	 */
	@Override
	public void unlearnWord(String pWord, int pPersistenceLevel) {
		if (mSpellChecker == null || pWord == null || pWord.length() <= 0) {
			return;
		}
		String dictionary = loadDictionary(pPersistenceLevel);
		// check if correct persistence layer requested
		if (dictionary == null) {
			return;
		}
		EditableWord editableWord = new EditableWord();
		editableWord.type = -1;
		editableWord.word = pWord;

		try {
			mSpellChecker.manageEditableDictionary(dictionary, 0);
			// remove from dictionary layer
			mSpellChecker.changeWord(editableWord);
			this.savePersonalDictOnOccurence(dictionary);

		} catch (SpellException e) {
			mLogger.log(Level.FINE, e.getMessage(), e);
		}
	}

	@Override
	public String getProviderName() {
		return "XMLmind Spell Checker";
	}

	@Override
	public boolean hasSuggestions() {
		return true;
	}

	/**
	 * return suggestions for given word
	 */
	@Override
	public List<String> getSuggestions(String pWord) {
		if (!this.isInitialized()) {
			return Collections.emptyList();
		}
		try {
			return Arrays.asList(mSpellChecker.getSuggestions(pWord).toArray());
		} catch (SpellException ignored) {
		}
		return Collections.emptyList();
	}

	@Override
	public int allowsSuggestionLearning() {
		// function currently not supported;
		return 0;
	}

	@Override
	public void learnSuggestion(String pWord, String pSuggestion, int pPersistenceLevel) {
		// function currently not supported;
	}

	@Override
	public void unlearnSuggestion(String pWord, String pSuggestion, int pPersistenceLevel) {
		// function currently not supported;
	}

	/**
	 * Set current language used by the checker
	 * 
	 * @param pLanguage
	 *            language name as listed by getSupportedLanguages
	 * 
	 * @return true if language set worked, false on any error
	 */
	@Override
	public boolean setLanguage(String pLanguage) {
		if (!this.isInitialized()) {
			return false;
		}
		// An unsupported language leaves the current selection unchanged.
		boolean isSupported = isSupportedLanguage(pLanguage);
		// set if supported
		if (isSupported) {
			mManuallySetLanguage = pLanguage;
			setLanguageIfNecessary(mManuallySetLanguage);
		}
		return isSupported;
	}

	/**
	 * 
	 * @return the current set language
	 */
	@Override
	public String getLanguage() {
		// This falls back to LANG_DEFAULT when no language has been set successfully.
		if (mManuallySetLanguage != null) {
			return mManuallySetLanguage;
		}
		return LANG_DEFAULT;
	}

	/**
	 * 
	 * @return true if initialize was successful and item can be used, false
	 *         otherwise
	 */
	@Override
	public boolean isInitialized() {
		return this.mSpellChecker != null;
	}

	/**
	 * Selects the editable dictionary for the given persistence level: the
	 * personal dictionary for level 1, the temporary dictionary otherwise.
	 * 
	 * @param pPersistenceLevel
	 *            the persistence level the dictionary should use
	 * 
	 * @return the dictionary identifier, or null if it could not be selected
	 **/
	private String loadDictionary(int pPersistenceLevel) {
		if (mSpellChecker == null) {
			return null;
		}
		String dictIdent;
		switch (pPersistenceLevel) {
		case 1:
			dictIdent = "<personal>";
			break;

		// default to the local temporary dictionary
		default:
			dictIdent = "<temporary>";
		}

		try {
			mSpellChecker.manageEditableDictionary(dictIdent, 1);
		} catch (SpellException e) {
			dictIdent = null;
		}
		return dictIdent;
	}

	private void savePersonalDictOnOccurence(String pDictionary) {
		if ("<personal>".equals(pDictionary)) {
			try {
				mSpellChecker.manageEditableDictionary(pDictionary, 2);
				mSpellChecker.savePersonalDictionaries();
			} catch (Exception e) {
				mLogger.fine("Spellcheker, XMLMind: Personal dictonary could not be saved.");
				mLogger.log(Level.FINE, e.getMessage(), e);
			}
		}
	}

	/**
	 * 
	 * @param pLanguage
	 *            The language to check if supported
	 * @return true if given language is supported by this service provider.
	 *         False for any error occurred
	 */
	private boolean isSupportedLanguage(String pLanguage) {
		try {
			// This dereferences mSpellChecker, so it is only valid once the checker is
			// initialized.
			DictionaryManagerItem[] languages = mSpellChecker.listLanguages();

			if (pLanguage == null || pLanguage.length() <= 0) {
				return false;
			}
			for (DictionaryManagerItem language : languages) {
				if (pLanguage.equals(language.name)) {
					return true;
				}
			}

		} catch (IOException e) {
			mLogger.fine("Spellcheker, XMLMind: language is not supported");
			mLogger.log(Level.FINE, e.getMessage(), e); // NOPMD
			return false;
		}
		return false;
	}

	private void setLanguageIfNecessary(String pLanguage) {
		if (pLanguage == null || pLanguage.length() <= 0 || !this.isInitialized()) {
			return;
		}
		try {
			// The library call is skipped when the language is already selected.
			if (!mSpellChecker.getSelectedLanguage().equals(pLanguage)) {
				mSpellChecker.setSelectedLanguage(pLanguage);
			}
		} catch (IOException e) {
			mLogger.fine("Spellcheker, XMLMind: language is not supported");
			mLogger.log(Level.FINE, e.getMessage(), e); // NOPMD
		} catch (SpellException e) {
			mLogger.fine("Spellcheker, XMLMind: language is not supported");
			mLogger.log(Level.FINE, e.getMessage(), e); // NOPMD
		}
	}
}
