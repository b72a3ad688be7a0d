/*
 * Shows a tag hierarchy as a chain of lists, where each list holds the children of the tag
 * selected in the list before it. mTagPath keeps the whole chain from the root, but the view only
 * ever shows the parent list in column 1 and the newest child list in column 2. Selection events
 * from the shared context go through setSelected: backtrackTo trims the path back to the selected
 * tag's parent list, and createTagListUI appends a list for the tag's children. When focus moves
 * to another list, a property change republishes that list's selection through the context. A
 * global key dispatcher and a custom focus traversal policy handle Left/Right by walking mTagPath.
 * initLayout uses mView and mTagNavigationRoot, so initComponents must run before it.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.jdesktop.beans.AbstractBean;

/**
 * A panel to navigate through tag trees down to the level of individual
 * <code>Tag</code> instances.
 */
public class TagNavigatorPanel extends AbstractBean implements
		UIInitSequence {

	private final TagAdminDialogContext mContext;
	private final TagInformationUI mTagInformationUI;

	private JPanel mView;
	/**
	 * Empty list that fills column 2 until the first child list replaces it; it is never added to
	 * mTagPath.
	 */
	private TagListUI mPlaceHolderTagList;
	/**
	 * Root list built from the context endpoint; being created with two non-null URIs, it also
	 * becomes mTagPath's first element.
	 */
	private TagListUI mTagNavigationRoot;
	private TagSelectionListener mInternalTagSelectionListener;

	/**
	 * Last list that gained focus; set by the focus listener added in createTagListUI and null
	 * until then.
	 */
	private TagListUI mCurrentFocusedTagListUI;

	/**
	 * Stores a linear representation of the current tag "path" in the UI.
	 */
	private List<TagListUI> mTagPath = new ArrayList<TagListUI>() {
	};

	/**
	 * Name of the bound property fired by setCurrentFocusedTagListUI and observed in
	 * initListeners.
	 */
	private static final String CURRENT_FOCUSED_TAG_LIST_UI_PROPERTY = "currentFocusedTagListUI";

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            the shared {@link TagAdminDialogContext}.
	 * @param tagInformationUI
	 *            delegates tag information rendering to this collaborator.
	 */
	public TagNavigatorPanel(TagAdminDialogContext context,
			TagInformationUI tagInformationUI) {
		mContext = context;
		mTagInformationUI = tagInformationUI;
		SwingHelper.initialize(this);
	}

	public void initModels() {

	}

	public void initCommands() {

	}

	public void initComponents() {
		mPlaceHolderTagList = new TagListUI(mContext);
		mView = new JPanel();
		// Reacts to every selection event from the context, including those this panel fires
		// itself when focus moves between lists.
		mInternalTagSelectionListener = new TagSelectionListener() {
			@Override
			public void tagSelectionChanged(TagSelectionEvent pEvent) {
				List<TagEntry> selectedTags = pEvent.getSelectedTags();

				// Special handling when selection removes a TagListUI.
				if (selectedTags.isEmpty() && mTagPath.size() > 1) {
					// The tag list UI that previously was the parent of the
					// now empty TagListUI.
					TagListUI left = mTagPath.get(mTagPath.size() - 2);
					if (left.getListSize() == 0 && mTagPath.size() > 2) {
						// The parent list is empty too, so fall back to the
						// selection of the list above it.
						selectedTags = mTagPath.get(
								mTagPath.size() - 3)
								.getSelectedTags();
						// Reloads the grandparent list whose selection is reused, so it reflects
						// the emptied levels below it.
						mTagPath.get(mTagPath.size() - 3).update();
					}
					// The last list is empty, so fall back to the selection
					// of its parent list.
					TagListUI right = mTagPath.get(mTagPath.size() - 1);
					if (right.getListSize() == 0) {
						selectedTags = left.getSelectedTags();
						left.update();
					}
				}
				// A list with several tags or none selected is ignored by setSelected, so the view
				// only changes for single selections.
				setSelected(selectedTags, pEvent.isExpandChildren());
			}
		};
		mContext.addSelectionListener(mInternalTagSelectionListener);
		mTagNavigationRoot = createTagListUI(mContext
				.getEndpoint(), mContext.getEndpoint());
	}

	/**
	 * Attempts to expand the currently selected tags in the context
	 */
	private void expandCurrentSelection() {
		setSelected(mContext.getSelectedTags(), true);
	}

	/**
	 * Sets the currently selected tag and updates the UI accordingly. Only
	 * acts when exactly one tag is selected.
	 * 
	 * @param selectedTags
	 *            the currently selected tags. possibly empty.
	 * @param expandChildren
	 *            whether children of the currently selected tag should also be
	 *            expanded.
	 */
	public void setSelected(List<TagEntry> selectedTags,
			boolean expandChildren) {
		// Exactly one tag is required; empty or multi-tag selections leave the path and view
		// untouched.
		if (selectedTags.size() == 1) {
			setSelected(selectedTags.get(0), expandChildren);
		}
	}

	/**
	 * Sets the given tag as selected and, if needed, shows the list of its
	 * children next to its parent list.
	 */
	public void setSelected(TagEntry entity,
			boolean expandChildren) {
		URI children = getChildrenURI(entity);
		URI self = getSelfURI(entity);
		URI parentURI = getParentURI(entity);

		// isLast is true when the list showing the entity's parent feed is the rightmost list,
		// that is, the tag was picked in the newest column.
		boolean isLast = false;
		if (!mTagPath.isEmpty()) {
			TagListUI lastElement = mTagPath.get(mTagPath
					.size() - 1);
			isLast = lastElement.getTagFeed() != null
					&& lastElement.getTagFeed().getSelfURI().equals(
							lookupTagListUI(parentURI).getTagFeed()
									.getSelfURI());
		}

		// Parsed as !isLast || (expandChildren && !leaf). Picking in an older column always
		// rebuilds the path; picking in the rightmost column expands only when asked to and the
		// tag has children.
		boolean doExpand = !isLast || expandChildren && !entity.isLeaf();

		if (doExpand) {
			// If a list for these children already exists, its filter text and search template are
			// carried over to the replacement list.
			TagListUI childUI = lookupTagListUI(children);
			String filterText = null;
			String searchTemplate = null;
			if (childUI != null) {
				filterText = childUI.getFilterText();
				searchTemplate = childUI.getSearchTemplate();
			}
			// Trims the path so the parent list is last; createTagListUI then appends the new
			// list, and addLowerLevelTagList puts it in column 2.
			backtrackTo(parentURI);
			addLowerLevelTagList(createTagListUI(self, children,
					searchTemplate, filterText));
		}
	}

	private URI getSelfURI(TagEntity entity) {
		return entity.getSelfURI();
	}

	private void update(URI parentUri) {
		update(parentUri, null);
	}

	/**
	 * @param entryUri
	 *            URI identifying the TagListUI which should be notified to
	 *            update itself.
	 * @param entry
	 *            (optional) entry passed on to the TagListUI update, or
	 *            <code>null</code>.
	 */
	private void update(URI entryUri, TagEntry entry) {
		// Falls back to the root list only when no list in the path matches and the URI is the
		// context endpoint.
		TagListUI tagListUI = lookupTagListUI(entryUri);
		if (tagListUI != null) {
			tagListUI.update(entry);
		} else if (entryUri.equals(mContext.getEndpoint())) {
			mTagNavigationRoot.update(entry);
		}
	}

	/**
	 * Linear search over the path; returns the first list whose feed URI matches, or null if none
	 * does.
	 */
	private TagListUI lookupTagListUI(URI entryUri) {
		for (TagListUI tagListUI : mTagPath) {
			if (tagListUI.getFeedUri().equals(entryUri)) {
				return tagListUI;
			}
		}

		return null;
	}

	/**
	 * Example: path [root, A, B, C] where selfURI is A's feed gives index 2. B and C are disposed,
	 * the path becomes [root, A], and A goes into column 1.
	 */
	void backtrackTo(URI selfURI) {
		if (selfURI != null) {
			mView.removeAll();
			int index = mTagPath.indexOf(lookupTagListUI(selfURI)) + 1;
			List<TagListUI> tagListUIsToRemove = mTagPath
					.subList(index, mTagPath.size());
			for (TagListUI tagListUI : tagListUIsToRemove) {
				tagListUI.dispose();
			}
			List<TagListUI> path = mTagPath.subList(0, index);
			// Copies the kept sublist into a new list, so mTagPath no longer depends on the old
			// list, which subList views are tied to.
			mTagPath = new ArrayList<TagListUI>();
			mTagPath.addAll(path);

			CellConstraints cellConstraints = new CellConstraints();
			JComponent comp = mTagPath.get(index - 1).getRootComponent();
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(comp, BorderLayout.CENTER);
			mView.add(panel, cellConstraints.xy(1, 1));
			// Focuses the list that is now last, which is the kept parent list.
			mTagPath.get(mTagPath.size() - 1).requestFocus();
		}
	}

	/**
	 * Tags without a parent URI are treated as top-level entries of the endpoint feed.
	 */
	private URI getParentURI(TagEntity entity) {
		URI parent = entity.getParentURI();
		if (parent != null) {
			return parent;
		} else {
			return mContext.getEndpoint();
		}
	}

	private URI getChildrenURI(TagEntity pEntry) {
		return pEntry.getDownLink();
	}

	private TagListUI createTagListUI(final URI selfURI, URI childrenURI) {
		return createTagListUI(selfURI, childrenURI, null, null);
	}

	/**
	 * Lists with both URIs set are tracked in mTagPath; otherwise an untracked empty list is
	 * returned.
	 */
	private TagListUI createTagListUI(final URI selfURI, URI childrenURI,
			String searchTemplate, String filterText) {
		final TagListUI tagListUI;
		if (selfURI != null && childrenURI != null) {
			tagListUI = new TagListUI(selfURI, childrenURI, searchTemplate,
					filterText, mContext, this,
					mTagInformationUI);
			mTagPath.add(tagListUI);
		} else {
			tagListUI = new TagListUI(mContext);
		}

		// On focus the view scrolls to the list and records it as focused, which fires the
		// property change handled in initListeners.
		tagListUI.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pFocusEvent) {
				TagNavigatorPanel.this.mView.scrollRectToVisible(
						tagListUI.getRootComponent().getBounds(null));
				setCurrentFocusedTagListUI(tagListUI);
			}
		});

		// In SELECT mode, the list that shows the target tag's own children is disabled.
		if (mContext.getMode() == DialogMode.SELECT) {
			if (isListUIDirectChildOfTag(tagListUI, mContext.getTarget())) {
				tagListUI.setEnabled(false);
			}
		}

		return tagListUI;
	}

	/*
	 * Whether the given list shows the feed of the given tag.
	 */
	private boolean isListUIDirectChildOfTag(TagListUI listUI,
			TagEntity target) {
		URI targetUri = target.getSelfURI();
		URI feedUri = listUI
				.getFeedUri();
		return targetUri.equals(feedUri);
	}

	/**
	 * Removes the placeholder in case it is still in column 2, then puts the new list there.
	 */
	private void addLowerLevelTagList(TagListUI tagListUI) {
		mView.remove(mPlaceHolderTagList.getRootComponent());
		CellConstraints cellConstraints = new CellConstraints();
		mView.add(tagListUI.getRootComponent(), cellConstraints.xy(2, 1));
		mView.revalidate();
	}

	/**
	 * Republishes the focused list's selection without child expansion. PropertyChangeSupport
	 * skips equal non-null old and new values, so refocusing the same list fires nothing.
	 */
	public void initListeners() {
		addPropertyChangeListener(CURRENT_FOCUSED_TAG_LIST_UI_PROPERTY,
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						List<TagEntry> selectedTags = mCurrentFocusedTagListUI
								.getSelectedTags();
						TagSelectionEvent event = new TagSelectionEvent(
								selectedTags, false);
						mContext.fireTagSelectionEvent(event);
					}
				});

		setupFocusTraversalPolicy(getRootComponent());
	}

	public void initLayout() {
		FormLayout layout = new FormLayout(
				"fill:default:grow, fill:default:grow", "fill:pref:grow");
		// Grouping both columns gives the parent and child lists equal widths.
		layout.setColumnGroups(new int[][] { { 1, 2 } });
		mView.setLayout(layout);

		CellConstraints cellConstraints = new CellConstraints();
		mView.add(mTagNavigationRoot.getRootComponent(),
				cellConstraints.xy(1, 1));
		mView.add(mPlaceHolderTagList.getRootComponent(), cellConstraints.xy(2,
				1));
		mView.revalidate();
	}

	public void initState() {

	}

	@Override
	public JComponent getRootComponent() {
		return mView;
	}

	private void setCurrentFocusedTagListUI(TagListUI tagListUI) {
		// Local copy of the previous value, needed as the old value of the change event.
		TagListUI mCurrentFocusedTagListUI = this.mCurrentFocusedTagListUI;
		this.mCurrentFocusedTagListUI = tagListUI;

		firePropertyChange(CURRENT_FOCUSED_TAG_LIST_UI_PROPERTY,
				mCurrentFocusedTagListUI, tagListUI);
	}

	/**
	 * Makes the panel a focus cycle root where only Right and Left (no modifiers) move focus
	 * forward and back through the policy.
	 */
	private void setupFocusTraversalPolicy(JComponent component) {
		component.setFocusTraversalPolicy(new TagListFocusTraversalPolicy());
		component.setFocusCycleRoot(true);
		component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				listForwardTraversalKeys());
		component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
				listBackwardTraversalKeys());

		// Registered with the global focus manager, so it sees key events from every window; the
		// early returns keep it out of the way when there is no selection, the path is empty, this
		// panel's window is hidden, or a text field has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new KeyEventDispatcher() {

					@Override
					public boolean dispatchKeyEvent(KeyEvent e) {
						TagEntry selectedTag = mContext.getSelected();

						if (selectedTag == null || mTagPath.isEmpty()) {
							return false;
						}

						Window window = (Window) SwingHelper
								.getAncestorOfClass(Window.class,
										getRootComponent());
						if (window == null || !window.isVisible()) {
							return false;
						}

						if (e.getComponent() instanceof JTextComponent) {
							return false;
						}

						TagListUI lastTagListUI = mTagPath.get(mTagPath.size()
								- 1);

						// Right on a non-leaf tag selected in the rightmost list expands it,
						// focuses the list found under the tag's self URI, and consumes the key.
						if (e.getID() == KeyEvent.KEY_PRESSED
								&& e.getKeyCode() == KeyEvent.VK_RIGHT
								&& lastTagListUI.getSelected() != null

								&& lastTagListUI.getSelected().getSelfURI()
										.equals(selectedTag.getSelfURI())
								&& !selectedTag.isLeaf()) {
							expandCurrentSelection();
							lookupTagListUI(selectedTag.getSelfURI())
									.requestFocus();
							return true;
						}
						if (e.getID() == KeyEvent.KEY_PRESSED
								&& e.getKeyCode() == KeyEvent.VK_LEFT
								&& !selectedTag.isTagStructure()) {
							// indexOf returns -1 for a list not in the path, so parentIndex is -2
							// there and 0 or more only when a list precedes the focused one.
							int parentIndex = mTagPath
									.indexOf(mCurrentFocusedTagListUI) - 1;
							if (parentIndex < 0) {
								return false;
							}
							TagListUI parentTagListUI = mTagPath.get(parentIndex);
							// Reselects the parent list's tag without expanding, which rebuilds
							// the path from that level.
							setSelected(parentTagListUI.getSelected(), false);
							return true;
						}
						// Consumes Right when the focused list shows the target's parent feed, so
						// neither expansion nor traversal happens there.
						if (e.getID() == KeyEvent.KEY_PRESSED
								&& e.getKeyCode() == KeyEvent.VK_RIGHT
								&& mContext.getTarget() != null
								&& mContext.getTarget().getParentURI() != null
								&& mCurrentFocusedTagListUI != null
								&& mContext.getTarget().getParentURI().equals(
										mCurrentFocusedTagListUI.getFeedUri())) {
							return true;
						}
						return false;
					}
				});
	}

	private HashSet<AWTKeyStroke> listBackwardTraversalKeys() {
		HashSet<AWTKeyStroke> backwardKeys = new HashSet<AWTKeyStroke>();
		backwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0));
		return backwardKeys;
	}

	private HashSet<AWTKeyStroke> listForwardTraversalKeys() {
		HashSet<AWTKeyStroke> forwardKeys = new HashSet<AWTKeyStroke>();
		forwardKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0));
		return forwardKeys;
	}

	/**
	 * Moves focus between the JList components of the lists in mTagPath order.
	 */
	private class TagListFocusTraversalPolicy extends FocusTraversalPolicy {

		@Override
		public Component getComponentAfter(Container pContainer,
				Component pComponent) {

			ListIterator<TagListUI> tagListUIIterator = mTagPath
					.listIterator();
			while (tagListUIIterator.hasNext()) {
				TagListUI next = tagListUIIterator.next();
				// Moves forward only when the next list has items; otherwise focus stays on the
				// current component.
				if (next.getListComponent().equals(pComponent)
						&& tagListUIIterator.hasNext()) {
					JList listComponent = tagListUIIterator.next()
							.getListComponent();

					if (listComponent.getModel().getSize() > 0) {
						return listComponent;
					}
				}
			}

			return pComponent;
		}

		@Override
		public Component getComponentBefore(Container pContainer,
				Component pComponent) {

			ListIterator<TagListUI> tagListUIIterator = mTagPath
					.listIterator();
			TagListUI previous = null;
			TagListUI current = null;

			while (tagListUIIterator.hasNext()) {
				previous = current;
				current = tagListUIIterator.next();
				if (current.getListComponent().equals(pComponent)) {
					// The first list, or a component not in the path, keeps focus.
					return previous != null ? previous.getListComponent()
							: pComponent;
				}
			}
			return pComponent;
		}

		@Override
		public Component getFirstComponent(Container pContainer) {
			return mTagPath.get(0).getListComponent();
		}

		@Override
		public Component getLastComponent(Container pContainer) {
			return mTagPath.get(mTagPath.size() - 1).getListComponent();
		}

		@Override
		public Component getDefaultComponent(Container pContainer) {
			return getFirstComponent(pContainer);
		}

	}

	/**
	 * Reloads the deleted tag's parent list before notifying the context.
	 */
	public void tagDeleted(TagEntry entry) {
		update(getParentURI(entry));
		mContext.deleted(entry);
	}

	public void tagUpdated(TagEntry entry) {
		refresh(entry);
	}

	/**
	 * Refreshes the tag hierarchy
	 */
	public void refresh() {
		refresh(mContext.getSelected());
	}

	/**
	 * Refreshes the tag hierarchy, and keeps the navigation focus on the given
	 * tag entry if possible.
	 * 
	 * @param entry
	 *            a tag entry.
	 */
	public void refresh(TagEntry entry) {
		// Reloads the parent list with the entry, then reselects it with expansion so its children
		// stay shown.
		update(getParentURI(entry), entry);
		setSelected(entry, true);
	}

	public void setFocus(TagEntity entity) {
		// Uses the raw parent URI rather than getParentURI, so a tag without one matches no list
		// and nothing gets focus.
		TagListUI tagListUI = lookupTagListUI(entity
				.getParentURI());
		if (tagListUI != null) {
			tagListUI.requestFocus();
		}
	}

	/**
	 * Invoked when the given {@link TagListUI} cannot load a tag feed.
	 * 
	 */
	public void listUILoadingFailed(TagListUI listUI, Throwable cause) {
		// Only a missing feed for the rightmost list is handled; its parent list is reloaded, and
		// other failures are ignored.
		if (cause instanceof FileNotFoundException) {
			if (mTagPath.indexOf(listUI) == mTagPath.size() - 1) {
				int parentListIndex = mTagPath.indexOf(listUI) - 1;
				if (parentListIndex >= 0) {
					mTagPath.get(parentListIndex).update();
				}
			}
		}
	}

	public void setMode(DialogMode mode) {
		switch (mode) {
		case NAVIGATE:
			navigateMode();
			break;
		case SELECT:
			selectMode();
			break;
		default:
			break;
		}
	}

	/**
	 * Disables every list after the one showing the target's parent feed. Example: with [root, A,
	 * B] and the target inside A's feed, only B is disabled.
	 */
	private void selectMode() {
		boolean isChild = false;
		for (TagListUI tagListUI : mTagPath) {
			URI targetParentUri = getParentURI(mContext.getTarget());
			URI feedUri = tagListUI.getFeedUri();
			if (targetParentUri.equals(feedUri)) {
				isChild = true;
			} else if (isChild) {
				tagListUI.setEnabled(false);

			}

		}
	}

	/**
	 * Re-enables all lists that SELECT mode or createTagListUI disabled, then asks for focus on
	 * the panel.
	 */
	private void navigateMode() {
		for (TagListUI tagListUI : mTagPath) {
			tagListUI.setEnabled(true);
		}
		getRootComponent().requestFocusInWindow();
	}

}
