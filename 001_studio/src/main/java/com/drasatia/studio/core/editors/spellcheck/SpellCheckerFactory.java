package com.drasatia.studio.core.editors.spellcheck;

import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.spi.DrasatiaSpellCheckerSpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Simple factory class for managing "external" dynamically loaded spell-checking implementations.
 * <p>
 * Stuff loaded from this class include external jar-based spell-checkers before the last fall back option is used - the
 * default XMLMind spell-checker.
 */
public class SpellCheckerFactory
{
  /** For dynamic loading of external spell-checker SPI jars. */
  private static ServiceLoader<DrasatiaSpellCheckerSpi> spellCheckerSpis = ServiceLoader.load(DrasatiaSpellCheckerSpi.class);

  /** The default fall back spell-checker. */
  private static final XMLMindEngine XMLMIND_SPELL_CHECKER = new XMLMindEngine();

  /** All spell-checkers available to Drasatia Content Studio. */
  private static List<DrasatiaSpellChecker> AVAILABLE_SPELL_CHECKERS = new ArrayList<DrasatiaSpellChecker>();

  /** We only need to load all supported spell-checkers once. */
  private static Set<String> sAllSupportedLanguage = null;

  /**
   * Gets a list of all supported languages found on the class path.
   * 
   * @return an immutable list of all supported languages found on the class path.
   */
  public static synchronized List<String> getAllSupportedLanguages()
  {

    if (!isInitialized())
    {
      initialize();
    }

    // Computed once per run; later class path changes are not reflected.
    if (sAllSupportedLanguage == null)
    {
      // LinkedHashSet drops duplicates across providers and keeps provider order, with XMLMind
      // languages last.
      sAllSupportedLanguage = new LinkedHashSet<String>();

      for (final DrasatiaSpellCheckerSpi spi : spellCheckerSpis)
      {
        // Languages are read from freshly created checkers, not from the initialized instances in
        // AVAILABLE_SPELL_CHECKERS.
        final DrasatiaSpellChecker spellChecker = spi.createSpellChecker();
        final List<String> supportedLanguages = spellChecker.getSupportedLanguages();

        if (supportedLanguages != null)
        {
          sAllSupportedLanguage.addAll(supportedLanguages);
        }
      }

      final List<String> dfltSupportedLanguages = XMLMIND_SPELL_CHECKER.getSupportedLanguages();
      if (dfltSupportedLanguages != null)
      {
        sAllSupportedLanguage.addAll(dfltSupportedLanguages);
      }
    }

    return Collections.unmodifiableList(new ArrayList<String>(sAllSupportedLanguage));
  }

  /**
   * Gets a {@link DrasatiaSpellChecker spell checker} capable of spell-checking the passed language.
   * <p>
   * <b>NOTE</b> that spell checkers are <i>cached</i> and returned as is - <b>NOT</b> created each time this method is
   * invoked.
   * 
   * @param pLanguage
   *          the language for which to get a spell checker instance
   * 
   * @return a {@link DrasatiaSpellChecker spell checker} supporting the passed language, or <code>null</code> if no such
   *         spell checker exists.
   */
  public static synchronized DrasatiaSpellChecker getSpellCheckerForLanguage(final String pLanguage)
  {

    if (!isInitialized())
    {
      initialize();
    }

    // The first match in list order wins, so SPI checkers take priority over XMLMind.
    for (final DrasatiaSpellChecker spellChecker : AVAILABLE_SPELL_CHECKERS)
    {
      List<String> supportedLanguages;
      if ((supportedLanguages = spellChecker.getSupportedLanguages()) != null
          && supportedLanguages.contains(pLanguage))
      {
        // Returns the shared cached instance and switches its language, which affects every holder
        // of that instance.
        spellChecker.setLanguage(pLanguage);
        return spellChecker;
      }
    }

    return null;
  }

  /**
   * Checks whether the available spell checkers have been initialized.
   * 
   * @return <code>true</code> if any spell-checker has been registered/initialized, else <code>false</code>.
   */
  private static synchronized boolean isInitialized()
  {
    // After initialize() the list always holds at least XMLMind, so an empty list means
    // initialize() has not run yet.
    return AVAILABLE_SPELL_CHECKERS.size() > 0;
  }

  /**
   * Initializes all Vendor specific spell-checkers so that the {@link #getAllSupportedLanguages()} method accurately
   * reflects existing Vendor specific spell checkers.
   */
  private static synchronized void initialize()
  {

    if (!isInitialized())
    {
      // initialize Vendor specific spell checkers
      for (DrasatiaSpellCheckerSpi spi : spellCheckerSpis)
      {
        DrasatiaSpellChecker spellChecker = spi.createSpellChecker();
        spellChecker.initialize();
        AVAILABLE_SPELL_CHECKERS.add(spellChecker);
      }

      // initialize XMLMind spell checker
      XMLMIND_SPELL_CHECKER.initialize();
      // Added last so XMLMind is the fallback when no SPI checker supports a language.
      AVAILABLE_SPELL_CHECKERS.add(XMLMIND_SPELL_CHECKER);
    }
  }

}
