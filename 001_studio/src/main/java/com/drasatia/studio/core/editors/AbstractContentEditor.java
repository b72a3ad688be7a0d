/*
 * Provides the shared Swing panel behind each content editor. It binds a Content to a composite
 * root binding supplied by PropertyEditorSupport, and it publishes changed, persisted, title, icon
 * and closing as bound properties. Header, editor body, footer and lock registration are left to
 * subclasses. The UIInitSequence methods build the panel in stages: initCommands and
 * initComponents test the preview model created in initModels, and initState creates the
 * FieldsBlocker that lock setup uses. Saving, closing, locking, preview and duplication run
 * through the save actions, the LockManager and the preview tab pane or dock, and closed() removes
 * what those stages registered.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.abdera.vaext.VizAtomExtensionFactory;
import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.module.CanContainModules;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.Metadata;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.action.ActionEventWithParameter;
import com.drasatia.studio.core.action.DeleteAction;
import com.drasatia.studio.core.action.ToggleAction;
import com.drasatia.studio.core.clipboard.ClipboardUI;
import com.drasatia.studio.core.dnd.ContentSummaryReference;
import com.drasatia.studio.core.editors.action.ToggleSideBarAction;
import com.drasatia.studio.core.editors.preview.PreviewUI;
import com.drasatia.studio.core.editors.section.ContentUsageBinding;
import com.drasatia.studio.core.editors.state.GetStateTask;
import com.drasatia.studio.core.editors.state.StateHelper;
import com.drasatia.studio.core.editors.state.StatePropertyEditorUI;
import com.drasatia.studio.core.editors.updateservice.UpdateServiceHandler;
import com.drasatia.studio.core.locking.DataLossDialogs;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.locking.PropertyLockController;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.core.tasks.HttpMethodSupportVerifierTask;
import com.drasatia.studio.core.tasks.PreviewContentTask;
import com.drasatia.studio.core.tasks.SaveContentTask;
import com.drasatia.studio.core.util.ObservableUtil;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.ContentEditorListener;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.search.State;
import com.drasatia.swing.AutoActivateHandler;
import com.drasatia.swing.ConfigurationUtil;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DocumentAdapter;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextWithMnemonic;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.AbstractBinding;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.drasatia.swing.dock.SingleDock;
import com.drasatia.swing.panel.PlainTabbedPaneUI;
import com.drasatia.swing.util.DisposableUtil;
import com.drasatia.swing.util.WeaklyReferencedPropertyChangeListener;
import com.jgoodies.forms.builder.ButtonBarBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.session.PropertySupport;

/**
 * Base implementation of a {@link ContentEditor}.
 */
@SuppressWarnings("serial")
public abstract class AbstractContentEditor extends JPanel implements UIInitSequence, ContentEditor {

    /**
     * Limit passed to StringUtils.abbreviate for the close dialog, so a longer title becomes its
     * first 75 characters followed by "...".
     */
    private static final int DIALOG_CONTENT_TITLE_MAX_LENGTH = 78;
    /**
     * Bound property fired by setClosing; the lock-URI listener in setupLockManager checks
     * isClosing before it creates a lock manager.
     */
    private static final String PROPERTY_CLOSING = "closing";

    protected final ContentStudio mApplication = ContentStudio.getInstance();
    private final Logger mLogger = Logger.getLogger(getClass().getName());
    private final Content mContent;
    private final ContentEditorContainer mContainer;
    /**
     * Fixed at construction; when true, createLockManager registers no per-property lock
     * controllers and locking is left to registerLocks.
     */
    private final boolean mUseFullLock;

    /**
     * Set in the constructor from whether the content service already has a URI for the content;
     * its "persisted" event drives AddNewContentToClipboardListener.
     */
    private boolean mPersisted;
    private String mTitle;
    private Icon mIcon;
    /**
     * Mirrors whether the root binding reports a modification, and is forced to true in initState
     * for content that has never been stored.
     */
    private boolean mChanged;
    private boolean mClosing;
    private LockManager mLockManager;
    /**
     * One controller per lock type key, normally a property name; a second registration under the
     * same key only adds its label, and updateReadOnlyState enables or disables every controller
     * at once.
     */
    private Map<String, PropertyLockController> mPropertyLockControllers = new HashMap<String, PropertyLockController>();
    private PropertyChangeListener mComponentFocusListener;
    /**
     * Last component inside this editor that became the permanent focus owner; the focus traversal
     * policy uses it to put focus back where the user left it.
     */
    private Component mLastFocusedComponent;
    /**
     * Document currently holding the title text; closed() detaches that document's listeners.
     */
    private Document mLastDocument;
    private ConfiguredAction mSaveAction;
    private ConfiguredAction mSaveAndCloseAction;
    private DeleteAction mDeleteAction;
    private final ResourceRecorder mResourceRecorder;
    private final PropertyEditorSupport mPropertyEditorSupport;
    private final ApplicationContext mApplicationContext;
    /**
     * Refreshes the tab icon whenever the legacy or enterprise state property of the content
     * changes.
     */
    private final PropertyChangeListener mStateIconUpdater;
    protected final ResourceMap mResourceMap = Application.getInstance().getContext().getResourceMap();
    private UpdateServiceHandler mUpdateServiceHandler;
    /**
     * Update service URIs found in the property descriptors; each is requested once from
     * initState.
     */
    private List<URI> mInitialUpdateServiceURIs;
    /**
     * Created in initState; blocks the fields while a freshly created lock manager is still
     * fetching its lock list.
     */
    private FieldsBlocker mFieldsBlocker;
    /**
     * Listeners notified by fireContentSavedEvent in insertion order; adding the same listener
     * twice makes it fire twice.
     */
    private List<ContentEditorListener> mEditorListeners = new ArrayList<ContentEditorListener>();
    private ToggleSideBarAction mToggleAction;
    private PreviewModel mPreviewModel;
    private JTabbedPane mPreviewTabbedPane;
    /**
     * Positions of the editor and preview tabs, recomputed by initTabPane each time the tab pane
     * is rebuilt.
     */
    private int mEditorIndex;
    private int mPreviewIndex;
    protected JButton mEditorButton;
    private JButton mPreviewButton;
    private PreviewUI mPreviewUI;
    protected final IconManager mIconManager = new IconManager(mApplication.getClient(),
        mApplication.getSecondaryTaskService());

    /**
     * Kept as fields so closed() can remove exactly the instances that initListeners registered.
     */
    private PropertyChangeListener mPreviewVisibilityListener;
    private AncestorListener mAncestorListener;

    /**
     * Every tab gets the same fixed size regardless of font, because the editor and preview
     * buttons are shown as the tab components.
     */
    private static final int TAB_WIDTH = 60;
    private static final int TAB_HEIGHT = 25;
    private static final int BUTTON_WIDTH = 60;
    private static final int BUTTON_HEIGHT = 35;

    /**
     * Public color used for the selected tab of the preview tab pane.
     */
    public static final Color ACTIVE_TAB_BACKGROUND = new Color(0xFAFAFA);

    /**
     * Create a new editor.
     *
     * @param pContent The content being edited.
     * @param pContainer Container for the new editor.
     */
    public AbstractContentEditor(Content pContent, ContentEditorContainer pContainer) {
        // Defaults to property-level locking rather than a full editor lock.
        this(pContent, pContainer, false);
    }

    /**
     * Create a new editor.
     *
     * @param pContent The content being edited.
     * @param pContainer Container for the new editor.
     * @param pUseFullLock <code>true</code> to allow full editor lock, <code>false</code> to allow
     * property locks.
     */
    public AbstractContentEditor(Content pContent, ContentEditorContainer pContainer, boolean pUseFullLock) {
        // Both checks throw IllegalArgumentException before any field is assigned.
        Validate.notNull(pContent, "Content may not be null.");
        Validate.notNull(pContainer, "Container may not be null.");

        mUseFullLock = pUseFullLock;
        mContent = pContent;
        mContainer = pContainer;

        mResourceRecorder = new ResourceRecorder();
        // Must be created before any code calls getRootBinding(), because that method reads the
        // root binding from this support object.
        mPropertyEditorSupport = createPropertyEditorSupport(mResourceRecorder);

        mStateIconUpdater = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateIcon(mContent);
            }
        };

        // Set state icon in the tabs
        if (mContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.STATE)) {
            // Only one listener is added: when a descriptor declares both STATE and CONTENT_STATE,
            // only STATE changes refresh the icon.
            mContent.addPropertyChangeListener(ContentDescriptorArchetypes.STATE.getName(), mStateIconUpdater);
        }
        else if (mContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.CONTENT_STATE)) {
            mContent.addPropertyChangeListener(ContentDescriptorArchetypes.CONTENT_STATE.getName(), mStateIconUpdater);
        }

        // Every binding update copies the root's modification flag into "changed", so reverting
        // all edits clears the flag again.
        getRootBinding().addBindingListener(new BindingListener<Object>() {

            public void bindingUpdated(BindingEvent<Object> pEvent) {
                AbstractContentEditor.this.setChanged(pEvent.getNewState().isModification());
            }
        });

        // Closing is delegated to the container rather than done here, so the container's own
        // close handling applies.
        getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
                mContainer.close(AbstractContentEditor.this);
            }
        });

        // The undo manager is looked up by content, so editors on the same Content instance share
        // one undo history; closed() discards its edits.
        DefaultUndoManager undoManager = DefaultUndoManager.getDefaultUndoManager(mContent);
        DefaultUndoManager.registerUndoManagerForComponent(this, undoManager);
        getActionMap().put("undo", undoManager.getUndoAction());
        getActionMap().put("redo", undoManager.getRedoAction());

        setAutoscrolls(true);

        // Content counts as persisted when the content service already knows a URI for it; new
        // content has none.
        setPersisted(mApplication.getContentService().getContentURI(pContent) != null);

        mApplicationContext = mApplication.getContext();

        // Sets the first icon; later state changes arrive through mStateIconUpdater.
        updateIcon(pContent);
        initializeUpdateServiceHandler();
    }

    /**
     * Scans every property of every group for an update-service module in the types namespace and
     * records its href as a URI. Two properties naming the same href give two entries and
     * therefore two requests later. URI.create throws IllegalArgumentException for a malformed
     * href.
     */
    private void initializeUpdateServiceHandler() {
        mInitialUpdateServiceURIs = new ArrayList<URI>();

        // Collect the update services declared by the properties:
        List<PropertyGroup> propertyGroups = mContent.getDescriptor().getPropertyGroups();
        for (PropertyGroup propertyGroup : propertyGroups) {
            for (PropertyDescriptor propertyDescriptor : propertyGroup.getPropertyDescriptors()) {
                Module module = propertyDescriptor.getModule(URI.create("http://www.vizrt.com/types"),
                    "updateservice");
                if (module != null) {
                    String updateServiceURI = (String) module.getAttributes().get("href");
                    mInitialUpdateServiceURIs.add(URI.create(updateServiceURI));
                }
            }
        }

        // When no URI is found the handler is never created, so getUpdateServiceHandler returns
        // null for such content.
        if (!mInitialUpdateServiceURIs.isEmpty()) {
            // Create the update service handler if and only if the content
            // descriptor defines a update service for one or more properties:
            mUpdateServiceHandler = new UpdateServiceHandler(mContent, getRootBinding());
        }
    }

    /**
     * Chooses the tab icon by priority: a type icon from metadata, then the icon of the named
     * state for legacy content, then an icon fetched in the background for enterprise content. In
     * the last case the icon is first set to null and replaced once GetStateTask succeeds. A state
     * URI that fails to parse is treated as absent and leaves the icon null.
     */
    private void updateIcon(Content pContent) {
        Icon icon = null;
        Metadata metadata = mApplication.getMetadata();

        // Look for icon in metadata
        Icon typeIcon = metadata.getSmallIconForContentType(pContent.getDescriptor());
        if (typeIcon != null) {
            icon = typeIcon;
        }
        else if (pContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.STATE)) {
            // Look for icon in state (legacy content)
            String stateName = (String) pContent.getProperty(ContentDescriptorArchetypes.STATE);
            if (stateName != null) {
                State state = metadata.getState(stateName);
                icon = state != null ? state.getIcon() : null;
            }
        }
        else if (pContent.getDescriptor().hasProperty(ContentDescriptorArchetypes.CONTENT_STATE)) {
            // Look for icon in content state (enterprise content)
            com.drasatia.abdera.vaext.State state = (com.drasatia.abdera.vaext.State) pContent.getProperty(ContentDescriptorArchetypes.CONTENT_STATE);
            URI stateURI = null;
            if (state != null) {
                try {
                    stateURI = state.getStateURI();
                }
                catch (URISyntaxException ignore) {}
            }

            if (stateURI != null) {
                GetStateTask task = new GetStateTask(stateURI) {
                    @Override
                    protected void succeeded (nu.xom.Document pDocument) {
                        super.succeeded(pDocument);
                        // Runs after the state document has loaded; the callback sets the icon
                        // found in it, which fires "icon" again.
                        StateHelper.loadIcon(pDocument.getRootElement(), mIconManager, new StateHelper.IconCallback() {

                            public void setIcon(Icon pIcon) {
                                AbstractContentEditor.this.setIcon(pIcon);
                            }
                        });
                    }
                };

                task.execute(mApplication.getSecondaryTaskService());
            }
        }

        setIcon(icon);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers. It relies on mContent and mContainer being assigned first, and calls
     * getTitleProperty during construction as well.
     */
    protected PropertyEditorSupport createPropertyEditorSupport(ResourceRecorder pResourceRecorder) {
        Validate.notNull(pResourceRecorder, "Property editor recorder may not be null");

        return new PropertyEditorSupport(mContent, getTitleProperty(), pResourceRecorder, getContainer().getPropertyEditorFactory());
    }

    public URI getContentURI() {
        return mApplication.getContentService().getContentURI(getContent());
    }

    public ResourceHandle getResourceHandle() {
        return mApplication.getContentService().getResourceHandle(getContent());
    }

    /**
     * The editor closes without a prompt only when neither it nor any external binding holds
     * unsaved changes; otherwise the dialog decides. It casts mSaveAction, so it needs
     * initCommands to have run.
     */
    public boolean canClose() {
        return (!isChanged() && !((SaveContentAction) mSaveAction).isAnyExternalBindingModified()) || askUserIfCanCloseEditor();
    }

    /**
     * Loads the map stored by StoreEditorStateTask from the session file of this content type; an
     * IOException is logged and turns into null, so callers must handle a missing map.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getStateMap() {
        try {
            return (Map<String, Object>) Application.getInstance().getContext().getLocalStorage().load(getSessionFileName());
        }
        catch (IOException pException) {
            mLogger.log(Level.WARNING,
                "Unable to get editor state for '" + getContentURI() + "'", pException);
            return null;
        }
    }

    /**
     * Only persisted content stores state. The map is built now on the calling thread and written
     * by a background task. Because the file name depends only on content type, all editors of one
     * type write to the same file and the last one closed wins.
     */
    private void saveEditorState() {
        URI uri = mApplication.getContentService().getContentURI(getContent());
        if (uri != null) {
            Map<String, Object> stateMap = buildComponentState(getEditorComponent());
            StoreEditorStateTask storeEditorStateTask = new StoreEditorStateTask(stateMap, getSessionFileName());
            storeEditorStateTask.execute(mApplication.getSecondaryTaskService());
        }
    }

    private Map<String, Object> buildComponentState(Component pRoot) {
        Map<String, Object> stateMap = new HashMap<String, Object>();
        saveTree(Collections.singletonList(pRoot), stateMap);
        return stateMap;
    }

    /**
     * Walks the component tree one level at a time: each call records the session state of every
     * component in roots, gathers all their children, then recurses once on that whole next level.
     * Components without a session property, pathname or state are skipped, but their children are
     * still visited. A later component with an equal pathname overwrites an earlier entry.
     */
    private void saveTree(List<Component> roots, Map<String, Object> stateMap) {
        List<Component> allChildren = new ArrayList<Component>();
        for (Component root : roots) {
            if (root != null) {
                PropertySupport property = Application.getInstance().getContext().getSessionStorage().getProperty(root);
                if (property != null) {
                    String pathname = SwingHelper.getComponentPathname(root);
                    if (pathname != null) {
                        Object state = property.getSessionState(root);
                        if (state != null) {
                            stateMap.put(pathname, state);
                        }
                    }
                }
            }
            if (root instanceof Container) {
                Component[] children = ((Container) root).getComponents();
                if (children != null && children.length > 0) {
                    Collections.addAll(allChildren, children);
                }
            }
        }
        if (allChildren.size() > 0) {
            saveTree(allChildren, stateMap);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#closed()
     */
    public void closed() {
        // State is captured before any disposal, so it reflects the components as they were
        // displayed.
        saveEditorState();
        // Clean-up the binding hierarchy, i.e. un-register listeners.
        getPropertyEditorSupport().disposeAll();
        // Disposes everything recorded, including the preview UI and any read-only link editors
        // added while building the UI.
        getResourceRecorder().disposeAll();
        DisposableUtil.disposeChildren(this);

        // Failures while detaching bindings are logged rather than thrown, so the lock release and
        // listener cleanup below still run.
        try {
            getRootBinding().unbind();

            for (BindingListener<Object> listener : getRootBinding().getBindingListeners()) {
                getRootBinding().removeBindingListener(listener);
            }

            // Iterating the root binding yields its child bindings; each loses both its property
            // change listeners and its binding listeners.
            for (Binding<Object> binding : getRootBinding()) {
                if (binding instanceof AbstractBinding) {
                    ObservableUtil.removeAllPropertyChangeListeners((AbstractBinding) binding);
                }

                for (BindingListener<Object> listener : binding.getBindingListeners()) {
                    binding.removeBindingListener(listener);
                }
            }
            ObservableUtil.removeAllPropertyChangeListeners(getRootBinding());

        }
        catch (Exception e) {
            mLogger.log(Level.SEVERE, "Exception while closing resources: ", e);
        }

        // Locks are released only if a lock manager was ever created; errors here are logged so
        // that closing continues.
        if (mLockManager != null) {
            try {
                mLockManager.releaseAllAcquiredLocks();
                mLockManager.removeAllLockListeners();
            }
            catch (Exception ex) {
                mLogger.log(Level.SEVERE, String.format("Error while trying to stop lock manager for \"%s\"", getContentURI()), ex);
            }
        }

        List<Binding<?>> externalBindings = ((SaveContentAction) getSaveAction()).getExternalBindings();
        for (Binding<?> externalBinding : externalBindings) {
            ((SaveContentAction) getSaveAction()).removeBinding(externalBinding);
        }

        ObservableUtil.removeAllPropertyChangeListeners(mContent);
        ObservableUtil.removeAllPropertyChangeListeners((JComponent) this);
        DefaultUndoManager.getDefaultUndoManager(mContent).discardAllEdits();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(
            "permanentFocusOwner", mComponentFocusListener);

        // Every document listener is removed, not only the title listener; only an
        // AbstractDocument exposes its listeners, so other document types are left as they are.
        if (mLastDocument != null && mLastDocument instanceof AbstractDocument) {
            for (DocumentListener listener : ((AbstractDocument) mLastDocument).getDocumentListeners()) {
                mLastDocument.removeDocumentListener(listener);
            }
        }

        // Previewable editors take their preview out of the dock if it is showing, and remove the
        // visibility and ancestor listeners added in initListeners.
        if (isPreviewable()) {
            if (mApplication.getPreviewDockPanel().isShowing()) {
                mApplication.getPreviewDockPanel().setCollapsiblePanel(null);
            }

            mApplication.getPreviewDockPanel().removePropertyChangeListener(
                "com.drasatia.swing.dock.DockPanel.visible", mPreviewVisibilityListener);

            removeAncestorListener(mAncestorListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#activated()
     */
    public void activated() {}

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#deactivated()
     */
    public void deactivated() {}

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#refreshContent()
     */
    public void refreshContent() {
        // Reloads in the background only for persisted content whose resource handle is tagged;
        // new or untagged content is left unchanged.
        if (isPersisted()) {
            if (hasVersion(getContent())) {
                new RefreshContentTask(this).execute(getContainer().getEditorTaskService());
            }
        }
    }

    /**
     * True only for a ContentResourceAdapter whose handle is non-null and reports itself tagged;
     * any other Content gives false.
     */
    private static boolean hasVersion(Content content) {
        boolean hasVersion = false;
        if (content instanceof ContentResourceAdapter) {
            ContentResourceAdapter resource = (ContentResourceAdapter) content;
            ResourceHandle handle = resource.getHandle();
            if (handle != null) {
                hasVersion = handle.isTagged();
            }
        }
        return hasVersion;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#refreshRelatedContent()
     */
    public void refreshRelatedContent() {}

    /**
     * Refreshes the additional information panels; does nothing by default.
     */
    public void refreshMoreInfoPanels() {}

    @Override
    public void refreshLocks() {
        // Does nothing until a lock manager exists, for example while read-only content has none
        // or the lock URI has not appeared yet.
        if (mLockManager != null) {
            mLockManager.refresh();
        }
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#getRootComponent()
     */
    public JComponent getRootComponent() {
        return getEditorComponent();
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#isPersisted()
     */
    public boolean isPersisted() {
        return mPersisted;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#getTitle()
     */
    public String getTitle() {
        return mTitle;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#getIcon()
     */
    public Icon getIcon() {
        return mIcon;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#isChanged()
     */
    public boolean isChanged() {
        return mChanged;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#getContent()
     */
    public Content getContent() {
        return mContent;
    }

    /**
     * Writes the current, possibly unsaved, values of every bound editor into a copy, not into the
     * content held by this editor.
     */
    public Content getEditedContent() {
        Content editedContent = mContent.copy();
        getRootBinding().writeTo(editedContent);
        return editedContent;
    }

    public ContentDescriptor getContentDescriptor() {
        return mContent.getDescriptor();
    }

    public ContentEditorContainer getContainer() {
        return mContainer;
    }

    /**
     * Null unless at least one property declares an update service.
     */
    public UpdateServiceHandler getUpdateServiceHandler() {
        return mUpdateServiceHandler;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.swing.UIInitSequence#initModels()
     */
    public void initModels() {

        // Only previewable content gets a preview model; the later init methods test mPreviewModel
        // or the buttons for null to decide whether to build and wire the preview parts.
        if (isPreviewable()) {
            mPreviewModel = new PreviewModel();
            mPreviewModel.setContent(getContent());
            mPreviewModel.setRootBinding(getRootBinding());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.swing.UIInitSequence#initCommands()
     */
    public void initCommands() {

        // Save and save-and-close share one ExternalBindings instance; addExternalBinding,
        // removeExternalBinding and getExternalBindings all go through mSaveAction.
        final ExternalBindings externalBindings = new ExternalBindings();
        mSaveAction = new SaveContentAction(this, externalBindings, false);
        mSaveAndCloseAction = new SaveContentAction(this, externalBindings, true);
        getActionMap().put("save", mSaveAction);
        final DrasatiaContentService contentService = mApplication.getContentService();
        final URI contentURI = contentService.getContentURI(getContent());
        mDeleteAction = new DeleteAction(
            Arrays.asList(contentURI),
            "com.drasatia.studio.core.editors.AbstractContentEditor.delete") {

            @Override
            protected void preDelete() {
                // Before deleting, asks the container to open the editor for the content about to
                // be deleted.
                mApplication.getContentEditorContainer().open(getContentURIs().get(0), null);
            }

            @Override
            protected void postDelete(List<URI> pDeletedContents) {
                // Closes this editor only when its own URI is among the contents actually deleted.
                if (pDeletedContents.contains(contentURI)) {
                    mApplication.getContentEditorContainer().close(
                        AbstractContentEditor.this);
                }
            }

            @Override
            protected boolean isSupposedToBeEnabled() {
                // Always returns false, so the action starts disabled. When the content is
                // writable and the base checks pass, a background task asks the server whether
                // DELETE is supported for the content URI and enables the action with that answer.
                boolean enabled = !AbstractContentEditor.this.isReadOnlyContent() && super.isSupposedToBeEnabled();
                if (enabled) {
                    new HttpMethodSupportVerifierTask(contentService.getContentURI(AbstractContentEditor.this.getContent()), "DELETE") {

                        @Override
                        protected void succeeded(Boolean pResult) {
                            mDeleteAction.setEnabled(pResult);
                            super.succeeded(pResult);
                        }
                    }.execute(mApplication.getSecondaryTaskService());
                }
                return false;
            }
        };

        // Sections are deleted without confirmation
        mDeleteAction.setConfirmation(!"com.drasatia.section".equals(getContentDescriptor().getContentType()));

        getActionMap().put("deleteContent", mDeleteAction);

        // Each copy action subscribes to title and binding changes in its constructor, so one
        // instance is made per editor.
        getActionMap().put("duplicateContent", new CopyContentAction());

        getActionMap().put("duplicateAsContent", new CopyContentAsAction());

        // Only previewable editors get the key-bound preview toggle.
        if (mPreviewModel != null) {
            Action toggleTabPane = new ToggleAction("com.drasatia.studio.core.editors.AbstractContentEditor.preview.toggle") {

                // With the preview dock showing, the toggle focuses the dock and refreshes the
                // preview. Otherwise it selects the preview tab when toggled on and the editor tab
                // when off, and showPreview or showEditor then lines up the divider positions.
                protected void actionPerformedImpl(ActionEvent pEvent) {
                    if (mApplication.getPreviewDockPanel().isShowing()) {
                        mApplication.getPreviewDockPanel().requestFocus();
                        refreshPreview();
                    }
                    else {
                        mPreviewTabbedPane.setSelectedIndex(isSelected() ? mPreviewIndex : mEditorIndex);
                        if (mPreviewTabbedPane.getSelectedIndex() == mEditorIndex) {
                            showEditor();
                        }
                        else if (mPreviewTabbedPane.getSelectedIndex() == mPreviewIndex) {
                            showPreview();
                        }
                    }
                }
            };

            SwingHelper.bindAction(toggleTabPane, this, new int[]{1});
        }

        // Passed to PreviewUI in initComponents, so initCommands must run before that method.
        mToggleAction = new ToggleSideBarAction();
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.swing.UIInitSequence#initComponents()
     */
    public void initComponents() {
        setName(getClass().getName());

        if (mPreviewModel != null) {
            mPreviewTabbedPane = new JTabbedPane();
            // The tab UI returns the same fixed width and height for every tab, ignoring font
            // metrics.
            mPreviewTabbedPane.setUI(new PlainTabbedPaneUI(ACTIVE_TAB_BACKGROUND, UIManager.getColor("Panel.background"),
                Color.GRAY) {

                @Override
                protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
                    return TAB_WIDTH;
                }

                @Override
                protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
                    return TAB_HEIGHT;
                }
            });
            mPreviewTabbedPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
            mPreviewTabbedPane.setOpaque(true);

            // The editor tab button has empty text; subclasses reach it through the protected
            // field to decorate it.
            mEditorButton = new JButton("");
            mEditorButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
            mPreviewButton = new JButton(
                mResourceMap.getString("com.drasatia.studio.core.editors.AbstractContentEditor.previewTab.text"));
            mPreviewButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));

            // The preview UI gets a child recorder and is itself recorded, so disposeAll in
            // closed() releases both.
            mPreviewUI = new PreviewUI(mToggleAction, mResourceRecorder.createChild(), mPreviewModel, getRootBinding());
            mResourceRecorder.add(mPreviewUI);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.swing.UIInitSequence#initListeners()
     */
    public void initListeners() {
        // Records the permanent focus owner only when it lies inside this editor, so focus moving
        // to another window keeps the last editor field recorded.
        mComponentFocusListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent pEvent) {
                Component focusedComponent = (Component) pEvent.getNewValue();
                if (focusedComponent != null && getEditorComponent().isAncestorOf(focusedComponent)) {
                    mLastFocusedComponent = focusedComponent;
                }
            }
        };

        // The focus manager holds only the wrapper; this editor keeps the wrapped listener in
        // mComponentFocusListener.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
            "permanentFocusOwner", new WeaklyReferencedPropertyChangeListener(mComponentFocusListener));

        // As a focus cycle root the editor uses its own policy, whose default component is the
        // last focused field, then the title editor, then the layout default.
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {

            public Component getDefaultComponent(Container pContainer) {
                if (pContainer instanceof AbstractContentEditor) {

                    AbstractContentEditor contentEditor = (AbstractContentEditor) pContainer;

                    Component lastFocusedComponent = contentEditor.getLastFocusedComponent();
                    if (lastFocusedComponent == null) {
                        PropertyEditorUI titleEditorUI = getPropertyEditorSupport().getPropertyEditorUI(
                            getContentDescriptor().getTitleProperty().getName());
                        if (titleEditorUI != null) {
                            lastFocusedComponent = titleEditorUI.getRootComponent();
                        }
                    }

                    return lastFocusedComponent != null ?
                        lastFocusedComponent :
                        super.getDefaultComponent(pContainer);
                }
                else {
                    return super.getDefaultComponent(pContainer);
                }
            }
        });

        // Focus to last focused component or component which has the input focus
        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent event) {
                // Gaining focus on the panel itself passes focus down to the default component
                // chosen by the policy above.
                transferFocusDownCycle();
            }
        });

        if (isPreviewable()) {

            // When the dock hides, the preview goes back into the bottom tab pane. When the dock
            // shows, the preview component is taken out of the tab pane, since a Swing component
            // has only one parent, and refreshed there.
            mPreviewVisibilityListener = new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent pEvent) {
                    if (Boolean.FALSE.equals(pEvent.getNewValue())) {
                        initTabPane(getEditor());
                    }
                    else
                        if (Boolean.TRUE.equals(pEvent.getNewValue())) {

                            mPreviewTabbedPane.remove(mPreviewUI.getRootComponent());
                            refreshPreview();
                        }
                }
            };

            mApplication.getPreviewDockPanel().addPropertyChangeListener(
                "com.drasatia.swing.dock.DockPanel.visible", mPreviewVisibilityListener);

            // Hands the preview UI to the dock whenever this editor is shown, and clears the dock
            // when the editor is removed while the dock is showing, so the dock follows the editor
            // on screen.
            mAncestorListener = new AncestorListener() {

                public void ancestorAdded(AncestorEvent pEvent) {
                    mApplication.getPreviewDockPanel().setCollapsiblePanel(mPreviewUI.getRootComponent());
                    if (mApplication.getPreviewDockPanel().isShowing()) {
                        refreshPreview();
                    }
                }

                public void ancestorRemoved(AncestorEvent pEvent) {
                    if (mApplication.getPreviewDockPanel().isShowing()) {
                        mApplication.getPreviewDockPanel().setCollapsiblePanel(null);
                    }
                }

                public void ancestorMoved(AncestorEvent pEvent) {}
            };

            addAncestorListener(mAncestorListener);
        }

        if (mContent.getDescriptor().getSummaryDescriptor() != null) {
            // that way we don't add listeners for content type we get no summary for
            addPropertyChangeListener(
                "persisted",
                new AddNewContentToClipboardListener());
        }

        if (mEditorButton != null) {
            mEditorButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent pEvent) {

                    // Clicking a tab that is already selected does nothing.
                    if (mPreviewTabbedPane.getSelectedIndex() != mEditorIndex) {
                        showEditor();
                    }
                }
            });
        }

        if (mPreviewButton != null) {
            mPreviewButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent pEvent) {

                    if (mPreviewTabbedPane.getSelectedIndex() != mPreviewIndex) {
                        showPreview();
                    }
                }
            });

            // The preview tab button is enabled only while all bindings are valid, so this button
            // never opens a preview of invalid values.
            getRootBinding().addBindingListener(new BindingListener<Object>() {
                public void bindingUpdated(BindingEvent<Object> pEvent) {
                    mPreviewButton.setEnabled(getRootBinding().getState().isValid());
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.swing.UIInitSequence#initState()
     */
    public void initState() {
        // Created before setupLockManager, which hands it to LockManagerBindingSyncer through
        // createLockManager.
        mFieldsBlocker = new FieldsBlocker(getRootBinding());
        PropertyDescriptor titleProperty = getTitleProperty();
        if (titleProperty != null) {
            // Title tracking is wired before the root binding is bound to the content.
            setTitleProperty(titleProperty);
        }

        getRootBinding().bind(getContent());
        // Read-only content makes all bindings read-only and gets no lock manager;
        // updateReadOnlyState can create one if the content later becomes writable.
        if (isReadOnlyContent()) {
            getRootBinding().setReadOnly(true);
        }
        else {
            setupLockManager();
        }

        // New content is marked changed, so closing it prompts to save even when nothing was
        // typed.
        if (!isPersisted()) {
            setChanged(true);
        }

        // Update services are requested after binding, once for each collected URI.
        doInitialUpdateServiceRequest();
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.swing.UIInitSequence#initLayout()
     */
    public void initLayout() {

        // Both buttons render as flat labels and never take focus, so keyboard traversal skips
        // them.
        if (mEditorButton != null) {
            mEditorButton.setOpaque(false);
            mEditorButton.setBorder(BorderFactory.createEmptyBorder());
            mEditorButton.setContentAreaFilled(false);
            mEditorButton.setFocusPainted(false);
            mEditorButton.setFocusable(false);
        }

        if (mPreviewButton != null) {
            mPreviewButton.setOpaque(false);
            mPreviewButton.setBorder(BorderFactory.createEmptyBorder());
            mPreviewButton.setContentAreaFilled(false);
            mPreviewButton.setFocusPainted(false);
            mPreviewButton.setFocusable(false);
        }

        // Header at the top and footer at the bottom; the centre holds either the editor alone or
        // the tab pane with editor and preview.
        setLayout(new BorderLayout());
        add(getHeaderComponent(), BorderLayout.NORTH);
        if (mPreviewTabbedPane != null) {
            initTabPane(getEditor());
            add(mPreviewTabbedPane, BorderLayout.CENTER);
            // If the preview dock is already open, the preview UI is shown there instead of in its
            // tab.
            if (mApplication.getPreviewDockPanel().isShowing()) {
                mApplication.getPreviewDockPanel().setCollapsiblePanel(mPreviewUI.getRootComponent());
            }
        }
        else {
            add(getEditor(), BorderLayout.CENTER);
        }
        add(getFooterComponent(), BorderLayout.SOUTH);
    }

    /**
     * Rebuilds both tabs from scratch: because the pane is emptied first, the editor lands at
     * index 0 and the preview at 1, each with its button as tab component. It runs again each time
     * the preview dock hides.
     */
    private void initTabPane(JComponent pEditor) {
        mPreviewTabbedPane.removeAll();
        mPreviewTabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
        mPreviewTabbedPane.addTab("", pEditor);
        mEditorIndex = mPreviewTabbedPane.getTabCount() - 1;
        mPreviewTabbedPane.setTabComponentAt(mEditorIndex, mEditorButton);
        mPreviewTabbedPane.addTab("", mPreviewUI.getRootComponent());
        mPreviewIndex = mPreviewTabbedPane.getTabCount() - 1;
        mPreviewTabbedPane.setTabComponentAt(mPreviewIndex, mPreviewButton);
    }

    /**
     * Legacy content types and list content get no preview, and their editor fills the centre
     * directly.
     */
    protected boolean isPreviewable() {
        String contentType = getContentDescriptor().getContentType();
        return !ContentDescriptorArchetypes.isLegacyContentType(contentType) &&
            ! "com.drasatia.list".equals(contentType);
    }

    /**
     * Both tab contents must be SideBarSplitPane instances. If the editor's right side is wider
     * than the preview's right-side minimum, the preview divider copies the editor's position;
     * otherwise it moves to its maximum. For example, a right side 300 wide against a minimum of
     * 200 lines both dividers up.
     */
    private void showPreview() {
        mPreviewTabbedPane.setSelectedIndex(mPreviewIndex);
        SideBarSplitPane splitPane = (SideBarSplitPane) mPreviewTabbedPane.getComponentAt(mEditorIndex);
        SideBarSplitPane splitPanePreview = (SideBarSplitPane) mPreviewTabbedPane.getComponentAt(mPreviewIndex);

        if (splitPane.getRightComponent().getSize().getWidth() > splitPanePreview.getRightComponent().getMinimumSize().getWidth()) {
            splitPanePreview.setDividerLocation(splitPane.getDividerLocation());
        }
        else {
            splitPanePreview.setDividerLocation(splitPanePreview.getMaximumDividerLocation());
        }

        refreshPreview();
    }

    /**
     * Previews a copy that includes unsaved edits; the task is started with execute() and no task
     * service argument.
     */
    protected void refreshPreview() {
        Content copy = createPreviewContent();
        mPreviewModel.setContent(copy);
        PreviewContentTask previewContentTask = new PreviewContentTask(mPreviewModel);
        previewContentTask.execute();
    }

    /**
     * Carries the preview pane's divider position back to the editor pane so switching tabs keeps
     * the layout.
     */
    private void showEditor() {
        mPreviewTabbedPane.setSelectedIndex(mEditorIndex);
        SideBarSplitPane splitPanePreview = (SideBarSplitPane) mPreviewTabbedPane.getComponentAt(mPreviewIndex);
        SideBarSplitPane splitPane = (SideBarSplitPane) mPreviewTabbedPane.getComponentAt(mEditorIndex);
        splitPane.setDividerLocation(splitPanePreview.getDividerLocation());
    }

    /**
     * Subclasses supply the three layout areas, and initLayout calls each of them.
     */
    protected abstract JComponent getHeaderComponent();

    /**
     * For previewable content the result must be a SideBarSplitPane, because showPreview and
     * showEditor cast to it; initTabPane calls this again each time the dock hides.
     */
    protected abstract JComponent getEditor();

    protected abstract JComponent getFooterComponent();

    /**
     * Runs only when some URI was collected, which is also exactly when mUpdateServiceHandler was
     * created.
     */
    private void doInitialUpdateServiceRequest() {
        if (CollectionUtils.isNotEmpty(mInitialUpdateServiceURIs)) {
            for (URI updateServiceURI : mInitialUpdateServiceURIs) {
                mUpdateServiceHandler.requestUpdateService(updateServiceURI);
            }
        }
    }

    /**
     * The resource string is formatted with the content type, so every content of one type maps to
     * the same session file.
     */
    protected String getSessionFileName() {
        return mApplication.getContext().getResourceMap().getString("com.drasatia.studio.core.session.file.editor.content.type",
            getContent().getDescriptor().getContentType());
    }

    /**
     * Returns the property which contains title for the currently edited content.
     *
     * @return The property.
     */
    protected PropertyDescriptor getTitleProperty() {
        return getContentDescriptor().getTitleProperty();
    }

    /**
     * The tab shows a JLabel with an AutoActivateHandler. The index is captured when the tab is
     * added, so inserting or removing earlier tabs afterwards makes the handler select a different
     * tab.
     */
    protected void addTabWithAutoActivateHandler(final JTabbedPane pTabbedPane, String pLabelText, Component pComponent) {
        pTabbedPane.addTab(pLabelText, pComponent);
        final JLabel label = new JLabel(pLabelText);
        final int index = pTabbedPane.getTabCount() - 1;
        pTabbedPane.setTabComponentAt(index, label);
        new AutoActivateHandler(label, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pTabbedPane.setSelectedIndex(index);
            }
        });
    }

    /**
     * A null answer from the content service counts as writable.
     */
    protected boolean isReadOnlyContent() {
        Boolean readOnly = mApplication.getContentService().isReadonlyContent(getContent());
        return readOnly != null ?
            readOnly :
            false;
    }

    /**
     * Makes sure that the read-only state in the aggregate Binding is in sync with the read-only
     * state reported by the content service.
     */
    protected void updateReadOnlyState() {

        // Returns early when the root binding's read-only flag already matches the service.
        boolean readOnly = isReadOnlyContent();
        CompositeBinding<Object> rootBinding = getRootBinding();
        if (rootBinding.isReadOnly() == readOnly) {
            // Nothing to change
            return;
        }

        // Turning read-only with a lock manager: controllers are disabled, modified bindings are
        // shown in a data-loss dialog and reloaded, locks are released, a blocked form is
        // unblocked, and only then is the root set read-only.
        if (readOnly) {
            if (mLockManager == null) {
                // No locks manager therefore rootBinding.readOnly state is updated
                rootBinding.setReadOnly(readOnly);
            }
            else {
                // Lock manager is available
                for (PropertyLockController controller : mPropertyLockControllers.values()) {
                    controller.setEnabled(false);
                }

                List<Binding<Object>> bindingsToRevert = new ArrayList<Binding<Object>>();
                for (Binding<Object> binding : rootBinding) {
                    if (binding.isModified()) {
                        bindingsToRevert.add(binding);
                    }
                }

                if (!bindingsToRevert.isEmpty()) {
                    DataLossDialogs.showDialog(
                        getTitle(),
                        bindingsToRevert,
                        "com.drasatia.studio.core.editors.AbstractContentEditor.readonly",
                        getRootComponent(),
                        null,
                        null);

                    for (Binding<Object> binding : bindingsToRevert) {
                        // read() reloads each binding from the content, discarding the user's
                        // edits to it.
                        binding.read();
                    }
                }

                mLockManager.releaseAllAcquiredLocks();
                if (mFieldsBlocker.isBlocked()) {
                    mFieldsBlocker.unblock();
                }
                rootBinding.setReadOnly(readOnly);
            }
        }
        else {
            // Turning writable: without a lock manager one is set up now, otherwise the existing
            // controllers are enabled again.
            if (mLockManager == null) {
                rootBinding.setReadOnly(readOnly);
                setupLockManager();
            }
            else {
                // Lock manager is available
                for (PropertyLockController controller : mPropertyLockControllers.values()) {
                    controller.setEnabled(true);
                }
                rootBinding.setReadOnly(readOnly);
            }
        }
    }

    /*
     * Returns the names of the tag schemes defined for the content type.
     */
    protected List<String> getTagSchemes() {
        // Returns an empty list when no tag-scheme module exists; otherwise an unmodifiable list
        // of the non-blank names of all tag-scheme modules, in descriptor order.
        if (!isTagSchemeDefined()) {
            return Collections.emptyList();
        }

        List<String> tagSchemeNames = new ArrayList<String>();
        List<Module> tagSchemes = getContentDescriptor().getModules(Module.UI_MODULE_NAMESPACE, "tag-scheme");
        for (Module tagScheme : tagSchemes) {
            if (tagScheme != null) {
                String tagSchemeName = tagScheme.getContent();
                if (StringUtils.isNotBlank(tagSchemeName)) {
                    tagSchemeNames.add(tagSchemeName);
                }
            }
        }

        return Collections.unmodifiableList(tagSchemeNames);
    }

    protected boolean isTagSchemeDefined() {
        return isElementDefined(getContentDescriptor(), Module.UI_MODULE_NAMESPACE, "tag-scheme");
    }

    protected boolean isHiddenPropertyDescriptor(PropertyDescriptor pPropertyDescriptor) {
        return isElementDefined(pPropertyDescriptor, Module.UI_MODULE_NAMESPACE, "hidden");
    }

    /**
     * True when a module with that element name exists and its own element name matches, ignoring
     * case.
     */
    private boolean isElementDefined(CanContainModules container, URI pNamespace, String pElementName) {
        Module hiddenElement = container.getModule(pNamespace, pElementName);
        return hiddenElement != null && hiddenElement.getElementName().equalsIgnoreCase(pElementName);
    }

    public ConfiguredAction getSaveAction() {
        return mSaveAction;
    }

    public ConfiguredAction getSaveAndCloseAction() {
        return mSaveAndCloseAction;
    }

    protected ResourceRecorder getResourceRecorder() {
        return mResourceRecorder;
    }

    /**
     * @return The value of {@link #mPropertyEditorSupport}.
     */
    public PropertyEditorSupport getPropertyEditorSupport() {
        return mPropertyEditorSupport;
    }

    /**
     * The root binding lives in mPropertyEditorSupport, so this works from the constructor onward.
     */
    protected CompositeBinding<Object> getRootBinding() {
        return mPropertyEditorSupport.getRootBinding();
    }

    /**
     * A property labelled Headline, for example, gives "Headline:".
     */
    protected String getPropertyTitle(PropertyDescriptor pPropertyDescriptor) {
        return pPropertyDescriptor.getLabel() + ":";
    }

    /**
     * Fires "persisted" with the previous value; JComponent sends no event when the boolean does
     * not change.
     */
    protected void setPersisted(boolean pPersisted) {
        boolean mPersisted = this.mPersisted;
        this.mPersisted = pPersisted;
        firePropertyChange("persisted", mPersisted, pPersisted);
    }

    protected void setTitle(String pTitle) {
        // The old title is read before the assignment inside the call. The new title is trimmed,
        // so "  Weekly digest " becomes "Weekly digest" and whitespace-only text becomes an empty
        // string, not null.
        firePropertyChange("title", mTitle, mTitle = pTitle == null ?
            null :
            pTitle.trim());
    }

    protected void setIcon(Icon pIcon) {
        Icon mIcon = this.mIcon;
        this.mIcon = pIcon;
        firePropertyChange("icon", mIcon, pIcon);
    }

    protected void setChanged(boolean pChanged) {
        boolean mChanged = this.mChanged;
        this.mChanged = pChanged;
        firePropertyChange("changed", mChanged, pChanged);
    }

    protected void setClosing(boolean pClosing) {
        boolean mClosing = this.mClosing;
        this.mClosing = pClosing;
        firePropertyChange(PROPERTY_CLOSING, mClosing, pClosing);
    }

    public boolean isClosing () {
        return mClosing;
    }

    /**
     * Asks the user whether the editor may be closed, offering to save pending changes.
     *
     * @return <code>true</code> if the editor may be closed right away.
     */
    protected boolean askUserIfCanCloseEditor() {
        // Returns true only when the editor may close right away. Answering yes to a save prompt
        // runs save-and-close and returns false, leaving the closing to that action.
        StandardDialogConfiguration dialogConfiguration;
        StandardDialogs.Result dialogResult;

        String contentTitle = getTitle();

        if (contentTitle == null) {
            contentTitle = Application.getInstance().getContext().getResourceMap().getString(
                "com.drasatia.studio.core.editors.EditorsAreaUI.nullTitle",
                mContent.getDescriptor().getLabel());
        }

        contentTitle = StringUtils.abbreviate(contentTitle, DIALOG_CONTENT_TITLE_MAX_LENGTH);

        // Both flags combine the root binding with the external bindings held by the save action.
        boolean modified = getRootBinding().getState().isModification()
            || ((SaveContentAction) mSaveAction).isAnyExternalBindingModified();
        boolean valid = getRootBinding().getState().isValid()
            && !((SaveContentAction) mSaveAction).isAnyExternalBindingInvalid();

        // If at least one of the bindings is modified but
        // all of the bindings are valid.
        if (modified && valid) {
            dialogConfiguration = StandardDialogs.getStandardDialogConfiguration(
                "com.drasatia.studio.core.editors.AbstractContentEditor.closeQueryA",
                null,
                null,
                contentTitle);
            dialogResult = StandardDialogs.showOptionDialog(
                this,
                dialogConfiguration,
                StandardDialogs.Type.YES_NO_CANCEL);
            switch (dialogResult) {
                case ACCEPT:
                    mSaveAndCloseAction.actionPerformed(null);
                    return false;

                case DENY:
                    return true;

                case CANCEL:
                default:
                    return false;
            }
        }

        // No invalid changes that would be lost
        if ((!modified && (!isChanged() || isPersisted())) || valid) {

            // changed but not persisted.
            if (isChanged() && !isPersisted()) {
                // Reached, for example, by new content never saved: initState marked it changed,
                // so with no edits and valid bindings the save prompt still appears.
                dialogConfiguration = StandardDialogs.getStandardDialogConfiguration(
                    "com.drasatia.studio.core.editors.AbstractContentEditor.closeQueryA",
                    null,
                    null,
                    contentTitle);
                dialogResult = StandardDialogs.showOptionDialog(
                    this,
                    dialogConfiguration,
                    StandardDialogs.Type.YES_NO_CANCEL);
                switch (dialogResult) {
                    case ACCEPT:
                        mSaveAndCloseAction.actionPerformed(null);
                        return false;

                    case DENY:
                        return true;

                    case CANCEL:
                    default:
                        return false;
                }
            }

            // not changed at all
            return true;
        }

        // some bindings are invalid and there are unsaved changes
        dialogConfiguration = StandardDialogs.getStandardDialogConfiguration(
            "com.drasatia.studio.core.editors.AbstractContentEditor.closeQueryB",
            null,
            null,
            contentTitle);

        // Reached only when some values are invalid and there are edits, or unsaved new content;
        // the dialog offers only discarding, which returns true, or keeping the editor open.
        dialogResult = StandardDialogs.showOptionDialog(
            this,
            dialogConfiguration,
            StandardDialogs.Type.YES_NO);

        switch (dialogResult) {
            case DENY:
                return true;

            case CANCEL:
            default:
                return false;
        }
    }

    /**
     * Sets the property which is used as title for the content being edited, e.g. Headline for
     * articles.
     *
     * @param pPropertyDescriptor The property to be used as title.
     */
    private void setTitleProperty(PropertyDescriptor pPropertyDescriptor) {
        // Tracks the title property. When the binding's value is a Document, the listener moves
        // from the old document to the new one and updates the title on every edit; any other
        // value is turned into text with String.valueOf.
        AbstractPropertyBinding titleBinding = mPropertyEditorSupport.createPropertyBinding(pPropertyDescriptor);

        final DocumentAdapter documentListener = new DocumentAdapter() {

            @Override
            protected void editHappened(DocumentEvent pEvent) {
                Document document = pEvent.getDocument();
                setTitleFromDocument(document);
            }
        };

        titleBinding.addPropertyChangeListener("value", new PropertyChangeListener () {

            public void propertyChange(PropertyChangeEvent pEvent) {

                Object value = pEvent.getNewValue();
                if (pEvent.getOldValue() instanceof Document) {
                    ((Document) pEvent.getOldValue()).removeDocumentListener(documentListener);
                }

                if (value instanceof Document) {
                    Document document = (Document) value;
                    document.addDocumentListener(documentListener);
                    // Remembered so closed() can detach this document's listeners.
                    mLastDocument = document;
                    setTitleFromDocument(document);
                }
                else {
                    setTitle(value == null ? null : String.valueOf(value));
                }
            }
        });
    }

    /**
     * Set the title according to the document.
     *
     * @param pDocument the document holding the title text.
     */
    private void setTitleFromDocument(Document pDocument) {

        try {
            // Empty text maps to a null title; reading from 0 to the current length stays in
            // range, so BadLocationException is rethrown as an Error.
            String title = pDocument.getText(0, pDocument.getLength());
            setTitle(title.isEmpty() ? null : title);
        }
        catch (BadLocationException e) {
            throw new Error(e);
        }
    }

    /**
     * Creates the lock manager at once when the lock URI is already known. Otherwise it waits for
     * LOCK_URI to change from null to a value, then unregisters itself and creates the manager
     * unless the editor is closing.
     */
    protected void setupLockManager() {
        String locksURI = (String) mContent.getProperty(ContentDescriptorArchetypes.LOCK_URI);
        if (locksURI != null) {
            createLockManager();
            return;
        }

        final String lockURIProperty = ContentDescriptorArchetypes.LOCK_URI.getName();
        mContent.addPropertyChangeListener(lockURIProperty, new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {

                // The lock URI has just appeared.
                if (evt.getOldValue() == null && evt.getNewValue() != null) {
                    mContent.removePropertyChangeListener(lockURIProperty, this);

                    // Just double check that the editor hasn't been closed since the last time we
                    // checked above.
                    if (!isClosing()) {
                        createLockManager();
                    }
                }
            }
        });
    }

    private void createLockManager() {
        // mFieldsBlocker must already exist; the syncer blocks the fields until the manager
        // reports that it is initialized.
        final String locksURI = (String) mContent.getProperty(ContentDescriptorArchetypes.LOCK_URI);
        mLockManager = new LockManager(URI.create(locksURI), getContainer().getEditorTaskService(), ContentStudio.getInstance().getClient());

        LockManagerBindingSyncer syncer = new LockManagerBindingSyncer(mLockManager, mFieldsBlocker);
        syncer.disableBindingsBeforeLockListHasBeenRetrieved();

        // With property locks, every writable property editor except the state editor gets a
        // controller that is labelled by its form label.
        if (!mUseFullLock) {
            for (Map.Entry<PropertyEditorUI, JLabel> editor : getPropertyEditorSupport().getPropertyEditorUIs().entrySet()) {
                PropertyEditorUI propertyEditorUI = editor.getKey();
                if (!propertyEditorUI.getPropertyDescriptor().isReadOnly()) {
                    if (propertyEditorUI instanceof StatePropertyEditorUI) {
                        // Skip registration
                    }
                    else {
                        JLabel label = editor.getValue();
                        registerPropertyLockController(propertyEditorUI.getBinding(), label);
                    }
                }
            }
        }

        // Subclasses add their own lock registrations last, after the property controllers.
        registerLocks(mLockManager);
    }

    protected void registerPropertyLockController(AbstractPropertyBinding pBinding, JLabel pLabel) {
        registerPropertyLockController(pBinding.getPropertyDescriptor().getName(), pBinding, pLabel);
    }

    /**
     * Keyed by pType: the first call creates the controller with this binding, and later calls
     * with the same key only add their label and ignore their binding.
     */
    protected final <T> void registerPropertyLockController(String pType, Binding<T> pBinding, JLabel pLabel) {
        PropertyLockController propertyLockController = mPropertyLockControllers.get(pType);
        if (propertyLockController == null) {
            propertyLockController = new PropertyLockController(mLockManager, pType, pBinding, this, pLabel);
            mPropertyLockControllers.put(pType, propertyLockController);
        }
        else {
            propertyLockController.addLabel(pLabel);
        }
    }

    protected final PropertyLockController getPropertyLockController(String pType) {
        return mPropertyLockControllers.get(pType);
    }

    /**
     * Copies the content-usage external binding value from this editor to the new editor, filtered
     * by getListandInfoxDomainValue. If this editor has no such binding, the new editor's binding,
     * if present, is set to null.
     */
    private void copyExternalBindings(ContentEditor copiedContentEditor) {
        ContentEditor originalEditor = this;

        // Copies content section property from original editor to the copied editor external binding.

        List<Binding<?>> originalExternalBindings = originalEditor.getExternalBindings();
        Object originalDomainValue = null;

        for (Binding<?> externalBinding : originalExternalBindings) {
            if (!(externalBinding instanceof AbstractPropertyBinding)) {
                continue;
            }

            AbstractPropertyBinding abstractPropertyBinding = (AbstractPropertyBinding) externalBinding;

            if (ContentUsageBinding.CONTENT_USAGE.equals(abstractPropertyBinding.getPropertyDescriptor())) {
                originalDomainValue = getListandInfoxDomainValue(abstractPropertyBinding.getDomainValue());
                break;
            }
        }

        List<Binding<?>> externalBindings = copiedContentEditor.getExternalBindings();

        for (Binding<?> externalBinding : externalBindings) {
            if (!(externalBinding instanceof AbstractPropertyBinding)) {
                continue;
            }

            AbstractPropertyBinding abstractPropertyBinding = (AbstractPropertyBinding) externalBinding;

            if (ContentUsageBinding.CONTENT_USAGE.equals(abstractPropertyBinding.getPropertyDescriptor())) {
                abstractPropertyBinding.setDomainValue(originalDomainValue);
                break;
            }
        }
    }

    /**
     * Keeps only URI elements whose text contains the inbox or list pattern followed by a slash
     * and digits, re-created from that text; a value that is not a List yields an empty list.
     */
    private Object getListandInfoxDomainValue(Object domainValue) {

        List<URI> value = new ArrayList<URI>();

        if (domainValue instanceof List) {
            for (Object uri : (List<?>) domainValue) {
                if (uri instanceof URI) {
                    Pattern pattern = Pattern.compile("com\\.escenic\\.(inbox|list)/\\d+");
                    Matcher matcher = pattern.matcher(uri.toString());
                    if (matcher.find()) {
                        value.add(URI.create(uri.toString()));
                    }
                }
            }
        }

        return value;
    }

    /**
     * Called at the end of createLockManager with the new manager.
     */
    protected abstract void registerLocks(LockManager pLockManager);

    /**
     * Returns the manager for locking of content.
     *
     * @return the value of the field.
     */
    public LockManager getLockManager() {
        return mLockManager;
    }

    /**
     * Returns the last focused component which is inside the editor.
     *
     * @return the field value.
     */
    protected Component getLastFocusedComponent() {
        return mLastFocusedComponent;
    }

    /**
     * @return The value of {@link #mApplicationContext}.
     */
    public ApplicationContext getApplicationContext() {
        return mApplicationContext;
    }

    protected SingleDock createRelationsDock(JPanel pContentRelationLists) {
        return new SingleDock("relationsdock", SingleDock.Position.Right, pContentRelationLists,
            mApplication.getToggleRelationsPanelAction(), false);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drasatia.studio.editors.ContentEditor#addExternalBinding(com.drasatia.swing.binding.Binding)
     */
    public void addExternalBinding(Binding<?> pBinding) {
        ((SaveContentAction) mSaveAction).addBinding(pBinding);
    }

    public void removeExternalBinding(Binding<?> pBinding) {
        ((SaveContentAction) mSaveAction).removeBinding(pBinding);
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.editors.ContentEditor#getExternalBindings()
     */
    public List<Binding<?>> getExternalBindings() {
        return ((SaveContentAction) mSaveAction).getExternalBindings();
    }

    /**
     * Creates a footer bar with the current publication and associated actions.
     *
     * @return a {@link JComponent} with the widget ready to be used.
     */
    protected final JComponent createFooterBar() {
        // Footer with a grey top border and 4dlu rows of padding above and below the content row.
        ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        builder.appendRow("4dlu");
        builder.appendRow("f:p");
        builder.appendRow("4dlu");
        builder.nextRow(2);

        PropertyEditorUI statePropertyEditorUI = null;
        ContentDescriptor contentDescriptor = getContent().getDescriptor();
        // When the STATE property's editor is a StatePropertyEditorUI, it receives the save action
        // and root binding and the state footer is built. Otherwise, including when there is no
        // STATE property, the legacy footer is used with a possibly null editor.
        if (contentDescriptor.hasProperty(ContentDescriptorArchetypes.STATE.getName())) {
            PropertyDescriptor statePropertyDescriptor = contentDescriptor.getPropertyDescriptor(ContentDescriptorArchetypes.STATE.getName());
            statePropertyEditorUI = getPropertyEditorSupport().createPropertyEditor(statePropertyDescriptor);
        }
        if (statePropertyEditorUI instanceof StatePropertyEditorUI) {
            ((StatePropertyEditorUI) statePropertyEditorUI).setSaveAction(mSaveAction);
            ((StatePropertyEditorUI) statePropertyEditorUI).setRootBinding(getRootBinding());

            return createFooterBar(builder, (StatePropertyEditorUI) statePropertyEditorUI);
        }
        else {
            return createLegacyFooterBar(builder, statePropertyEditorUI);
        }
    }

    private JComponent createFooterBar(ButtonBarBuilder pBuilder, StatePropertyEditorUI pStatePropertyEditorUI) {
        JLabel stateLabel = getPropertyEditorSupport().getPropertyLabel(pStatePropertyEditorUI);
        // A new JLabel with the same text is added, so the label owned by the property editor
        // support stays where it is.
        stateLabel = new JLabel(stateLabel.getText());

        // Left to right: state label, current state value, stretching glue, subclass buttons, the
        // default state action and the state combo button.
        pBuilder.addRelatedGap();
        pBuilder.addFixedNarrow(stateLabel);
        pBuilder.addRelatedGap();
        pBuilder.addFixedNarrow(pStatePropertyEditorUI.getValueLabel());
        pBuilder.addGlue();

        decorateFooterButtons(pBuilder);

        pBuilder.addRelatedGap();
        pBuilder.addGridded(pStatePropertyEditorUI.getDefaultActionButton());
        pBuilder.addUnrelatedGap();
        pBuilder.addFixed(pStatePropertyEditorUI.getComboButton().getRootComponent());
        pBuilder.addRelatedGap();

        return pBuilder.getPanel();
    }

    /**
     * Shows the publication icon and a read-only link to the publication when the descriptor has
     * one, then glue and subclass buttons. At the right, the state label and editor sit in a
     * right-aligned column at least 30dlu wide.
     */
    protected JComponent createLegacyFooterBar(ButtonBarBuilder pBuilder, PropertyEditorUI pStatePropertyEditorUI) {
        PropertyDescriptor publicationDescriptor = getContentDescriptor().getPropertyDescriptor(
            ContentDescriptorArchetypes.PUBLICATION.getName());
        if (publicationDescriptor != null) {
            AbstractPropertyBinding binding = getPropertyEditorSupport().createPropertyBinding(publicationDescriptor);
            JLabel icon = new JLabel(mResourceMap.getIcon(
                "com.drasatia.studio.core.ContentStudio.statusbar.publicationIcon"));
            ReadOnlyLinkPropertyEditorUI label = new ReadOnlyLinkPropertyEditorUI(binding,
                getResourceRecorder().createChild());
            // Recorded so closed() disposes the link editor with the rest.
            getResourceRecorder().add(label);
            pBuilder.addUnrelatedGap();
            pBuilder.addFixedNarrow(icon);
            pBuilder.addFixedNarrow((JComponent) Box.createHorizontalStrut(icon.getIconTextGap()));
            pBuilder.addFixedNarrow(label.getRootComponent());
        }
        pBuilder.addGlue();

        decorateFooterButtons(pBuilder);

        pBuilder.addUnrelatedGap();

        if (pStatePropertyEditorUI != null) {
            pBuilder.appendColumn("r:max(p;30dlu)");
            JLabel stateLabel = getPropertyEditorSupport().getPropertyLabel(pStatePropertyEditorUI);
            stateLabel.setOpaque(false);
            pBuilder.add(stateLabel);
            pBuilder.nextColumn();
            pBuilder.addRelatedGap();
            pBuilder.addFixed(pStatePropertyEditorUI.getRootComponent());
        }
        return pBuilder.getPanel();
    }

    /**
     * Adds extra buttons to the footer bar; does nothing by default.
     *
     * @param pBuilder the footer bar builder.
     */
    protected void decorateFooterButtons(ButtonBarBuilder pBuilder) {}

    public FieldsBlocker getFieldsBlocker() {
        return mFieldsBlocker;
    }

    /**
     * Each time "persisted" is fired as true, adds a summary reference of the content to the
     * clipboard; nothing is added while the service has no URI.
     */
    private final class AddNewContentToClipboardListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent pEvent) {
            // Identity comparison works because JComponent's boolean firePropertyChange passes
            // Boolean.valueOf results, and Boolean.valueOf(true) is Boolean.TRUE.
            if (pEvent.getNewValue() == Boolean.TRUE) {

                ClipboardUI clipboardUI =
                    mApplication.getContentStudioRootUI().getLeftUI().getClipboardUI();

                URI contentURI = mApplication.getContentService().getContentURI(getContent());
                if (contentURI == null) {
                    return;
                }

                ContentSummary summary = new ContentSummary(getContent(), contentURI);
                clipboardUI.addItem(new ContentSummaryReference(
                    summary));
            }
        }
    }

    protected Content getCopyOfContent() {
        return getCopyOfContent (mContent.getDescriptor());
    }

    /**
     * Builds a duplicate in three steps: sync the content into a fresh instance and write the
     * current edits; clear the lock URI, every metadata property outside the whitelist and the
     * state; then transfer the result into content of pDescriptor.
     */
    protected Content getCopyOfContent(ContentDescriptor pDescriptor) {

        // Create a copy of the edited content.
        Content copy = new Content(mContent.getDescriptor());
        copy.sync(mContent);
        getRootBinding().writeTo(copy);

        // Setting the lock URI to null; do not carry forward locks to the new content!!!
        copy.setProperty(ContentDescriptorArchetypes.LOCK_URI.getName(), null);

        // Copy only part of metadata property group
        ContentDescriptor contentDescriptor = copy.getDescriptor();
        PropertyGroup metadata = contentDescriptor.getPropertyGroup("COM.DRASATIA.METADATA");

        // Set white list of metadata properties which can be copied to the new content
        Set<String> copyMetaContent = new HashSet<String>();

        copyMetaContent.add(ContentDescriptorArchetypes.TAGS.getName());
        copyMetaContent.add(ContentDescriptorArchetypes.AUTHORS.getName());

        // Home section is kept only when the target type has the same publication; duplicating
        // into another publication drops it, while tags, authors, sections and publication are
        // kept.
        if (contentDescriptor.getPublication().equals(pDescriptor.getPublication())) {
            copyMetaContent.add(ContentDescriptorArchetypes.HOME_SECTION.getName());
        }
        copyMetaContent.add(ContentDescriptorArchetypes.SECTIONS.getName());
        copyMetaContent.add(ContentDescriptorArchetypes.PUBLICATION.getName());

        if (metadata != null) {
            for (PropertyDescriptor descriptor : metadata.getPropertyDescriptors()) {
                boolean checkWhiteList = false;
                // Linear membership scan that sets checkWhiteList when the property name is in the
                // whitelist.
                for (String contentName : copyMetaContent) {
                    if (contentName.equals(descriptor.getName())) {
                        checkWhiteList = true;
                    }
                }

                if (!checkWhiteList) {
                    copy.setProperty(descriptor.getName(), null);
                }
            }
        }

        // The state properties are not part of the metadata group and are reset separately.
        if (contentDescriptor.hasProperty(ContentDescriptorArchetypes.STATE)) {
            // Legacy state restarts as "draft", while enterprise state is cleared.
            copy.setProperty(ContentDescriptorArchetypes.STATE, "draft");
        }
        if (contentDescriptor.hasProperty(ContentDescriptorArchetypes.CONTENT_STATE)) {
            copy.setProperty(ContentDescriptorArchetypes.CONTENT_STATE, null);
        }

        // Transfer into content of the pDescriptor type
        Content yetAnotherCopy = new Content(pDescriptor);
        yetAnotherCopy.transfer(copy);

        return yetAnotherCopy;
    }

    /**
     * Duplicates the edited content, including unsaved edits, into a new editor. Its name follows
     * the editor title, and it is enabled only while all bindings are valid and the action has no
     * "executing" value.
     */
    protected class CopyContentAction extends ConfiguredAction {

        CopyContentAction () {
            this("com.drasatia.studio.core.editors.AbstractContentEditor.copyContentAction");
        }

        protected CopyContentAction(String pBaseName) {
            super(pBaseName);
            syncTitle(getTitle());
            AbstractContentEditor.this.addPropertyChangeListener("title", new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent pEvent) {
                    syncTitle((String) pEvent.getNewValue());
                }
            });

            getRootBinding().addBindingListener(new BindingListener<Object>() {

                public void bindingUpdated(BindingEvent<Object> pEvent) {
                    syncEnabledState();
                }
            });

            syncEnabledState();
        }

        /**
         * Abbreviates to 20 characters and doubles each ampersand before building
         * TextWithMnemonic. For example, "Q&A session notes for today" becomes "Q&A session
         * notes..." and then "Q&&A session notes...". A blank title uses the unsaved-content name.
         */
        void syncTitle(String pTitle) {
            if (!StringUtils.isBlank(pTitle)) {
                pTitle = mApplicationContext.getResourceMap().getString("com.drasatia.studio.core.editors.AbstractContentEditor.copyContentAction.name", StringUtils.abbreviate(pTitle, 20).replaceAll("&", "&&"));
            } else {
                pTitle = mApplicationContext.getResourceMap().getString("com.drasatia.studio.core.editors.AbstractContentEditor.copyContentAction.name.unsavedContent");
            }
            ConfigurationUtil.configureAction(this, new TextWithMnemonic(pTitle));
        }

        public final void actionPerformed(ActionEvent pEvent) {
            Content copy = copyContent(pEvent);
            if (copy != null) {
                openEditor(copy);
            }
        }

        void openEditor(Content pCopy) {
            // Opens the copy through the container, then carries the content-usage binding over to
            // the new editor.
            ContentEditor copiedContentEditor = mContainer.open(new ContentResourceAdapter(new ResourceAdapter(null, pCopy)));
            copyExternalBindings(copiedContentEditor);
        }

        /**
         * An ActionEventWithParameter carries the target descriptor; a plain event copies into the
         * same type.
         */
        Content copyContent(final ActionEvent pEvent) {
            Content copy;
            if (pEvent instanceof ActionEventWithParameter) {
                copy = getCopyOfContent((ContentDescriptor) ((ActionEventWithParameter) pEvent).getParameter());
            } else {
                copy = getCopyOfContent();
            }
            return copy;
        }

        private void syncEnabledState() {
            setEnabled(getRootBinding().getState().isValid() && getValue("executing") == null);
        }
    }

    /**
     * Duplicates into the type that metadata names as the default duplicate target for this
     * content's type, resolved once per action. Without such a type, isEnabled reports false.
     */
    public class CopyContentAsAction extends CopyContentAction {

        private ContentDescriptor mContentDescriptor = resolveCopyDescriptor();

        private static final String BASENAME = "com.drasatia.studio.core.editors.AbstractContentEditor.copyContentAsAction";

        public CopyContentAsAction() {
            super(BASENAME);
        }

        ContentDescriptor resolveCopyDescriptor() {
            return mApplication.getMetadata().getDefaultDuplicateContentAsDescriptorFor(getContent().getDescriptor());
        }

        Content copyContent(final ActionEvent pEvent) {
            return getCopyOfContent(mContentDescriptor);
        }

        /**
         * Ignores the editor title: name and tooltip come from the target type's label, or from an
         * empty label when there is no target.
         */
        void syncTitle(String pTitle) {
            String name = mApplication.getContext().getResourceMap().getString(
                BASENAME + ".Action.text",
                mContentDescriptor == null ? "" : mContentDescriptor.getLabel());

            String description = mApplication.getContext().getResourceMap().getString(
                BASENAME + ".Action.shortDescription",
                mContentDescriptor == null ? "" : mContentDescriptor.getLabel());

            putValue(Action.NAME, name);
            putValue(Action.SHORT_DESCRIPTION, description);
        }

        public boolean isEnabled() {
            return mContentDescriptor != null && super.isEnabled();
        }
    }

    /**
     * Saves a copy of the content and opens a new Content editor on it. Override the
     * saveBeforeOpen() method to open the copy without saving it.
     */
    protected class SaveAsAction extends CopyContentAsAction {

        protected SaveAsAction() {
            super();
        }

        @Override
        void openEditor(final Content pCopy) {
            // By default the copy is saved first and the new editor opens on the saved content
            // once the task succeeds; if saving fails, no editor opens.
            if (saveBeforeOpen(pCopy)) {
                final SaveContentTask saveTask = new SaveContentTask(new ContentResourceAdapter(new ResourceAdapter(null, pCopy)), null, getTitle());
                saveTask.addTaskListener(new TaskListener.Adapter<Content, Void>() {

                    @Override
                    public void succeeded(TaskEvent<Content> pEvent) {
                        // open editor on the new content.
                        final ContentEditor newContentEditor = mContainer.open(pEvent.getValue());
                        copyExternalBindings(newContentEditor);
                    }
                });
                saveTask.execute();
            }
            else {
                super.openEditor(pCopy);
            }
        }

        /**
         * Override if required. Decides whether the copy is saved before it is opened.
         *
         * @return Always {@code true} by default.
         */
        boolean saveBeforeOpen(final Content pCopy) {
            return true;
        }

        /**
         * Each call builds a new copy, so two calls return two distinct contents.
         */
        protected Content getContent() {
            return getCopyOfContent();
        }
    }

    /**
     * Same result as getEditedContent; the preview model gets this copy.
     */
    private Content createPreviewContent() {
        // Create a copy of the edited content.
        Content copy = getContent().copy();
        getRootBinding().writeTo(copy);
        return copy;
    }

    /**
     * Sets the content state binding to "published" and, if the save action is then enabled, saves
     * at once; content without a CONTENT_STATE binding is left unchanged.
     */
    protected class PublishAction extends ConfiguredAction {

        public PublishAction() {
            super("com.drasatia.studio.core.editors.AbstractContentEditor.publish");
        }

        public void actionPerformed(ActionEvent pEvent) {
            String propertyName = ContentDescriptorArchetypes.CONTENT_STATE.getName();
            AbstractPropertyBinding binding = getPropertyEditorSupport().getPropertyBinding(propertyName);

            if (binding != null) {
                binding.setValue(toStateValue(binding.getPropertyDescriptor(), "published"));
                if (getSaveAction().isEnabled()) {
                    getSaveAction().actionPerformed(pEvent);
                }
            }
        }

        /**
         * A property typed as a state object gets a new state object; any other type gets the
         * plain string.
         */
        private Object toStateValue(PropertyDescriptor pPropertyDescriptor, String pState) {
            return pPropertyDescriptor.getType().equals(com.drasatia.abdera.vaext.State.class)  ?
                VizAtomExtensionFactory.newState(pState) : pState;
        }
    }

    /**
     * Keeps the fields blocked from the creation of a lock manager until its "initialized"
     * property fires with isInitialized() true, then unblocks them once and stops listening.
     */
    private static class LockManagerBindingSyncer implements PropertyChangeListener {

        private final LockManager mLockManager;
        private final FieldsBlocker mFieldsBlocker;

        private LockManagerBindingSyncer(LockManager pLockManager, FieldsBlocker pFieldsBlocker) {
            mLockManager = pLockManager;
            mFieldsBlocker = pFieldsBlocker;
            mLockManager.addPropertyChangeListener("initialized", this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (mLockManager.isInitialized()) {
                if (mFieldsBlocker.isBlocked()) {
                    mFieldsBlocker.unblock();
                }
                mLockManager.removePropertyChangeListener("initialized", this);
            }
        }

        private void disableBindingsBeforeLockListHasBeenRetrieved() {
            if (!mFieldsBlocker.isBlocked()) {
                mFieldsBlocker.block();
            }
        }
    }

    /**
     * Writes the state map to local storage in the background; failures are logged with the
     * content URI, and the task always returns null.
     */
    private class StoreEditorStateTask extends StudioTask {

        private final Map<String, Object> mStateMap;
        private final String mSessionFileName;

        /**
         * Create a new task.
         *
         * @param pStateMap The editor state to store.
         * @param pSessionFileName The file the state is stored in.
         */
        protected StoreEditorStateTask(Map<String, Object> pStateMap, String pSessionFileName) {
            super("com.drasatia.studio.core.tasks.StoreEditorStateTask", false);
            mStateMap = pStateMap;
            mSessionFileName = pSessionFileName;
        }

        @Override
        protected Object doInBackground() throws Exception {
            try {
                Application.getInstance().getContext().getLocalStorage().save(mStateMap, mSessionFileName);
            }
            catch (Exception e) {
                mLogger.log
                (Level.WARNING,
                    "Unable to store editor state for '" + AbstractContentEditor.this.getContentURI() + "'", e);
            }
            return null;
        }
    }

    /**
     * Restores component state from the session file of this content type; any exception is logged
     * and the editor keeps its current layout.
     */
    @Override
    public void restoreState() {
        try {
            Application.getInstance().getContext().getSessionStorage().restore(this, getSessionFileName());
        }
        catch (Exception e) {
            mLogger.log(Level.WARNING,
                "Unable to restore editor state for '" + getContentURI() + "'", e);
        }
    }

    /**
     * True only when the root binding is not in the edited-valid state, the content is persisted,
     * and no external binding is modified; bindings that are edited but invalid therefore count as
     * no modification.
     */
    protected boolean isNotAnyModification() {
        CompositeBinding<Object> binding = getRootBinding();
        return binding.getState() != BindingState.BOUND_EDITED_VALID && isPersisted() &&
            !((SaveContentAction) getSaveAction()).isAnyExternalBindingModified();
    }

    /**
     * Notifies listeners in registration order on the calling thread.
     */
    protected void fireContentSavedEvent() {
        for (ContentEditorListener listener : mEditorListeners) {
            listener.contentSaved();
        }
    }

    public void addContentEditorListener(ContentEditorListener pContentEditorListener) {
        Validate.notNull(pContentEditorListener, "ContentEditorListener should not be null");
        mEditorListeners.add(pContentEditorListener);
    }

    public void removeContentEditorListener(ContentEditorListener pContentEditorListener) {
        Validate.notNull(pContentEditorListener, "ContentEditorListener should not be null");
        mEditorListeners.remove(pContentEditorListener);
    }

    /**
     * Read-only view backed by the live list, so later additions show through it.
     */
    public List<ContentEditorListener> getContentEditorListeners() {
        return Collections.unmodifiableList(mEditorListeners);
    }

    protected ToggleSideBarAction getToggleAction() {
        return mToggleAction;
    }
}
