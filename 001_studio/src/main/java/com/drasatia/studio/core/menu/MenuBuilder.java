/*
 * Builds the studio's Swing menu bar with six top-level menus (file, edit, view, tools, a hidden
 * plugins menu and help) and defines the actions behind its items. Most items reuse the studio's
 * shared delegating actions; the rest are inner action classes here that open dialogs, run
 * background tasks or toggle panels. Plugin actions are merged in at two points: file-menu actions
 * are placed before the quit items, and every other placement is appended last to the menu whose
 * component name matches. The default-content item in the file menu is rebuilt whenever the
 * metadata's default content descriptor changes. A hidden debug submenu can be attached to the
 * view menu at runtime.
 */
package com.drasatia.studio.core.menu;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.BrowserComponentAdapter;
import com.drasatia.studio.browser.BrowserComponentEvent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.KeymapContainerConfigurationDialog;
import com.drasatia.studio.core.ShortcutKeyTableColumnConfiguration;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.StudioPluginManager;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.User;
import com.drasatia.studio.core.action.ActionEventWithParameter;
import com.drasatia.studio.core.action.ExploreContentTypesAction;
import com.drasatia.studio.core.action.OpenFileAction;
import com.drasatia.studio.core.logging.JDKLogConfig;
import com.drasatia.studio.core.logging.LoggingConfigUI;
import com.drasatia.studio.core.performance.PerformanceReporter;
import com.drasatia.studio.core.script.ScriptConsoleDialog;
import com.drasatia.studio.core.script.task.JavaScriptTask;
import com.drasatia.studio.core.tagging.admin.TagAdminDialog;
import com.drasatia.studio.core.tasks.PopulateMetadataTask;
import com.drasatia.studio.plugins.DeclaredActions;
import com.drasatia.studio.plugins.StudioPlugin;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DebugGlassPane;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.OSXApplicationMenuHandler;
import com.drasatia.swing.util.DebugConsoleUI;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import neo.nursery.GlobalBus;
import neo.util.NameThreadFactory;

import netscape.javascript.JSObject;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.Validate;
import org.codehaus.httpcache4j.HTTPMethod;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * Builds the menu for the content studio.
 */
public class MenuBuilder
{
  /**
   * Gives access to registered services, here the plugin manager.
   */
  private final StudioContext mStudioContext;
  /**
   * Studio whose frame, delegating actions, metadata, client and panels every menu item and action
   * here relies on.
   */
  private final ContentStudio mContentStudio;

  /**
   * Created once by initialize(), which the constructor calls, so the getters return the same
   * instance to both the menu bar and the macOS application menu.
   */
  private Action mLogOutAndQuitAction;
  private Action mQuitAction;
  private AboutAction mAboutAction;
  /**
   * Shared field, so the developer-mode check box keeps its selected state each time the debug
   * menu is rebuilt.
   */
  private DeveloperModeAction mDeveloperModeAction;

  /**
   * Default-content item currently in the file menu, or null if none has been added; lets the item
   * be swapped out when the default descriptor changes.
   */
  private JMenuItem mDefaultContentMenuItem;

  /**
   * Used by the Browser bridge to log failures when opening a URI.
   */
  private final Logger mLogger = Logger.getLogger(getClass().getName());

  /**
   * Runs initialize() before returning, so the quit, logout-and-quit, about and developer-mode
   * actions exist before createMenuBar() or any getter is called.
   */
  public MenuBuilder(final ContentStudio pContentStudio, final StudioContext pStudioContext)
  {
    super();
    mStudioContext = pStudioContext;
    mContentStudio = pContentStudio;
    initialize();
  }

  /**
   * Builds a new menu bar on each call. Menus are later reached by index (0 file, 1 edit, 2 view,
   * 3 tools, 4 plugins, 5 help), so the order of the adds below fixes those indices.
   */
  public JMenuBar createMenuBar()
  {
    final JMenuBar menuBar = new JMenuBar();
    // Each menu is named after its key so that the resource-map injection near the end can supply
    // its text; the key is only a placeholder label until then.
    menuBar.add(createMenu("file"));
    menuBar.add(createMenu("edit"));
    menuBar.add(createMenu("view"));
    menuBar.add(createMenu("tools"));
    menuBar.add(createInvisibleMenu("plugins"));
    menuBar.add(createMenu("help"));

    // Both are built before the file menu is filled; the plugin list decides whether an extra
    // separator section is added further down.
    final JMenu newMenu = createNewMenu();
    final List<Action> pluginActions = getFileMenuActionsFromPlugins();

    // The listener is registered first, and the item is added right after. Because it is inserted
    // at index 0, the default-content item sits above the "new" submenu added next.
    addDefaultContentDescriptorListener(menuBar);
    addDefaultContentMenuItem(menuBar);
    menuBar.getMenu(0).add(newMenu);
    menuBar.getMenu(0).add(new OpenFileAction(mContentStudio.getMainFrame(), null,
                                              "com.drasatia.studio.core.action.OpenFileAction"));
    // Delegating actions are looked up by key in the studio's map; the same action object can
    // appear in several menus and follows whichever editor it delegates to.
    menuBar.getMenu(0)
           .add(mContentStudio.getDelegatingActions()
                              .get("openSelected"));

    menuBar.getMenu(0).addSeparator();

    menuBar.getMenu(0)
           .add(mContentStudio.getDelegatingActions()
                              .get("close"));

    menuBar.getMenu(0)
           .add(mContentStudio.getDelegatingActions().get("save"));

    menuBar.getMenu(0)
           .add(mContentStudio.getDelegatingActions().get("duplicateAsContent"));

    menuBar.getMenu(0).add(createDuplicateAsMenu());
    menuBar.getMenu(0).addSeparator();

    menuBar.getMenu(0)
           .add(mContentStudio.getDelegatingActions()
                              .get("deleteContent"));

    menuBar.getMenu(0).add(mContentStudio.getDelegatingActions()
                                         .get("rename"));
    menuBar.getMenu(0).addSeparator();

    // Clears the client cache and then reloads metadata; see ClearCacheAction.
    menuBar.getMenu(0).add(new ClearCacheAction());
    
    // A separator and the plugin actions are added only when at least one plugin declared a
    // file-menu action, so an empty list leaves no stray separator.
    if(!pluginActions.isEmpty())
    {
      menuBar.getMenu(0).addSeparator();
      for(final Action action : pluginActions)
      {
        menuBar.getMenu(0).add(action);  
      }
    }
    
    menuBar.getMenu(0).addSeparator();
    // Quit must stay the file menu's last component, and about must stay the help menu's last: the
    // macOS branch below removes the last component of each menu by position.
    menuBar.getMenu(0).add(getLogOutAndQuitAction());
    menuBar.getMenu(0).add(getQuitAction());

    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("undo"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("redo"));

    menuBar.getMenu(1).addSeparator();
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("cut"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("copy"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("paste"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("pasteHtml"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("clearFormatting"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("remove"));
    // Optional second accelerator for "remove". It is bound on the menu bar with
    // WHEN_IN_FOCUSED_WINDOW, so it works anywhere in the window even though the menu item shows
    // only the primary accelerator. If the resource key is missing, no binding is made.
    KeyStroke alternateKey = mContentStudio.getContext()
                                           .getResourceMap()
                                           .getKeyStroke("actions.removeAlternate.Action.accelerator");
    if(alternateKey != null)
    {
      SwingHelper.bindAction(
          mContentStudio.getDelegatingActions()
                        .get("remove"), menuBar,
          alternateKey, new int[] { JComponent.WHEN_IN_FOCUSED_WINDOW });
    }
    menuBar.getMenu(1).addSeparator();
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("find"));
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions()
                                         .get("replace"));
    menuBar.getMenu(1).addSeparator();
    menuBar.getMenu(1).add(mContentStudio.getDelegatingActions().get("select-all"));

    // Kept in locals because the macOS application-menu handler below also receives
    // configureBoxesAction.
    final ConfigureBoxesAction configureBoxesAction = new ConfigureBoxesAction();
    final ConfigureShortcutAction configureShortcutAction = new ConfigureShortcutAction();

    menuBar.getMenu(2).add(mContentStudio.getDelegatingActions()
                                         .get("reload"));
    menuBar.getMenu(2).addSeparator();
    // Wrapping the toggle actions in check-box items keeps each check mark in step with the
    // action's SELECTED_KEY, which HideRestorePanelsAction also reads and writes.
    menuBar.getMenu(2)
           .add(new JCheckBoxMenuItem(
               mContentStudio.getContentStudioRootUI().getLeftUI().getToggleSearchAction()));
    menuBar.getMenu(2)
           .add(new JCheckBoxMenuItem(mContentStudio.getContentStudioRootUI()
                                                    .getLeftUI()
                                                    .getToggleSectionTreeAction()));
    menuBar.getMenu(2)
           .add(new JCheckBoxMenuItem(mContentStudio.getContentStudioRootUI().getLeftUI()
                                                    .getToggleClipboardAction()));
    menuBar.getMenu(2)
           .add(new JCheckBoxMenuItem(mContentStudio.getContentStudioRootUI()
                                                    .getBottomUI()
                                                    .getRootComponent()
                                                    .getToggleDockAction()));
    menuBar.getMenu(2).add(new JCheckBoxMenuItem(mContentStudio.getToggleRelationsPanelAction()));
    menuBar.getMenu(2).addSeparator();
    // The expert menu UI supplies its own component, which is nested as a submenu of view.
    menuBar.getMenu(2).add(new ExpertMenuUI(mContentStudio.getContentEditorContainer()).getRootComponent());
    menuBar.getMenu(2).addSeparator();
    
    menuBar.getMenu(2)
           .add(mContentStudio.getDelegatingActions().get("resize"));
    
    menuBar.getMenu(2).addSeparator();
    menuBar.getMenu(2).add(mContentStudio.getRelatedDockPanel().getToggleAction());
    menuBar.getMenu(2).add(mContentStudio.getPreviewDockPanel().getToggleAction());
    menuBar.getMenu(2).addSeparator();
    // Hides every side and bottom panel or restores them; its text switches between two resource
    // strings depending on whether any panel is showing.
    menuBar.getMenu(2).add(new HideRestorePanelsAction());
    menuBar.getMenu(2).addSeparator();
    menuBar.getMenu(2).add(configureBoxesAction);
    menuBar.getMenu(2).add(configureShortcutAction);

    final TagManagementAction tagManagementAction = new TagManagementAction();
    menuBar.getMenu(3).add(tagManagementAction);
    menuBar.getMenu(3).add(mContentStudio.getDelegatingActions().get("changeLayout"));

    // Outside macOS, a mouse press on the view menu header with Ctrl held adds the debug submenu
    // to the view menu; see DebugMenuMainMenuListener.
    if(Platform.get() != Platform.Mac)
    {
      menuBar.getMenu(2).addMouseListener(new DebugMenuMainMenuListener(menuBar));
  
    }

    // Each browse action runs a background task named after its base key plus ".Task", which reads
    // a "uri" resource and opens it.
    menuBar.getMenu(5).add(new BrowseAction("com.drasatia.studio.core.ContentStudio.help"));
    menuBar.getMenu(5).addSeparator();
 
    menuBar.getMenu(5).add(new BrowseAction("com.drasatia.studio.core.ContentStudio.online"));
    menuBar.getMenu(5).add(new BrowseAction("com.drasatia.studio.core.ContentStudio.technet"));
  
    // Opens the client's "third-party-licenses" service page in an embedded browser dialog.
    menuBar.getMenu(5).add(new ServiceMessageAction(
        "com.drasatia.studio.core.ContentStudio.thirdPartyLicense", "third-party-licenses"));
    
    menuBar.getMenu(5).add(getAboutAction());
    
    // Applies resource values (text, icons, accelerators) to every named component in the bar. It
    // runs after all built-in items exist, so everything added up to this point is covered.
    mContentStudio.getContext().getResourceMap().injectComponents(menuBar);

    // With the screen menu bar, quit and about are taken out of the file and help menus and handed
    // to the application menu instead. Without it, both stay in place and only quit is installed
    // with the handler.
    if(Platform.get() == Platform.Mac)
    {
      // with the screen menu bar, quit and about move to the application menu
      if ("true".equals(System.getProperty("apple.laf.useScreenMenuBar"))) {
            // Removes the quit item, which is last because it was the final item added to the file
            // menu.
            menuBar.getMenu(0)
                   .remove(menuBar.getMenu(0).getMenuComponentCount() - 1);
            // Removes the about item, the final item added to the help menu.
            menuBar.getMenu(5)
                   .remove(menuBar.getMenu(5).getMenuComponentCount() - 1);
        OSXApplicationMenuHandler.install(getQuitAction(), getAboutAction(), configureBoxesAction);
      } else {
        OSXApplicationMenuHandler.install(getQuitAction(), null, null);
        
      }
    }

    // Runs last, after the macOS removals, so the removals above still hit quit and about rather
    // than a plugin action. Items added here come after the resource injection and are not
    // affected by it.
    addMenusFromPlugins(menuBar);

    return menuBar;
  }


  /**
   * Each change of the metadata's "defaultContentDescriptor" property rebuilds the default-content
   * item on this bar. The listener holds the bar, so the bar lives at least as long as the
   * metadata object.
   */
  private void addDefaultContentDescriptorListener(final JMenuBar pMenuBar)
  {
   mContentStudio.getMetadata()
                  .addPropertyChangeListener("defaultContentDescriptor",
                                             new PropertyChangeListener() {
                                               @Override
                                               public void propertyChange(final PropertyChangeEvent pEvent)
                                               {
                                                    MenuBuilder.this.addDefaultContentMenuItem(pMenuBar);
                                               }
                                             });
  }

  /**
   * Removes the previous default item, if any, and then inserts a fresh one at the top of the file
   * menu. If the metadata has no default descriptor, the old item is still removed and nothing
   * replaces it.
   */
  private void addDefaultContentMenuItem(final JMenuBar pMenuBar)
  {
    if(mDefaultContentMenuItem != null)
    {
      pMenuBar.getMenu(0).remove(mDefaultContentMenuItem);
      mDefaultContentMenuItem = null;
    }
    final ContentDescriptor contentDescriptor = mContentStudio.getMetadata().getDefaultContentDescriptor();
    if(contentDescriptor == null) return;
    final Action action = new CreateNewDefaultContentAction(
        "com.drasatia.studio.core.menu.MenuBuilder.CreateNewDefaultContentAction",
        contentDescriptor);
    mDefaultContentMenuItem = new JMenuItem(action);
    pMenuBar.getMenu(0).add(mDefaultContentMenuItem, 0);

  }

  /**
   * Builds new debug actions on every call, so dialogs cached inside them (console, logging) are
   * rebuilt with each new debug menu. The developer-mode action is the only one shared between
   * builds.
   */
  private JMenu createDebugMenu()
  {
    final JMenu debugMenu = createMenu("Debug");
    debugMenu.add(new OverlayAction());
    debugMenu.add(new ConsoleAction());
    debugMenu.add(new ExploreContentTypesAction());
    debugMenu.add(new ScriptConsoleAction());
    debugMenu.add(new ThreadDumpGenerateAction());
    debugMenu.add(new PerformanceDumpAction());
    debugMenu.add(new LoggingConfigAction());
    // The dictionary-folder item is added only when a spell-check manager exists.
    if(mContentStudio.getSpellCheckManager() != null)
    {
      mContentStudio.getSpellCheckManager().addDictionaryFolderMenuItem(debugMenu);  
    }
    debugMenu.add(new JCheckBoxMenuItem(mDeveloperModeAction));
    return debugMenu;
  }

  /**
   * Wraps a freshly built debug submenu in a popup menu; nothing in this class calls it.
   */
  public JPopupMenu createPopupDebugMenu()
  {
    final JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(createDebugMenu());
    return popupMenu;
  }

  public Action getLogOutAndQuitAction()
  {
    return mLogOutAndQuitAction;
  }

  public Action getQuitAction()
  {
    return mQuitAction;
  }

  public AboutAction getAboutAction()
  {
    return mAboutAction;
  }

  /**
   * Creates the actions that must exist before the menu bar is built, because the getters and the
   * macOS handler use the same instances.
   */
  private void initialize()
  {
    mLogOutAndQuitAction = new ConfiguredAction("com.drasatia.studio.core.ContentStudio.logoutAndQuit")
        {
          @Override
          public void actionPerformed(final ActionEvent pEvent)
          {
            // The listener is attached only for this exit call, so its logout steps run only when
            // the exit starts here. Removing it afterwards keeps it out of any later exit if this
            // one returns, for example when another exit listener refuses.
            final LogoutExitListener logoutExitListener = new LogoutExitListener(mContentStudio);
            mContentStudio.addExitListener(logoutExitListener);
            mContentStudio.exit(pEvent);
            mContentStudio.removeExitListener(logoutExitListener);
          }
        };

    mQuitAction = new ConfiguredAction("com.drasatia.studio.core.ContentStudio.quit")
        {
          @Override
          public void actionPerformed(final ActionEvent pEvent)
          {
            mContentStudio.exit(pEvent);
          }
        };

    mAboutAction = new AboutAction();
    
    this.mDeveloperModeAction = new DeveloperModeAction();
    // Starts unselected. A check box bound to this action flips SELECTED_KEY before
    // actionPerformed runs, so the action reads the new state there.
    this.mDeveloperModeAction.putValue(Action.SELECTED_KEY, false);

  }

  /**
   * Fills the "new" menu through ContentTypeMenu, which also gets the recently used content types.
   * Choosing a type with a binary property goes through the file-open flow; any other type opens a
   * new, empty Content in the editor container.
   */
  private JMenu createNewMenu()
  {
    final JMenu menu = createMenu("new");
    new ContentTypeMenu(menu, mContentStudio.getMetadata(),
                        mContentStudio.getRecentlyUsedContentTypes(),
                        new ContentTypeMenu.Action() {
                          @Override
                          public void actionPerformed(final ActionEvent pEvent,
                                                      final ContentDescriptor pContentDescriptor)
                          {
                            if(pContentDescriptor.getBinaryProperty() != null)
                            {
                              // binary content :
                              // new OpenFileAction() does stuff
                              // with the content : creates
                              // preview, thumbnail, etc...
                              new OpenFileAction(
                                  mContentStudio.getMainFrame(),
                                  pContentDescriptor,
                                  pContentDescriptor.getContentType())
                                  .actionPerformed(pEvent);
                            }
                            else
                            {
                              mContentStudio.getContentEditorContainer()
                                            .open(new Content(
                                                              pContentDescriptor));
                            }
                          }
                        });
    return menu;
  }

  /**
   * The chosen descriptor rides on an ActionEventWithParameter, so the shared "duplicateContent"
   * delegating action learns the target type without a separate setter.
   */
  private JMenu createDuplicateAsMenu()
  {
    final JMenu menu = createMenu("duplicateAs");
    new DuplicateAsMenu(menu, mContentStudio, new ContentTypeMenu.Action() {
      @Override
      public void actionPerformed(final ActionEvent pEvent, final ContentDescriptor pContentDescriptor)
      {
        final Action action = (Action) mContentStudio.getDelegatingActions()
                                               .get("duplicateContent");
        action.actionPerformed(
            new ActionEventWithParameter<ContentDescriptor>(pEvent, pContentDescriptor));
      }
    });
    return menu;
  }

  /**
   * The component name is the fixed prefix plus the key. addMenusFromPlugins matches plugin
   * placements against these full names, and the resource map keys text off them.
   */
  private JMenu createMenu(final String pKey)
  {
    final JMenu menu = new JMenu(pKey);
    menu.setName("com.drasatia.studio.core.ContentStudio.menus." + pKey);
    return menu;
  }

  /**
   * The plugins menu stays hidden until addMenusFromPlugins adds at least one action to it.
   */
  private JMenu createInvisibleMenu(final String pKey)
  {
    final JMenu menu = createMenu(pKey);
    menu.setVisible(false);
    return menu;
  }

  /**
   * Collects FILE_MENU actions from all plugins, in plugin order and then declaration order. An
   * empty list means no plugin section in the file menu.
   */
  private List<Action> getFileMenuActionsFromPlugins()
  {
    final List<Action> fileMenuActions = new ArrayList<Action>();
    final StudioPluginManager studioPluginManager = (StudioPluginManager) mStudioContext.getService(StudioPluginManager.class);

    final List<StudioPlugin> plugins = studioPluginManager.getPlugins();
    for (StudioPlugin studioPlugin : plugins)
    {
      fileMenuActions.addAll(studioPlugin.getDeclaredActions().getActionsFor(DeclaredActions.Placement.FILE_MENU));
    }
    return fileMenuActions;
  }

  /**
   * The cache is cleared in a background task. Only when that task succeeds is a
   * PopulateMetadataTask started, so metadata is reloaded from a cleared cache; if clearing fails,
   * no reload happens.
   */
  private class ClearCacheAction extends StudioAction
  {
    public ClearCacheAction()
    {
      super("actions.clearCache");
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      final StudioTask<Void,Void> clearCacheTask = new StudioTask<Void,Void>("com.drasatia.clearcache.task", true) {

        @Override
        protected Void doInBackground() throws Exception
        {
          mContentStudio.getClient().clearCache();
          return null;
        }
      };
      
      clearCacheTask.addTaskListener(new TaskListener.Adapter<Void,Void>() {
        @Override
        public void succeeded(TaskEvent<Void> pEvent)
        {
          final PopulateMetadataTask populateMetadataTask = new PopulateMetadataTask(true);
          populateMetadataTask.execute();
        }
      });
      
      clearCacheTask.execute();
    }
  }
  /**
   * Maps every named menu except file by component name. Each plugin placement then appends its
   * actions to the menu whose name equals the placement key, and a placement with no matching menu
   * is ignored.
   */
  private void addMenusFromPlugins(final JMenuBar pMenuBar)
  {
    final StudioPluginManager studioPluginManager = (StudioPluginManager) mStudioContext.getService(StudioPluginManager.class);

    final List<StudioPlugin> plugins = studioPluginManager.getPlugins();
    final Map<String, JMenu> menus = new HashMap<String, JMenu>();

    for (int ix = 0; ix < pMenuBar.getMenuCount(); ix++)
    {
      final JMenu menu = pMenuBar.getMenu(ix);
      final String name = menu.getName();
      // Leaving file out of the map means a placement keyed to the file menu finds nothing here.
      // File-menu actions are placed earlier, before the quit items.
      if(name != null && !"com.drasatia.studio.core.ContentStudio.menus.file".equals(name))
      {
        menus.put(name, menu);  
      }
    }
    
    for (final StudioPlugin studioPlugin : plugins)
    {
      final DeclaredActions declaredActions = studioPlugin.getDeclaredActions();
      if(declaredActions.getDeclaredActions().isEmpty()) continue;
      
      for (final Map.Entry<DeclaredActions.Placement, List<Action>> entry : declaredActions.getDeclaredActions().entrySet())
      {
        final JMenu menu = menus.get(entry.getKey().getKey());
        if(menu == null) continue;
        // A separator goes in only when the menu already has items, so every plugin block after
        // the first is set apart. The hidden plugins menu becomes visible as soon as any placement
        // targets it.
        if(menu.getItemCount() > 0)
          menu.addSeparator();
        if(!menu.isVisible())
          menu.setVisible(true);
        for (final Action action : entry.getValue())
        {
          menu.add(action);
        }
      }
    }
      
  }
  
  /**
   * Delegates to the bottom box container, which opens its own configuration.
   */
  private class ConfigureBoxesAction extends ConfiguredAction
  {

    public ConfigureBoxesAction()
    {
      super("com.drasatia.studio.core.box.BoxContainerUI.configureBoxes");
    }

    public void actionPerformed(final ActionEvent e)
    {
      mContentStudio.getContentStudioRootUI().getBottomUI().getBoxContainerUI().configureBoxes();
    }
  }
 /*
  * Gets all the "bindings" (actions/keys) from ResourceMap, filters out the ones we want for the shortcutkey overview.
  * The format used by the resourcemap is typically:
   
   actions.executeNow.Action.text=<description>
   actions.executeNow.Action.accelerator=<Key sequence>
  
  or:
  
  com.drasatia.studio.core.ContentStudio.script.console.Action.text=<description>
  com.drasatia.studio.core.ContentStudio.script.console.Action.accelerator=<Key sequence>
   
  where <Key sequence> is in the format of a KeyStroke.
    
  
  */

  private class ConfigureShortcutAction extends ConfiguredAction {

    /**
     * Each invocation builds the shortcut list again from the resource map and opens it in a new
     * modeless dialog, so resource changes show up the next time the dialog is opened.
     */
    public ConfigureShortcutAction() {
      super("com.drasatia.studio.core.keymap.KeymapContainer.keymaps");
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      final Collection<ShortcutOverviewEntry> shortcutKeys = getShortcutKeyMap();
      final ShortcutKeyTableColumnConfiguration columnConfiguration = new ShortcutKeyTableColumnConfiguration();
      columnConfiguration.setEntries(shortcutKeys);
      final KeymapContainerConfigurationDialog dialog = new KeymapContainerConfigurationDialog(columnConfiguration, mContentStudio.getMainFrame(), Dialog.ModalityType.MODELESS);
      ContentStudio.getInstance().show(dialog);
    }

    /**
     * Only keys ending in ".accelerator" that are not opted out are used. Entries are grouped by
     * description plus context, so two accelerators whose text is "Delete" and whose context is
     * the default become one entry with two shortcuts. Keys whose cleaned shortcut is blank are
     * skipped. The returned values come from a HashMap, so their order is unspecified.
     */
    private Collection<ShortcutOverviewEntry> getShortcutKeyMap()
    {
      final ResourceMap map = mContentStudio.getContext().getResourceMap();
      final Map<String,ShortcutOverviewEntry> shortcuts = new HashMap<String,ShortcutOverviewEntry>();
      for(final String key : map.keySet())
      {
        if(isAccelerator(key) && shouldBeIncludedInKeymapOverview(map, key))
        {
          final String shortcut = findShortcutString(map, key);
          final String description = getDescription(map, key);
          final String contextDescription = getContextDescription(map, key);
          final String shortcutUniqueId = description + contextDescription;
          if(shortcut == null || shortcut.trim().isEmpty()) continue;
          if(!shortcuts.containsKey(shortcutUniqueId))
            shortcuts.put(shortcutUniqueId, new ShortcutOverviewEntry(description, shortcut, contextDescription));
          else
          shortcuts.get(shortcutUniqueId).addShortcut(shortcut);
        }
      }
      return shortcuts.values();
    }

    /**
     * Included when the ".includeInShortcutOverview" entry is absent or equals "true" in any case;
     * any other value, such as "false" or "no", excludes the key.
     */
    private boolean shouldBeIncludedInKeymapOverview(final ResourceMap pMap, final String pKey)
    {
      final String value = pMap.getString(pKey + ".includeInShortcutOverview");
      return (value == null || value.equalsIgnoreCase("true")) ? true : false;
    }
    
    private String getDefaultContextDescription(final ResourceMap pMap)
    {
      return pMap.getString("com.drasatia.studio.core.ShortcutKeyTableColumnConfiguration.defaultContextDescription");    
    }

    /**
     * Uses the key's own ".contextDescription" entry, or the table's shared default text if that
     * entry is missing.
     */
    private String getContextDescription(final ResourceMap pMap, final String pKey)
    {
      String contextDescription = pMap.getString(pKey + ".contextDescription");
      if(contextDescription == null)
        contextDescription = getDefaultContextDescription(pMap);
      return contextDescription;
    }

    /**
     * Reads the raw string first; if that lookup throws, falls back to the parsed KeyStroke's
     * toString(). Either result is then normalised for display.
     */
    private String findShortcutString(final ResourceMap pMap, final String key)
    {
      String shortcut;
      try {
        shortcut = pMap.getString(key);
      } catch (final Exception e) {
        final KeyStroke keyStroke = pMap.getKeyStroke(key);
        shortcut = keyStroke.toString();
      }
      
      shortcut = cleanupShortcutKey(shortcut);
      
      return shortcut;
    }
    
    /**
     * A null shortcut gives "". Event words such as "pressed" are removed first. On macOS,
     * modifier and key names become symbols and every space is dropped. Elsewhere, "shortcut"
     * becomes CTRL, "meta" becomes ALT, and the remaining words are joined with "+". Example off
     * macOS: "shortcut shift pressed S" becomes "shortcut shift  S", then "CTRL shift S", then
     * "CTRL+shift+S", and finally "CTRL+SHIFT+S".
     */
    private String cleanupShortcutKey(final String pShortcut) 
    {
      if(pShortcut == null) return "";
      
      String shortcut = pShortcut.replace("pressed", "").replace("released", "").replace("typed", "");
      
      switch(Platform.get()) {
        case Mac:
          shortcut = shortcut.replace("shortcut", "^")
            .replace("meta", "⌘")
            .replace("alt", "\u2325") // alternate key, option key
            .replace("shift", "⇧")
            .replace("DELETE", "⌦") // forward delete
            .replace("BACK_SPACE", "⌫") // backspace
            .replace("ENTER","↵") // arrow with hook pointing left
            .replace("ESCAPE", "⎋") //escape key
            .replace(" ", "");
          
          break;
          default:
            shortcut = shortcut.replace("shortcut", "CTRL")
              .replace("meta", "ALT")
              .replace("BACK_SPACE", "BACKSPACE"); 
            // Collapses the double space left where "pressed" was removed, so the join below does
            // not produce "++".
            shortcut = shortcut.replace("  ", " ");
            shortcut = shortcut.trim().replace(" ", "+");
            break;
          
    }
      
      // Upper-cases leftover lower-case modifier names on every platform. On macOS the symbol
      // replacements above have already consumed "shift" and "alt", so these mainly affect the
      // other branch.
      shortcut = shortcut.replace("shift", "SHIFT")
                          .replace("enter", "ENTER")
                          .replace("alt", "ALT")
                          .replace("ctrl", "CTRL");

      return shortcut;
    }

    /**
     * Cuts the key just before "accelerator" to get the shared prefix, e.g.
     * "actions.executeNow.Action." from "actions.executeNow.Action.accelerator". It then reads
     * "text", else "shortDescription", else uses "". Ampersands are stripped and leading
     * non-letters removed.
     */
    private String getDescription(final ResourceMap pMap, final String pKey)
    {
      final String textKey = pKey.substring(0, pKey.indexOf("accelerator"));
      String description = pMap.getString(textKey + "text");
      if(description == null)
        description = pMap.getString(textKey + "shortDescription");
      description = (description == null) ? "" : description.replace("&", "");
      return removeDigitsFromBeginning(description);
    }

    /**
     * Strips everything before the first letter of the description text. Used in the shortkey table f.ex.
     * 
     * @param pText the description text
     * @return the text starting at its first letter
     */
    private String removeDigitsFromBeginning(final String pText)
    {
      // Every character before the first letter is dropped, not just digits: "1. &Save" after
      // ampersand removal becomes "Save". Input with no letters, or empty input, yields "". From
      // the first letter on, everything is kept.
      final int length = pText.length();
      final StringBuffer result = new StringBuffer(length);
      boolean nonDigitCharacterFound = false;
      for(int i = 0; i < length; i++)
      {
        final char ch = pText.charAt(i);
        if(Character.isLetter(ch) || nonDigitCharacterFound)
        {
          nonDigitCharacterFound = true;
          result.append(ch);
        }
      }

      return result.toString();
      
    }

    private boolean isAccelerator(final String pKey)
    {
      return pKey.endsWith(".accelerator");
    }
  }

  // //////////////////////////////////////////////////////////////////////////////////////////////
  // DEBUG MENU
  // //////////////////////////////////////////////////////////////////////////////////////////////

  private class OverlayAction extends ConfiguredAction
  {
    /**
     * One glass pane per action instance; since the debug menu builds new actions each time, a
     * rebuilt menu gets a new pane.
     */
    private DebugGlassPane mDebugGlassPane;

    public OverlayAction()
    {
      super("com.drasatia.studio.core.ContentStudio.overlay");
      mDebugGlassPane = new DebugGlassPane();
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // The main frame's root pane is passed as the event source, so the pane's activation action
      // knows which window to overlay.
      mDebugGlassPane.getActivationAction()
                     .actionPerformed(new ActionEvent(mContentStudio.getMainFrame().getRootPane(),
                                                      ActionEvent.ACTION_PERFORMED, null));
    }
  }

  private class ConsoleAction extends ConfiguredAction
  {
    private JDialog mDebugConsole;

    public ConsoleAction()
    {
      super("com.drasatia.studio.core.ContentStudio.console");
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // The dialog is built and centred on the first use only; later invocations show the same
      // dialog again.
      if(mDebugConsole == null)
      {
        mDebugConsole = new DebugConsoleUI(mContentStudio.getMainFrame()).getDialog();
        mDebugConsole.pack();
        mDebugConsole.setLocationRelativeTo(mContentStudio.getMainFrame());
      }

      mContentStudio.show(mDebugConsole);
    }
  }

  private class LoggingConfigAction extends ConfiguredAction
  {
    private JDialog mLoggingConsole;

    public LoggingConfigAction()
    {
      super("com.drasatia.studio.core.ContentStudio.logging.config");
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Same lazy build-once pattern as the debug console.
      if(mLoggingConsole == null)
      {
        mLoggingConsole = new LoggingConfigUI(mContentStudio.getMainFrame()).getDialog();
        mLoggingConsole.pack();
        mLoggingConsole.setLocationRelativeTo(mContentStudio.getMainFrame());
      }

      mContentStudio.show(mLoggingConsole);
    }
  }

  private class ScriptConsoleAction extends ConfiguredAction
  {
    public ScriptConsoleAction()
    {
      super("com.drasatia.studio.core.ContentStudio.script.console");
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // A new script console dialog, bound to the studio's current script engine, is built each
      // time.
      final ScriptConsoleDialog scriptConsoleDialog = new ScriptConsoleDialog(mContentStudio.getMainFrame(), mContentStudio.getScriptEngineManager().getEngine());
      mContentStudio.show(scriptConsoleDialog);
    }
  }

  private class ThreadDumpGenerateAction extends ConfiguredAction
  {
    /**
     * Looked up once, when the action is constructed.
     */
    private final JDKLogConfig mLogConfig = (JDKLogConfig) GlobalBus.lookupSafe("/JDKLogConfig");
    private final ThreadFactory mThreadFactory = new NameThreadFactory(getClass(), "ThreadDump");

    public ThreadDumpGenerateAction()
    {
      super("com.drasatia.studio.core.ContentStudio.thread.dump");
    }

    /**
     * Generates a thread dump on a thread created by {@link #mThreadFactory}.
     */
    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // The dump runs on a new named thread, so the calling thread, normally the Swing event
      // thread, is not held up while it is produced.
      mThreadFactory.newThread(new Runnable() {
        public void run()
        {
          mLogConfig.doThreadDump();
        }
      }).start();
    }
  }

  private class PerformanceDumpAction extends StudioAction
  {
    public PerformanceDumpAction()
    {
      super("com.drasatia.studio.core.ContentStudio.performance.dump");
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Looked up on every invocation. If no reporter is registered, the action does nothing.
      PerformanceReporter pr = (PerformanceReporter) GlobalBus.lookupSafe("/com/drasatia/studio/service/PerformanceReporter");
      
      if(pr != null)
        pr.logReport();
    }
  }

  private class DeveloperModeAction extends ConfiguredAction
  {
    public DeveloperModeAction()
    {
      super("com.drasatia.studio.core.ContentStudio.developer.mode");
    }

    /**
     * Starts the JS plugin when selected, removes it otherwise
     */
    
    public void actionPerformed(ActionEvent pEvent)
    {
      // A missing or false SELECTED_KEY counts as unselected and removes the JS plugin. A true
      // value runs the JavaScript task on the secondary task service.
      Object selectedObj = this.getValue(Action.SELECTED_KEY);
      if(selectedObj != null && ((boolean)selectedObj))
      {
        JavaScriptTask jsTask = new JavaScriptTask(mContentStudio.getJsPluginManager());
        jsTask.execute(mContentStudio.getSecondaryTaskService());
      }
      else
      {
        mContentStudio.getJsPluginManager().removePlugin();
      }
      
    }
    
  }

  // //////////////////////////////////////////////////////////////////////////////////////////////
  // HELP MENU
  // //////////////////////////////////////////////////////////////////////////////////////////////

  public class AboutAction extends ConfiguredAction
  {
    private JDialog mDialog;

    public AboutAction()
    {
      super("com.drasatia.studio.core.ContentStudio.about");
    }

    public void actionPerformed(final ActionEvent pEvent)
    {
      // Built, packed and centred once. Escape only hides the dialog, so the same instance is
      // reused on every later invocation.
      if(mDialog == null)
      {
        mDialog = new JDialog(mContentStudio.getMainFrame(), Dialog.ModalityType.MODELESS);
        mDialog.setName("com.drasatia.studio.core.ContentStudio.about.dialog");
        final ImageIcon imageIcon = mContentStudio.getContext()
                                                  .getResourceManager()
                                                  .getResourceMap()
                                                  .getImageIcon("com.drasatia.studio.core.ContentStudio.about.dialog.icon");
        mDialog.add(new JLabel(imageIcon));

        mDialog.setResizable(false);
        mDialog.pack();
        mDialog.setLocationRelativeTo(mContentStudio.getMainFrame());

        SwingHelper.bindAction(new AbstractAction() {
          public void actionPerformed(final ActionEvent pEvent)
          {
            mDialog.setVisible(false);
          }
        }, mDialog.getRootPane(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                               new int[] { JComponent.WHEN_IN_FOCUSED_WINDOW });
      }

      mContentStudio.show(mDialog);
    }
  }

  private static class BrowseAction extends ConfiguredAction
  {
    /**
     * Base key plus ".Task"; the background task is created under this name.
     */
    private final String mTaskBaseName;
    /**
     * Optional base against which the "uri" resource is resolved; null means the resource is used
     * as is.
     */
    private URI mBaseURI;

    public BrowseAction(final String pBaseName)
    {
      super(pBaseName);
      mTaskBaseName = pBaseName + ".Task";
      mBaseURI = null;
    }

    public BrowseAction(final String pBaseName, final URI pURI)
    {
      super(pBaseName);
      mTaskBaseName = pBaseName + ".Task";
      mBaseURI = pURI;
    }

    public void actionPerformed(final ActionEvent pEvent)
    {
      new StudioTask<Void, Void>(mTaskBaseName, true) {

        protected Void doInBackground() throws Exception
        {
          // Reads the "uri" string of the task; when a base URI is set, a relative value such as
          // "docs/index.html" is resolved against it. If no string is found and there is no base,
          // nothing is opened.
          String uri = getString("uri");
          if (mBaseURI != null)
            uri = mBaseURI.resolve(uri).toString();
          if(uri != null)
          {
            ContentStudio.browse(uri);
          }

          return null;
        }

      }.execute();
    }
  }

  private class ServiceMessageAction extends ConfiguredAction
  {
    private final String mServiceName;

    protected ServiceMessageAction(final String pBaseName, final String pServiceName)
    {
      super(pBaseName);
      mServiceName = pServiceName;
    }

    public void actionPerformed(final ActionEvent e)
    {
      // Each invocation creates a new browser component and a modal dialog; DISPOSE_ON_CLOSE
      // discards both when the dialog closes.
      final BrowserComponent browser = BrowserComponentSpi.createSpiBrowserComponent();
      browser.addBrowserComponentListener(new BrowserComponentAdapter() {
        public void documentChanged(final BrowserComponentEvent pEvent)
        {
          // After each document load with a non-null value, a Browser object is set as
          // window.browser, so script in the page can call browser.browse(uri) to open links
          // outside the dialog.
          if(pEvent.getNewValue() != null)
          {
            final JSObject window = (JSObject) pEvent.getBrowser().executeJavaScriptWithResult("window");
            window.setMember("browser", new Browser());
          }
        }
      });

      browser.navigate(mContentStudio.getClient().getServiceURI(mServiceName));

      // The dialog title is the action's short description, which must be set because toString()
      // is called on it. The third argument makes the dialog modal.
      final JDialog dialog = new JDialog(mContentStudio.getMainFrame(), getValue(Action.SHORT_DESCRIPTION)
                                                                               .toString(), true);
      dialog.setName(getBaseName());
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      dialog.add(browser.getRootComponent());
      mContentStudio.show(dialog);
    }

  }

  /**
   * Exposed to page script by ServiceMessageAction. Any exception from opening the URI is logged
   * as a warning and not passed back into the page.
   */
  public class Browser
  {
    public void browse(final String pURI)
    {
      try
      {
        ContentStudio.browse(pURI);
      }
      catch (final Exception e)
      {
        mLogger.log(Level.WARNING, String.format("Error while opening URI '%s' in the browser", pURI), e);
      }
    }
  }

  /**
   * Toggles the three left-panel actions and the bottom boxes action as a group. Hiding records
   * whether the last left panel shown and the boxes were selected, then deselects all four.
   * Restoring reselects only that one left panel and the boxes with the recorded values.
   */
  private class HideRestorePanelsAction extends StudioAction implements PropertyChangeListener
  {
    private final Action mToggleSearchAction;
    private final Action mToggleSectionTreeAction;
    private final Action mToggleClipboardAction;
    private final Action mToggleBoxesAction;
    /**
     * The left toggle action that most recently reported TRUE outside this action's own updates;
     * it starts as the search toggle.
     */
    private Action mLastKnownVisible;
    private boolean mBottomWasVisibleWhenHiding;
    private boolean mLeftWasVisibleWhenHiding;
    /**
     * True while actionPerformed changes the toggles itself, so the change events it causes do not
     * overwrite the recorded state or mLastKnownVisible.
     */
    private boolean mIgnoreEvents;

    public HideRestorePanelsAction()
    {
      super("actions.hiderestore");

      mToggleSearchAction = mContentStudio.getContentStudioRootUI().getLeftUI().getToggleSearchAction();
      mToggleSectionTreeAction = mContentStudio.getContentStudioRootUI()
                                               .getLeftUI()
                                               .getToggleSectionTreeAction();
      mToggleClipboardAction = mContentStudio.getContentStudioRootUI()
                                             .getLeftUI()
                                             .getToggleClipboardAction();
      mToggleBoxesAction = mContentStudio.getContentStudioRootUI()
                                         .getBottomUI()
                                         .getRootComponent()
                                         .getToggleDockAction();

      mToggleSearchAction.addPropertyChangeListener(this);
      mToggleSectionTreeAction.addPropertyChangeListener(this);
      mToggleClipboardAction.addPropertyChangeListener(this);
      mLastKnownVisible = mToggleSearchAction;

      // A change to the boxes toggle made outside this action updates the recorded bottom state to
      // its current selection, so a later restore matches what the user last chose there.
      mToggleBoxesAction.addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent pEvent)
        {
          if(mIgnoreEvents == false)
          {
            mBottomWasVisibleWhenHiding = (Boolean.TRUE.equals(mToggleBoxesAction.getValue(Action.SELECTED_KEY)));
          }
          syncState();
        }
      });

      syncState();
    }

    /**
     * Picks the ".showing" or ".hidden" resource text for the name and tooltip. When the user has
     * closed every panel by hand, both restore flags are set to true, so the next restore shows
     * the last left panel and the boxes.
     */
    private void syncState()
    {
      final boolean anyShowing = isAnyPanelsShowing();

      final String state = anyShowing ? "showing" : "hidden";
      putValue(Action.NAME, mContentStudio.getContext()
                                          .getResourceMap()
                                          .getString("actions.hiderestore.Action.text." + state));
      putValue(Action.SHORT_DESCRIPTION, mContentStudio.getContext()
                                                       .getResourceMap()
                                                       .getString("actions.hiderestore.Action.shortDescription." + state));

      if(anyShowing == false && mIgnoreEvents == false)
      {
        // hidden. Next time we're going to keep this stuff "hidden" we'll instead show everything
        mLeftWasVisibleWhenHiding = true;
        mBottomWasVisibleWhenHiding = true;
      }
    }

    @Override
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Set first, so the events fired by the putValue calls below leave the recorded flags and
      // mLastKnownVisible alone. It is cleared only after syncState, which must also skip its
      // reset while this action is hiding.
      mIgnoreEvents = true;
      // Example: the section tree is open and the boxes are closed. Hiding records left=true and
      // bottom=false and deselects all four toggles. Restoring later reselects the section tree
      // and leaves the boxes closed.
      if(isAnyPanelsShowing())
      {
        // store the current state:
        mLeftWasVisibleWhenHiding = Boolean.TRUE.equals(mLastKnownVisible.getValue(Action.SELECTED_KEY));
        mBottomWasVisibleWhenHiding = Boolean.TRUE.equals(mToggleBoxesAction.getValue(Action.SELECTED_KEY));

        // hide everything
        mToggleSearchAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        mToggleSectionTreeAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        mToggleClipboardAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        mToggleBoxesAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
      }
      else
      {
        // restore state:
        mLastKnownVisible.putValue(Action.SELECTED_KEY, mLeftWasVisibleWhenHiding);
        mToggleBoxesAction.putValue(Action.SELECTED_KEY, mBottomWasVisibleWhenHiding);
      }
      syncState();

      mIgnoreEvents = false;
    }

    /**
     * True when any of the four toggles has SELECTED_KEY equal to Boolean.TRUE; a missing value
     * counts as hidden.
     */
    private boolean isAnyPanelsShowing()
    {
      final boolean searchVisible = Boolean.TRUE.equals(mToggleSearchAction.getValue(Action.SELECTED_KEY));
      final boolean sectionsVisible = Boolean.TRUE.equals(mToggleSectionTreeAction.getValue(Action.SELECTED_KEY));
      final boolean clipboardVisible = Boolean.TRUE.equals(mToggleClipboardAction.getValue(Action.SELECTED_KEY));
      final boolean boxesVisible = Boolean.TRUE.equals(mToggleBoxesAction.getValue(Action.SELECTED_KEY));
      return searchVisible || sectionsVisible || clipboardVisible || boxesVisible;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent pEvent)
    {
      // Any change to a left toggle whose new value is TRUE, such as a selection, marks that
      // toggle as the one to restore.
      if(mIgnoreEvents == false && Boolean.TRUE.equals(pEvent.getNewValue()))
      {
        mLastKnownVisible = (Action) pEvent.getSource();
      }

      syncState();
    }
  }

  /**
   * Registered only for the duration of a logout-and-quit exit. It never blocks the exit; while
   * the studio exits it hides the main frame, stores a User with a null password, clears the
   * metadata and clears the client cache.
   */
  private static class LogoutExitListener implements Application.ExitListener
  {
    private final ContentStudio mStudio;

    public LogoutExitListener(final ContentStudio pStudio)
    {
      mStudio = pStudio;
    }

    private ContentStudio getStudio()
    {
      return mStudio;
    }

    @Override
    public boolean canExit(final EventObject pEvent)
    {
      return true;
    }

    @Override
    public void willExit(final EventObject pEvent)
    {
      getStudio().getMainView().getFrame().setVisible(false);
      final User user = new User();
      user.setPassword(null);
      try
      {
        user.store();
        getStudio().setMetadata(null);
        getStudio().getClient().clearCache();
      }
      catch (final IOException e)
      {
        // An IOException from any of these steps is rethrown unchecked; a failure in store() skips
        // the metadata and cache steps.
        throw new RuntimeException(e);
      }
    }
  }
  
  private class DebugMenuMainMenuListener extends MouseAdapter
  {
    /**
     * Debug submenu currently attached to the view menu, or null before the first Ctrl-press.
     */
    public JMenuItem currentDebugMenu;
    private final JMenuBar mMenuBar;

    public DebugMenuMainMenuListener(final JMenuBar pMenuBar)
    {
      mMenuBar = pMenuBar;
    }


    @Override
    public void mousePressed(final MouseEvent pEvent)
    {
      // With Ctrl held, a freshly built debug menu replaces any earlier one at the end of the view
      // menu. A press without Ctrl removes the attached debug menu. revalidate() lets the bar lay
      // out the changed contents.
      if((pEvent.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
      {
        final JMenuItem debugMenu = createDebugMenu();
        removeDebugMenu();
        addDebugMenu(debugMenu);
        mMenuBar.revalidate();
      }
      else if(currentDebugMenu != null)
      {
          removeDebugMenu();
          mMenuBar.revalidate();
      }

    
    }


    private void addDebugMenu(final JMenuItem pDebugMenu)
    {
      currentDebugMenu = pDebugMenu;
      mMenuBar.getMenu(2).add(pDebugMenu);

    }

    private void removeDebugMenu()
    {
      if(currentDebugMenu != null)
      {
        mMenuBar.getMenu(2).remove(currentDebugMenu);
      }
    }
 

  }

  private class CreateNewDefaultContentAction extends ConfiguredAction
  {
    /**
     * The descriptor stays fixed for this action's lifetime; addDefaultContentMenuItem builds a
     * new action when the default changes.
     */
    private ContentDescriptor mContentDescriptor;

    protected CreateNewDefaultContentAction(final String pBaseName,
                                            final ContentDescriptor pContentDescriptor)
    {
      super(pBaseName);
      mContentDescriptor = pContentDescriptor;
      // The descriptor's label is passed as a format argument to the "<base>.Action.text"
      // resource, and the result overrides the name set by the superclass.
      final String name = mContentStudio.getContext()
                                        .getResourceMap()
                                        .getString(pBaseName + ".Action.text", mContentDescriptor.getLabel());
      putValue(NAME, name);
    }

    public void actionPerformed(final ActionEvent pEvent)
    {
      // Same split as the "new" menu: types with a binary property go through the file-open flow,
      // and others open a new Content in the editor.
      if(mContentDescriptor.getBinaryProperty() != null)
      {
        // binary content : new OpenFileAction() does stuff with the content : creates preview,
        // thumbnail, etc...
        new OpenFileAction(mContentStudio.getMainFrame(), mContentDescriptor,
                           mContentDescriptor.getContentType()).actionPerformed(pEvent);
      }
      else
      {
        mContentStudio.getContentEditorContainer().open(new Content(mContentDescriptor));
      }
    }
  }

  private class TagManagementAction extends ConfiguredAction
  {
    /**
     * Set only after the tag structures load successfully; the action is enabled at the same
     * point.
     */
    private TagAdminDialog mTagAdminialog;
    private int mRetryCount = 0;

    public TagManagementAction()
    {
      super("com.drasatia.studio.core.tagging.admin.AdministerTags");
      // Disabled until the dialog exists, so the menu cannot call actionPerformed while the dialog
      // is still null.
      setEnabled(false);
      loadTagStructures();
    }

    private void loadTagStructures()
    {
      // Runs on the secondary task service. On success it builds the admin dialog from the loaded
      // URIs and enables the action. On failure it starts the whole load again until three
      // attempts have failed (count 1 and 2 retry, 3 stops), after which the action stays
      // disabled.
      final StudioTask<LoadTagStructuresTask.Result, Void> task = new LoadTagStructuresTask(mContentStudio.getClient()) {
        protected void succeeded(final Result pResult)
        {
          super.succeeded(pResult);
          mTagAdminialog = new TagAdminDialog(mContentStudio.getMainFrame(), mContentStudio.getClient(),
                                              mContentStudio.getContext().getResourceMap(), pResult.getClassificationURI(), pResult.getTagStructureURIs());
          TagManagementAction.this.setEnabled(true);
        }

        protected void failed(final Throwable pCause)
        {
          super.failed(pCause);
          mRetryCount++;
          if(mRetryCount < 3)
          {
            TagManagementAction.this.loadTagStructures();
          }
        }
      };
      task.execute(mContentStudio.getSecondaryTaskService());
    }

    public void actionPerformed(final ActionEvent e)
    {
      mContentStudio.show(mTagAdminialog);
    }
  }

  /**
   * Reads the "tag-feed" service as an Atom feed. The feed's self link becomes the classification
   * URI, and each entry's self link is kept only if the server reports POST among its supported
   * methods. For a feed with three entries where two allow POST, the result holds those two. An
   * empty feed gives an empty list.
   */
  private static class LoadTagStructuresTask extends StudioTask<LoadTagStructuresTask.Result,Void>
  {
    private final Client mClient;

    public LoadTagStructuresTask(final Client pClient)
    {
      super("com.drasatia.studio.core.menu.MenuBuilder.LoadTagStructuresTask", false);
      mClient = pClient;
    }

    @Override
    protected Result doInBackground() throws Exception
    {
      final URI serviceURI = mClient.getServiceURI("tag-feed");
      final ResourceHandle resourceHandle = new ResourceHandle(serviceURI);
      final List<String> contentTypes = Collections.singletonList("application/atom+xml");
      final Resource resource = mClient.read(resourceHandle, contentTypes);
      final Feed feed = (Feed) resource.getData();

      final URI classificationURI = feed.getSelfLink().getHref().toURI();
      final List<URI> tagStructureURIs = new ArrayList<URI>();
      final List<Entry> entries = feed.getEntries();
      for (final Entry entry : entries)
      {
        final URI tagStructureURI = entry.getSelfLink().getHref().toURI();
        // Makes one extra request per feed entry, done inside the background task.
        final Set<HTTPMethod> methods = mClient.getSupportedMethods(new ResourceHandle(tagStructureURI));
        if(methods.contains(HTTPMethod.POST))
        {
          tagStructureURIs.add(tagStructureURI);
        }
      }
      
      return new Result(classificationURI, tagStructureURIs);
    }
    
    
    /**
     * Immutable pair of the load results. Both values are checked for null on construction; the
     * list is kept as given and not copied.
     */
    protected static final class Result
    {
      private final URI mClassificationURI;
      private final List<URI> mTagStructureURIs;

      private Result(final URI pClassificationURI, final List<URI> pTagStructureURIs)
      {
        super();
        Validate.notNull(pClassificationURI, "ClassificationURI may not be null");
        Validate.notNull(pTagStructureURIs, "TagStructureURIs may not be null");
        mClassificationURI = pClassificationURI;
        mTagStructureURIs = pTagStructureURIs;
      }
      
      public URI getClassificationURI()
      {
        return mClassificationURI;
      }
      
      public List<URI> getTagStructureURIs()
      {
        return mTagStructureURIs;
      }
    }
  }
}
