/*
 * Builds the standard editing window for one content item: a tabbed pane of field editors on the
 * left, a collapsible side bar on the right, a tool bar above and save buttons below. The init
 * methods depend on each other's fields. initModels creates the section, tag and image bindings
 * only when the content descriptor calls for them, and initComponents builds sub editors only for
 * the bindings that exist. initLayout then places those sub editors and looks up the image editor
 * that registerLocks later connects to the lock manager. Once the content is persisted, a
 * background task fetches links with the more-info relation and adds one browser panel per
 * distinct URI to the side bar; each save navigates those panels again. A nested tabbed pane
 * stores its preferred size as session state, and a nested callback gives the tag editor its
 * schemes, a semantic analyzer, the root binding and the content.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.binding.SpecializedMapPropertyBinding;
import com.drasatia.studio.core.editors.metadata.MetadataUI;
import com.drasatia.studio.core.editors.related.RelatedContentUI;
import com.drasatia.studio.core.editors.section.SectionUI;
import com.drasatia.studio.core.editors.tag.TagListPropertyBinding;
import com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI;
import com.drasatia.studio.core.editors.web.SizeHandler;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.semantic.SemanticAnalyzerFactory;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.ContentEditorListener;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.semantic.SemanticAnalyzer;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.panel.DraggableSplitPaneUI;
import com.drasatia.swing.panel.PlainTabbedPaneUI;
import com.drasatia.swing.panel.collapsible.CollapsiblePanelContainer;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.session.PropertySupport;

/**
 * The default content editor.
 */
public final class DefaultContentEditor extends AbstractContentEditor {

    /**
     * The tool bar.
     */
    private ToolBarUI mToolBarUI;

    /**
     * The splitter between the tab pane and the side bar.
     */
    private SideBarSplitPane mSplitPane;

    /**
     * The tabbed pane with the various PropertyGroupPanels.
     */
    private JTabbedPane mTabbedPane;

    /**
     * The side bar with the metadata panel.
     */
    private CollapsiblePanelContainer mSideBar;

    /**
     * The section sub editor.
     */
    private SectionUI mSectionUI;
    /**
     * Tag editor shown in the side bar; stays null unless initModels created a tag binding, and
     * registerLocks and initLayout skip it when null.
     */
    private TagListPropertyEditorUI mTagListPropertyEditorUI;

    /**
     * The metadata sub editor.
     */
    private MetadataUI mPropertyPanel;

    /**
     * The save button.
     */
    private JButton mSaveButton;

    /**
     * The save and close button.
     */
    private JButton mSaveAndCloseButton;

    /**
     * The defined button bar.
     */
    private JComponent mFooterBar;

    /**
     * The sections binding (if any)
     */
    private SpecializedMapPropertyBinding mSectionsBinding;
    /**
     * Home section binding, created only together with mSectionsBinding and handled by the same
     * section panel.
     */
    private AbstractPropertyBinding mHomeSectionBinding;
    /**
     * Local home sections binding; null exactly when mSectionsBinding is null.
     */
    private SpecializedMapPropertyBinding mLocalHomeSectionsBinding;
    /**
     * Tag binding; created only when the descriptor has a tags property and at least one tag
     * scheme exists.
     */
    private TagListPropertyBinding mTagBinding;
    /**
     * Tag schemes found in initModels and also handed to the tag editor through the callback; null
     * if the descriptor has no tags property.
     */
    private List<String> mTagSchemes;

    /**
     * Binding for the binary property of image content; null for any other content.
     */
    private ImagePropertyBinding mImagePropertyBinding;
    /**
     * Image editor looked up in initLayout; used by registerLocks and by the tab change listener.
     */
    private ImagePropertyEditorUI mImagePropertyEditorUI;

    /**
     * Collection of more information collapsible browser components.
     */
    private final Map<URI, BrowserComponent> mMoreInfoPanels = new LinkedHashMap<URI, BrowserComponent>();

    /**
     * The relation which identifies more info links.
     */
    private static
    final String MORE_INFO_RELATION = "http://www.vizrt.com/types/relation/more-info";

    /**
     * Constructor.
     * 
     * @param pContent the content to edit.
     * @param pContentEditorContainer the parent container.
     */
    public DefaultContentEditor(Content pContent,
                                ContentEditorContainer pContentEditorContainer) {
        super(pContent, pContentEditorContainer);
        SwingHelper.initialize(this);
    }

    /**
     * Register the locks for this application.
     * 
     * @param pLockManager the lock manager.
     */
    protected void registerLocks(LockManager pLockManager) {
        // Each block runs only if the matching sub editor was built in initComponents; a null
        // field means the descriptor lacked that property, so no lock is registered for it.
        if (mTagListPropertyEditorUI != null) {
            registerPropertyLockController(mTagListPropertyEditorUI.getBinding(),
                                           mTagListPropertyEditorUI.getLockLabel());
        }
        if (mSectionUI != null) {
            // All four section bindings share the section panel's single lock label, so a lock on
            // any of them shows in the same place.
            registerPropertyLockController(mSectionsBinding, mSectionUI.getLockLabel());
            registerPropertyLockController(mHomeSectionBinding, mSectionUI.getLockLabel());
            registerPropertyLockController(mLocalHomeSectionsBinding,
                                           mSectionUI.getLockLabel());
            registerPropertyLockController(mSectionUI.getContentUsageBinding(),
                                           mSectionUI.getLockLabel());
        }
        if (mImagePropertyEditorUI != null) {
            // The image editor is assigned in initLayout, so this step has an effect only when
            // initLayout has already run.
            mImagePropertyEditorUI.getOpenExternalEditorAction().setLockManager(pLockManager);
        }
        if (mPropertyPanel != null) {
            // The metadata panel supplies its own map from binding to lock label, and each pair is
            // registered on its own.
            for (Map.Entry<AbstractPropertyBinding, JLabel> entry : mPropertyPanel.getLockLabels().entrySet()) {
                registerPropertyLockController(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void registerPropertyLockController(AbstractPropertyBinding pBinding,
                                                  JLabel pLockLabel) {
        // Only delegates, so the behavior is the inherited one.
        super.registerPropertyLockController(pBinding, pLockLabel);
    }

    /**
     * Initialize the models.
     */
    public void initModels() {
        super.initModels();
        ContentDescriptor contentDescriptor = getContentDescriptor();
        // The home and local home section bindings are created only together with the sections
        // binding, so all three are set or all are null; initComponents tests only
        // mSectionsBinding.
        if (contentDescriptor.hasProperty(ContentDescriptorArchetypes.SECTIONS)) {
            mSectionsBinding = (SpecializedMapPropertyBinding) getPropertyEditorSupport().createPropertyBinding(ContentDescriptorArchetypes.SECTIONS);
            mHomeSectionBinding = getPropertyEditorSupport().createPropertyBinding(ContentDescriptorArchetypes.HOME_SECTION);
            mLocalHomeSectionsBinding = (SpecializedMapPropertyBinding) getPropertyEditorSupport().createPropertyBinding(ContentDescriptorArchetypes.LOCAL_HOME_SECTIONS);
        }
        if (contentDescriptor.hasProperty(ContentDescriptorArchetypes.TAGS)) {
            // With an empty scheme list no tag binding is made, so no tag editor appears even
            // though the descriptor has a tags property.
            mTagSchemes = getTagSchemes();
            if (!mTagSchemes.isEmpty()) {
                mTagBinding = (TagListPropertyBinding) getPropertyEditorSupport().createPropertyBinding(ContentDescriptorArchetypes.TAGS);
            }
        }
        // For image content the binary property gets its own binding, added to the root binding
        // alongside the other bindings of this editor.
        if (ContentEditorFactory.isImageContent(getContent())) {
            mImagePropertyBinding = new ImagePropertyBinding(contentDescriptor,
                                                             getContentDescriptor().getBinaryProperty(),
                                                             getContent());
            getRootBinding().addBinding(mImagePropertyBinding);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void initCommands() {
        super.initCommands();
        // Adds the publish action after the commands set up by the base class.
        SwingHelper.bindAction(new PublishAction(), this, new int[]{1});
    }

    /**
     * Creates the required child components.
     */
    public void initComponents() {
        super.initComponents();
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        ResourceRecorder resourceRecorder = getResourceRecorder();
        // the tabbed pane
        mTabbedPane = new TabbedPane();
        // The tab look uses ACTIVE_TAB_BACKGROUND, the same color later given to each tab's
        // container and viewport so they match.
        mTabbedPane.setUI(new PlainTabbedPaneUI(ACTIVE_TAB_BACKGROUND,
                                                UIManager.getColor("Panel.background"),
                                                Color.GRAY));
        // the side bar
        mSideBar = new CollapsiblePanelContainer(false);
        // Sub components built here are added to the resource recorder, and sub editors also
        // receive a child recorder of their own.
        resourceRecorder.add(mSideBar);
        mSideBar.getRootComponent().setName("SideBar");
        // the split pane
        mSplitPane = new SideBarSplitPane(getToggleAction());
        // The same toggle action is given to the split pane, registered with it and passed to the
        // tool bar, which links all three.
        getToggleAction().addSideBarSpiltPane(mSplitPane);
        // the tool bar
        mToolBarUI = new ToolBarUI(this,
                                   getToggleAction(),
                                   resourceRecorder.createChild());
        resourceRecorder.add(mToolBarUI);
        // the section
        if (mSectionsBinding != null) {
            // Built only when initModels created the sections binding, so the home and local home
            // bindings passed here are non-null as well.
            mSectionUI = new SectionUI(mSectionsBinding,
                                       mHomeSectionBinding,
                                       mLocalHomeSectionsBinding,
                                       this,
                                       resourceRecorder.createChild());
            resourceRecorder.add(mSectionUI);
        }
        if (mTagBinding != null) {
            // Built only when tag schemes exist; the callback exposes this editor's schemes, root
            // binding and content to the tag editor.
            mTagListPropertyEditorUI = new TagListPropertyEditorUI(mTagBinding,
                                                                   resourceRecorder.createChild(),
                                                                   new TagListPropertyEditorUICallback());
            resourceRecorder.add(mTagListPropertyEditorUI);
        }
        // the metadata
        PropertyGroup metadataPropertyGroup = getContent().getDescriptor().getPropertyGroup("COM.DRASATIA.METADATA");
        mPropertyPanel = new MetadataUI(metadataPropertyGroup,
                                        this,
                                        resourceRecorder.createChild());
        // the save button
        mSaveButton = componentFactory.createButton(getSaveAction());
        // Buttons do not take focus when clicked, so focus stays in the field being edited.
        mSaveButton.setRequestFocusEnabled(false);
        // the save and close button
        mSaveAndCloseButton = componentFactory.createButton(getSaveAndCloseAction());
        mSaveAndCloseButton.setRequestFocusEnabled(false);
        // the footer bar
        mFooterBar = createFooterBar();
    }

    /**
     * Initialize the listeners.
     */
    public void initListeners() {
        super.initListeners();
        // A new, unsaved item has no stored links yet, so loading waits for a change of the
        // persisted property; initMoreInfoPanels checks isPersisted again, so a change to false
        // starts nothing.
        if (!isPersisted()) {
            addPropertyChangeListener("persisted",
                                      new PropertyChangeListener() {
                                          public
                                          void propertyChange(PropertyChangeEvent pEvent) {
                                              initMoreInfoPanels();
                                          }
                                      });
        }
        // After each save the existing browsers reload their URIs; links added or removed later do
        // not change which panels exist.
        addContentEditorListener(new ContentEditorListener() {
            public void contentSaved() {
                refreshMoreInfoPanels();
            }
        });
    }

    /**
     * Adds the initial components to this frame.
     */
    public void initLayout() {
        super.initLayout();
        // When a preview exists, the editor button gets its tab text from the resource map.
        if (isPreviewable()) {
            mEditorButton.setText(mResourceMap.getString("com.drasatia.studio.core.editors.DefaultContentEditor"
                                                         + ".editorTab.text"));
        }
        // add editors for property groups
        List<PropertyGroup> propertyGroups = getContentDescriptor().getPropertyGroups();
        // The configuration does not treat gallery properties as related, matching the filter in
        // getContentSummaryListPropertyDescriptors, which also leaves galleries out of the related
        // content panel.
        FieldEditorConfiguration configuration = new FieldEditorFactory.DefaultFieldEditorConfiguration() {
            protected boolean
            isRelatedPropertyDescriptor(PropertyDescriptor pPropertyDescriptor) {
                return super.isRelatedPropertyDescriptor(pPropertyDescriptor) && !(PropertyEditorSupport.isGallery(pPropertyDescriptor));
            }
        };
        FieldEditorsEditorPanel firstFieldEditorsEditorPanel = null;
        for (PropertyGroup propertyGroup : propertyGroups) {
            // Metadata and tag scheme groups get no tab; metadata is shown in the side bar
            // instead.
            if (!("COM.DRASATIA.METADATA".equals(propertyGroup.getName())
                  || "COM.DRASATIA.TAGSCHEME".equals(propertyGroup.getName()))) {
                FieldEditorsEditorPanel fieldEditorsEditorPanel = new FieldEditorsEditorPanel(propertyGroup,
                                                                                              this,
                                                                                              configuration);
                // The first panel built is kept so that its minimum width can set the tabbed
                // pane's minimum width after the loop.
                if (firstFieldEditorsEditorPanel == null) {
                    firstFieldEditorsEditorPanel = fieldEditorsEditorPanel;
                }
                // Each tab is a collapsible container that holds the scrolled field editors and,
                // when any apply, a related content panel.
                CollapsiblePanelContainer fieldEditorsContainer = new CollapsiblePanelContainer();
                getResourceRecorder().add(fieldEditorsContainer);
                fieldEditorsContainer.getRootComponent().setName("WrapperPanel-"
                                                                 + propertyGroup.getName());
                fieldEditorsContainer.getRootComponent().setBackground(ACTIVE_TAB_BACKGROUND);
                JScrollPane scrollPane = SwingHelper.scroll(fieldEditorsEditorPanel);
                scrollPane.getViewport().setBackground(ACTIVE_TAB_BACKGROUND);
                scrollPane.setName("ScrollPane");
                fieldEditorsContainer.addComponent(scrollPane);
                // see if we should include any relation field editors
                List<PropertyDescriptor> relationPropertyDescriptors = getContentSummaryListPropertyDescriptors(propertyGroup);
                if (!relationPropertyDescriptors.isEmpty()) {
                    RelatedContentUI related = new RelatedContentUI(relationPropertyDescriptors,
                                                                    this,
                                                                    getResourceRecorder().createChild());
                    getResourceRecorder().add(related);
                    ContentStudio studio = ContentStudio.getInstance();
                    // The related panel is tied to the studio's shared related dock panel and to
                    // its toggle action.
                    fieldEditorsContainer.addCollapsiblePanel(related.getRootComponent(),
                                                              mResourceMap.getString("com.drasatia.studio.core.editors.related.RelatedContentUI.title"),
                                                              null,
                                                              true,
                                                              false,
                                                              studio.getRelatedDockPanel(),
                                                              studio.getToggleRelationsPanelAction());
                }
                addTabWithAutoActivateHandler(mTabbedPane,
                                              propertyGroup.getLabel(),
                                              fieldEditorsContainer.getRootComponent());
            }
        }
        // The image editor is taken from the property editor support by the binding's property
        // name and may be null if no editor was made for it.
        if (mImagePropertyBinding != null) {
            String imagePropertyName = mImagePropertyBinding.getPropertyDescriptor().getName();
            mImagePropertyEditorUI = (ImagePropertyEditorUI) getPropertyEditorSupport().getPropertyEditorUI(imagePropertyName);
            if (mImagePropertyEditorUI != null) {
                mTabbedPane.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent pEvent) {
                        // The image editor's enabled state is synced on tab switches only when
                        // there is more than one tab.
                        if (mTabbedPane.getTabCount() > 1) {
                            mImagePropertyEditorUI.syncEditorEnabledState();
                        }
                    }
                });
            }
        }
        // A one-pixel gray line on the top edge only; the side bar scroll pane and the split
        // divider get the same line, so the top edges line up.
        mTabbedPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        mTabbedPane.setOpaque(true);
        // set the content
        if (mSectionUI != null) {
            mSideBar.addCollapsiblePanel(mSectionUI.getRootComponent(),
                                         mResourceMap.getString("com.drasatia.studio.core.editors.section.SectionUI"
                                                                + ".title"),
                                         mSectionUI.getLockLabel(),
                                         false, false);
        }
        if (mTagListPropertyEditorUI != null) {
            mSideBar.addCollapsiblePanel(mTagListPropertyEditorUI.getRootComponent(),
                                         mResourceMap.getString("com.drasatia.studio.core.editors.tag.TagListPropertyEditorUI"
                                                                + ".title"),
                                         mTagListPropertyEditorUI.getLockLabel(),
                                         false, false);
        }
        // Metadata is added in every case, so the side bar always has a first component for the
        // border reset that follows.
        mSideBar.addCollapsiblePanel(mPropertyPanel.getRootComponent(),
                                     mResourceMap.getString("com.drasatia.studio.core.editors.metadata.MetadataUI"
                                                            + ".title"),
                                     null, false, false);
        // set the border of the first panel
        ((JComponent) mSideBar.getRootComponent().getComponent(0)).setBorder(Borders.EMPTY_BORDER);
        // The side bar scrolls only vertically, and the vertical bar is always shown so the width
        // does not change when panels grow.
        JScrollPane scrollPane = SwingHelper.scroll(mSideBar.getRootComponent());
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setName("ScrollPanel");
        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        // override the UI of the divider
        mSplitPane.setUI(new DraggableSplitPaneUI(Color.GRAY,
                                                  Color.LIGHT_GRAY) {
            // The divider keeps its default border inside a compound border with a gray top line,
            // matching the tabbed pane and the side bar.
            protected void installDefaults() {
                super.installDefaults();
                divider.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                                                                                                     Color.GRAY),
                                                                     divider.getBorder()));
            }
        });
        // The minimum width is the first group panel's minimum width, or 0 when every group was
        // skipped; a minimum height of 0 puts no limit on vertical shrinking.
        mTabbedPane.setMinimumSize(new Dimension(firstFieldEditorsEditorPanel == null
                                                  ? 0
                                                  : firstFieldEditorsEditorPanel.getRootComponent().getMinimumSize().width,
                                                  0));
        // The side bar's minimum width is its preferred width at this point, before any more-info
        // panels are added, so the divider cannot narrow it below that.
        scrollPane.setMinimumSize(new Dimension(scrollPane.getPreferredSize().width, 0));
        mSplitPane.setLeftComponent(mTabbedPane);
        mSplitPane.setRightComponent(scrollPane);
    }

    /**
     * Decorate the footer buttons.
     * 
     * @param pButtonBarBuilder the builder to use.
     */
    protected void decorateFooterButtons(ButtonBarBuilder pButtonBarBuilder) {
        // only display the save and close button if the content type has no content state
        if (!getContentDescriptor().hasProperty(ContentDescriptorArchetypes.CONTENT_STATE)) {
            // Example: a descriptor with a content state property shows only Save; without one the
            // bar reads Save and Close, a related gap, then Save.
            pButtonBarBuilder.addGridded(mSaveAndCloseButton);
            pButtonBarBuilder.addRelatedGap();
        }
        pButtonBarBuilder.addGridded(mSaveButton);
    }

    /**
     * @return the Sections sub editor.
     */
    public final SectionUI getSectionUI() {
        return mSectionUI;
    }

    /**
     * Get a list of all property descriptors for a property group which may
     * include relations.
     * 
     * @param pPropertyGroup the property group to scan.
     * 
     * @return a list of property descriptors.
     */
    private List<PropertyDescriptor> getContentSummaryListPropertyDescriptors(PropertyGroup pPropertyGroup) {
        List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor pd : pPropertyGroup.getPropertyDescriptors()) {
            // Keeps list properties whose elements are content summaries, unless hidden or a
            // gallery, in the order the group lists them.
            if (isContentSummaryList(pd) && !isHiddenPropertyDescriptor(pd)
                && !PropertyEditorSupport.isGallery(pd)) {
                list.add(pd);
            }
        }
        return list;
    }

    /**
     * Restores the state and loads the more info panels.
     */
    @Override
    public void initState() {
        super.initState();
        // Runs after the base state restore; for an unsaved item this does nothing, and the
        // persisted listener starts the load later.
        initMoreInfoPanels();
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent getEditor() {
        return mSplitPane;
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent getFooterComponent() {
        return mFooterBar;
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent getHeaderComponent() {
        // Requires initComponents to have built the tool bar first.
        return mToolBarUI.getRootComponent();
    }

    /**
     * Initialize any 3rd party more information panels that should be displayed
     * in the side bar of the editor.
     */
    private void initMoreInfoPanels() {
        if (isPersisted()) {
            // The lookup runs on the application's "secondary" task service, off the event thread,
            // and its results are handled in the task's succeeded method.
            new LoadMoreInfoPanelsTask().execute(Application.getInstance().getContext().getTaskService("secondary"));
        }
    }

    /**
     * Notify this frame that something provoked the related content to be
     * refreshed.
     */
    public void refreshRelatedContent() {
        super.refreshRelatedContent();
        // Only editors of content summary lists are refreshed; other property editors are left as
        // they are.
        for (PropertyEditorUI editorUI : getPropertyEditorSupport().getPropertyEditorUIs().keySet()) {
            if (editorUI instanceof AbstractContentSummaryListPropertyEditorUI) {
                AbstractContentSummaryListPropertyEditorUI resultEditor = (AbstractContentSummaryListPropertyEditorUI) editorUI;
                resultEditor.refresh();
            }
        }
        if (mSectionUI != null) {
            mSectionUI.refresh();
        }
    }

    /**
     * Notify this frame that something provoked the more info panels to be
     * refreshed.
     */
    public void refreshMoreInfoPanels() {
        // The linked map iterates in the order the panels were first added.
        for (Map.Entry<URI, BrowserComponent> entry : mMoreInfoPanels.entrySet()) {
            entry.getValue().navigate(entry.getKey());
        }
    }

    /**
     * Is this PropertyDescriptor a list of content summaries
     * 
     * @param pPropertyDescriptor the propertyDescriptor.
     * 
     * @return true if this property descriptor is list with content summaries.
     */
    private static boolean
    isContentSummaryList(PropertyDescriptor pPropertyDescriptor) {
        // True only for list descriptors whose element type is exactly ContentSummary, since
        // equals is used and a subtype does not match.
        return pPropertyDescriptor instanceof ListPropertyDescriptor
               && ((ListPropertyDescriptor) pPropertyDescriptor).getElementDescriptor().getType().equals(ContentSummary.class);
    }

    /**
     * Implements the {@link PropertySupport} interface which will create a Map
     * with the Tab Pane's preferred size which can be restored.
     */
    private static class TabbedPane extends JTabbedPane implements PropertySupport {

        /**
         * The name used for the mapping of the actual preferred size.
         */
        private static final String PREFERRED_SIZE = "preferredSize";

        /**
         * Constructor.
         */
        public TabbedPane() {
            setName("TabbedPane");
        }

        /**
         * Create a mapping of values.
         * 
         * @param pComponent the component to consult.
         * 
         * @return a Map with the current preferred size.
         */
        public Object getSessionState(Component pComponent) {
            // Only a preferred size that was set explicitly is saved; otherwise an empty map is
            // stored.
            if (isPreferredSizeSet()) {
                return Collections.singletonMap(PREFERRED_SIZE, getPreferredSize());
            }
            return Collections.emptyMap();
        }

        /**
         * Assign back the persisted preferred size.
         * 
         * @param pComponent the component to populate.
         * @param pState the mapping of the persisted preferred size.
         */
        @SuppressWarnings("unchecked")
        public void setSessionState(Component pComponent, Object pState) {
            // Assumes the state is a map built by getSessionState; an empty map yields null, and
            // setPreferredSize(null) returns the pane to its computed size.
            Map<String, Object> map = (Map<String, Object>) pState;
            Dimension size = (Dimension) map.get(PREFERRED_SIZE);
            setPreferredSize(size);
        }
    }

    /**
     * Loads additional information associated with the specified content.
     */
    private class LoadMoreInfoPanelsTask extends AbstractContentTask<List<Link>, Void> {

        /**
         * Constructor.
         */
        public LoadMoreInfoPanelsTask() {
            super("com.drasatia.studio.core.editors.DefaultContentEditor" + ".LoadMoreInfoPanelsTask");
        }

        /**
         * Extract all links with the more info relation.
         * 
         * @return a list of those links.
         */
        protected List<Link> doInBackground() throws Exception {
            ResourceHandle handle = getResourceHandle();
            // Without a resource handle there is nothing to query; null tells succeeded to add no
            // panels.
            if (handle == null) {
                return null;
            }
            DrasatiaContentService service = getContentService();
            return service.getLinksWithRelation(handle, MORE_INFO_RELATION);
        }

        /**
         * Creates collapsible panels for each more info link.
         */
        protected void succeeded(List<Link> pLinks) {
            super.succeeded(pLinks);
            if (pLinks == null) {
                return;
            }
            // Saved session state is read once and used to restore the state of each new panel in
            // the side bar.
            Map<String, Object> stateMap = getStateMap();
            for (Link link : pLinks) {
                URI uri = getURI(link);
                // Duplicates are found after placeholder substitution; the first link with a given
                // URI keeps its panel and later ones are only logged, which also keeps a repeated
                // load from adding panels twice.
                if (mMoreInfoPanels.containsKey(uri)) {
                    mLogger.log(Level.WARNING,
                                "ignoring duplicate uri to create more "
                                + "info panel. " + uri.toString());
                } else {
                    // create a browser component
                    BrowserComponent browser = BrowserComponentSpi.createSpiBrowserComponent();
                    // Each browser is recorded with the resource recorder and kept in
                    // mMoreInfoPanels so that later saves can navigate it again.
                    getResourceRecorder().add(browser);
                    mMoreInfoPanels.put(uri, browser);
                    browser.navigate(uri);
                    // SizeHandler wraps the browser with a Dimension of height 320, and the side
                    // bar panel is titled with the link's title.
                    JPanel panel = SizeHandler.wrap(browser,
                                                    "viewport",
                                                    new Dimension(-1, 320));
                    mSideBar.addCollapsiblePanel(panel,
                                                 link.getTitle(),
                                                 null,
                                                 false, false);
                    mSideBar.restoreState(panel, stateMap);
                }
            }
        }

        /**
         * Replaces the language and locale placeholders in the link's URI.
         * 
         * @param pLink the link to extract information of.
         * 
         * @return the URI.
         */
        private URI getURI(Link pLink) {
            // Example: with default locale en_US, an href ending in
            // ?lang=%7Blanguage%7D&loc=%7Blocale%7D becomes ?lang=en&loc=en_US; the placeholders
            // are matched in their percent-encoded form.
            URI uri = pLink.getHref();
            String tmp = uri.toString();
            tmp = StringUtils.replace(tmp,
                                      "%7Blanguage%7D",
                                      Locale.getDefault().getLanguage());
            tmp = StringUtils.replace(tmp,
                                      "%7Blocale%7D",
                                      Locale.getDefault().toString());
            // URI.create throws IllegalArgumentException if the substituted text is not a valid
            // URI.
            return URI.create(tmp);
        }
    }

    /**
     * Callback for tag list property editor.
     */
    private class TagListPropertyEditorUICallback implements TagListPropertyEditorUI.Callback {

        /**
         * The semantic analyzer for the content descriptor.
         */
        private final SemanticAnalyzer mSemanticAnalyzer = SemanticAnalyzerFactory.createSemanticAnalyzer(getContentDescriptor());

        /**
         * {@inheritDoc}
         */
        public List<String> getTagSchemes() {
            // Returns the list chosen in initModels; it is non-empty whenever the tag editor
            // exists, since that editor is built only then.
            return mTagSchemes;
        }

        /**
         * {@inheritDoc}
         */
        public SemanticAnalyzer getSemanticAnalyzer() {
            return mSemanticAnalyzer;
        }

        /**
         * {@inheritDoc}
         */
        public CompositeBinding<Object> getRootBinding() {
            // Qualified with the outer instance because an unqualified call from this method would
            // call the callback's own getRootBinding, and the same holds for getContent below.
            return DefaultContentEditor.this.getRootBinding();
        }

        /**
         * {@inheritDoc}
         */
        public Content getContent() {
            return DefaultContentEditor.this.getContent();
        }

    }

}
