/*
 * Shows a tag path as buttons separated by arrow icons in a horizontally scrolling strip.
 * mBreadcrumbPath holds just the entries, and the list model holds the same entries with a null
 * divider between each pair. Both lists are rebuilt together and trimmed together.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.ToolbarList;
import com.drasatia.swing.UIInitSequence;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;

public class TagBreadcrumbsPanel implements UIInitSequence {

	/**
	 * Null marks a divider slot, and the component factory draws each null as an arrow. A null
	 * entry in a path would therefore show as an arrow.
	 */
	private static final TagEntry DIVIDER_ARROW = null;
	/**
	 * Looked up once, when the class is loaded, so the application's resource map must exist
	 * before the class is first used.
	 */
	private static final Icon ARROW_ICON = Application.getInstance().getContext()
			.getResourceMap()
			.getIcon("com.drasatia.studio.core.tagging.admin.TagBreadcrumbsPanel.child.arrow-gray");
	private static final Border TOOLBAR_BUTTON_BORDER = BorderFactory.createEmptyBorder(
			4, 3, 4, 3);
	private static final Border ARROW_BORDER = BorderFactory.createEmptyBorder(4, 3, 0,
			3);

	private final TagBreadcrumbListener mBreadcrumbListener;
	private final List<TagEntry> mBreadcrumbPath = new ArrayList<TagEntry>();

	// model
	private ArrayListListModel<TagEntry> mListModel;

	// components
	private ToolbarList<TagEntry> mToolbarList;
	private JScrollPane mScrollPane;




	public TagBreadcrumbsPanel(TagBreadcrumbListener pBreadcrumbListener) {
		super();
		Validate.notNull(pBreadcrumbListener, "BreadcrumbListener may not be null");
		mBreadcrumbListener = pBreadcrumbListener;
		SwingHelper.initialize(this);
	}




	public void initModels() {
		mListModel = new ArrayListListModel<TagEntry>();
	}




	public void initCommands() {
		;
	}




	public void initComponents() {
		mToolbarList = new ToolbarList<TagEntry>(
				new ToolbarList.ComponentFactory<TagEntry>() {
					public JComponent createComponent(final TagEntry pBreadcrumb) {
						if (pBreadcrumb == null) {
							JLabel label = new JLabel(ARROW_ICON);
							label.setBorder(ARROW_BORDER);
							return label;
						}

						Action action = new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								// Trimming comes before the listener call, so getBreadcrumbPath
								// already ends at the clicked entry when the listener reads it.
								removeDescendants(pBreadcrumb);
								mBreadcrumbListener.clickedOn(pBreadcrumb);
							}
						};

						JButton button = ComponentFactory.getInstance()
								.createRolloverButton(action);
						button.setText(pBreadcrumb.getTitle());

						// A tag structure gets its own icon even if it is also a leaf.
						if (pBreadcrumb.isTagStructure())
							button.setIcon(TagListCellRenderer.TAG_STRUCTURE_ICON);
						else if (pBreadcrumb.isLeaf())
							button.setIcon(TagListCellRenderer.NO_CHILD_ICON);
						else
							button.setIcon(TagListCellRenderer.CHILD_ICON);

						button.setBorder(TOOLBAR_BUTTON_BORDER);
						button.setOpaque(false);
						button.setFocusable(false);

						return button;
					}
				}, mListModel);

		mScrollPane = new JScrollPane(mToolbarList,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}




	private void removeDescendants(TagEntry pModelObject) {
		removeDescendants(mListModel, pModelObject);
		removeDescendants(mBreadcrumbPath, pModelObject);
	}




	private void removeDescendants(List<TagEntry> pList, TagEntry pTagEntry) {
		// Drops everything after the first occurrence of the entry, removing from the end so
		// indices don't shift. For example, model [A, null, B, null, C] with entry B gives first 3
		// and toRemove 2, leaving [A, null, B]. An entry that is absent gives first 0 and empties
		// the list.
		int first = pList.indexOf(pTagEntry) + 1;
		int toRemove = pList.size() - first;
		for (int i = 0; i < toRemove; i++)
			pList.remove(pList.size() - 1);
	}




	public void initListeners() {
		;
	}




	public void initLayout() {
		mToolbarList.setOpaque(false);
		// Zero gaps let buttons and arrows sit flush, and the non-opaque list, viewport and pane
		// let the parent's background show through.
		mToolbarList.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		mToolbarList.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		mScrollPane.getViewport().setOpaque(false);
		mScrollPane.setOpaque(false);
		mScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
	}




	public void initState() {
		;
	}




	public JComponent getRootComponent() {
		return mScrollPane;
	}




	public List<TagEntry> getBreadcrumbPath() {
		// Returns a copy, so callers cannot change the internal path.
		return new ArrayList<TagEntry>(mBreadcrumbPath);
	}




	public void setBreadcrumbPath(List<TagEntry> pPath) {
		mListModel.clear();
		mBreadcrumbPath.clear();

		// For example, path [A, B, C] fills the model with [A, null, B, null, C, null], and the
		// trailing divider is then dropped. The size check covers an empty path. A null path
		// leaves both lists cleared.
		if (pPath != null) {
			for (TagEntry ancestor : pPath) {
				mListModel.add(ancestor);
				mListModel.add(DIVIDER_ARROW);
			}
			if (mListModel.size() > 0 && mListModel.get(mListModel.size() - 1) == null) {
				mListModel.remove(mListModel.size() - 1);
			}
			mBreadcrumbPath.addAll(pPath);
		}
	}
}
