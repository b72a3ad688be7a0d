/*
 * Manages the tabbed area where content editors are opened, switched, closed and restored across
 * sessions. Opening by URI first shows a placeholder tab with a progress bar. A background task
 * loads the content and then swaps the placeholder for a real editor, or for an error editor when
 * loading fails; the mOpening map and the mEditors set are the shared state that keeps a second
 * tab from opening for the same URI. The active editor is tracked on its own, chained into the
 * root UI's action map and announced as an "activeEditor" property change. closeAll saves the open
 * URIs to local storage and restoreOpenEditors reloads them; initCommands must run before
 * initComponents, and both before initListeners.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.ContentStudioRootUI;
import com.drasatia.studio.core.dnd.ContentSummaryTransferable;
import com.drasatia.studio.core.editors.action.AbstractCloseEditorAction;
import com.drasatia.studio.core.editors.action.CloseAction;
import com.drasatia.studio.core.editors.action.CloseAllAction;
import com.drasatia.studio.core.editors.action.CloseAllOthersAction;
import com.drasatia.studio.core.editors.action.CloseAllUnmodifiedAction;
import com.drasatia.studio.core.editors.tab.EditorContainerTabbedPane;
import com.drasatia.studio.core.schedule.DefaultTaskScheduler;
import com.drasatia.studio.core.script.TabControl;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.core.util.ObservableUtil;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.EditorEvent;
import com.drasatia.studio.editors.EditorListener;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.swing.AutoActivateHandler;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.LoginAwareApplication;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.SingleThreadTaskService;
import com.drasatia.swing.dnd.DefaultTransferHandler;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import neo.util.ExceptionUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.httpcache4j.HTTPMethod;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * <p>
 * The tabbed area that holds the open content editors.
 * </p>
 */
public final class EditorsAreaUI implements
    ContentEditorContainer,
    UIInitSequence,
    Disposable {

  /**
   * Poll period in milliseconds for refreshing editor content, read from a system property.
   * NumberUtils.toInt falls back to 5000 when the property is unset or not a number, and Math.max
   * keeps the result at 1000 or more, so a value of "200" gives 1000.
   */
  private static final int REFRESH_CONTENT_INTERVAL = // milliseconds
      Math.max(
          1000,
          NumberUtils
              .toInt(
                  System
                      .getProperty("com.drasatia.studio.editors.ContentEditor.refreshContentInterval"),
                  5000));

  /**
   * Poll period in milliseconds for refreshing related content, with the same rules but a default
   * of 10000 and a floor of 2000; for example "abc" yields 10000 and "1500" yields 2000.
   */
  private static final int REFRESH_RELATED_CONTENT_INTERVAL = Math
      .max(2000, NumberUtils.toInt(System
          .getProperty("com.drasatia.studio.editors.ContentEditor.refreshRelatedContentInterval"),
          10000));

  /**
   * Poll period in milliseconds for refreshing locks, with a default of 1000 and a floor of 500,
   * so "100" yields 500.
   */
  private static final int REFRESH_LOCK_INTERVAL = // milliseconds
      Math.max(
          500,
          NumberUtils
              .toInt(
                  System.getProperty("com.drasatia.studio.editors.ContentEditor.refreshLockInterval"),
                  1000));

  /**
   * Scheduler job ids are built from the class name; dispose removes the jobs by these same ids,
   * so initState and dispose must keep using the same constants.
   */
  private static final String REFRESH_CONTENT_TASK_ID = EditorsAreaUI.class
      .getName() + ".refreshContent";

  private static final String REFRESH_RELATED_CONTENT_TASK_ID = EditorsAreaUI.class
      .getName() + ".refreshRelatedContent";

  private static final String REFRESH_LOCK_TASK_ID = EditorsAreaUI.class
      .getName() + ".refreshLocks";

  /**
   * iconA is the close button's normal icon and iconB its rollover icon, both set in
   * createCloseButton.
   */
  private static final Icon CLOSE_TAB_ICON_A = Application.getInstance()
      .getContext().getResourceMap().getIcon(
          "com.drasatia.studio.core.editors.EditorsAreaUI.closeTab.iconA");

  private static final Icon CLOSE_TAB_ICON_B = Application.getInstance()
      .getContext().getResourceMap().getIcon(
          "com.drasatia.studio.core.editors.EditorsAreaUI.closeTab.iconB");

  /**
   * Used for any tab whose editor returns no icon, and for every placeholder tab.
   */
  private static final Icon NULL_ICON = Application.getInstance().getContext()
      .getResourceMap().getIcon(
          "com.drasatia.studio.core.editors.EditorsAreaUI.nullIcon");

  /**
   * Maximum title length passed to StringUtils.abbreviate; a longer title is cut to 117 characters
   * followed by "...".
   */
  private static final int TITLE_ABBREVIATE_WIDTH = 120;

  /**
   * One shared handler forwards mouse events from every custom tab component and close button to
   * the tabbed pane.
   */
  private final MouseAdapter mTabbedPaneMouseDelegationHandler = new TabbedPaneDelegationHandler();

  /**
   * Open editors in the order they were added. Because this is a set, adding an editor equal to
   * one already present is ignored, and the URI-based openEditor relies on that add result.
   */
  private final Set<ContentEditor> mEditors = new LinkedHashSet<ContentEditor>();

  /**
   * URIs whose content is still loading, each mapped to its placeholder component; the load task
   * removes its entry in finished.
   */
  private final Map<URI, JComponent> mOpening = new HashMap<URI, JComponent>();

  /**
   * Copy-on-write, so a listener may add or remove listeners while an event is being delivered
   * without disturbing the loop.
   */
  private final List<EditorListener> mEditorListeners = new CopyOnWriteArrayList<EditorListener>();

  private EditorContainerTabbedPane mTabbedPane;

  private JPopupMenu mPopupMenu;

  private AbstractCloseEditorAction[] mCloseEditorActions;

  private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(
      this);

  private final DrasatiaContentService mContentService;

  protected final ContentStudio mContentStudio;

  private final SingleThreadTaskService mEditorTaskService;

  private final EditorRefreshScheduler mEditorRefreshScheduler;

  private final PropertyEditorFactory mPropertyEditorFactory;

  /**
   * Replaceable through setGetContentForOpenEditorTaskFactory, which lets subclasses supply their
   * own load task.
   */
  private GetContentForOpenEditorTaskFactory mGetContentForOpenEditorTaskFactory = new GetContentForOpenEditorTaskFactoryImpl();

  /**
   * Name of the local storage entry that holds the open editor URIs between sessions.
   */
  private final String mOpenEditorsFileName;

  /**
   * The active selected editor if any.
   */
  private ContentEditor mActiveEditor;

  public EditorsAreaUI(ContentStudio pContentStudio) {
    super();
    Validate.notNull(pContentStudio, "ContentStudio instance may not be null");
    mContentStudio = pContentStudio;
    mContentService = pContentStudio.getContentService();
    // The editor task service is registered with the application context here and unregistered and
    // shut down again in dispose.
    mEditorTaskService = new SingleThreadTaskService("editor-task-service");
    mEditorRefreshScheduler = new EditorRefreshScheduler(this,
        DefaultTaskScheduler.getInstance());
    mContentStudio.getContext().addTaskService(mEditorTaskService);
    mPropertyEditorFactory = new DefaultPropertyEditorFactory();
    mOpenEditorsFileName = mContentStudio.getContext().getResourceMap()
        .getString("com.drasatia.studio.core.session.file.editors");
    SwingHelper.initialize(this);
  }

  /**
   * Valid only after initComponents has created the tabbed pane; before that it returns null.
   */
  public JComponent getRootComponent() {
    return getTabbedPane();
  }

  /**
   * Must run before initComponents, which adds each of these actions to the shared popup menu.
   */
  public void initCommands() {
    mCloseEditorActions = new AbstractCloseEditorAction[] {
        new CloseAction(this),
        new CloseAllOthersAction(this), new CloseAllAction(this),
        new CloseAllUnmodifiedAction(this) };
  }

  public void initComponents() {
    // The home tab URI is handed to the tabbed pane at construction and may be null when neither
    // the system property nor the resource map yields a valid URI.
    mTabbedPane = new EditorContainerTabbedPane(getHomeTabURI());
    mPopupMenu = new JPopupMenu();
    for (final AbstractCloseEditorAction action : mCloseEditorActions) {
      mPopupMenu.add(action);
    }
  }

  /**
   * The system property takes precedence over the resource map, so the dashboard can be redirected
   * at launch with a -D option.
   */
  private URI getHomeTabURI() {
    URI uri = toURI(System.getProperty("com.drasatia.studio.dashboard.uri"));
    if (uri == null) {
      uri = toURI(mContentStudio.getContext().getResourceMap()
          .getString("com.drasatia.studio.dashboard.uri"));
    }
    return uri;
  }

  /**
   * Returns null for null, blank or unparsable input, and logs a warning only in the unparsable
   * case. A relative URI is resolved by the client, while an absolute one is used as given.
   */
  private URI toURI(final String pURIString) {
    URI uri = null;
    if (StringUtils.isNotBlank(pURIString)) {
      try {
        uri = new URI(pURIString.trim());
        if (!uri.isAbsolute()) {
          uri = mContentStudio.getClient().resolve(uri);
        }
      } catch (final URISyntaxException e) {
        mContentStudio.getLogger().log(Level.WARNING, String.format("Invalid dashboard URI: %s", pURIString), e);
      }
    }
    return uri;
  }

  public void initLayout() {
    // Does nothing.
  }

  public void initListeners() {
    // Logout first calls closeAll, so an editor that refuses to close vetoes the logout. Once
    // logout proceeds, the listener removes itself.
    mContentStudio.addLogoutListener(new LoginAwareApplication.LogoutListener() {
      public boolean canLogout(EventObject pEvent) {
        return closeAll();
      }

      public void willLogout(EventObject pEvent) {
        mContentStudio.removeLogoutListener(this);
      }
    });
    // Maps the newly selected tab back to its editor. When the selected tab is a placeholder or a
    // pinned tab, no editor matches and the active editor stays as it was.
    mTabbedPane.addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent pEvent) {
        for (ContentEditor editor : mEditors) {
          if (mTabbedPane.getSelectedComponent() == editor.getEditorComponent()) {
            setActiveEditor(editor);
          }
        }
      }
    });
    // One popup serves every tab. Before it shows, the close actions are told which editor's tab
    // was right-clicked, read from the "contentEditor" client property that
    // createDragableComponent sets; a placeholder tab yields null.
    mPopupMenu.addPopupMenuListener(new PopupMenuListener() {

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent pEvent) {
        ContentEditor selectedEditor = null;
        Component invoker = mPopupMenu.getInvoker();
        if (invoker instanceof JComponent) {
          JComponent component = (JComponent) invoker;
          selectedEditor = (ContentEditor) component.getClientProperty("contentEditor");
        }
        for (AbstractCloseEditorAction action : mCloseEditorActions) {
          action.setSelectedEditor(selectedEditor);
        }
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent) {
        /* Does nothing */
      }

      // On cancel the actions are reset to no selected editor, so they no longer point at the tab
      // the menu was opened on.
      @Override
      public void popupMenuCanceled(PopupMenuEvent pEvent) {
        for (AbstractCloseEditorAction action : mCloseEditorActions) {
          action.setSelectedEditor(null);
        }
      }
    });
  }

  public void initModels() {
    // Does nothing.
  }

  /**
   * Starts three periodic jobs at the intervals computed above. Each job calls one refresh method
   * on the editor that the scheduler passes in.
   */
  public void initState() {
    mEditorRefreshScheduler.schedule(REFRESH_CONTENT_TASK_ID,
        REFRESH_CONTENT_INTERVAL, new EditorRefreshScheduler.EditorRefreshTask() {
          public void refresh(ContentEditor pActiveEditor) {
            pActiveEditor.refreshContent();
          }
        });
    mEditorRefreshScheduler.schedule(REFRESH_RELATED_CONTENT_TASK_ID,
        REFRESH_RELATED_CONTENT_INTERVAL, new EditorRefreshScheduler.EditorRefreshTask() {
          public void refresh(ContentEditor pActiveEditor) {
            pActiveEditor.refreshRelatedContent();
          }
        });
    mEditorRefreshScheduler.schedule(REFRESH_LOCK_TASK_ID,
        REFRESH_LOCK_INTERVAL, new EditorRefreshScheduler.EditorRefreshTask() {
          public void refresh(ContentEditor pActiveEditor) {
            pActiveEditor.refreshLocks();
          }
        });
  }

  /**
   * Undoes initState and the constructor: removes the three scheduled jobs by id, unregisters the
   * editor task service from the context, and then shuts it down.
   */
  public void dispose() {
    mEditorRefreshScheduler
        .remove(REFRESH_CONTENT_TASK_ID, true);
    mEditorRefreshScheduler.remove(REFRESH_RELATED_CONTENT_TASK_ID,
        true);
    mEditorRefreshScheduler.remove(REFRESH_LOCK_TASK_ID, true);
    mContentStudio.getContext().removeTaskService(mEditorTaskService);
    mEditorTaskService.shutdownNow();
  }

  private JComponent createPlaceholder(URI pId) {
    // A centred indeterminate progress bar is shown while content loads.
    JPanel panel = new JPanel(new GridBagLayout());
    JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    panel.add(progressBar);
    return panel;
  }

  /**
   * Opens an editor on content already in memory, in a new tab after the selected one, and makes
   * it active.
   */
  public ContentEditor open(final Content pContent) {
    // Content without a URI that declares both source properties gets a fixed source marker and a
    // random UUID as source id, so each such unsaved copy carries a distinct id.
    if (mContentService.getContentURI(pContent) == null
        && pContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.SOURCE)
        && pContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.SOURCEID)) {
      pContent.setProperty(
          ContentDescriptorArchetypes.SOURCE,
          "ece-auto-gen");
      pContent.setProperty(ContentDescriptorArchetypes.SOURCEID, UUID.randomUUID()
          .toString());
    }
    Content content = pContent;
    // Editors are built from adapter-wrapped content, so any other Content is wrapped in a
    // ContentResourceAdapter over a ResourceAdapter created with a null first argument.
    if (!(content instanceof ContentResourceAdapter)) {
      content = new ContentResourceAdapter(new ResourceAdapter(null, content));
    }
    return openEditor(content, null);
  }

  public boolean close(ContentEditor pEditor) {
    return close(pEditor, false);
  }

  /**
   * Steps run in a fixed order. Unless the close is forced, the editor and then every listener may
   * refuse. The editor is then deactivated if active, closed() is called, the tab is removed,
   * listeners hear editorClosed, and finally the editor's property listeners, including the tab
   * updater added by openEditor, are dropped. A forced close skips both refusal checks, which
   * openEditor relies on after a failure.
   */
  public boolean close(ContentEditor pEditor, boolean pForceClose) {
    if (!pForceClose && !pEditor.canClose()) {
      return false;
    }
    if (!pForceClose && vetoEditorClose(pEditor)) {
      return false;
    }
    if (isActiveEditor(pEditor)) {
      setActiveEditor(null);
    }
    pEditor.closed();
    // When the closing tab is the selected one, the tab to its left is selected first; for
    // example, closing the selected tab at index 2 selects index 1 before removal. At index 0
    // nothing is preselected, and JTabbedPane chooses the new selection itself on remove.
    if (mTabbedPane.getSelectedIndex() >= 0
        && mTabbedPane.getComponentAt(mTabbedPane.getSelectedIndex()) == pEditor
        .getEditorComponent()) {
      if (mTabbedPane.getSelectedIndex() >= 1) {
        mTabbedPane.setSelectedIndex(mTabbedPane.getSelectedIndex() - 1);
      }
    }
    mTabbedPane.remove(pEditor.getEditorComponent());
    mEditors.remove(pEditor);
    // If removing the tab left no component with permanent focus, focus moves on from the tabbed
    // pane so the keyboard keeps a target.
    if (KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .getPermanentFocusOwner() == null) {
      mTabbedPane.transferFocus();
    }
    fireEditorClosed(pEditor);
    ObservableUtil.removeAllPropertyChangeListeners(pEditor);
    return true;
  }

  /**
   * Returns false both when no editor is open for the URI and when the open editor refuses to
   * close.
   */
  public boolean close(URI pContentURI) {
    Validate.notNull(pContentURI, "Content URI may not be null");
    final ContentEditor editor = getContentEditorFor(pContentURI);
    return editor != null && close(editor);
  }

  /**
   * Compares against each editor's resource handle URI, so an editor without a handle never
   * matches.
   */
  public ContentEditor getContentEditorFor(URI pContentURI) {
    Validate.notNull(pContentURI, "Content URI may not be null");
    for (ContentEditor editor : mEditors) {
      if (editor.getResourceHandle() != null
          && pContentURI.equals(editor.getResourceHandle().getURI())) {
        return editor;
      }
    }
    return null;
  }

  /**
   * Selects the editor tab to which the <code>pComponent</code> or any of its
   * ancestors are components.
   * 
   * @param pComponent
   *            the component to search for.
   */
  @Deprecated
  public void selectEditor(JComponent pComponent) {
    Validate.notNull(pComponent, "Component may not be null");
    for (ContentEditor editor : mEditors) {
      JComponent editorComponent = editor.getEditorComponent();
      if (pComponent == editorComponent
          || SwingUtilities.isDescendingFrom(pComponent, editorComponent)) {
        mTabbedPane.setSelectedComponent(editorComponent);
        return;
      }
    }
  }

  /**
   * Selects the editor tab, or the tab of the editor still being opened, that
   * is associated with <code>pURI</code>.
   * 
   * @param pURI the URI to search for.
   */
  protected void selectEditor(URI pURI) {
    Validate.notNull(pURI, "URI may not be null");
    // Open editors are checked before loading placeholders, and a URI that matches neither selects
    // nothing.
    for (ContentEditor editor : mEditors) {
      final URI editorURI = mContentService.getContentURI(editor.getContent());
      if ((editorURI != null) && editorURI.equals(pURI)) {
        mTabbedPane.setSelectedComponent(editor.getEditorComponent());
        return;
      }
    }
    if (mOpening.containsKey(pURI)) {
      final int index = mTabbedPane.indexOfComponent(mOpening.get(pURI));
      if (index != -1) {
        mTabbedPane.setSelectedIndex(index);
      }
    }
  }

  /**
   * Closes every editor and saves their URIs, so restoreOpenEditors can reopen them in the next
   * session.
   */
  protected boolean closeAll() {
    final List<ContentEditor> contentEditors = getContentEditors();

    // Sized one larger to leave room for the active editor's URI, which is appended at the end.
    final List<URI> contentURIs = new ArrayList<>(
        contentEditors.size() + 1);
    // Walks the tabs rather than the editor set, so the saved order is the visual tab order.
    // Placeholder and pinned tabs, and editors without a URI, are left out.
    for (int i = 0; i < mTabbedPane.getTabCount(); i++) {
      final Component tabComponent = mTabbedPane.getComponentAt(i);
      for (final ContentEditor contentEditor : contentEditors) {
        if (contentEditor.getEditorComponent() == tabComponent) {
          final URI contentURI = getContentURI(contentEditor);
          if (contentURI != null) {
            contentURIs.add(contentURI);
          }
        }
      }
    }

    // Read before closing, because closing the active editor clears the active editor.
    final URI activeContentURI = getContentURI(getActiveEditor());

    // Stops at the first editor that refuses and returns false without saving anything; editors
    // closed before it stay closed.
    for (final ContentEditor contentEditor : contentEditors) {
      if (!close(contentEditor)) {
        return false;
      }
    }

    // Put the selected editor as the last entry in the list to be saved, so
    // it can be restored as the selected editor.
    if (activeContentURI != null) {
      // With tabs A, B, C and B active, the saved list is [A, B, C, B]; restoreOpenEditors reads
      // the repeated URI as the one to select.
      contentURIs.add(activeContentURI);
    }

    // A save failure is only logged, so closeAll still returns true and logout can go on.
    try {
      Application.getInstance().getContext().getLocalStorage().save(
          contentURIs, mOpenEditorsFileName);
    } catch (final Exception exception) {
      mContentStudio.getLogger().log(
          Level.WARNING,
          "Error while saving open editors to local storage",
          exception);
    }

    return true;
  }

  /**
   * Null-safe: a null editor or an editor without a resource handle gives null.
   */
  private URI getContentURI(final ContentEditor pContentEditor) {
    if (pContentEditor == null) {
      return null;
    }
    final ResourceHandle resourceHandle = pContentEditor.getResourceHandle();
    if (resourceHandle == null) {
      return null;
    }
    return resourceHandle.getURI();
  }

  /**
   * Adds the placeholder with JTabbedPane.addTab, which appends it as the last tab, unlike the
   * addTab helper that inserts after the selection. A null title becomes the loading title, and
   * the URI is registered in mOpening.
   */
  private JComponent createClosablePlaceHolder(URI pId, String pTabTitle) {
    String tabTitle = createTabTitle(pTabTitle);

    JComponent placeholder = createPlaceholder(pId);

    mTabbedPane.addTab(tabTitle, placeholder);

    CloseableTabPanel closeableTabPanel = createAndUpdateCloseableTabPanel(tabTitle);
    addPlaceHolderTab(pId, placeholder, closeableTabPanel);
    return placeholder;
  }

  /**
   * Reopens the editors saved by closeAll; any failure, including a stored value that is not a
   * List, ends in the catch below, which logs it, and no task is started.
   */
  public void restoreOpenEditors() {
    try {
      final List<URI> contentURIs = (List<URI>) Application.getInstance()
          .getContext()
          .getLocalStorage()
          .load(mOpenEditorsFileName);

      if (contentURIs == null || contentURIs.isEmpty()) {
        return;
      }

      JComponent selectableComponent = null;

      final Map<URI, JComponent> placeHolders = new HashMap<>();

      // One placeholder is made for each distinct URI. A URI seen a second time is the active
      // entry appended by closeAll, so its placeholder becomes the one to select; for [A, B, C,
      // B], placeholders A, B and C are added and B is selected.
      for (final URI contentURI : contentURIs) {
        JComponent placeHolder = placeHolders.get(contentURI);
        if (placeHolder == null) {
          placeHolder = createClosablePlaceHolder(contentURI, null);
          placeHolders.put(contentURI, placeHolder);
        } else {
          selectableComponent = placeHolder;
        }
      }

      // Without a repeated URI, the last tab is selected.
      if (selectableComponent != null) {
        mTabbedPane.setSelectedComponent(selectableComponent);
      } else {
        mTabbedPane.setSelectedIndex(mTabbedPane.getTabCount() - 1);
      }

      // Loading runs on the secondary task service, and the task replaces placeholders with
      // editors as contents arrive.
      RestoreClosedContentTask restoreClosedContentTask = new RestoreClosedContentTask(
          contentURIs, placeHolders);

      restoreClosedContentTask.execute(mContentStudio
          .getSecondaryTaskService());

    } catch (final Exception exception) {
      mContentStudio.getLogger().log(
          Level.WARNING,
          "Error while restoring open editors from local storage",
          exception);
    }
  }

  /**
   * Returns a snapshot: later opens and closes do not change the returned list, and the list
   * cannot be modified.
   */
  public List<ContentEditor> getContentEditors() {
    return Collections.unmodifiableList(new ArrayList<ContentEditor>(mEditors));
  }

  public PropertyEditorFactory getPropertyEditorFactory() {
    return mPropertyEditorFactory;
  }

  public LoginAwareApplication getApplication() {
    return mContentStudio;
  }

  /**
   * Creates a new editor for the content and activates it. The editor is added
   * as a new tab or replaces pPlaceHolder. A TabComponent is associated with
   * the tab to close it.
   * 
   * @param pContent pContent
   * @param pPlaceHolder pPlaceHolder
   * @return new ContentEditor
   */
  private ContentEditor openEditor(Content pContent, JComponent pPlaceHolder) {
    return openEditor(pContent, pPlaceHolder, true);
  }

  /**
   * The order matters. Activation happens before the tab exists. setComponentAtTabbedPane installs
   * the CloseableTabPanel that updateTab later casts. The editor is in mEditors before the
   * refreshes run and before listeners hear editorOpened.
   */
  private ContentEditor openEditor(Content pContent,
                                   JComponent pPlaceHolder,
                                   boolean activateEditor) {
    Validate.notNull(pContent, "Content may not be null.");
    ContentEditor editor = null;
    try {
      editor = ContentEditorFactory.createContentEditor(pContent, this);
      if (activateEditor) {
        setActiveEditor(editor);
      }

      setComponentAtTabbedPane(pPlaceHolder, editor);

      mEditors.add(editor);
      final ContentEditor theEditor = editor;
      // Keeps the tab title, change marker and icon in step with the editor; close removes this
      // listener again through ObservableUtil.
      editor.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvt) {
          if ("title".equals(pEvt.getPropertyName())
              || "changed".equals(pEvt.getPropertyName())
              || "icon".equals(pEvt.getPropertyName())) {
            updateTab(theEditor);
          }
        }
      });

      updateTab(editor);
      editor.restoreState();
      editor.refreshRelatedContent();
      editor.refreshLocks();
      fireEditorOpened(editor);
      return editor;
    } catch (Throwable t) {
      // Close editor to make sure we don't get into problems.
      t.printStackTrace();
      // A forced close undoes whatever part of the setup succeeded without asking listeners, and
      // the cause is then rethrown through ExceptionUtil.launder.
      if (editor != null) {
        close(editor, true);
      }
      throw ExceptionUtil.launder(t);
    } finally {
      // On success, setComponentAt has already taken the placeholder out of the pane, so it has no
      // parent. This removal therefore only acts on a placeholder left behind when opening failed
      // early.
      if (pPlaceHolder != null && pPlaceHolder.getParent() != null) {
        mTabbedPane.remove(pPlaceHolder);
      }
    }
  }

  /**
   * With a placeholder, the editor takes over the placeholder's tab index; if the placeholder tab
   * was already closed, the method returns without adding any tab. Without a placeholder, a new
   * tab is inserted after the selected one. Either way, the tab then gets a CloseableTabPanel
   * bound to the editor.
   */
  private void setComponentAtTabbedPane(JComponent pPlaceHolder,
                                        ContentEditor pEditor) {

    if (pPlaceHolder != null) {
      final int index = mTabbedPane.indexOfComponent(pPlaceHolder);
      if (index == -1) {
        // pPlaceHolder has been removed
        return;
      }
      mTabbedPane.setComponentAt(index, pEditor.getEditorComponent());
    } else {
      final JComponent component = pEditor.getEditorComponent();
      addTab(component, null);
    }
    mTabbedPane.setTabComponentAt(
        mTabbedPane.indexOfComponent(pEditor.getEditorComponent()),
        new CloseableTabPanel(pEditor));
    mTabbedPane.validate();
  }

  /**
   * Opens an error editor that shows pText in place of a failed load.
   */
  private ContentEditor openEditor(URI pUri,
                                   JComponent pPlaceHolder,
                                   boolean activateEditor,
                                   String pText) {
    Validate.notNull(pUri, "pUri may not be null.");
    ContentEditor editor = new ContentEditorPlaceHolder(pUri, this);
    // A GridBagLayout with a single child centres the selectable message label.
    editor.getEditorComponent().setLayout(new GridBagLayout());
    editor.getEditorComponent().add(
        ComponentFactory.getInstance().createSelectableLabel(pText, true));
    try {
      // Setup runs only when the set accepts the editor. If an equal editor is already present,
      // the tabs are left untouched, though this new instance is still returned.
      if (mEditors.add(editor)) {
        if (activateEditor) {
          setActiveEditor(editor);
        }
        setComponentAtTabbedPane(pPlaceHolder, editor);
        updateTab(editor);
        editor.restoreState();
        fireEditorOpened(editor);
      }
      return editor;
    } catch (Throwable t) {
      t.printStackTrace();
      if (editor != null) {
        close(editor, true);
      }
      throw ExceptionUtil.launder(t);
    } finally {
      if (pPlaceHolder != null && pPlaceHolder.getParent() != null) {
        mTabbedPane.remove(pPlaceHolder);
      }
    }
  }

  /**
   * Recomputes the tab's title, icon and tooltip. A null title becomes the nullTitle resource
   * formatted with the type label, and any other title is abbreviated to 120 characters. A changed
   * editor gets " *" on the tab title, while the custom tab component shows its own change label.
   * An editor without a tab (index -1) is skipped.
   */
  private void updateTab(ContentEditor pEditor) {
    final int index = mTabbedPane.indexOfComponent(pEditor.getEditorComponent());
    String typeLabel = "";
    if (pEditor.getContent() != null) {
      typeLabel = String.valueOf(
          pEditor.getContent().getDescriptor().getLabel()).trim();
    }
    if (index != -1) {
      String title = pEditor.getTitle();
      if (title == null) {

        title = Application.getInstance().getContext().getResourceMap()
            .getString("com.drasatia.studio.core.editors.EditorsAreaUI.nullTitle",
                typeLabel);
      } else {
        title = StringUtils
            .abbreviate(title, TITLE_ABBREVIATE_WIDTH);
      }

      final Icon icon = pEditor.getIcon() != null ? pEditor.getIcon() : NULL_ICON;

      mTabbedPane.setTitleAt(index, title + (pEditor.isChanged() ? " *" : ""));
      mTabbedPane.setIconAt(index, icon);
      // For example, type label "Article" and title "Budget" give the tooltip "Article: Budget".
      mTabbedPane.setToolTipTextAt(index, typeLabel + ": " + title);

      // The cast assumes the tab component is a CloseableTabPanel, which setComponentAtTabbedPane
      // installs before updateTab is first called.
      final CloseableTabPanel tab = (CloseableTabPanel) mTabbedPane.getTabComponentAt(index);
      tab.updateTab(title, pEditor.isChanged(), icon);
    }
  }

  public SingleThreadTaskService getEditorTaskService() {
    return mEditorTaskService;
  }

  public JTabbedPane getTabbedPane() {
    return mTabbedPane;
  }

  public void addPinnedTab(final URI pURI,
                           final String pName,
                           final Icon pIcon) {
    // The name must be non-null and non-empty. Pinned tabs are held by the tabbed pane itself, and
    // listeners get a "tab-init" event whose new value is a TabControl for the URI.
    Objects.requireNonNull(pURI, "URI is null");
    final String name = Objects.requireNonNull(pName, "Name is null");
    Validate.notEmpty(name, "Name is empty");
    mTabbedPane.addPinnedTab(pURI, pName, pIcon);
    TabControl tabControl = new TabControl(pURI, this);
    firePropertyChange("tab-init", null, tabControl);
  }

  public void showPinnedTab(final URI pURI) {
    Objects.requireNonNull(pURI, "URI is null");
    mTabbedPane.showPinnedTab(pURI);
  }

  public void removePinnedTab(final URI pURI) {
    Objects.requireNonNull(pURI, "URI is null");
    mTabbedPane.removePinnedTab(pURI);
    // Listeners get a "tab-remove" event with the URI as the new value.
    firePropertyChange("tab-remove", null, pURI);
  }

  /**
   * Only one editor per URI is allowed. If the URI is already opened or being
   * opened, then that tab is selected. Otherwise a 'loading' tab is added and
   * a task is executed to retrieve the Content.
   * 
   * @param pId       the URI of the content to be edited
   * @param pTitle    the title of the content. May be null for 'unknown'
   */
  public void open(URI pId, final String pTitle) {
    Validate.notNull(pId, "Content Id may not be null.");
    if (selectExistingOrOpeningEditor(pId)) {
      return;
    }
    // The placeholder tab exists and is registered in mOpening before the task starts, so a second
    // open for the same URI during loading just selects that tab.
    GetContentForOpenEditorTask getContentForOpenEditorTask = createGetContentForOpenEditorTask(pId, pTitle);
    getContentForOpenEditorTask.execute();
  }

  /**
   * Inserts the placeholder after the selected tab and selects it, gives it a CloseableTabPanel
   * without an editor, and registers the URI in mOpening. It then asks the factory for the load
   * task, which is not started here.
   */
  protected GetContentForOpenEditorTask createGetContentForOpenEditorTask(
      URI pId,
      String pTitle) {

    String tabTitle = createTabTitle(pTitle);

    JComponent placeholder = createAndAddPlaceholder(tabTitle, pId);

    CloseableTabPanel closeableTabPanel = createAndUpdateCloseableTabPanel(tabTitle);

    addPlaceHolderTab(pId, placeholder, closeableTabPanel);

    return mGetContentForOpenEditorTaskFactory
        .instantiateGetContentForOpenEditorTask(pId, tabTitle, placeholder,
            closeableTabPanel);
  }

  /**
   * Precondition: placeholder must already be a tab; otherwise indexOfComponent returns -1 and
   * setTabComponentAt throws IndexOutOfBoundsException.
   */
  protected void addPlaceHolderTab(URI pId,
                                   JComponent placeholder,
                                   CloseableTabPanel closeableTabPanel) {
    mTabbedPane.setTabComponentAt(
        mTabbedPane.indexOfComponent(placeholder),
        closeableTabPanel);
    mOpening.put(pId, placeholder);
  }

  protected JComponent createAndAddPlaceholder(String pTabTitle, URI pId) {
    JComponent placeholder = createPlaceholder(pId);
    addTab(placeholder, pTabTitle);
    return placeholder;
  }

  /**
   * A panel without an editor: its close button removes the tab directly, which fires the load
   * task's ancestor listener and cancels the load.
   */
  protected CloseableTabPanel createAndUpdateCloseableTabPanel(String pTabTitle) {
    CloseableTabPanel closeableTabPanel = new CloseableTabPanel(null);
    closeableTabPanel.updateTab(pTabTitle, false, NULL_ICON);
    return closeableTabPanel;
  }

  /**
   * A null title gives the loading title. Any other title has its HTML tags stripped and its
   * whitespace collapsed before it is abbreviated.
   */
  protected String createTabTitle(String pTitle) {
    if (pTitle == null) {
      return getResourceMap().getString(
          "com.drasatia.studio.core.editors.EditorsAreaUI.loadingTabTitle");
    } else {
      return StringUtils.abbreviate(removeHtmlTags(pTitle), TITLE_ABBREVIATE_WIDTH);
    }
  }

  /**
   * For example, "  <b>Big</b>" followed by a line break and " news " becomes "Big news". A null
   * argument would throw NullPointerException, so createTabTitle checks for null first.
   */
  protected String removeHtmlTags(String pString) {
    return pString.trim().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
  }

  protected ResourceMap getResourceMap() {
    return Application.getInstance().getContext().getResourceMap();
  }

  /**
   * Inserts the tab right after the currently selected tab and selects it.
   */
  protected void addTab(JComponent placeholder, String tabTitle) {
    // With no tab selected, getSelectedIndex is -1, so the tab goes in at position 0.
    mTabbedPane
        .insertTab(tabTitle, NULL_ICON, placeholder, null, mTabbedPane.getSelectedIndex() + 1);
    mTabbedPane.setSelectedComponent(placeholder);
  }

  /**
   * EqualsBuilder counts two nulls as equal, so a null URI matches an editor whose content has no
   * URI. The first match is selected and true is returned.
   */
  private boolean selectExistingEditor(URI pContentURI) {
    for (ContentEditor existing : mEditors) {
      EqualsBuilder equalsBuilder = new EqualsBuilder().append(
          mContentService.getContentURI(existing.getContent()), pContentURI);
      if (equalsBuilder.isEquals()) {
        mTabbedPane.setSelectedComponent(existing.getEditorComponent());
        return true;
      }
    }
    return false;
  }

  /**
   * Loading placeholders are checked first. An mOpening entry whose tab is already gone is
   * ignored, and the open editors are searched instead.
   */
  private boolean selectExistingOrOpeningEditor(URI pContentURI) {
    if (mOpening.containsKey(pContentURI)) {
      int tabIndex = mTabbedPane.indexOfComponent(mOpening.get(pContentURI));
      if (tabIndex != -1) {
        mTabbedPane.setSelectedIndex(tabIndex);
        return true;
      }
    }
    return selectExistingEditor(pContentURI);
  }

  public ContentEditor getActiveEditor() {
    return mActiveEditor;
  }

  protected boolean isActiveEditor(ContentEditor pContentEditor) {
    return getActiveEditor() == pContentEditor;
  }

  /**
   * Setting the editor that is already active does nothing. Otherwise the old editor is
   * deactivated, the root UI's action map gets the new editor's action map as parent (or no parent
   * for null), the new editor is activated, and then the event fires.
   */
  private void setActiveEditor(ContentEditor pEditor) {
    if (isActiveEditor(pEditor)) {
      return;
    }
    if (mActiveEditor != null) {
      mActiveEditor.deactivated();
    }
    final ContentEditor previousEditor = mActiveEditor;
    mActiveEditor = pEditor;
    final ContentStudioRootUI rootUI = mContentStudio.getContentStudioRootUI();
    rootUI.getActionMap().setParent(
        mActiveEditor == null ? null : mActiveEditor.getEditorComponent().getActionMap());
    if (pEditor != null) {
      pEditor.activated();
    }
    /*
     * No property change event for an editor without content.
     */
    if (pEditor == null || pEditor.getContent() != null) {
      mPropertyChangeSupport.firePropertyChange("activeEditor",
          previousEditor, mActiveEditor);
    }
  }

  public void addEditorListener(EditorListener pListener) {
    // Null and duplicate listeners are ignored.
    if (pListener == null || mEditorListeners.contains(pListener)) {
      return;
    }
    mEditorListeners.add(pListener);
  }

  public void removeEditorListener(EditorListener pListener) {
    mEditorListeners.remove(pListener);
  }

  public EditorListener[] getEditorListeners() {
    return mEditorListeners
        .toArray(new EditorListener[mEditorListeners.size()]);
  }

  protected boolean vetoEditorClose(ContentEditor pEditor) {
    // The event is created only once, and only if there is at least one listener. The first
    // listener that returns false from canClose vetoes, and later listeners are not asked.
    EditorEvent event = null;
    for (EditorListener editorListener : mEditorListeners) {
      if (event == null) {
        event = new EditorEvent(pEditor);
      }
      if (!editorListener.canClose(event)) {
        return true;
      }
    }
    return false;
  }

  protected void fireEditorOpened(ContentEditor pEditor) {
    // The event is created lazily as in vetoEditorClose, and every listener is told in
    // registration order.
    EditorEvent event = null;
    for (EditorListener listener : mEditorListeners) {
      if (event == null) {
        event = new EditorEvent(pEditor);
      }
      listener.editorOpened(event);
    }
  }

  protected void fireEditorClosed(ContentEditor pEditor) {
    EditorEvent event = null;
    for (EditorListener listener : mEditorListeners) {
      if (event == null) {
        event = new EditorEvent(pEditor);
      }
      listener.editorClosed(event);
    }
  }

  /**
   * Add a propertyChangeListener for all properties.
   * 
   * @param pListener a PropertyChangeListener
   */
  public void addPropertyChangeListener(PropertyChangeListener pListener) {
    mPropertyChangeSupport.addPropertyChangeListener(pListener);
  }

  /**
   * Add a propertyChangeListener for the given property.
   * 
   * @param pProperty the property to listen to
   * @param pListener a PropertyChangeListener
   */
  public void addPropertyChangeListener(String pProperty,
                                        PropertyChangeListener pListener) {
    mPropertyChangeSupport.addPropertyChangeListener(pProperty, pListener);
  }

  public void removePropertyChangeListener(PropertyChangeListener pListener) {
    mPropertyChangeSupport.removePropertyChangeListener(pListener);
  }

  public void removePropertyChangeListener(String pProperty,
                                           PropertyChangeListener pListener) {
    mPropertyChangeSupport.removePropertyChangeListener(pProperty, pListener);
  }

  public PropertyChangeListener[] getPropertyChangeListeners() {
    return mPropertyChangeSupport.getPropertyChangeListeners();
  }

  public PropertyChangeListener[] getPropertyChangeListeners(
      final String pPropertyName) {
    return mPropertyChangeSupport.getPropertyChangeListeners(pPropertyName);
  }

  /**
   * Package-private so classes in this package can fire events through this container.
   * PropertyChangeSupport skips an event whose old and new values are equal and non-null, so a
   * null old value always fires.
   */
  void firePropertyChange(String pPropertyName,
                          Object pOldValue,
                          Object pNewValue) {
    mPropertyChangeSupport.firePropertyChange(pPropertyName, pOldValue, pNewValue);
  }

  /**
   * The custom tab component: a draggable area holding the title label and change marker, plus a
   * close button. Editor tabs get one built with their editor, and loading placeholders get one
   * built with null.
   */
  protected class CloseableTabPanel extends JPanel {

    public static final String CONTENT_EDITOR = "contentEditor";

    private final JLabel mLabel;

    private final JLabel mChangeIndicatorLabel;

    private final JComponent mDraggableComponent;

    private final JComponent mCloseComponent;

    private final ContentEditor mContentEditor;

    public CloseableTabPanel(ContentEditor pContentEditor) {
      super();
      mContentEditor = pContentEditor;
      setOpaque(false);
      mDraggableComponent = createDragableComponent(pContentEditor);
      mLabel = new JLabel();
      mChangeIndicatorLabel = new JLabel(" *");
      mChangeIndicatorLabel.setVisible(false);
      mCloseComponent = createCloseButton(mContentEditor);
      initLayout();
      // The title label is handed to AutoActivateHandler, together with a listener that selects
      // this panel's editor tab.
      new AutoActivateHandler(mLabel, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          mTabbedPane.setSelectedComponent(mContentEditor.getEditorComponent());
        }
      });
    }

    public ContentEditor getContentEditor() {
      return mContentEditor;
    }

    private void initLayout() {
      mDraggableComponent.setLayout(new BorderLayout());
      mDraggableComponent.add(mLabel, BorderLayout.CENTER);
      mDraggableComponent.add(mChangeIndicatorLabel, BorderLayout.EAST);
      final CellConstraints cc = new CellConstraints();
      // Three columns: a fixed 134 px column for the title area, a growing filler, and the close
      // button at its preferred width; the single row fills the height.
      this.setLayout(new FormLayout("134px, pref:grow, pref",
          "fill:pref:grow"));
      add(mDraggableComponent, cc.xy(1, 1, "fill, center"));
      add(mCloseComponent, cc.xy(3, 1));
    }

    /**
     * An anonymous subclass, since JComponent is abstract. The area forwards mouse events to the
     * tabbed pane, starts drags, shows the shared popup, and carries the editor in a client
     * property for the popup listener.
     */
    private JComponent createDragableComponent(final ContentEditor pEditor) {
      JComponent component = new JComponent() {
      };
      component.addMouseListener(mTabbedPaneMouseDelegationHandler);
      component.addMouseMotionListener(mTabbedPaneMouseDelegationHandler);
      makeDraggable(component, pEditor);
      component.setComponentPopupMenu(mPopupMenu);
      component.putClientProperty(CONTENT_EDITOR, pEditor);
      return component;
    }

    /**
     * A drag starts once the pointer has moved more than the platform drag threshold from the
     * press point. With a threshold of 5 pixels and a press at (10,10), moving to (14,13) is
     * exactly 5 away and does nothing, while (16,10) is 6 away and starts the drag.
     */
    private void makeDraggable(final JComponent pComponent,
                               final ContentEditor pEditor) {

      MouseAdapter dragGestureRecognizer =
          new MouseAdapter() {

            private Point mPoint;

            @Override
            public void mousePressed(MouseEvent e) {
              mPoint = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
              mPoint = null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
              // A drag with no recorded press uses its first position as the origin.
              if (mPoint == null) {
                mPoint = e.getPoint();
              }
              final double distance = e.getPoint().distance(mPoint);
              if (distance > DragSource.getDragThreshold()) {
                final JComponent component = (JComponent) e.getComponent();
                final TransferHandler transferHandler = component.getTransferHandler();
                transferHandler.exportAsDrag(component, e, TransferHandler.COPY);
              }
            }
          };

      pComponent.addMouseListener(dragGestureRecognizer);
      pComponent.addMouseMotionListener(dragGestureRecognizer);

      // The exported data is a content summary built from the editor's content and its URI.
      pComponent.setTransferHandler(new DefaultTransferHandler() {
        @Override
        protected Transferable createTransferable(JComponent pC) {
          final Content content = pEditor.getContent();
          return new ContentSummaryTransferable(new ContentSummary(content,
              mContentService.getContentURI(content)));
        }

        @Override
        public int getSourceActions(JComponent pC) {
          // summary transfer is possible if the content :
          // - persisted (i.e. has a URI)
          // - has a summary descriptor
          if (pEditor.isPersisted() && pEditor.getContent()
              .getDescriptor()
              .getSummaryDescriptor() != null) {
            return TransferHandler.COPY_OR_MOVE;
          }
          return TransferHandler.NONE;
        }
      });

      // Removing the drop target keeps the tab area from accepting drops.
      pComponent.setDropTarget(null);
    }

    private JComponent createCloseButton(final ContentEditor pEditor) {

      // The close button is wrapped in a JToolBar on Windows only; elsewhere
      // a borderless button is used.
      JButton closeButton = new JButton();

      JComponent closeComponent;
      if (Platform.get() == Platform.Windows) {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setOpaque(false);
        toolbar.add(closeButton);
        closeComponent = toolbar;
      } else {
        closeButton.setBorder(Borders.EMPTY_BORDER);
        closeButton.setContentAreaFilled(false);
        closeComponent = closeButton;
      }

      closeButton.setFocusable(false);
      closeButton.setIcon(CLOSE_TAB_ICON_A);
      closeButton.setRolloverIcon(CLOSE_TAB_ICON_B);
      closeButton.setOpaque(false);
      // With an editor, the normal close path runs, including the editor and listener veto checks.
      // Without one, as on a loading placeholder, the tab is removed outright.
      closeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (pEditor != null) {
            close(pEditor);
          } else {
            mTabbedPane
                .remove(mTabbedPane.indexOfTabComponent(CloseableTabPanel.this));
          }
        }
      });
      // Forwarded too, so events over the button still reach the tabbed pane.
      closeButton.addMouseListener(mTabbedPaneMouseDelegationHandler);
      closeButton.addMouseMotionListener(mTabbedPaneMouseDelegationHandler);
      return closeComponent;
    }

    @Override
    public Dimension getPreferredSize() {
      // Every tab gets a fixed width of 150 px and 4 px more than its preferred height.
      Dimension dimension = new Dimension(super.getPreferredSize());
      dimension.height += 4;
      dimension.width = 150;
      return dimension;
    }

    /**
     * The change marker is a separate label, shown only while pChanged is true.
     */
    public void updateTab(String pTitle, boolean pChanged, Icon pIcon) {
      mLabel.setText(pTitle);
      mLabel.setIcon(pIcon);
      mChangeIndicatorLabel.setVisible(pChanged);
    }
  }

  /**
   * Forwards mouse events from components inside a tab to the enclosing JTabbedPane, so the pane's
   * own handling, such as tab selection, still happens when the custom tab component is hit.
   */
  private static class TabbedPaneDelegationHandler extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mousePressed(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mouseReleased(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mouseEntered(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mouseExited(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mouseMoved(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mouseDragged(MouseEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent pEvent) {
      dispatchEventToTabbedPane(pEvent, pEvent.getID());
    }

    // Re-dispatches the event to the enclosing tabbed pane in its coordinates.
    private static void dispatchEventToTabbedPane(MouseEvent pEvent,
                                                  int pEventType) {
      JTabbedPane tabbedPane = (JTabbedPane) SwingUtilities.getAncestorOfClass(
          JTabbedPane.class, pEvent.getComponent());
      // If the component is not inside a tabbed pane, the event is dropped.
      if (tabbedPane != null) {
        // For example, point (5,3) in a tab component whose origin lies at (200,0) in the pane
        // becomes (205,3).
        Point location = SwingUtilities.convertPoint(pEvent.getComponent(),
            pEvent.getPoint(), tabbedPane);
        tabbedPane.dispatchEvent(new MouseEvent(tabbedPane, pEventType, pEvent
            .getWhen(), pEvent.getModifiers(), location.x, location.y, pEvent
            .getClickCount(), pEvent.isPopupTrigger()));
      }
    }
  }

  /**
   * Loads content for a placeholder tab, then turns the placeholder into an editor or an error
   * editor. If an editor for the loaded content already exists, that editor is selected and the
   * placeholder is dropped.
   */
  protected class GetContentForOpenEditorTask extends
      GetContentTask<Void> {

    private final JComponent mTabComponent;
    private final JComponent mEditorComponent;
    private final AncestorListener mCancelListener;

    public GetContentForOpenEditorTask(URI pId,
                                       String pTitle,
                                       JComponent pTabComponent,
                                       JComponent pEditorComponent) {
      super(pId, pTitle);
      mTabComponent = pTabComponent;
      mEditorComponent = pEditorComponent;
      // Cancels the task when the tab is removed before loading has finished.
      mCancelListener = new AncestorListener() {

        @Override
        public void ancestorRemoved(AncestorEvent pEvent) {
          if (!isDone()) {
            cancel(true);
          }
        }

        @Override
        public void ancestorAdded(AncestorEvent pEvent) {
          /* Does nothing */
        }

        @Override
        public void ancestorMoved(AncestorEvent pEvent) {
          /* Does nothing */
        }
      };
      // Listens on the tab component, which is the CloseableTabPanel, so closing the placeholder
      // tab before loading is done cancels the task; finished detaches the listener again.
      mTabComponent.addAncestorListener(mCancelListener);
    }

    @Override
    protected Content doInBackground() throws Exception {
      // After the base task loads, a handle whose read-only flag is still unknown is marked
      // read-only unless the server lists PUT among the methods it supports for that handle.
      final Content content = super.doInBackground();

      final Boolean readonly;
      if (content instanceof ContentResourceAdapter) {
        final ResourceHandle handle = ((ContentResourceAdapter) content).getHandle();
        readonly = handle.isReadonly();
        if (readonly == null) {
          handle.setReadonly(!mContentStudio
              .getClient().getSupportedMethods(handle).contains(
                  HTTPMethod.PUT));
        }
      }
      return content;
    }

    @Override
    protected void succeeded(Content pResult) {
      try {
        // Checks again after loading, because the same content may have been opened in another tab
        // meanwhile.
        if (!selectExistingEditor(mContentService.getContentURI(pResult))) {
          openEditor(pResult, mEditorComponent);
        } else {
          // An existing editor was selected instead, so the loading tab
          // is removed.
          mTabbedPane.remove(mEditorComponent);
        }
        super.succeeded(pResult);
      } catch (Throwable t) {
        // Any error while opening the editor is handled like a load failure, so the placeholder
        // becomes an error editor.
        failed(t);
      }
    }

    @Override
    protected void failed(Throwable pCause) {
      super.failed(pCause);

      pCause.printStackTrace();

      // For an HTTP error, the resource key ends in the status code; for example, 404 gives the
      // key ending in "openError.404". A missing or blank entry falls back to the root cause
      // message, and the placeholder is then replaced by an error editor showing it.
      String message = null;
      if (pCause.getCause() instanceof HandledHTTPException) {
        final HandledHTTPException httpException = (HandledHTTPException) pCause.getCause();
        final int statusCode = httpException.getStatusCode();
        message = Application.getInstance().getContext().getResourceMap()
            .getString("com.drasatia.studio.core.editors.EditorsAreaUI.openError." + statusCode);
      }

      if (StringUtils.isBlank(message)) {
        message = ExceptionUtils.getRootCauseMessage(pCause);
      }

      openEditor(mResourceHandle.getURI(), mEditorComponent, true, message);
    }

    @Override
    protected void finished() {
      // Runs after success or failure. The URI leaves mOpening so a later open starts afresh, and
      // the ancestor listener is detached.
      super.finished();
      mOpening.remove(mResourceHandle.getURI());
      mTabComponent.removeAncestorListener(mCancelListener);
    }
  }

  /**
   * Lets subclasses replace the task that createGetContentForOpenEditorTask returns.
   */
  protected interface GetContentForOpenEditorTaskFactory {
    GetContentForOpenEditorTask instantiateGetContentForOpenEditorTask(
        URI pId,
        String pTabTitle,
        JComponent pPlaceholder,
        CloseableTabPanel pCloseableTabPanel);
  }

  protected class GetContentForOpenEditorTaskFactoryImpl implements
      GetContentForOpenEditorTaskFactory {

    public GetContentForOpenEditorTask instantiateGetContentForOpenEditorTask(
        URI pId,
        String pTabTitle,
        JComponent pPlaceholder,
        CloseableTabPanel pCloseableTabPanel) {
      // The tab panel is the component watched for removal, and the placeholder is the component
      // the editor later replaces.
      return new GetContentForOpenEditorTask(pId, pTabTitle, pCloseableTabPanel,
          pPlaceholder);
    }
  };

  protected void
      setGetContentForOpenEditorTaskFactory(GetContentForOpenEditorTaskFactory pGetContentForOpenEditorTaskFactory) {
    mGetContentForOpenEditorTaskFactory = pGetContentForOpenEditorTaskFactory;
  }

  /**
   * Reopens saved editors in the background. doInBackground fetches each distinct URI and
   * publishes it, process replaces placeholders with editors without activating them, and
   * succeeded picks the active editor from the repeated URI.
   */
  protected class RestoreClosedContentTask extends AbstractContentTask<URI, Content> {
    private final List<URI> mContentURIs;

    private final Map<URI, JComponent> mPlaceHolders;

    public RestoreClosedContentTask(final List<URI> pContentURIs,
                                    final Map<URI, JComponent> pPlaceHolders) {
      super("com.drasatia.studio.core.editors.EditorsAreaUI.RestoreClosedContentTask");
      mContentURIs = pContentURIs;
      mPlaceHolders = pPlaceHolders;
      message("initial", pContentURIs.size());
    }

    @Override
    protected URI doInBackground() throws Exception {

      final Map<URI, Boolean> loadedContents = new HashMap<>();
      final int numberOfContents = mContentURIs.size();

      int counter = 1;
      URI activeURI = null;

      for (final URI contentURI : mContentURIs) {

        // A URI already loaded is the duplicate appended by closeAll and is remembered as the one
        // to activate; for [A, B, C, B], A, B and C are fetched and B is returned.
        final Boolean alreadyLoaded = loadedContents.get(contentURI);

        if (alreadyLoaded == null) {

          final Content content = getContentService().getContent(contentURI);

          mContentStudio.getLogger().log(Level.INFO,
              "Content loaded: " + contentURI);

          // Content that comes back null is not published, so its placeholder tab stays.
          if (content != null) {
            publish(content);
          }

          setProgress(counter, 0, numberOfContents);
          message("progress", counter, numberOfContents);

          // Marked after fetching, so a later repeat of the same URI is treated as the active
          // entry and is not fetched again.
          loadedContents.put(contentURI, Boolean.TRUE);

          counter++;
        } else {
          activeURI = contentURI;
        }
      }

      return activeURI;
    }

    @Override
    protected void process(final List<Content> pContents) {
      // Skips content whose placeholder tab was closed meanwhile, and content that already has an
      // editor. If the content's URI differs from the saved key, the map lookup gives null,
      // indexOfComponent returns -1, and the content is skipped too.
      for (final Content content : pContents) {
        final URI contentURI = getContentService().getContentURI(content);
        final JComponent placeHolder = mPlaceHolders.get(contentURI);
        final int indexOfComponent = mTabbedPane.indexOfComponent(placeHolder);
        if (indexOfComponent != -1 && !selectExistingEditor(contentURI)) {
          openEditor(content, placeHolder, false);
          mContentStudio.getLogger().log(Level.INFO, "Content opened: " + contentURI);
        }
      }
    }

    @Override
    protected void succeeded(final URI pLastActiveUri) {

      // Picks an active editor only when none became active during restoring, for example through
      // the user selecting a tab. The editor for the returned URI is preferred if its tab is still
      // present. Otherwise the last tab is selected and activated when an editor owns it.
      if (getActiveEditor() == null) {
        final int tabCount = mTabbedPane.getTabCount();
        final ContentEditor lastActiveEditor = getContentEditorBy(pLastActiveUri);
        if (lastActiveEditor != null
            && mTabbedPane.indexOfComponent(lastActiveEditor
            .getEditorComponent()) != -1) {
          setActiveEditor(lastActiveEditor);
          mTabbedPane.setSelectedComponent(lastActiveEditor.getEditorComponent());
        } else if (tabCount > 0) {
          mTabbedPane.setSelectedIndex(tabCount - 1);
          final Component selectedPlaceholder = mTabbedPane.getSelectedComponent();
          for (final ContentEditor contentEditor : mEditors) {
            if (contentEditor.getEditorComponent().equals(selectedPlaceholder)) {
              setActiveEditor(contentEditor);
              break;
            }
          }
        }
      }

      message("succeeded", mContentURIs.size(), getExecutionDuration(TimeUnit.MILLISECONDS));
    }
  }

  /**
   * Works like selectExistingEditor but returns the match without selecting it. EqualsBuilder
   * treats two nulls as equal, so a null URI matches the first editor whose content URI is null.
   */
  private ContentEditor getContentEditorBy(URI pContentURI) {
    for (final ContentEditor existingEditor : mEditors) {
      final EqualsBuilder equalsBuilder = new EqualsBuilder();
      equalsBuilder.append(mContentService.getContentURI(existingEditor.getContent()), pContentURI);
      if (equalsBuilder.isEquals()) {
        return existingEditor;
      }
    }
    return null;
  }
}
