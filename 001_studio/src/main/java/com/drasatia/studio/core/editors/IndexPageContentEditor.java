/*
 * Edits index page content: a header with the page name, section name, lock text and display URI;
 * a split pane with the group tree on the left and a right panel; and a footer with publish and
 * save buttons plus a publish-state label. The layout UI and the tree share the layout binding,
 * and a layout selection is passed from that binding to the tree. The publish action is created in
 * initCommands and is then wrapped in a button by initComponents, so initCommands has to run
 * first. Publishing stamps the dates, raises a flag for the duration of a save, and
 * getEditedContent uses that flag to set the content type. Whether this page is the section's
 * active page is fetched in the background from the parent section and stored through
 * setActivePage. That call fires "activePage", which refreshes the publish action and the state
 * label.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.LeftUI;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.locking.LockManager;
import com.drasatia.studio.core.locking.PropertyLockController;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.OverlayIcon;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.StandardDialogs;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The index page content editor is responsible for viewing/editing index page
 * content.
 */
public class IndexPageContentEditor extends AbstractContentEditor {

    @SuppressWarnings("unused")
    private static final String ACTIVE_PAGE = "activePage";

    /**
     * Return value of StandardDialogs.askForInput that counts as confirmation; getCopyOfContent
     * and LayoutChangeAction treat any other value as a cancel.
     */
    private static final int OK_OPTION = 0;

    /**
     * Created in initCommands and wrapped by mPublishButton in initComponents; its enabled state
     * is recomputed only by updatePublishActionState.
     */
    private StudioAction mPublishAction;

    private JButton mPublishButton;

    private JButton mSaveButton;

    private JButton mSaveAndCloseButton;

    /**
     * Shown on the right of the split pane; it gets the tree UI and the layout binding, so it
     * works on the same data as the tree.
     */
    private IndexPageRightPanel mRightPanel;

    /**
     * Edits the INDEX_PAGE property outside the main form; initLayout saves its tree state when a
     * save starts and restores it when the save ends.
     */
    private IndexPagePropertyEditorUI mTreeUI;

    /**
     * Created by createNamePanel and kept in step with the title property; registerLocks also
     * hands it to the lock controller, which sets its icon and tooltip.
     */
    private JLabel mPageNameLabel;

    /**
     * Empty unless another user holds the lock, in which case the lock controller writes the
     * holder's name here.
     */
    private JLabel mLockTextLabel;

    /**
     * Reused by every Save As dialog; getCopyOfContent fills it with a default title before
     * showing it.
     */
    private JTextField mInputField;

    /**
     * Edits the INDEX_PAGE_DESCRIPTOR property; a change to its binding value is forwarded to the
     * tree as a GroupDescriptor.
     */
    private PageLayoutUI mLayoutChangeUI;

    private LayoutChangeAction mChangeLayoutAction;

    /**
     * Parent section link read in initModels; updateActivePage dereferences it, so initModels must
     * run before initState or refreshContent.
     */
    private Link mSectionLink;

    /**
     * Internal property. Useful for publishing actions.
     */
    private boolean mPublishing = false;

    /**
     * Internal property. Useful for publishing actions.
     */
    private boolean mActivePage = false;

    /**
     * Created in initComponents and registered with the toggle action; createSplitPane fills this
     * same instance in place and does not replace it.
     */
    private SideBarSplitPane mSplitPane;

    /**
     * Icon, text and caption of the publish state, placed in the footer by createLegacyFooterBar
     * and refreshed by updateState.
     */
    private JLabel mStateIcon;

    private JLabel mStateText;

    private JLabel mStateLabel;

    /**
     * Creates a new index page content editor.
     * 
     * @param pContent
     *            the content to edit
     * @param pContainer
     *            the workspace that hosts the content editor
     */
    public IndexPageContentEditor(Content pContent,
            ContentEditorContainer pContainer) {
        super(pContent, pContainer, true);
        SwingHelper.initialize(this);
    }

    @Override
    protected void registerLocks(LockManager pLockManager) {
        // The three registrations cover the tree, the right panel and the layout binding; the
        // controller for the layout binding shows its feedback on the header labels.
        mTreeUI.registerLocks();
        mRightPanel.registerLocks(pLockManager);
        // Validate.notNull rejects a null lock text label with an exception, so the header
        // (createNamePanel) must be built before locks are registered.
        new IndexPageLockController(this, pLockManager,
                (Binding<Object>) mLayoutChangeUI.getBinding(), mPageNameLabel,
                mLockTextLabel);
    }

    @Override
    protected PropertyEditorSupport createPropertyEditorSupport(
            ResourceRecorder pResourceRecorder) {
        return new PropertyEditorSupport(getContent(),
                getTitleProperty(), pResourceRecorder,
                getContainer().getPropertyEditorFactory()) {
            // Left empty so that the title editor gets no extra styling.
            @Override
            protected void styleTitlePropertyEditorUI(
                    PropertyEditorUI pTitlePropertyEditorUI) {
                // No styling; the title is shown in the header.
            }
        };
    }

    @Override
    public void activated() {
        super.activated();
        // The cast requires the content to carry a PARENT property that is a Link.
        Link sectionOfIndexPage = (Link)getContent().getProperty(
                ContentDescriptorArchetypes.PARENT);

        // The section is loaded on the secondary task service, so activation does not wait for it;
        // the loaded section is then shown in the left UI's section panel.
        new GetContentTask<Void>(sectionOfIndexPage.getHref(),
                sectionOfIndexPage.getTitle()) {
            @Override
            protected void succeeded(Content pResult) {
                super.succeeded(pResult);
                LeftUI leftUI = ContentStudio.getInstance()
                        .getContentStudioRootUI().getLeftUI();
                leftUI.getSectionSplitPanelUI().setSection(pResult);
            }
        }.execute(ContentStudio.getInstance().getSecondaryTaskService());

    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // The section may have chosen a different active page since the last load, so the active
        // flag is fetched again after each refresh.
        updateActivePage();
    }

    private void updateActivePage() {
        // Reloads the parent section and compares its ACTIVE_INDEX_PAGE URI with this content's
        // handle URI. For example, equal URIs give setActivePage(true), which fires "activePage"
        // and updates the publish action and the state label.
        new GetContentTask<Void>(mSectionLink.getHref(), null) {

            @Override
            protected void succeeded(Content pSectionContent) {
                URI activePageURI = (URI)pSectionContent.getProperty(
                        ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
                // Requires the section to have an ACTIVE_INDEX_PAGE value and the edited content
                // to be a ContentResourceAdapter.
                boolean activePage = activePageURI.equals(((ContentResourceAdapter)IndexPageContentEditor.this.getContent()).getHandle().getURI());
                setActivePage(activePage);
            }
        }.execute(Application.getInstance().getContext().getTaskService(
                "secondary"));
    }

    @Override
    public void refreshRelatedContent() {
        super.refreshRelatedContent();

        // Refresh the groups also (a group might have been deleted).
        if (isPersisted() && getContentURI() != null) {
            // Groups are reloaded only for saved content that has a URI, because an unsaved page
            // has nothing to reload from.
            mTreeUI.refresh();
        }
    }

    @Override
    public void initCommands() {
        super.initCommands();

        // Create the publish action.
        mPublishAction = new StudioAction(
                "com.drasatia.studio.core.editors.IndexPageContentEditor.publishNow") {
            @Override
            public void actionPerformed(ActionEvent pEvent) {
                // Delegates to publish, which drives the ordinary save action with the publishing
                // flag raised.
                publish(pEvent);
            }
        };

        SwingHelper.bindAction(mPublishAction, this, new int[] { 1 });

        // Configure the duplicate as content action so that the copy has no
        // type.
        getActionMap().put(
                "duplicateAsContent",
                new AbstractContentEditor.SaveAsAction() {

                    @Override
                    Content copyContent(ActionEvent pEvent) {
                        Content copyOfContent = getCopyOfContent();
                        if (copyOfContent != null) {
                            copyOfContent.setProperty(ContentDescriptorArchetypes.TYPE,
                                    null);
                        }
                        return copyOfContent;
                    }

                });
    }

    public void publish(ActionEvent pEvent) {
        // Publishing makes the page active from now on and removes any expiry date before the save
        // writes these values.
        getContent().setProperty(ContentDescriptorArchetypes.ACTIVATE_DATE,
                new Date());
        getContent().setProperty(ContentDescriptorArchetypes.EXPIRE_DATE, null);

        // While this flag is set, getEditedContent stamps TYPE "frontpage" and
        // isNotAnyModification returns false.
        mPublishing = true;

        try {

            // The flag covers only the span of this call; the finally block resets it even if the
            // save throws.
            getSaveAction().actionPerformed(pEvent);

        } finally {

            // Take care not to leave this state.
            mPublishing = false;
        }

    }

    @Override
    public void initComponents() {
        super.initComponents();

        // The layout UI binds to the INDEX_PAGE_DESCRIPTOR descriptor looked up on the content
        // descriptor.
        mLayoutChangeUI = new PageLayoutUI(getPropertyEditorSupport().createPropertyBinding(
                getContentDescriptor().getPropertyDescriptor(
                        ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getName())));

        mInputField = ComponentFactory.getInstance().createTextField(null);
        // mPublishAction must already exist here; otherwise the button would be built around a
        // null action.
        mPublishButton = new JButton(mPublishAction);
        mPublishButton.setRequestFocusEnabled(false);
        mSaveButton = new JButton(getSaveAction());
        mSaveButton.setRequestFocusEnabled(false);
        mSaveAndCloseButton = new JButton(getSaveAndCloseAction());
        // Save-and-close starts disabled; its enabled state is left to the action from here on.
        mSaveAndCloseButton.setEnabled(false);
        mSaveAndCloseButton.setRequestFocusEnabled(false);
        mSaveAndCloseButton.setEnabled(false);

        // The group editor gets its own UI instead of living in the main form
        // panel.
        AbstractPropertyBinding indexPageBinding = getPropertyEditorSupport().createPropertyBinding(
                getContent().getDescriptor().getPropertyDescriptor(
                        ContentDescriptorArchetypes.INDEX_PAGE.getName()));
        // The property editor factory must return an IndexPagePropertyEditorUI for INDEX_PAGE, or
        // this cast throws.
        mTreeUI = (IndexPagePropertyEditorUI)getPropertyEditorSupport().createPropertyEditor(
                indexPageBinding);
        // Gives the tree a back reference to this editor.
        mTreeUI.setContentEditor(this);

        // Use the content's display ID as editor ID once the content is
        // persisted.
        if (isPersisted()) {
            updateEditorId();
        } else {
            // For unsaved content, the editor ID is set on the first change of "persisted" to
            // TRUE. The listener then removes itself, so this happens only once.
            addPropertyChangeListener("persisted", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pEvent) {
                    if (pEvent.getNewValue() == Boolean.TRUE) {
                        removePropertyChangeListener("persisted", this);
                        updateEditorId();
                    }
                }
            });
        }

        // The panel on the right side of the tree.
        mRightPanel = new IndexPageRightPanel(this,
                mTreeUI, mLayoutChangeUI.getBinding());

        mSplitPane = new SideBarSplitPane(getToggleAction());

        // Registers the pane with the toggle action, which is later shown as the header's toggle
        // button and bound under "resize".
        getToggleAction().addSideBarSpiltPane(mSplitPane);

        // Uses the inherited mResourceMap, unlike getResourceMap, which returns the application
        // context's map.
        mStateLabel = new JLabel(mResourceMap.getString(
                "com.drasatia.studio.core.editors.IndexPageContentEditor.state.label"));

        mStateIcon = new JLabel();
        mStateText = new JLabel();
    }

    private ResourceMap getResourceMap() {
        // Returns the application-wide resource map; every key passed to it in this class is
        // written out in full.
        return Application.getInstance().getContext().getResourceMap();
    }

    private void updateEditorId() {
        // DISPLAY_ID must be a String, or the cast throws.
        mTreeUI.setEditorId((String)getContent().getProperty(
                ContentDescriptorArchetypes.DISPLAY_ID));
    }

    /**
     * Creates the layout for this editor.
     */
    public void initLayout() {
        super.initLayout();

        if (isPreviewable()) {
            // When a preview is available, the editor tab gets this editor's own label.
            mEditorButton.setText(mResourceMap.getString(
                    "com.drasatia.studio.core.editors.IndexPageContentEditor.editorTab.text"));
        }

        // Listens for the save action's "executing" property. True saves the tree state and
        // anything else restores it, so the tree's state is carried across the save.
        getSaveAction().addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent pEvent) {
                if ("executing".equals(pEvent.getPropertyName())) {
                    if (Boolean.TRUE.equals(pEvent.getNewValue())) {
                        mTreeUI.saveTreeState();
                    } else {
                        mTreeUI.restoreTreeState();
                    }
                }
            }
        });

        // Put the tree and the right panel into the split pane.
        mSplitPane = createSplitPane();

        // Binds the "resize" key to the same toggle action that drives the split pane.
        getActionMap().put("resize", getToggleAction());
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation sets the content <code>type</code> property to
     * <code>frontpage</code> when publishing, and to
     * <code>frontpageDraft</code> when this is the active page.
     */
    public Content getEditedContent() {
        // For example, while publishing TYPE becomes "frontpage". When not publishing but this is
        // the active page, TYPE becomes "frontpageDraft". Otherwise TYPE is left as the super call
        // returned it.
        Content editedContent = super.getEditedContent();

        if (mPublishing) {
            editedContent.setProperty(ContentDescriptorArchetypes.TYPE, "frontpage");
        } else if (mActivePage) {
            editedContent.setProperty(ContentDescriptorArchetypes.TYPE, "frontpageDraft");
        }

        return editedContent;
    }

    private JPanel createNamePanel() {

        PropertyDescriptor titleProperty = getTitleProperty();

        // Falls back to NAME when the descriptor has no title property, so the header always has a
        // property to show.
        if (titleProperty == null) {

            // Fall back to the name property.
            titleProperty = ContentDescriptorArchetypes.NAME;
        }

        // The value is cast to String and may be null, which gives an empty label.
        final String name = (String)getContent().getProperty(
                titleProperty);

        mPageNameLabel = new JLabel(name, JLabel.LEFT);
        // Scales the default font, so for example a 12-point font becomes 21 points.
        final float fontSize = mPageNameLabel.getFont().getSize() * 1.75f;
        mPageNameLabel.setFont(mPageNameLabel.getFont().deriveFont(fontSize));
        mPageNameLabel.setName("com.drasatia.studio.core.editors.IndexPageContentEditor.pageNameLabel");
        // Reading SECTION_ICON loads the nested controller class, whose static block pulls the
        // icons from the application resource map.
        mPageNameLabel.setIcon(IndexPageLockController.SECTION_ICON);

        // Sync the name label with the title property.
        getContent().addPropertyChangeListener(titleProperty.getName(),
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        // The listener stays registered on the content for the content's lifetime.
                        mPageNameLabel.setText((String)pEvent.getNewValue());
                    }
                });

        final Link parent = (Link)getContent().getProperty(
                ContentDescriptorArchetypes.PARENT.getName());

        // The section name text is built from a resource pattern filled with the parent link's
        // title.
        final JLabel sectionNameLabel = new JLabel(
                getResourceMap().getString(
                                "com.drasatia.studio.core.editors.IndexPageContentEditor.sectionNameLabel.text",
                                parent.getTitle()));
        mLockTextLabel = new JLabel();
        // Lay out the labels in a row, aligned on their baseline.
        FlowLayout flow = new FlowLayout(FlowLayout.LEADING, 0, 0);
        flow.setAlignOnBaseline(true);
        final JPanel panel = new JPanel(flow);

        panel.add(mPageNameLabel);
        // Converts 5 horizontal dialog units into pixels based on the panel's font, so the spacing
        // grows with the font size.
        panel.add(Box.createHorizontalStrut(Sizes.dialogUnitXAsPixel(5, panel)));
        panel.add(sectionNameLabel);
        panel.add(Box.createHorizontalStrut(Sizes.dialogUnitXAsPixel(5, panel)));
        panel.add(mLockTextLabel);

        return panel;
    }

    private JPanel createURIPanel() {

        // One column that fills and grows, with default size.
        final PanelBuilder builder = new PanelBuilder(new FormLayout(
                "f:d:g"));

        final FieldEditorFactory factory = new FieldEditorFactory(
                getPropertyEditorSupport(),
                new IndexPageFieldEditorConfiguration(), getResourceRecorder());

        // Only the DISPLAY_URI descriptor is placed, with an empty second list; the configuration
        // strips labels and borders from it.
        factory.populatePanelWithPropertyDescriptors(Arrays.asList(getContentDescriptor().getPropertyDescriptor(
                ContentDescriptorArchetypes.DISPLAY_URI.getName())),
                Collections.emptyList(), builder);

        return builder.getPanel();
    }

    private JButton createToggleButton(Action pToggleAction) {
        // A transparent, non-focusable button with 4 pixels of padding, so clicking it does not
        // take focus from the form.
        JButton toggleButton = ComponentFactory.getInstance().createButton(
                pToggleAction);
        toggleButton.setOpaque(false);
        toggleButton.setFocusable(false);
        toggleButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return toggleButton;
    }

    /**
     * Creates a panel to use as a header component for this editor.
     * 
     * @param pToggleAction
     *            the action to use for the toggle button
     * @return the newly created panel
     */
    private JPanel createHeaderPanel(Action pToggleAction) {

        final JPanel namePanel = createNamePanel();
        final JPanel uriPanel = createURIPanel();
        final JButton toggleButton = createToggleButton(pToggleAction);

        // Two columns (left-aligned and growing; right-aligned at preferred size) and two rows
        // separated by a 3dlu gap.
        final JPanel headerPanel = new JPanel(new FormLayout("l:d:g, r:p",
                "p, 3dlu, p"));
        // A 1-pixel gray line at the bottom separates the header from the editor body, inside the
        // standard 4dlu padding.
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                Borders.DLU4_BORDER));

        final CellConstraints cc = new CellConstraints();
        // Top row: name panel and the tree's view-cycle button. Bottom row: URI panel and the
        // toggle button.
        headerPanel.add(namePanel, cc.xy(1, 1));
        headerPanel.add(mTreeUI.getViewCycleButton(), cc.xy(2, 1));
        headerPanel.add(uriPanel, cc.xy(1, 3));
        headerPanel.add(toggleButton, cc.xy(2, 3));

        return headerPanel;
    }

    private SideBarSplitPane createSplitPane() {

        // Place the tree and the right panel side by side.
        mRightPanel.setMinimumSize(new Dimension(300, 0));
        // initLayout and getEditor both call this method; each call sets the same two children on
        // the same pane.
        mSplitPane.setLeftComponent(mTreeUI.getRootComponent());
        mSplitPane.setRightComponent(mRightPanel);

        return mSplitPane;
    }

    protected void decorateFooterButtons(ButtonBarBuilder pBuilder) {
        // Gridded buttons get equal widths, in the order publish, save, save-and-close.
        pBuilder.addGriddedButtons(new JButton[] { 
                                    mPublishButton,
                                    mSaveButton,
                                    mSaveAndCloseButton });
    }

    /**
     * Attach listeners and set up relationships between UI components in this
     * editor.
     * 
     * @see com.drasatia.studio.core.editors.AbstractContentEditor#initListeners()
     */
    public void initListeners() {
        super.initListeners();

        // The root binding's read-only state gates both the layout change and publishing.
        getRootBinding().addPropertyChangeListener("readOnly",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        updateChangeLayoutState();
                        updatePublishActionState();
                    }
                });

        // Monitor the binding state for the entire form.
        getRootBinding().addBindingListener(new BindingListener<Object>() {

            @SuppressWarnings("unchecked")
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                BindingState newState = pEvent.getNewState();
                // For example, BOUND_EDITED_VALID or BOUND_EDITED_INVALID gives true. Any other
                // state gives false, which clears the left UI's edit marker.
                boolean edited = newState == BindingState.BOUND_EDITED_VALID
                        || newState == BindingState.BOUND_EDITED_INVALID;
                ContentStudio.getInstance().getContentStudioRootUI().getLeftUI().getSectionSplitPanelUI().setEditHappened(
                        edited);
            }
        });

        // Publishing is allowed whenever saving is, so the publish action follows the save
        // button's enabled state.
        mSaveButton.addPropertyChangeListener("enabled",
                new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent pEvent) {
                        updatePublishActionState();
                    }
                });

        // Fired by setActivePage; this is the only path by which the fetched active flag reaches
        // the UI.
        addPropertyChangeListener("activePage", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent pEvent) {
                updatePublishActionState();
                updateState();
            }
        });

        // TYPE decides between published and draft states, so a change to it refreshes the publish
        // action and the state label.
        getContent().addPropertyChangeListener(ContentDescriptorArchetypes.TYPE.getName(), new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pEvent) {
				updatePublishActionState();
	            updateState();
			}
        });
        
        // The selection listener is attached only while the layout binding is bound. It is added
        // on a transition out of UNBOUND and removed on entering UNBOUND, so a single transition
        // pair never leaves it attached twice.
        mLayoutChangeUI.getBinding().addBindingListener(
                new BindingListener<Object>() {
                    final PropertyChangeListener mSelectionListener = new PropertyChangeListener() {

                        public void propertyChange(PropertyChangeEvent pEvent) {
                            // Ignore changes while events are ignored or saving is in progress.
                            if (!getRootBinding().isIgnoreEvents()
                                    && getSaveAction().getValue("executing") == null) {
                                GroupDescriptor selection = (GroupDescriptor)pEvent.getNewValue();
                                // Switches the tree to the chosen layout's group descriptor.
                                mTreeUI.setGroupDescriptor(selection);
                            }
                        }
                    };

                    public void bindingUpdated(BindingEvent<Object> pEvent) {

                        // Check the UNBOUND state.
                        if (pEvent.getOldState() == BindingState.UNBOUND
                                && pEvent.getNewState() != BindingState.UNBOUND) {
                            mLayoutChangeUI.getBinding().addPropertyChangeListener(
                                    "value", mSelectionListener);
                        } else if (pEvent.getNewState() == BindingState.UNBOUND) {
                            mLayoutChangeUI.getBinding().removePropertyChangeListener(
                                    "value", mSelectionListener);
                        }
                    };
                });

        // A non-empty set of read-only tree areas disables the layout change, as does a read-only
        // right panel.
        mTreeUI.getBinding().addPropertyChangeListener("readOnlyAreas",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        updateChangeLayoutState();
                    };
                });
        
        mRightPanel.getBinding().addPropertyChangeListener("readOnly",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        updateChangeLayoutState();
                    };
                });
        
        // Action used to change the layout.
        mChangeLayoutAction = new LayoutChangeAction();

        // Update the state of the change layout action UI.
        mLayoutChangeUI.getBinding().addPropertyChangeListener("readOnly",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pEvent) {
                        updateChangeLayoutState();
                    }
                });

        // Bind the action.
        getActionMap().put("changeLayout", mChangeLayoutAction);
    }

    private void updatePublishActionState() {
        // Read-only forces publish off. Otherwise, for example, an active page whose TYPE is not a
        // draft and whose save button is disabled gives false || (false || false), so publishing
        // is disabled. A non-active page, a draft, or unsaved edits each enable it.
        if (getRootBinding().isReadOnly()) {
            mPublishAction.setEnabled(false);
        } else {
            mPublishAction.setEnabled((mSaveButton.isEnabled()) || (!mActivePage || isDraftIndexPage()));
        }
    }

    @SuppressWarnings("unchecked")
    private void updateChangeLayoutState() {

        // Any one of the four read-only sources disables both the action and the layout UI.
        boolean readOnly = mLayoutChangeUI.getBinding().isReadOnly()
                || getRootBinding().isReadOnly() 
                || !mTreeUI.getBinding().getReadOnlyAreas().isEmpty()
                || mRightPanel.getBinding().isReadOnly();

        mChangeLayoutAction.setEnabled(!readOnly);
        mLayoutChangeUI.setEnabled(!readOnly);
    }

    private void updateState() {
        String state = getState();
        // For example, the state "draft-published" reads the keys "…state.draft-published.text"
        // and "…state.draft-published.icon".
        String key = "com.drasatia.studio.core.editors.IndexPageContentEditor.state." + state;
        mStateText.setText(mResourceMap.getString(key + ".text"));
        mStateIcon.setIcon(mResourceMap.getIcon(key + ".icon"));        
    }

    private String getState() {
        // Active with TYPE "frontpageDraft" gives "draft-published". Active otherwise gives
        // "published". Not active gives "draft", which is also what shows until the first fetch
        // completes.
        if (mActivePage) {
            if (isDraftIndexPage()) {
                return "draft-published";
            } else {
                return "published";
            }
        } else {
            return "draft";
        }
    }

    /**
     * Initializing the bindings for this UI graph.
     * 
     * @see com.drasatia.studio.core.editors.AbstractContentEditor#initModels()
     */
    public void initModels() {
        super.initModels();
        
        // Captured once at model setup; later changes to the PARENT property are not reflected in
        // this link.
        mSectionLink = (Link)getContent().getProperty(ContentDescriptorArchetypes.PARENT);
    }

    /**
     * Update the state of components in this editor.
     */
    public void initState() {
        super.initState();

        // These run with mActivePage still false; the background fetch below corrects them through
        // setActivePage when it finishes.
        updatePublishActionState();
        updateChangeLayoutState();
        updateState();

        // Expand all nodes of the tree.
        mTreeUI.expandAll();

        // Get the active page.
        updateActivePage();
    }

    /**
     * Answers the title for this content editor. Unless they are equal, the
     * section title and the index page name are combined.
     */
    public String getTitle() {
        String title = super.getTitle();

        if (title == null) {
            // A null title is replaced by a resource text, so the equals check below never runs on
            // null.
            title = getResourceMap().getString(
                    "com.drasatia.studio.core.editors.IndexPageContentEditor.nullTitle");
        }

        // For example, title "Home" with parent "News" is formatted through the title pattern as
        // ("News", "Home"). A title equal to the parent title is returned alone.
        String parentTitle = ((Link)getContent().getProperty(
                ContentDescriptorArchetypes.PARENT)).getTitle();

        // Don't print both the same.
        if (title.equals(parentTitle)) {
            return title;
        } else {
            return getResourceMap().getString(
                    "com.drasatia.studio.core.editors.IndexPageContentEditor.title",
                    parentTitle, title);
        }
    }

    /**
     * Asks the user for a new content title in order to perform a Save As
     * operation for this editor content.
     * 
     * @return a piece of content which is a duplicate of the current content
     */
    protected Content getCopyOfContent() {
        final Content copy = super.getCopyOfContent();

        // A null copy from the super call means the user cancelled, and the cancel is passed on.
        if (copy == null) {

            // The copy action was cancelled.
            return null;
        }

        // Ask for a new title if the content has a title property.
        if (getTitleProperty() != null) {
            final String titlePropertyLabel = getTitleProperty().getLabel();

            // Set default input value.
            String oldTitle = getString("copyContent.newTitleOfContent",
                    getTitle());
            mInputField.setText(oldTitle);

            // Ask for a new name.
            Object[] createMessage = new Object[] { titlePropertyLabel };
            Object[] createTitle = new Object[] { titlePropertyLabel };
            Object newTitle = null;

            int clickOk = StandardDialogs.askForInput(
                    "com.drasatia.studio.core.editors.IndexPageContentEditor.copyContent",
                    ContentStudio.getInstance().getMainFrame(), mInputField, createTitle, createMessage);

            // Any result other than OK leaves newTitle null and cancels the copy. OK with an empty
            // field still gives an empty string, which is accepted.
            if (clickOk == OK_OPTION) {
                newTitle = mInputField.getText();
            }

            if (newTitle == null) {

                // The user cancelled the Save As operation.
                return null;
            }

            // Set the new title.
            copy.setProperty(getTitleProperty(), newTitle);

        }

        // Index pages must keep a correct section reference.
        String parentPropertyName = ContentDescriptorArchetypes.PARENT.getName();
        // PARENT and TYPE are copied from the original, so the copy belongs to the same section.
        // The duplicate-as-content action clears TYPE afterwards.
        copy.setProperty(parentPropertyName,
                getContent().getProperty(parentPropertyName));

        copy.setProperty(ContentDescriptorArchetypes.TYPE,
                getContent().getProperty(ContentDescriptorArchetypes.TYPE));

        return copy;
    }

    private String getString(String pResourceKey, Object... pArgs) {
        // Prefixes the short key with this class's resource namespace and formats it with the
        // given arguments.
        return getResourceMap().getString(
                "com.drasatia.studio.core.editors.IndexPageContentEditor."
                        + pResourceKey, pArgs);
    }

    /**
     * Answers the tree UI that is used in this editor.
     * 
     * @return the tree UI
     */
    public IndexPagePropertyEditorUI getTreeUI() {
        return mTreeUI;
    }

    /**
     * Answers the layout change UI that is used in this editor.
     * 
     * @return the layout change UI
     */
    public PageLayoutUI getLayoutChangeUI() {
        return mLayoutChangeUI;
    }

    /**
     * Action to change the layout for the index page.
     */
    @SuppressWarnings("serial")
    private class LayoutChangeAction extends ConfiguredAction {

        public LayoutChangeAction() {
            super("");
        }

        public void actionPerformed(ActionEvent e) {
            // Shows the layout UI in a dialog. OK pushes its selection into the binding, which the
            // selection listener then forwards to the tree. Any other result resets the UI to the
            // binding's value.
            int selectedOption = StandardDialogs.askForInput(
                    "com.drasatia.studio.core.editors.IndexPageContentEditor.LayoutChangeAction.dialog",
                    ContentStudio.getInstance().getMainFrame(),
                    mLayoutChangeUI.getRootComponent(), null, null);

            if (selectedOption == OK_OPTION) {
                mLayoutChangeUI.updateBinding();
            } else {
                mLayoutChangeUI.reset();
            }
        }
    }

    /**
     * The field editor configuration used with index pages.
     */
    private class IndexPageFieldEditorConfiguration implements
            FieldEditorConfiguration {

        public boolean exclude(PropertyDescriptor pPropertyDescriptor) {
            // Excludes INDEX_PAGE, NAME and INDEX_PAGE_DESCRIPTOR. The tree edits INDEX_PAGE and
            // the layout UI edits INDEX_PAGE_DESCRIPTOR.
            return (ContentDescriptorArchetypes.INDEX_PAGE
                    .getName().equals(pPropertyDescriptor.getName()))
                    || (ContentDescriptorArchetypes.NAME
                            .getName().equals(pPropertyDescriptor.getName()))
                            || ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR
                                    .getName().equals(
                                            pPropertyDescriptor.getName());
        }

        public boolean includeLabels(PropertyDescriptor pPropertyDescriptor) {
            // No field gets a label; the header shows bare editors.
            return false;
        }

        public JComponent decorate(PropertyEditorUI pPropertyEditorUI) {
            final JComponent component = pPropertyEditorUI.getRootComponent();

            // Keep the component free of borders.
            component.setBorder(Borders.EMPTY_BORDER);
            // Any border set later is replaced with the empty border. Setting the same border
            // instance again fires no further "border" change, so this does not loop.
            component.addPropertyChangeListener("border",
                    new PropertyChangeListener() {

                        public void propertyChange(PropertyChangeEvent pEvent) {
                            component.setBorder(Borders.EMPTY_BORDER);
                        }
                    });

            return component;
        }

        public boolean isReadOnly(PropertyDescriptor pPropertyDescriptor) {
            // The configuration never marks a field read-only; locking and bindings decide that
            // instead.
            return false;
        }

    }

    /**
     * The lock controller used with index pages.
     */
    private static class IndexPageLockController extends
            PropertyLockController {

        /**
         * getTypeForProperty maps every property to this type, so the page is locked as one unit.
         */
        private static final String FULL_LOCK_TYPE = "FULL";

        private static final Icon SECTION_ICON;

        private static final Icon SECTION_WARNING_ICON;

        private static final Icon SECTION_LOCKED_ICON;

        private static final Icon SECTION_LOCKED_OTHER_ICON;

        private static final Icon LOCK_ICON_NORMAL;

        private final JLabel mLockTextLabel;

        static {

            // Initialize the content editor icons.
            ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
            // Loaded once when the class is initialized, which requires the Application instance
            // to exist. The inherited warning and our-lock icons are overlaid on this section
            // icon.
            SECTION_ICON = resourceMap.getIcon("com.drasatia.studio.core.editors.IndexPageContentEditor.pageNameLabel.icon");
            LOCK_ICON_NORMAL = resourceMap.getIcon("com.drasatia.studio.core.locking.lockOtherIconNormal");

            // Warning icon for editors with binding state conflict.
            SECTION_WARNING_ICON = new OverlayIcon(SECTION_ICON, LOCK_WARNING_ICON);

            // Icon for editors with the lock held by us.
            SECTION_LOCKED_ICON = new OverlayIcon(SECTION_ICON, LOCKED_OUR_ICON);

            // Icon for editors with the lock held by someone else.
            SECTION_LOCKED_OTHER_ICON = LOCK_ICON_NORMAL;
        }

        IndexPageLockController(IndexPageContentEditor pIndexPageContentEditor,
                LockManager pLockManager, Binding<Object> pBinding,
                JLabel pLockLabel, JLabel pLockTextLabel) {

            // The lock label passed on here is the page name label, which receives the icon and
            // tooltip feedback.
            super(pLockManager, FULL_LOCK_TYPE, pBinding,
                    pIndexPageContentEditor, pLockLabel);

            Validate.notNull(pLockTextLabel, "must specify a lock text label");
            mLockTextLabel = pLockTextLabel;

        }

        protected void provideUIFeedback(String pOwnerName) {
            Icon icon;
            String toolTipText;
            String text;
            // LockedOther shows a conflict warning if the binding is modified, and otherwise the
            // holder's name. LockedOur shows the locked icon. Any other state shows a warning only
            // if modified while no lock is being acquired.
            switch (mState) {

            case LockedOther:

                // The lock is held by someone else.
                if (mBinding.getState().isModification()) {
                    icon = SECTION_WARNING_ICON;
                    toolTipText = getString("com.drasatia.studio.core.locking.conflict");
                    text = null;

                } else {

                    // Let the user know who holds the lock.
                    icon = SECTION_LOCKED_OTHER_ICON;
                    toolTipText = null;
                    // The text follows the section name in the header row, so its first character
                    // is lowercased.
                    text = StringUtils.uncapitalize(getString(
                            "com.drasatia.studio.core.locking.lockedByOther",
                            pOwnerName));
                }
                break;

            case LockedOur:

                // Provide an icon feedback. Any binding state modification
                // is irrelevant in this case.
                icon = SECTION_LOCKED_ICON;
                toolTipText = null;
                text = null;
                break;

            default:

                // Provide a warning feedback if the binding is modified while
                // the lock is not being acquired. Otherwise, show the plain
                // icon.
                if (mBinding.getState().isModification() && !isAquiring()) {
                    icon = SECTION_WARNING_ICON;
                    toolTipText = getString("com.drasatia.studio.core.locking.conflict");
                    text = null;
                } else {
                    icon = SECTION_ICON;
                    toolTipText = null;
                    text = null;
                }
                break;
            }

            // Update the UI.
            provideUIFeedback(icon, toolTipText);
            mLockTextLabel.setText(text);
        }

        protected String getTypeForProperty(PropertyDescriptor pProperty) {
            return FULL_LOCK_TYPE;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * The name of a session file for an index page editor is built from the
     * content URI path, with colons and slashes replaced by underscores.
     */
    protected String getSessionFileName() {
        // The regex replaces colons, slashes and backslashes, so for example a path "/a:b\c"
        // becomes "_a_b_c" before it fills the resource pattern.
        return mApplication.getContext().getResourceMap().getString(
                "com.drasatia.studio.core.session.file.editor.index.page",
                mApplication.getContentService().getContentURI(getContent()).getPath().replaceAll(
                        "[:/\\\\]", "_"));
    }

    /**
     * Setting this property is supposed to be used internally in this class
     * only.
     * 
     * @param pActivePage
     *            whether this index page is the active page of its section
     */
    public void setActivePage(boolean pActivePage) {
        boolean mActivePage_ = mActivePage;
        mActivePage = pActivePage;
        // Listeners for "activePage" set up in initListeners recompute the publish action and the
        // state label.
        firePropertyChange("activePage", mActivePage_, pActivePage);
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isNotAnyModification() {
        // While publishing this returns false, so the editor does not report itself as unmodified
        // even when nothing was edited.
        return !mPublishing && super.isNotAnyModification();
    }

    private boolean isDraftIndexPage() {
        Content content = getContent();
        String poolType = (String)content.getProperty(ContentDescriptorArchetypes.TYPE);
        // The match ignores case; a null TYPE gives false.
        return "frontpageDraft".equalsIgnoreCase(poolType);
    }
    
    @Override
    protected JComponent getHeaderComponent() {
        // Each call builds new header labels and reassigns mPageNameLabel and mLockTextLabel.
        return createHeaderPanel(getToggleAction());
    }

    @Override
    protected JComponent getFooterComponent() {
        return createFooterBar();
    }

    @Override
    protected JComponent createLegacyFooterBar(ButtonBarBuilder pBuilder,
            PropertyEditorUI pStatePropertyEditorUI) {
        pBuilder.addUnrelatedGap();
        // Inserts the state caption, icon and text, separated by gaps, before the super call adds
        // the rest of the footer.
        pBuilder.addFixedNarrow(mStateLabel);
        pBuilder.addRelatedGap();
        pBuilder.addFixedNarrow(mStateIcon);
        pBuilder.addRelatedGap();
        pBuilder.addFixedNarrow(mStateText);
        pBuilder.addUnrelatedGap();
        
        return super.createLegacyFooterBar(pBuilder, pStatePropertyEditorUI);
    }

    @Override
    protected JComponent getEditor() {
        // Returns the same split pane instance that initComponents created.
        return createSplitPane();
    }

}
