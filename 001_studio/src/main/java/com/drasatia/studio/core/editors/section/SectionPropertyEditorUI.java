/*
 * Edits one section entry of a publication as a single form row: title, section inbox, section
 * list, home-section marker and a status button that shows either a delete icon or a live icon.
 * The section's content is loaded asynchronously through GetSectionTask, and its arrival fires
 * "sectionContent", which passes the content to the inbox and list sub-editors and refreshes the
 * row. setValueFromBinding derives the shared flags (owner publication, home section, live) from
 * the bindings and the loaded content, and setComponentState and isRemovable read them. The
 * mIgnoreEvents flag stops the shared binding listener from re-running while this row writes the
 * home-section binding itself. The init methods depend on each other: initCommands must precede
 * initComponents, and initModels and initComponents must precede initListeners and initLayout.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.common.util.Observable;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.dnd.DefaultTransferHandler;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.net.URI;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskService;

/**
 * Also acts as an Observable: listeners registered here receive "selected", "hover",
 * "sectionContent" and "sectionRemoved" events from mChangeSupport.
 */
public class SectionPropertyEditorUI implements PropertyEditorUI, Observable {

    /**
     * Application-wide resource map; every key used here is RESOURCE_PREFIX followed by a short
     * suffix.
     */
    private static final ResourceMap RESOURCE_MAP =
        Application.getInstance().getContext().getResourceMap();
    private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.editors.section.SectionPropertyEditorUI.";

    /**
     * The section content load in loadSectionContent runs on the task service registered under the
     * name "secondary".
     */
    private final TaskService mTaskService = Application.getInstance().getContext().
        getTaskService("secondary");

    /**
     * Tooltip shown only while the status button displays a delete icon; otherwise it is set to an
     * empty string.
     */
    private static final String DELETE_TOOL_TIP = RESOURCE_MAP.getString(RESOURCE_PREFIX + "remove.text");
    /**
     * Property name used both for the root panel's mouse hover listener and for the hover event
     * fired through mChangeSupport.
     */
    private static final String HOVER_PROPERTY = "hover";

    private static final Icon HOME_SECTION_ICON = getIcon("homeSection.icon");
    private static final Icon HOME_SECTION_SELECTED_ICON = getIcon("homeSection.selected.icon");
    private static final Icon DELETE_SECTION_ICON = getIcon("deleteButton.icon");
    private static final Icon DELETE_SECTION_SELECTED_ICON = getIcon("deleteButton.selected.icon");
    private static final Icon BLANK_ICON = RESOURCE_MAP.getIcon(RESOURCE_PREFIX + "blankIcon");
    private static final Icon LIVE_ICON = RESOURCE_MAP.getIcon(RESOURCE_PREFIX + "live.Icon");
    /**
     * Read once from the look and feel when the class loads, so a later look-and-feel change does
     * not update it.
     */
    private static Color LABEL_FOREGROUND = UIManager.getColor("Label.foreground");
    private static Color LABEL_SELECTED_FOREGROUND = Color.white;
    
    /**
     * Not checked by Validate, but the constructor dereferences it for the undo manager context,
     * so a null value fails there.
     */
    private final AbstractPropertyBinding mHomeSectionBinding;
  
    private final AbstractPropertyBinding mSectionBinding;
    private final AbstractPropertyBinding mContentUsageBinding;
    /**
     * Captured once from the section binding at construction; later changes to that binding do not
     * replace this link.
     */
    private final Link mSectionLink;
    /**
     * Null until GetSectionTask succeeds; code that reads content properties checks for null or
     * runs only after the "sectionContent" event.
     */
    private Content mSectionContent;

    private JPanel mRootPanel;
    private JLabel mSectionTitleLabel;
    private SectionInboxUI mSectionInbox;
    private SectionListUI mSectionList;
    private JLabel mHomeSectionLabel;
    private JButton mStatusButton;
    private Action mDeleteAction;
    /**
     * Carries this row's publication so a drag started on one row can be checked against the
     * publication of the target row.
     */
    public final HomeSectionDataFlavor mDataFlavor;
    private final DefaultUndoManager mUndoManager;
    private PropertyChangeListener mBindingValueListener;
    private Link mPublicationForSection;
    private final Link mOwnerPublication;
    /**
     * mSelected and mHover are assigned inside the firePropertyChange calls that announce them, so
     * listeners see the new value already stored.
     */
    private boolean mSelected;
    private boolean mHover = false;
    private final PropertyChangeSupport mChangeSupport;
    private Link mHomeSectionLink;
    /**
     * The three flags below are derived only by setValueFromBinding and cached for
     * setComponentState, isRemovable and the drag handlers.
     */
    private boolean mIsOwnerPublication;
    private boolean mIsHomeSection;
    private boolean mLive;
    /**
     * Re-entrancy guard: while true, setValueFromBinding and setComponentState return at once.
     */
    private boolean mIgnoreEvents;
    private final ResourceRecorder mResourceRecorder;
    private final ListPropertyBinding mSectionListBinding;
    /**
     * Consulted only by isRemovable, for an owner-publication home section.
     */
    private SectionUI.CallBack mCallBack;

    /**
     * The usage and section bindings are validated; the section binding's domain value must be a
     * Link, because it is cast directly.
     */
    public SectionPropertyEditorUI(final AbstractPropertyBinding pHomeSectionBinding,
        final AbstractPropertyBinding pSectionBinding, 
        final AbstractPropertyBinding pContentUsageBinding, 
        final Link pOwnerPublication, 
        final ListPropertyBinding pSectionListBinding,
        final ResourceRecorder pResourceRecorder, 
        final SectionUI.CallBack pCallBack) {
        
        Validate.notNull(pContentUsageBinding, "The usage binding may not be null");
        Validate.notNull(pSectionBinding, "The section binding may not be null");
        mHomeSectionBinding = pHomeSectionBinding;
        mSectionBinding = pSectionBinding;
        mContentUsageBinding = pContentUsageBinding;
        mSectionListBinding = pSectionListBinding;
        mSectionLink = (Link) mSectionBinding.getDomainValue();
        mOwnerPublication = pOwnerPublication;
        mChangeSupport = new PropertyChangeSupport(this);
        mCallBack = pCallBack;
        mResourceRecorder = pResourceRecorder;
        // Undo manager shared per binding context; the inbox and list sub-editors receive the same
        // instance.
        mUndoManager = DefaultUndoManager.getDefaultUndoManager(mHomeSectionBinding.getContext());
        mDataFlavor = new HomeSectionDataFlavor();

        SwingHelper.initialize(this);
    }

    @Override
	public PropertyDescriptor getPropertyDescriptor() {
        return mSectionBinding.getPropertyDescriptor();
    }
  
    @Override
	public AbstractPropertyBinding getBinding() {
        return mSectionBinding;
    }

    public Link getSectionLink() {
        return mSectionLink;
    }

    /**
     * Builds the inbox and list sub-editors; mSectionContent is normally still null here and is
     * pushed to both later by the "sectionContent" listener. Registering them with the recorder
     * lets dispose release them through disposeAll.
     */
    public void initModels() {
        mSectionInbox = new SectionInboxUI(mSectionBinding, mContentUsageBinding,
            mSectionContent, mUndoManager);
        mSectionList = new SectionListUI(mSectionBinding, mContentUsageBinding,
            mSectionContent, mUndoManager);
        mResourceRecorder.add(mSectionInbox);
        mResourceRecorder.add(mSectionList);
    }

    /**
     * Must run before initComponents, because the status button is created from this action.
     */
    public void initCommands() {
        mDeleteAction = new DeleteAction();
    }

    public void initComponents() {
        final ComponentFactory factory = ComponentFactory.getInstance();
    
        mRootPanel = new JPanel();
        mRootPanel.setOpaque(false);
        mSectionTitleLabel = new JLabel();
        mHomeSectionLabel = new JLabel();
        mHomeSectionLabel.setIcon(BLANK_ICON);
        // The label is both drag source and drop target for the home-section marker.
        mHomeSectionLabel.setTransferHandler(new HomeSectionTransferHandler());
        MouseListener listener = new MouseAdapter() {
            @Override
			public void mousePressed(MouseEvent me) {
                JComponent comp = (JComponent) me.getSource();
                TransferHandler handler = comp.getTransferHandler();

                // Only the row that currently is the home section starts a MOVE drag, so the
                // marker can be dragged from it onto another row's label.
                if (isHomeSection())
                    handler.exportAsDrag(comp, me, TransferHandler.MOVE);
            }
        };
        mHomeSectionLabel.addMouseListener(listener);

        // The button triggers DeleteAction whatever icon it shows; the icon merely signals whether
        // removal is offered.
        mStatusButton = factory.createButton(mDeleteAction);
        mStatusButton.setBorder(BorderFactory.createEmptyBorder());
        mStatusButton.setIcon(BLANK_ICON);
        mStatusButton.setOpaque(false);
        mStatusButton.setFocusable(false);
        mStatusButton.setContentAreaFilled(false);
    }

    public void initListeners() {
        // One listener instance is shared by all three bindings so dispose can remove it from
        // each; it recomputes the flags and then redraws.
        mBindingValueListener = new PropertyChangeListener() {
			@Override
            public void propertyChange(final PropertyChangeEvent evt) {
                setValueFromBinding();
                setComponentState();
            }
        };

        mHomeSectionBinding.addPropertyChangeListener("value", 
            mBindingValueListener);
        mSectionBinding.addPropertyChangeListener("value", 
            mBindingValueListener);
        mContentUsageBinding.addPropertyChangeListener("value", 
            mBindingValueListener);

        SwingHelper.addMouseHoverListener(mRootPanel, HOVER_PROPERTY,
            new PropertyChangeListener() {
                @Override
				public void propertyChange(final PropertyChangeEvent pEvent) {
                    // Forwards the panel's hover state into setHover, which may suppress it for
                    // read-only bindings.
                    setHover(((Boolean) pEvent.getNewValue()).booleanValue());
                }
            });

        // if we hover the section and it is not selected, change icon if it's possible to remove
        mChangeSupport.addPropertyChangeListener(HOVER_PROPERTY, 
            new PropertyChangeListener() {
                @Override
				public void propertyChange(final PropertyChangeEvent pEvent) {
                    // Selected rows are skipped because setComponentState already shows the
                    // selected delete icon for them.
                    if (!mSelected && isRemovable()) {
                        mStatusButton.setIcon(mHover ? DELETE_SECTION_ICON : BLANK_ICON);
                        mStatusButton.setToolTipText(mHover ? DELETE_TOOL_TIP : "");
                    }
                }
            });

        mChangeSupport.addPropertyChangeListener("selected", 
            new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent pEvt) {
                    // Selection is mirrored into both sub-editors before the row redraws its own
                    // labels and icons.
                    mSectionInbox.setSelected(mSelected);
                    mSectionList.setSelected(mSelected);
                    setComponentState();
                }
            });

        mChangeSupport.addPropertyChangeListener("sectionContent", 
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pEvt) {
                    // If content is owned by current publication, bind	homeSection
                    // property in case it's empty and the current section is allowed as
                    // the home section.
                    if (mHomeSectionBinding.getValue() == null 
                            && mSectionContent.getProperty(ContentDescriptorArchetypes.PUBLICATION).equals(mHomeSectionBinding.getContentDescriptor().getPublication())
                            && Boolean.TRUE.equals(mSectionContent.getProperty(ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION))) {
                        // The guard makes the shared binding listener return immediately for this
                        // write; the flags and view are recomputed once at the end of this handler
                        // instead.
                        mIgnoreEvents = true;
                        mHomeSectionBinding.setValue(mSectionLink);
                        mIgnoreEvents = false;
                    }
                    // Gives the data flavor this section's publication so canImport can compare it
                    // with the dragged row's publication.
                    mDataFlavor.setPublication((Link) mSectionContent.getProperty(ContentDescriptorArchetypes.PUBLICATION));
                    mSectionList.setSectionContent(mSectionContent);
                    mSectionInbox.setSectionContent(mSectionContent);
                    // Flags that depend on content, such as live and owner publication, can only
                    // be computed now that the content exists.
                    setValueFromBinding();
                    setComponentState();
                }
            });          
    }

    /**
     * Builds eight columns in one 16dlu row: 1 a 12dlu indent, 2 the title, 3 a gap, 4 the inbox,
     * 5 a gap, 6 the list, 7 the home marker, 8 the status button. Extra width goes to the title
     * and inbox in the ratio .39 to .61.
     */
    public void initLayout() {
        mRootPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        final CellConstraints cellConstraints = new CellConstraints();
        final PanelBuilder panelBuilder =
            new PanelBuilder(new FormLayout("", "16dlu"), mRootPanel);

        panelBuilder.appendColumn("12dlu");
        panelBuilder.nextColumn();
        panelBuilder.appendColumn("l:40dlu:g(.39)");

        panelBuilder.add(mSectionTitleLabel, cellConstraints.xy(2, 1));
        panelBuilder.nextColumn();
        panelBuilder.appendRelatedComponentsGapColumn();
        panelBuilder.nextColumn();
        panelBuilder.appendColumn("l:40dlu:g(.61)");

        panelBuilder.add(mSectionInbox.getRootComponent(), cellConstraints.xy(4, 1));
        panelBuilder.nextColumn();
        panelBuilder.appendRelatedComponentsGapColumn();
        panelBuilder.nextColumn();
        panelBuilder.appendColumn("l:max(35dlu;p)");

        panelBuilder.add(mSectionList.getRootComponent(), cellConstraints.xy(6, 1));
        panelBuilder.nextColumn();
        panelBuilder.appendColumn("l:p");

        panelBuilder.add(mHomeSectionLabel, cellConstraints.xy(7, 1));
        panelBuilder.nextColumn();
        panelBuilder.appendColumn("l:p");

        panelBuilder.add(mStatusButton, cellConstraints.xy(8, 1));
    }

    /**
     * Flags that can be read from the bindings are set now; content-dependent state follows when
     * the asynchronous load succeeds.
     */
    public void initState() {
        setValueFromBinding();
        loadSectionContent();
    }

    @Override
	public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
	public void dispose() {
        // Disposes the inbox and list sub-editors registered in initModels.
        mResourceRecorder.disposeAll();
        mHomeSectionBinding.removePropertyChangeListener(mBindingValueListener);
        mSectionBinding.removePropertyChangeListener(mBindingValueListener);
        mContentUsageBinding.removePropertyChangeListener(mBindingValueListener);

        // Removes every mouse listener attached to the root panel, including any added by the
        // hover helper.
        for (MouseListener mouseListener : mRootPanel.getMouseListeners())
            mRootPanel.removeMouseListener(mouseListener);
    }

    public void setSelected(boolean pIsSelected) {
        // The old value is evaluated before the assignment, and PropertyChangeSupport fires
        // nothing when the old and new boolean are equal, so repeated calls with the same value
        // are silent.
        mChangeSupport.firePropertyChange("selected", mSelected, mSelected = pIsSelected);
    }
    
    SectionInboxUI getSectionInboxUI() {
      return mSectionInbox;
    }
    
    SectionListUI getSectionListUI() {
      return mSectionList;
    }
    
    private void loadSectionContent() {
        // The section's href and title feed the task; GetSectionTask.succeeded then stores the
        // result through setSectionContent.
        final GetContentTask<Content> loadSectionContentTask = new GetSectionTask(mSectionLink.getHref(), mSectionLink.getTitle());

        loadSectionContentTask.execute(mTaskService);
    }

    private void setValueFromBinding() {
        // A section binding in the UNBOUND state leaves all cached flags as they were.
        if (mIgnoreEvents || mSectionBinding.getState() == BindingState.UNBOUND)
            return;
        try {
            mIgnoreEvents = true;
            mPublicationForSection = getPublicationForSection(mSectionContent);
            // Example: owner href "/pubs/a" and the section's publication href "/pubs/a" give
            // true; a section whose content is not yet loaded gives false.
            mIsOwnerPublication = mPublicationForSection != null
                && mOwnerPublication.getHref().equals(mPublicationForSection.getHref());
            
            // When the home-section binding is unbound, the previous mIsHomeSection and
            // mHomeSectionLink are kept.
            if (mHomeSectionBinding.getState() != BindingState.UNBOUND) {
                mHomeSectionLink = (Link) mHomeSectionBinding.getValue();
                mIsHomeSection = mHomeSectionLink != null
                    && mHomeSectionLink.getHref().equals(mSectionLink.getHref());
            }

            if (mContentUsageBinding.getState() != BindingState.UNBOUND) {
                @SuppressWarnings("unchecked")
                final List<URI> contentUsage = (List<URI>) mContentUsageBinding.getDomainValue();
                // Live stays false when the content is not loaded or the usage list is null;
                // otherwise it becomes true as soon as any index page href appears in the usage
                // list.
                boolean live = false;

                if (mSectionContent != null && contentUsage != null) {
                    @SuppressWarnings("unchecked")
                    final List<Link> pages = (List<Link>) mSectionContent.getProperty(ContentDescriptorArchetypes.INDEX_PAGES);

                    for (Link page : pages) {
                        if (contentUsage.contains(page.getHref())) {
                            live = true;
                            break;
                        }
                    }
                }
                mLive = live;
            }
        }
        finally {
            // Clearing the guard in finally keeps the row responsive even if a cast or lookup
            // above throws.
            mIgnoreEvents = false;
        }
    }

    private void setComponentState() {
        if (mIgnoreEvents)
            return;

        // The title comes from the link and the tooltip from the loaded content's section path,
        // which is null before loading.
        mSectionTitleLabel.setText(mSectionLink.getTitle());

        String sectionPath = null;

        if (mSectionContent != null)
            sectionPath = (String) mSectionContent.getProperty(ContentDescriptorArchetypes.SECTION_PATH);
        mSectionTitleLabel.setToolTipText(sectionPath);
        mSectionTitleLabel.setForeground(mSelected ? LABEL_SELECTED_FOREGROUND : LABEL_FOREGROUND);
        if (mIsHomeSection)
            mHomeSectionLabel.setIcon(mSelected ? HOME_SECTION_SELECTED_ICON : HOME_SECTION_ICON);
        else
            mHomeSectionLabel.setIcon(BLANK_ICON);

        // Removable rows show the selected delete icon when selected, the plain delete icon while
        // hovered, and a blank icon otherwise; non-removable rows show the live icon or a blank
        // one.
        if (isRemovable()) {
            mStatusButton.setIcon(mSelected ? DELETE_SECTION_SELECTED_ICON
                : (mHover ? DELETE_SECTION_ICON : BLANK_ICON));
            mStatusButton.setToolTipText(mSelected ? DELETE_TOOL_TIP
                : (mHover ? DELETE_TOOL_TIP : ""));
        }
        else {
            mStatusButton.setIcon(mLive ? LIVE_ICON : BLANK_ICON);
        }

        // Icons may change size between blank and visible states, so the panel is revalidated as
        // well as repainted.
        mRootPanel.revalidate();
        mRootPanel.repaint();
    }

    public Content getSectionContent() {
        return mSectionContent;
    }

    public boolean isHomeSection() {
        return mIsHomeSection;
    }

    /**
     * Worked cases: a live section gives false; an ordinary section gives true; a home section of
     * another publication gives true only when the list holds exactly one entry. An owner home
     * section is removable only while unpersisted, with no other local sections and a single list
     * entry.
     */
    public boolean isRemovable() {
        if (mLive) {
            // Always inhibit removal of live sections.
            return false;
        }
        if (mIsHomeSection) {
            if (mIsOwnerPublication) {
                // We have two cases; the new owner publication that is created - for
                // this CU	the possibility to remove the section should be enabled. In the
                // case of an existing publication not.
                return !mCallBack.isContentPersisted()
                    && !mCallBack.hasMoreLocalSections()
                    && mSectionListBinding.getListModel().getSize() == 1;
            }
            else {
                return mSectionListBinding.getListModel().getSize() == 1;
            }
        }
        return true;
    }

    /**
     * Protected, so subclasses can change where a section's publication is taken from; a null
     * section yields null.
     */
    protected Link getPublicationForSection(Content pSection) {
        return pSection == null ? null : (Link) pSection.getProperty(
            ContentDescriptorArchetypes.PUBLICATION.getName());
    }

    /**
     * With a read-only section binding hover is never recorded, so the delete icon never appears
     * on hover.
     */
    private void setHover(boolean pHover) {
        if (!mSectionBinding.isReadOnly()) {
            mChangeSupport.firePropertyChange(HOVER_PROPERTY, mHover, mHover = pHover);
        }
    }

    private void setSectionContent(Content pSectionContent) {
        // Fires "sectionContent" only when the new content differs from the old, since
        // PropertyChangeSupport skips equal values.
        mChangeSupport.firePropertyChange("sectionContent", mSectionContent, 
          mSectionContent = pSectionContent);
    }

    /**
     * Removes nothing itself: it announces "sectionRemoved" with this row as the new value,
     * leaving removal to the registered listeners.
     */
    private class DeleteAction extends StudioAction {

        public DeleteAction() {
            // The action name is built from the runtime class name, so a subclass produces a
            // different name.
            super(SectionPropertyEditorUI.this.getClass().getName() + ".DeleteAction");
        }

        @Override
		public void actionPerformed(final ActionEvent pEvent) {
            mChangeSupport.firePropertyChange("sectionRemoved", null, SectionPropertyEditorUI.this);
        }
    }

    private class HomeSectionTransferHandler extends DefaultTransferHandler {

        @Override
		public int getSourceActions(final JComponent c) {
            return MOVE;
        }

        @Override
		public boolean canImport(final JComponent comp, final DataFlavor[] pFlavors) {

            // The allowed-as-home-section check applies only once content is loaded; before that
            // the flavor and publication test below decides alone.
            if (mSectionContent != null) {
              
                //check if section is allowed as homesection
                boolean allowed = Boolean.TRUE.equals(mSectionContent.getProperty(
                    ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION));
                
                if (!allowed)
                    return false;
            }

            if (comp instanceof JLabel) {
                for (final DataFlavor dataFlavor : pFlavors) {
                    // DataFlavor equality compares MIME types, so a HomeSectionDataFlavor from
                    // another row matches this row's flavor and carries that row's publication.
                    if (dataFlavor.equals(mDataFlavor)) {
                        final Link publication = ((HomeSectionDataFlavor) dataFlavor).getPublication();
                        // Example: a source publication href "/pubs/a" against this row's
                        // "/pubs/a" accepts the drop; a different href, or either publication
                        // unset, rejects it.
                        return publication != null && mDataFlavor.getPublication() != null
                            && publication.getHref().equals(mDataFlavor.getPublication().getHref());
                    }
                }
            }
            return false;
        }

        @Override
		public Transferable createTransferable(final JComponent comp) {
            // Only labels produce a transferable; any other component yields null and no drag
            // data.
            if (comp instanceof JLabel)
                return new HomeSectionTransferable();
            return null;
        }

        @Override
		public boolean importData(final JComponent comp, final Transferable pTransferable) {
            if (comp instanceof JLabel && pTransferable.isDataFlavorSupported(mDataFlavor)) {
                try {
                    if (!pTransferable.isDataFlavorSupported(mDataFlavor))
                        throw new UnsupportedFlavorException(mDataFlavor);

                    // Dropping on the row that already is home, or on a read-only binding, changes
                    // nothing yet still reports success.
                    if (!isHomeSection() && !mHomeSectionBinding.isReadOnly()) {

                        DefaultUndoManager undoManager =
                            DefaultUndoManager.getDefaultUndoManager(mHomeSectionBinding.getContext());
                        // The undo edit records the previous home link and this section, and is
                        // added before the binding changes.
                        undoManager.addEdit(new HomeSectionEdit(mHomeSectionBinding,
                            mHomeSectionLink, mSectionLink));
                        
                        // The guard keeps the shared binding listener from reacting to this row's
                        // own write.
                        mIgnoreEvents = true;
                        mHomeSectionBinding.setValue(mSectionLink);
                        mIgnoreEvents = false;
                        
                        // Because the listener was suppressed, the flags and view are recomputed
                        // explicitly here.
                        setValueFromBinding();
                        setComponentState();
                    }
                }
                catch (final UnsupportedFlavorException e) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The payload is the transferable itself; only the flavor, with its publication, matters to
     * canImport.
     */
    private class HomeSectionTransferable implements Transferable, Serializable {

        @Override
		public Object getTransferData(final DataFlavor flavor) {
            return isDataFlavorSupported(flavor) ? this : null;
        }

        @Override
		public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { mDataFlavor };
        }

        @Override
		public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return mDataFlavor.equals(flavor);
        }
    }

    /**
     * The string argument is the flavor's human-presentable name; the publication is set from the
     * loaded content in the "sectionContent" listener.
     */
    private class HomeSectionDataFlavor extends DataFlavor {

        private Link mPublication;

        public HomeSectionDataFlavor() {
            super(HomeSectionDataFlavor.class, "Home Seciton");
        }

        public void setPublication(final Link pPublication) {
            mPublication = pPublication;
        }

        public Link getPublication() {
            return mPublication;
        }
    }
    
    private class GetSectionTask extends GetContentTask<Content> {
        
        public GetSectionTask(URI pContentURI, String pTitle) {
            super(pContentURI, pTitle);
        }
        
        @Override
        protected void succeeded(Content pResult) {
          super.succeeded(pResult);
          // The base task's success handling runs first, then the content is stored and
          // "sectionContent" fires.
          setSectionContent(pResult);
        }
    }

    /**
     * Resolves an icon key relative to RESOURCE_PREFIX in the shared resource map.
     */
    private static Icon getIcon(final String pResourceKey) {
        return RESOURCE_MAP.getIcon(RESOURCE_PREFIX + pResourceKey);
    }
    
    /**
     * Listeners added without a name receive all four events fired by this row, including
     * "sectionRemoved".
     */
    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pListener);
    }
    
    
    @Override
    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }
    
    @Override
    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pListener);
    }
    
    @Override
    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }
    
    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mChangeSupport.getPropertyChangeListeners();
    }
    
    /**
     * Returns only the listeners registered for the given property name.
     */
    public PropertyChangeListener[] getPropertyChangeListeners(String pPropertyName) {
        return mChangeSupport.getPropertyChangeListeners(pPropertyName);
    }
    
    
}
