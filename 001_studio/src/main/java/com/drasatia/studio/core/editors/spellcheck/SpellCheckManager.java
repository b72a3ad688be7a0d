package com.drasatia.studio.core.editors.spellcheck;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.action.OpenDictionaryFolderAction;
import com.drasatia.studio.core.roaming.RestoreRoamingMapTask;
import com.drasatia.studio.core.tasks.UpdateUserPreferenceTask;
import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.SpellCheckerResult;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Platform;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;

/**
 * Controller class for orchestration of spell-checking related activities. Its main jobs are to
 * 
 * <ul>
 * <li>Instantiate spell checkers</li>
 * <li>Build the spell checker menu</li>
 * <li>Retrieve/store spell checker preferences</li>
 * <li>Update the {@link #mSpellChecker spell checker}</li>
 * <li>Notify spell checker change event-listeners.</li>
 * </ul>
 */
public class SpellCheckManager
{

  private static final String SPELL_CHECKER_LANGUAGE_KEY = "spellCheckerLanguage";

  private static final String SPELL_CHECKER_ENABLED_KEY = "spellCheckerEnabled";

  public static final String USER_PREFERENCE_FILE_NAME = "com.drasatia.studio.userpreference";

  private static final String DICTIONARY_FOLDER_NAME = "dictionary";

  private final PropertyChangeSupport mPropertyChangeSupport;

  private String mSpellCheckerLanguage = Locale.getDefault().getLanguage();

  private Boolean mSpellCheckerEnabled = true;

  private final ContentStudio mApplication;

  private final Logger mLogger;

  private DrasatiaSpellChecker mSpellChecker;

  /**
   * Constructs a SpellCheckManager.
   * 
   * @param pApplication
   *          the application hosting the spell check manager.
   */
  public SpellCheckManager(final ContentStudio pApplication)
  {
    mApplication = pApplication;
    mPropertyChangeSupport = new PropertyChangeSupport(this);
    mLogger = mApplication.getLogger();
  }

  /**
   * Loads the spell checker preferences, initializes the spell checker if spell checking is enabled and builds the
   * spelling menu.
   * 
   * @param pRootSpellcheckingMenu
   *          the menu containing the entry-points for spell-checking related menu-items
   */
  public void initialize(final JMenu pRootSpellcheckingMenu)
  {
    // Runs only after the preference task finishes (see loadUserPrefTask.finished()), so any
    // restored language and enabled flag are in place before the checker and menu are built.
    final StudioTask<Void, Void> initializeSpellCheckersTask = new StudioTask<Void, Void>(
        mApplication, "Broken_ATM", true)
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        initializeSpellChecker();
        return null;
      }

      // The menu is built after the checker is set up; it reads mSpellCheckerEnabled and
      // mSpellCheckerLanguage to choose its initial check and radio selection.
      @Override
      protected void finished()
      {
        createSpellingMenu(pRootSpellcheckingMenu);
        mLogger.log(Level.INFO, "Spell checker initialized");
      }
    };

    final RestoreRoamingMapTask loadUserPrefTask = new RestoreRoamingMapTask(
        USER_PREFERENCE_FILE_NAME)
    {
      @Override
      protected void succeeded(final Map<String, Object> pResult)
      {
        super.succeeded(pResult);

        // Missing keys keep the field defaults: the default locale's language and enabled. Stored
        // values must be a String and a Boolean, or the casts throw ClassCastException.
        if (pResult.get(SPELL_CHECKER_LANGUAGE_KEY) != null)
        {
          mSpellCheckerLanguage = (String) pResult.get(SPELL_CHECKER_LANGUAGE_KEY);
        }

        if (pResult.get(SPELL_CHECKER_ENABLED_KEY) != null)
        {
          mSpellCheckerEnabled = (Boolean) pResult.get(SPELL_CHECKER_ENABLED_KEY);
        }
      }

      // The spell checker task is started here rather than in succeeded(), so it runs only once
      // this task is done.
      @Override
      protected void finished()
      {
        super.finished();
        initializeSpellCheckersTask.execute();
      }
    };

    mApplication.getContext().getTaskService().execute(loadUserPrefTask.getTask());
  }

  /**
   * Adds the "open dictionary folder" menu item to the passed menu.
   * 
   * @param pMenu
   *          menu to add the open dictionary folder menu item to
   */
  public void addDictionaryFolderMenuItem(JMenu pMenu)
  {

    // A null menu is ignored.
    if (pMenu == null)
    {
      return;
    }

    // The dictionary folder is a "dictionary" subfolder of the application's local storage
    // directory.
    pMenu.add(new OpenDictionaryFolderAction(new File(Application.getInstance().getContext()
        .getLocalStorage().getDirectory(), DICTIONARY_FOLDER_NAME)));
  }

  private void initializeSpellChecker()
  {

    // When disabled, mSpellChecker is left as it is and no property change is fired.
    if (mSpellCheckerEnabled)
    {
      final DrasatiaSpellChecker spellChecker = getSpellCheckerForLanguage(mSpellCheckerLanguage);

      if (spellChecker != null)
      {
        setSpellChecker(spellChecker);
      }
      else
      {
        // No checker for the language: mSpellChecker keeps its previous value.
        mLogger.log(Level.WARNING, "Unable to find spell checker for language: "
            + mSpellCheckerLanguage);
      }
    }
  }

  private void createSpellingMenu(final JMenu pRootMenu)
  {
    final JMenuItem enableSpellCheckMenuItem = new JCheckBoxMenuItem(new ConfiguredAction(
        "com.drasatia.studio.core.editors.spellcheck.SpellCheckManager.menus.spelling.enable")
    {

      @Override
      public void actionPerformed(final ActionEvent pEvent)
      {
        // The event source must be the JCheckBoxMenuItem. The flag is stored first, so a re-enable
        // picks up the latest mSpellCheckerLanguage.
        setSpellCheckerEnabled(((JCheckBoxMenuItem) pEvent.getSource()).isSelected());
        setSpellChecker(mSpellCheckerEnabled ? getSpellCheckerForLanguage(mSpellCheckerLanguage)
            : null);
      }
    });

    enableSpellCheckMenuItem.setSelected(mSpellCheckerEnabled);

    final JMenu changeLanguageMenu = createMenu("changeSpellCheckerLanguage");
    final ButtonGroup languageGroup = new ButtonGroup();

    // Each radio item's action captures its own lang from this loop.
    for (final String lang : SpellCheckerFactory.getAllSupportedLanguages())
    {
      ConfiguredAction action = new ConfiguredAction("broken_for_now")
      {
        @Override
        public void actionPerformed(final ActionEvent pEvent)
        {
          // While spell checking is disabled, only the preference changes; the checkbox handler
          // applies the language when spell checking is re-enabled.
          setSpellCheckerLanguage(lang);

          if (mSpellCheckerEnabled)
          {
            setSpellChecker(getSpellCheckerForLanguage(lang));
          }
        }
      };

      // "Name" is the value of Action.NAME. Tags use '-' but LocaleUtils expects '_', so for
      // example "en-US" becomes "en_US", which displays as "English (United States)" in an English
      // default locale. A tag LocaleUtils cannot parse throws IllegalArgumentException.
      action.putValue("Name", LocaleUtils.toLocale(lang.replace('-', '_')).getDisplayName(
          Locale.getDefault()));

      final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
      languageGroup.add(item);

      // Exact string match only; if no supported language equals the saved one, no radio item is
      // selected.
      if (mSpellCheckerLanguage.equals(lang))
      {
        languageGroup.setSelected(item.getModel(), true);
      }
      changeLanguageMenu.add(item);
    }

    pRootMenu.add(enableSpellCheckMenuItem);
    pRootMenu.add(changeLanguageMenu);

    mApplication.getContext().getResourceMap().injectComponents(pRootMenu);

    if (Platform.get() == Platform.Mac)
    {
      changeLanguageMenu.setMnemonic('\uffff');
      pRootMenu.setMnemonic('\uffff');
    }
  }

  private DrasatiaSpellChecker getSpellCheckerForLanguage(final String pLanguage)
  {
    DrasatiaSpellChecker spellChecker = null;

    List<String> supportedLanguages;
    // If the current checker also supports the language, its underlying checker is reused and
    // switched in place rather than a new one being fetched from the factory.
    if (mSpellChecker != null
        && (supportedLanguages = mSpellChecker.getSupportedLanguages()) != null
        && supportedLanguages.contains(pLanguage))
    {
      // Unwraps first so wrappers never nest; a nested wrapper would fire the learnWord event once
      // per layer.
      if (mSpellChecker instanceof WrappedDrasatiaSpellCheckerImpl)
      {
        spellChecker = ((WrappedDrasatiaSpellCheckerImpl) mSpellChecker).getSourceChecker();
      }
      else
      {
        spellChecker = mSpellChecker;
      }

      // This changes the language of the checker shared with the previous wrapper too, since both
      // wrap the same source.
      spellChecker.setLanguage(pLanguage);
    }
    else
    {
      spellChecker = SpellCheckerFactory.getSpellCheckerForLanguage(pLanguage);
    }

    // A new wrapper is always returned. The wrapper does not override equals, so setSpellChecker
    // always sees old != new and fires its event, even when the underlying checker is unchanged.
    return spellChecker == null ? null : new WrappedDrasatiaSpellCheckerImpl(spellChecker,
        mPropertyChangeSupport);
  }

  private JMenu createMenu(final String pKey)
  {
    final JMenu menu = new JMenu(pKey);
    menu.setName("com.drasatia.studio.core.editors.spellcheck.SpellCheckManager.menus." + pKey);
    return menu;
  }

  /**
   * Gets the current spell checker.
   * 
   * @return the current {@link DrasatiaSpellChecker spell checker}.
   */
  public DrasatiaSpellChecker getSpellChecker()
  {
    return mSpellChecker;
  }

  /**
   * Updates the current spell checker.
   * 
   * @param pSpellChecker
   *          the new spell checker. May be <code>null</code>.
   */
  public void setSpellChecker(DrasatiaSpellChecker pSpellChecker)
  {
    final PropertyChangeSupport mPropertyChangeSupport = this.mPropertyChangeSupport;
    // The old value is captured before the field is overwritten, so listeners receive both old and
    // new. Null is allowed and means spell checking is off.
    final DrasatiaSpellChecker mSpellChecker = this.mSpellChecker;
    this.mSpellChecker = pSpellChecker;
    mPropertyChangeSupport.firePropertyChange("spellChecker", mSpellChecker, pSpellChecker);
  }

  /**
   * Enables or disables spell-checking.
   * 
   * @param pEnabled
   *          <code>true</code> to enable spell-checking, else <code>false</code>.
   */
  private void setSpellCheckerEnabled(final Boolean pEnabled)
  {
    // Throws IllegalArgumentException on null.
    Validate.notNull(pEnabled, "You may not specify a null value for enabling/disabling spell checker");

    // The preference is written only when the value actually changes.
    if (mSpellCheckerEnabled != pEnabled)
    {
      mSpellCheckerEnabled = pEnabled;
      new UpdateUserPreferenceTask(Collections.singletonMap(SPELL_CHECKER_ENABLED_KEY,
          (Object) pEnabled), false).execute();
    }
  }

  /**
   * Updates the language that the spell checker will use.
   * 
   * @param pLanguage
   *          the new language to use for spell-checking. May <b>not</b> be <code>null</code>
   *          or an empty {@link String}.
   */
  private void setSpellCheckerLanguage(final String pLanguage)
  {
    // Throws IllegalArgumentException on a null or empty language.
    Validate.notEmpty(pLanguage, "You may not specify an empty value for spell checker language");

    // The preference is written only when the language actually changes.
    if (!pLanguage.equals(mSpellCheckerLanguage))
    {
      mSpellCheckerLanguage = pLanguage;
      new UpdateUserPreferenceTask(Collections.singletonMap(SPELL_CHECKER_LANGUAGE_KEY,
          (Object) pLanguage), false).execute();
    }

  }

  /**
   * Adds a {@link PropertyChangeListener property change listener}.
   * 
   * @param pPropertyName
   *          name of the spell check property to listen to.
   * @param pListener
   *          listener to add.
   */
  public void addPropertyChangeListener(final String pPropertyName,
      final PropertyChangeListener pListener)
  {
    mPropertyChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
  }

  /**
   * Adds a {@link PropertyChangeListener property change listener}.
   * 
   * @param pListener
   *          listener to add.
   */
  public void addPropertyChangeListener(final PropertyChangeListener pListener)
  {
    mPropertyChangeSupport.addPropertyChangeListener(pListener);
  }

  /**
   * Removes a {@link PropertyChangeListener property change listener}
   * 
   * @param pListener
   *          listener to remove.
   */
  public void removePropertyChangeListener(final PropertyChangeListener pListener)
  {
    mPropertyChangeSupport.removePropertyChangeListener(pListener);
  }

  /**
   * removes a {@link PropertyChangeListener property change listener}
   * 
   * @param pPropertyName
   *          name of the spell check property to remove listener from..
   * @param pListener
   *          listener to remove.
   */
  public void removePropertyChangeListener(final String pPropertyName,
      final PropertyChangeListener pListener)
  {
    mPropertyChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
  }

  /**
   * A convenience class wrapping SpellCheckers imported from external libraries.
   * <p>
   * This class creates a wrapper around an {@link DrasatiaSpellChecker spell checker} implementation and fires
   * a property change event when a word is {@link DrasatiaSpellChecker#learnWord learned}.
   */
  private static final class WrappedDrasatiaSpellCheckerImpl implements DrasatiaSpellChecker
  {
    /**
     * Guards learnWord against firing nested events when a listener calls learnWord on this
     * wrapper during the event.
     */
    private final AtomicBoolean mFireEvent = new AtomicBoolean(true);

    private final DrasatiaSpellChecker mSourceSpellChecker;

    private final PropertyChangeSupport mPropertyChangeSupport;

    private WrappedDrasatiaSpellCheckerImpl(final DrasatiaSpellChecker pSpellChecker,
        final PropertyChangeSupport pPropertyChangeSupport)
    {
      mSourceSpellChecker = pSpellChecker;
      mPropertyChangeSupport = pPropertyChangeSupport;
    }

    public DrasatiaSpellChecker getSourceChecker()
    {
      return mSourceSpellChecker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize()
    {
      mSourceSpellChecker.initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInitialized()
    {
      return mSourceSpellChecker.isInitialized();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int allowsSuggestionLearning()
    {
      return mSourceSpellChecker.allowsSuggestionLearning();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int allowsWordLearning()
    {
      return mSourceSpellChecker.allowsWordLearning();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLanguage()
    {
      return mSourceSpellChecker.getLanguage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpellCheckerResult getMisspelledWords(final String pText, final int pStartIndex,
        final int pChangeLength)
    {
      return mSourceSpellChecker.getMisspelledWords(pText, pStartIndex, pChangeLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSuggestions(final String pWord)
    {
      return mSourceSpellChecker.getSuggestions(pWord);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSupportedLanguages()
    {
      return mSourceSpellChecker.getSupportedLanguages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSuggestions()
    {
      return mSourceSpellChecker.hasSuggestions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMisspelledWord(final String pWord)
    {
      return mSourceSpellChecker.isMisspelledWord(pWord);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void learnSuggestion(final String pWord, final String pSuggestion,
        final int pPersistenceLevel)
    {
      mSourceSpellChecker.learnSuggestion(pWord, pSuggestion, pPersistenceLevel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void learnWord(final String pWord, final int pPersistenceLevel)
    {
      mSourceSpellChecker.learnWord(pWord, pPersistenceLevel);

      // A re-entrant call still learns the word but fires no second event. The old value is null,
      // so the event fires even when the same word is learned again. Listeners registered only for
      // "spellChecker" by name do not receive "spellChecker.learnWord".
      if (mFireEvent.compareAndSet(true, false))
      {
        mPropertyChangeSupport.firePropertyChange("spellChecker.learnWord", null, pWord);
        mFireEvent.set(true);
      }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setLanguage(final String pLanguage)
    {
      return mSourceSpellChecker.setLanguage(pLanguage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlearnSuggestion(final String pWord, final String pSuggestion,
        final int pPersistenceLevel)
    {
      mSourceSpellChecker.unlearnSuggestion(pWord, pSuggestion, pPersistenceLevel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlearnWord(final String pWord, final int pPersistenceLevel)
    {
      mSourceSpellChecker.unlearnWord(pWord, pPersistenceLevel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderName()
    {
      return mSourceSpellChecker.getProviderName();
    }

  }
}
