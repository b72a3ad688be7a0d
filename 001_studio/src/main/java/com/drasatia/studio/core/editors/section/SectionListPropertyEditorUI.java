/*
 * Edits a list-valued property whose elements are section bindings. It shows a publication label
 * above a ComponentList, and the inner factory builds one SectionPropertyEditorUI per list
 * element. The init methods depend on each other's order: initComponents creates the list that
 * initListeners wires up, initListeners creates the remove action that initState enables, and
 * initCommands creates the action the context menu adds. mSectionEditors maps each element binding
 * to its editor and ties them together. Focus changes, selection changes and removals travel
 * through mChangeSupport events, and removals are recorded on the undo manager as edits.
 */
package com.drasatia.studio.core.editors.section;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.binding.SpecializedMapPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.layout.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;

public class SectionListPropertyEditorUI implements PropertyEditorUI {
	/**
	 * Used by the open actions to reach the content editor container.
	 */
	private final ContentStudio mApplication = ContentStudio.getInstance();

	/**
	 * Loaded from the application resource map under the same key the section tree uses.
	 */
	private final Icon PUBLICATION_ICON = Application.getInstance().getContext().getResourceMap().getIcon(
			"com.drasatia.studio.core.section.SectionTreeUI.publicationIcon"); //$NON-NLS-1$

	private static final String PERMANENT_FOCUS_OWNER = "permanentFocusOwner"; //$NON-NLS-1$
	private static final String FOCUSED_PROPERTY = "focused"; //$NON-NLS-1$
	/**
	 * Start colour of the background flash in animateSection, which fades to the list background.
	 */
	private static final Color ANIMATION_COLOR = new Color(85, 121, 155);

	/**
	 * Its list model and selection model are handed straight to the component list, so list
	 * changes appear as rows and the row selection is the binding's selection.
	 */
	private final ListPropertyBinding mSectionListBinding;
	/**
	 * Home section binding used when the shown publication is the owner publication; otherwise a
	 * per-publication child of mLocalHomeSectionBinding is used.
	 */
	private final AbstractPropertyBinding mHomeSectionBinding;
	/**
	 * Its domain value is read as a list of URIs and filters which lists the context menu offers.
	 */
	private final ContentUsageBinding mContentUsageBinding;
	/**
	 * Holds one home section binding per publication, keyed by the publication href.
	 */
	private final SpecializedMapPropertyBinding mLocalHomeSectionBinding;

	private final ComponentList.ComponentFactory mComponentFactory;
	/**
	 * Each section editor gets a child recorder and is itself added to this recorder; dispose
	 * calls disposeAll on it.
	 */
	private final ResourceRecorder mRecorder;
	private final Link mPublicationLink;
	/**
	 * Internal event channel for the "focused" and "selectedEditor" properties; the listeners are
	 * registered in initListeners.
	 */
	private final PropertyChangeSupport mChangeSupport;

	private JLabel mPublicationLabel;
	private JPanel mRootPanel;
	private ComponentList mComponentList;

	private BindingListener<Object> mBindingListener;
	private Action mOpenSectionEditorAction;

	private final Link mOwnerPublicationLink;
	/**
	 * Lookups with getSelectedValue work only because the list model elements are the same
	 * bindings the factory used as keys.
	 */
	private final Map<AbstractPropertyBinding, SectionPropertyEditorUI> mSectionEditors = new HashMap<AbstractPropertyBinding, SectionPropertyEditorUI>();

	private final KeyboardFocusManager mFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	private PropertyChangeListener mFocusListener;

	/**
	 * True while the permanent focus owner is inside the component list or the selected editor.
	 */
	private boolean mFocused;
	/**
	 * Set while deleteSection builds its edit. The selection listener skips events while it is
	 * set, and a nested deleteSection call returns null.
	 */
	private boolean mIgnoreEvent;
	/**
	 * Target of the remove, open section and home section actions; change it only through
	 * setSelectedEditorUI so the selection events fire.
	 */
	private SectionPropertyEditorUI mSelectedEditorUI;
	private JPopupMenu mPopupMenu;
	private Action mRemoveAction;
	private SectionUI.CallBack mCallBack;

	public SectionListPropertyEditorUI(final ListPropertyBinding pSectionListBinding, final AbstractPropertyBinding pHomeSectionBinding,
			final SpecializedMapPropertyBinding pPLocalHomeSectionBinding, final ContentUsageBinding pContentUsageBinding, final ResourceRecorder pRecorder,
			final Link pPublicationLink, final Link pOwnerPublicationLink, final SectionUI.CallBack pCallBack) {
		mSectionListBinding = pSectionListBinding;
		mHomeSectionBinding = pHomeSectionBinding;
		mContentUsageBinding = pContentUsageBinding;
		mLocalHomeSectionBinding = pPLocalHomeSectionBinding;
		mRecorder = pRecorder;
		mPublicationLink = pPublicationLink;
		mCallBack = pCallBack;
		// Only the factory and the change support are built here; components, listeners and
		// actions come from the init methods.
		mComponentFactory = new SectionPropertyEditorFactory();
		mOwnerPublicationLink = pOwnerPublicationLink;
		mChangeSupport = new PropertyChangeSupport(this);
		SwingHelper.initialize(this);
	}

	@Override
	public PropertyDescriptor getPropertyDescriptor() {
		return mSectionListBinding.getPropertyDescriptor();
	}

	@Override
	public AbstractPropertyBinding getBinding() {
		return mSectionListBinding;
	}

	/**
	 * Nothing to build: the models come from mSectionListBinding.
	 */
	public void initModels() {
		// Not used
	}

	/**
	 * Must run before the first context menu, because populateContextMenu adds this action.
	 */
	public void initCommands() {
		mOpenSectionEditorAction = new OpenSectionAction();
	}

	public void initComponents() {
		mRootPanel = new JPanel();
		mPopupMenu = new JPopupMenu();
		mPublicationLabel = new JLabel(mPublicationLink.getTitle());
		mPublicationLabel.setIcon(PUBLICATION_ICON);
		mPublicationLabel.setPreferredSize(new Dimension(100, 24));
		mPublicationLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

		mComponentList = new ComponentList(mComponentFactory);
		mComponentList.setModel(mSectionListBinding.getListModel());
		mComponentList.setSelectionModel(mSectionListBinding.getSelectionModel());
		mComponentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mComponentList.setSelectionBackground(UIManager.getColor("List.selectionBackground")); //$NON-NLS-1$
		mComponentList.setSelectionForeground(UIManager.getColor("List.selectionForeground")); //$NON-NLS-1$
		mComponentList.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS-1$
		mComponentList.setForeground(UIManager.getColor("Panel.foreground")); //$NON-NLS-1$
		SwingHelper.ensureItemUnderPopupTriggerIsSelected(mComponentList, true);
		mComponentList.setVisibleRowCount(0);
	}

	public void initListeners() {
		// Any update of the list binding re-evaluates the enabled state of the list, drag support
		// and remove action.
		mBindingListener = new BindingListener<Object>() {
			public void bindingUpdated(final BindingEvent<Object> pEvent) {
				setComponentState();
			}

		};
		mSectionListBinding.addBindingListener(mBindingListener);

		mComponentList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent pSelectionEvent) {
				// With exactly one row selected, that row's editor becomes selected; otherwise
				// null clears the selection. For example, selecting two rows gives length 2, so
				// the previous editor is deselected and none replaces it.
				if (!mIgnoreEvent && !mSectionListBinding.isReadOnly()) {
					SectionPropertyEditorUI editorUI = null;
					// The index check guards against a selection index at or past the model size,
					// such as index 3 in a list of 3.
					if (mComponentList.getSelectedIndices().length == 1 && mComponentList.getSelectedIndex() < mComponentList.getModel().getSize()) {
						editorUI = mSectionEditors.get(mComponentList.getSelectedValue());
					}
					setSelectedEditorUI(editorUI);
				}
			}
		});

		/*
		 * If a component in the component list gets removed, its editor must be
		 * removed from the mSectionEditors map and disposed.
		 */
		mComponentList.addPropertyChangeListener("editorRemoved", new PropertyChangeListener() { //$NON-NLS-1$
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {
				// Compares by identity against each editor's root component, then removes and
				// disposes the matching editor.
				Object oldValue = pEvent.getOldValue();
				AbstractPropertyBinding abstractPropertyBinding = null;
				for (Map.Entry<AbstractPropertyBinding, SectionPropertyEditorUI> entry : mSectionEditors.entrySet()) {
					if (oldValue == entry.getValue().getRootComponent()) {
						abstractPropertyBinding = entry.getKey();
						SectionPropertyEditorUI editorUI = mSectionEditors.remove(abstractPropertyBinding);
						editorUI.dispose();
						// Leaving the loop right after the removal is required; continuing to
						// iterate the entry set after removing from the map would throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
		});

		// Stored under "remove" in the action map so dispose can drop it again; the Delete key
		// triggers it.
		mRemoveAction = new RemoveSelectedAction();
		mComponentList.getActionMap().put("remove", mRemoveAction); //$NON-NLS-1$
		SwingHelper.bindAction(mRemoveAction, mComponentList, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		mFocusListener = createFocusListener();
		// Registered on the global focus manager, so dispose must remove it or the manager keeps
		// this editor reachable.
		mFocusManager.addPropertyChangeListener(PERMANENT_FOCUS_OWNER, mFocusListener);
		mChangeSupport.addPropertyChangeListener(FOCUSED_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {
				if (!mSectionListBinding.isReadOnly()) {

					// When unfocused, the selection background equals the panel background, so the
					// selected row shows no highlight.
					mComponentList.setSelectionBackground(mFocused ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("Panel.background")); //$NON-NLS-1$ //$NON-NLS-2$

					// If there is a selected section editor, update its
					// selection state.
					SectionPropertyEditorUI editorUI = null;
					if (mComponentList.getSelectedIndices().length == 1) {
						editorUI = mSectionEditors.get(mComponentList.getSelectedValue());
						if (editorUI != null) {
							// setSelectedEditorUI fires "selectedEditor", which selects the editor
							// only when it differs from the current one; the next line then forces
							// the editor's selected flag to match the focus state.
							setSelectedEditorUI(editorUI);
							editorUI.setSelected(mFocused);
						}
					}
				}
			}
		});
		mChangeSupport.addPropertyChangeListener("selectedEditor", new PropertyChangeListener() { //$NON-NLS-1$
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {
				Object oldValue = pEvent.getOldValue();
				Object newValue = pEvent.getNewValue();
				// The instanceof checks skip a null on either side, so selecting from or to
				// nothing changes only one editor.
				if (oldValue instanceof SectionPropertyEditorUI) {
					((SectionPropertyEditorUI) oldValue).setSelected(false);
				}
				if (newValue instanceof SectionPropertyEditorUI) {
					((SectionPropertyEditorUI) newValue).setSelected(true);
				}
			}
		});

		// Both press and release are checked because, depending on the platform, either one may be
		// the popup trigger.
		mComponentList.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent pEvent) {
				showContextMenu(pEvent);
			}

			@Override
			public void mouseReleased(final MouseEvent pEvent) {
				showContextMenu(pEvent);
			}
		});
	}

	public void initLayout() {
		mRootPanel.setLayout(new VerticalLayout());
		// One-pixel light gray line at the bottom separates this publication's block from the
		// next.
		mRootPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		mRootPanel.add(mPublicationLabel);
		mRootPanel.add(mComponentList, BorderLayout.CENTER);
	}

	public void initState() {
		setComponentState();
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	public void dispose() {
		// Also drops the remove action, drag and drop support and the binding listener, so the
		// list stops reacting after disposal.
		mSectionEditors.clear();
		mFocusManager.removePropertyChangeListener(PERMANENT_FOCUS_OWNER, mFocusListener);
		mRecorder.disposeAll();
		mComponentList.getActionMap().remove("remove"); //$NON-NLS-1$
		mComponentList.setDropTarget(null);
		mComponentList.setTransferHandler(null);
		mSectionListBinding.removeBindingListener(mBindingListener);
	}

	public ComponentList getComponentList() {
		return mComponentList;
	}

	// --- Private helper methods -------------------------------------------

	private void setComponentState() {
		// Enabled only when the list binding is bound and writable. The flag goes to the list,
		// drag, the remove action and every child component.
		boolean isEnabled = getBinding().getState() != BindingState.UNBOUND && !mSectionListBinding.isReadOnly();
		mComponentList.setEnabled(isEnabled);
		mComponentList.setDragEnabled(isEnabled);
		mRemoveAction.setEnabled(isEnabled);
		for (Component editorComponent : mComponentList.getComponents()) {
			if (editorComponent instanceof JComponent) {
				JComponent elementUI = (JComponent) editorComponent;
				elementUI.setEnabled(isEnabled);
			}
		}
		mComponentList.setEnabled(isEnabled);
	}

	/**
	 * Builds the edit that removes one section. It copies the current model, drops the first
	 * element equal to the binding (for example [A, B, C] minus B gives [A, C]), and passes the
	 * current model, target list and selection model to ComponentList.createEdit. The finally
	 * block resets the guard even if building the edit throws.
	 */
	public ListModificationEdit<AbstractPropertyBinding> deleteSection(final AbstractPropertyBinding pSectionBinding) {
		if (!mIgnoreEvent) {
			mIgnoreEvent = true;
			try {

				// Must remove the SectionPropertyEditorUI from the map.
				mSectionEditors.remove(pSectionBinding);

				List<AbstractPropertyBinding> sectionsListAfterDelete = new ArrayList<AbstractPropertyBinding>(mSectionListBinding.getListModel());
				sectionsListAfterDelete.remove(pSectionBinding);
				ListModificationEdit<AbstractPropertyBinding> listModificationEdit = ComponentList.createEdit(getComponentList(), mSectionListBinding.getListModel(),
						sectionsListAfterDelete, getComponentList().getSelectionModel(), null);
				return listModificationEdit;
			} finally {
				mIgnoreEvent = false;
			}
		}
		return null;
	}

	/**
	 * Follows the permanent focus owner. A null owner, or no single selected row with an editor,
	 * leaves mFocused unchanged.
	 */
	private PropertyChangeListener createFocusListener() {
		return new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {
				Component component = (Component) pEvent.getNewValue();
				SectionPropertyEditorUI editorUI = null;
				if (mComponentList.getSelectedIndices().length == 1) {
					editorUI = mSectionEditors.get(mComponentList.getSelectedValue());
				}
				if (component != null && editorUI != null) {
					// Counts as focused when the new owner is inside the component list or inside
					// the selected editor's component.
					boolean isDescendent = SwingUtilities.isDescendingFrom(component, mComponentList)
							|| (editorUI != null && SwingUtilities.isDescendingFrom(component, editorUI.getRootComponent()));
					setFocused(isDescendent);
				}
			}
		};
	}

	/**
	 * PropertyChangeSupport fires only when the old and new values differ, so focus moves within
	 * the list do not rerun the "focused" handler.
	 */
	private void setFocused(final boolean pFocused) {
		final PropertyChangeSupport changeSupport = mChangeSupport;
		final boolean oldValue = mFocused;
		mFocused = pFocused;
		changeSupport.firePropertyChange(FOCUSED_PROPERTY, oldValue, pFocused);
	}

	private void showContextMenu(final MouseEvent pEvent) {
		// Menus open only for writable lists, and the menu is rebuilt on each trigger so it
		// matches the current selection.
		if (pEvent.isPopupTrigger() && !mSectionListBinding.isReadOnly()) {
			populateContextMenu();
			mPopupMenu.show(pEvent.getComponent(), pEvent.getX(), pEvent.getY());
		}
	}

	private String getString(final String pKey, final Object... pArgs) {
		return Application.getInstance().getContext().getResourceMap().getString(pKey, pArgs);
	}

	/**
	 * Marks a Section with a animation.
	 * 
	 * @param pBinding
	 *            The {@link AbstractPropertyBinding} with the Section that
	 *            should be marked.
	 */
	public void animateSection(final AbstractPropertyBinding pBinding) {
		// A null binding is rejected with IllegalArgumentException; a binding with no editor in
		// the map does nothing.
		Validate.notNull(pBinding, "Binding may not be null"); //$NON-NLS-1$
		SectionPropertyEditorUI editorUI = mSectionEditors.get(pBinding);
		// Get the component and call the animate method.
		final Color endColor = mComponentList.getBackground();
		if (editorUI != null) {
			SwingHelper.animateBackground(editorUI.getRootComponent(), ANIMATION_COLOR, endColor, 500);
		}
	}

	// --- Private classes --------------------------------------------------

	private class SectionPropertyEditorFactory implements ComponentList.ComponentFactory {
		/**
		 * Picks the home binding for the new editor. The owner publication uses the shared
		 * binding. Any other publication uses its child binding by href, which is created and
		 * registered on first use so later editors for that publication reuse it. Each editor is
		 * added to the recorder and the map, and its "sectionRemoved" event is routed to
		 * removeSection.
		 */
		public JComponent createComponent(final Object pModelObject) {
			AbstractPropertyBinding sectionBinding = (AbstractPropertyBinding) pModelObject;
			AbstractPropertyBinding homeBinding = mLocalHomeSectionBinding.getChildBinding(mPublicationLink.getHref());
			if (mPublicationLink.getHref().equals(mOwnerPublicationLink.getHref())) {
				homeBinding = mHomeSectionBinding;
			} else if (homeBinding == null) {
				homeBinding = BindingFactory.createBindingFor(mLocalHomeSectionBinding.getContentDescriptor(),
						mLocalHomeSectionBinding.getPropertyDescriptor().getValueDescriptor(), mLocalHomeSectionBinding.getContext());
				mLocalHomeSectionBinding.addBinding(mPublicationLink.getHref(), homeBinding, true);
			}
			SectionPropertyEditorUI editorUI = new SectionPropertyEditorUI(homeBinding, sectionBinding, mContentUsageBinding, mOwnerPublicationLink,
					mSectionListBinding, mRecorder.createChild(), mCallBack);
			editorUI.addPropertyChangeListener("sectionRemoved", new PropertyChangeListener() { //$NON-NLS-1$
				@Override
				public void propertyChange(final PropertyChangeEvent pEvent) {
					final Object value = pEvent.getNewValue();
					if (value instanceof SectionPropertyEditorUI) {
						final SectionPropertyEditorUI editorUI = (SectionPropertyEditorUI) value;
						removeSection(editorUI);
					}
				}
			});
			mRecorder.add(editorUI);
			mSectionEditors.put(sectionBinding, editorUI);
			return editorUI.getRootComponent();
		}
	}

	private class RemoveSelectedAction extends ConfiguredAction {
		public RemoveSelectedAction() {
			super(""); //$NON-NLS-1$
        }
		@Override
        public void actionPerformed(ActionEvent e) {
			// Does nothing when no single editor is selected.
			if (mSelectedEditorUI != null) {
				removeSection(mSelectedEditorUI);
			}
		}
	}

	private class OpenListAction extends StudioAction {
		private final Link mListLink;

		public OpenListAction(final Link pListLink) {
			super("com.drasatia.studio.core.editors.section.SectionPropertyEditorUI.openList"); //$NON-NLS-1$
			mListLink = pListLink;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Opens the list by its href, titled with the list's title.
			mApplication.getContentEditorContainer().open(mListLink.getHref(), mListLink.getTitle());
		}
	}

	private class OpenSectionAction extends StudioAction {
		public OpenSectionAction() {
			super("com.drasatia.studio.core.editors.section.SectionPropertyEditorUI.openSection"); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Opens the section's active index page, titled with a localized message containing
			// the section's display name.
			if (mSelectedEditorUI == null) {
				return;
			}
			Content sectionContent = mSelectedEditorUI.getSectionContent();
			final URI uri = (URI) sectionContent.getProperty(ContentDescriptorArchetypes.ACTIVE_INDEX_PAGE);
			String string = getString("com.drasatia.studio.core.search.SectionTreeUI.openActiveIndexPageForSectionMessage", //$NON-NLS-1$
					sectionContent.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME));
			mApplication.getContentEditorContainer().open(uri, string);
		}
	}

	private class HomeSectionAction extends StudioAction {
		public HomeSectionAction() {
			super("com.drasatia.studio.core.editors.section.SectionPropertyEditorUI.homeSection"); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Chooses the home binding the same way the factory does.
			AbstractPropertyBinding homeBinding = mLocalHomeSectionBinding.getChildBinding(mPublicationLink.getHref());
			if (mPublicationLink.getHref().equals(mOwnerPublicationLink.getHref())) {
				homeBinding = mHomeSectionBinding;
			}
			Link homeSection = (Link) homeBinding.getValue();
			Link selectedSectionLink = mSelectedEditorUI.getSectionLink();
			if (homeSection == null || !homeSection.getHref().equals(selectedSectionLink)) {
				// When the home binding is writable, the edit holding the old and new links is
				// added to the context's undo manager before the value is set, so one undo
				// restores the previous home section.
				if (!homeBinding.isReadOnly()) {
					HomeSectionEdit homeSectionEdit = new HomeSectionEdit(homeBinding, homeSection, selectedSectionLink);
					DefaultUndoManager.getDefaultUndoManager(homeBinding.getContext()).addEdit(homeSectionEdit);
					homeBinding.setValue(selectedSectionLink);
				}
			}
		}
	}

	/**
	 * Fires "selectedEditor" so the old editor is deselected and the new one selected; no event
	 * fires when the editor is unchanged.
	 */
	private void setSelectedEditorUI(SectionPropertyEditorUI pSelectedEditorUI) {
		PropertyChangeSupport changeSupport = this.mChangeSupport;
		SectionPropertyEditorUI oldValue = this.mSelectedEditorUI;
		this.mSelectedEditorUI = pSelectedEditorUI;
		changeSupport.firePropertyChange("selectedEditor", oldValue, pSelectedEditorUI); //$NON-NLS-1$
	}

	/**
	 * Menu order: open section, one open-list item per used list, then a separator and the home
	 * section item unless the selected section is already home.
	 */
	private void populateContextMenu() {
		mPopupMenu.removeAll();
		mPopupMenu.add(mOpenSectionEditorAction);
		List<Link> list = getSectionSelectedList();
		for (Link listLink : list) {
			OpenListAction action = new OpenListAction(listLink);
			action.putValue(Action.NAME, getString("com.drasatia.studio.core.editors.section.SectionPropertyEditorUI.openList.text", listLink.getTitle())); //$NON-NLS-1$
			mPopupMenu.add(action);
		}
		if (mSelectedEditorUI != null && !mSelectedEditorUI.isHomeSection()) {
			mPopupMenu.addSeparator();
			HomeSectionAction homeSectionAction = new HomeSectionAction();
			homeSectionAction.putValue(
					Action.NAME,
					getString("com.drasatia.studio.core.editors.section.SectionPropertyEditorUI.homeSection.name", mSelectedEditorUI.getSectionLink().getTitle())); //$NON-NLS-1$
			Content sectionContent = mSelectedEditorUI.getSectionContent();
			if (sectionContent != null) {
				// Enabled only when the property is exactly Boolean.TRUE; if the content is null,
				// the action keeps its default enabled state.
				Boolean allowedwwAsHome = Boolean.TRUE.equals(sectionContent.getProperty(ContentDescriptorArchetypes.ALLOWED_AS_HOME_SECTION));
				homeSectionAction.setEnabled(allowedwwAsHome);
			}
			mPopupMenu.add(homeSectionAction);
		}
	}

	/**
	 * Returns the selected section's lists whose href appears in the usage URIs. For example,
	 * lists L1 (u1) and L2 (u2) with usage [u2] give [L2]. An unbound usage binding gives an empty
	 * usage list, so no lists are returned.
	 */
	private List<Link> getSectionSelectedList() {
		List<Link> contentList = new ArrayList<Link>();
		List<URI> contentUsage;
		if (mContentUsageBinding.getState() != BindingState.UNBOUND) {
			contentUsage = (List<URI>) mContentUsageBinding.getDomainValue();
		} else {
			contentUsage = new ArrayList<URI>();
		}
		if ((mSelectedEditorUI != null) && (mSelectedEditorUI.getSectionContent() != null)) {
			List<Link> lists = (List<Link>) mSelectedEditorUI.getSectionContent().getProperty(ContentDescriptorArchetypes.LISTS);
			for (Link list : lists) {
				if (contentUsage != null && contentUsage.contains(list.getHref())) {
					contentList.add(list);
				}
			}
		}
		return contentList;
	}

	/**
	 * Returns early for a read-only or non-removable section. Otherwise it groups the home section
	 * reset, the inbox edits and the list deletion into one CompoundEdit, so one undo step
	 * reverses all of them. CompoundEdit undoes its parts in reverse order, so the row comes back
	 * before the home link.
	 */
	private void removeSection(final SectionPropertyEditorUI pEditorUI) {
		if (pEditorUI != null) {
			AbstractPropertyBinding binding = pEditorUI.getBinding();
			if (binding.isReadOnly()) {
				return;
			}
			if (!pEditorUI.isRemovable()) {
				return;
			}

			UndoableEdit deleteSectionEdit = deleteSection(binding);
			if (deleteSectionEdit != null) {
				CompoundEdit compoundEdit = new CompoundEdit();
				if (pEditorUI.isHomeSection()) {
					AbstractPropertyBinding homeBinding = mLocalHomeSectionBinding.getChildBinding(mPublicationLink.getHref());
					if (mPublicationLink.getHref().equals(mOwnerPublicationLink.getHref())) {
						homeBinding = mHomeSectionBinding;
					}
					HomeSectionEdit homeSectionEdit = new HomeSectionEdit(homeBinding, (Link) homeBinding.getValue(), (Link) binding.getDomainValue());
					compoundEdit.addEdit(homeSectionEdit);
					// The home value is cleared only after its edit has captured the previous
					// link.
					homeBinding.setValue(null);
				}
				UndoableEdit inboxEdit = pEditorUI.getSectionInboxUI().removeAll();

				if (inboxEdit != null) {
					compoundEdit.addEdit(inboxEdit);
				}
				UndoableEdit listEdit = pEditorUI.getSectionInboxUI().removeAll();
				if (listEdit != null) {
					compoundEdit.addEdit(listEdit);
				}
				compoundEdit.addEdit(deleteSectionEdit);
				// The edit must be ended before the undo manager receives it, so it accepts no
				// further edits.
				compoundEdit.end();

				DefaultUndoManager.getDefaultUndoManager(binding.getContext()).addEdit(compoundEdit);
			} else {
				DefaultUndoManager.getDefaultUndoManager(binding.getContext()).addEdit(deleteSectionEdit);
			}
		}
	}
}
