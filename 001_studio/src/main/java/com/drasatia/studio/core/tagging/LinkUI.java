/*
 * A panel that edits a list property of Link elements through a ListPropertyBinding. A search
 * panel on top sends queries to the controller, a split pane shows the controller's result view on
 * the left and the currently selected links on the right. addLink and removeLink never touch the
 * list in place; they build a new element list and record it as a ListModificationEdit with the
 * context's undo manager. Changes to the binding's "value" reload the selected list from the
 * binding's model, and "readOnly" changes toggle whether that list is enabled. initCommands must
 * run before initComponents, since the SearchPanel is built around mAddAction.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.NoSelectionModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.application.ListModificationEdit;
import com.drasatia.swing.panel.DraggableSplitPaneUI;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang.Validate;

/**
 * A component for searching and adding/removing on or more links bound to a
 * list property of some bean.
 */
class LinkUI extends JPanel implements UIInitSequence, Disposable {
	private final LinkResultUI mResultUI;
	private final ListPropertyBinding mBinding;
	private final LinkUIController mController;
	private JLabel mSearchResultsLabel;
	private JLabel mSelectedItemsLabel;
	private SearchPanel mSearchPanel;
	private ComponentList mSelectedItemList;
	private AddAction mAddAction;
	/**
	 * True only while setValueFromBinding swaps the list model, so value events raised by that
	 * swap are ignored.
	 */
	private boolean mIgnoreEvents;
	private JSplitPane mSplitPane;

	public LinkUI(LinkUIController pController, ListPropertyBinding pBinding,
			LinkResultUI pResultUI) {
		Validate.notNull(pController, "must specify a controller");
		Validate.notNull(pBinding, "must specify a binding");
		Validate.notNull(pResultUI, "must specify a resultUI");
		mController = pController;
		mBinding = pBinding;
		mResultUI = pResultUI;

		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
		// Created with no link; setLink supplies one later and resetResults clears it again.
		mAddAction = new AddAction("com.drasatia.studio.core.tagging.addAction",
				mController, null, mBinding);
	}

	@Override
	public void initComponents() {
		// Row components come from the controller's factory, and NoSelectionModel keeps rows from
		// being selected.
		mSelectedItemList = new ComponentList(mController.getSelectedLinksFactory());
		mSelectedItemList.setVisibleRowCount(4);
		mSelectedItemList.setSelectionModel(new NoSelectionModel());

		mSearchPanel = new SearchPanel(mAddAction);
		mSearchResultsLabel = new JLabel(mController.getSearchResultsLabel());
		mSelectedItemsLabel = new JLabel(mController.getSelectedItemsLabel());
		
		mSplitPane = new JSplitPane();
	}

	@Override
	public void initListeners() {
		mBinding.addPropertyChangeListener("value",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						// Skipped while setValueFromBinding itself runs, which prevents
						// re-entering it.
						if (!mIgnoreEvents) {
							setValueFromBinding();
						}
					}
				});
		mBinding.addPropertyChangeListener("readOnly",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent pEvent) {
						setStateFromBinding();
					}
				});
		mSearchPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				// Sends whatever text is in the search field now, not necessarily what
				// setQueryString set last.
				mController.search(mSearchPanel.getQueryString());
			}
		});
		mSplitPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent pEvent) {
				// Puts the divider back in the middle on every resize, so a dragged position lasts
				// only until the next resize.
				mSplitPane.setDividerLocation(.5);
			}
		});
	}

	/**
	 * Add the given link to the list model shared by this panel and the
	 * underlying binding.
	 * 
	 * @param pLink
	 */
	public void addLink(Link pLink) {
		// A fresh element binding is made from the list property's element descriptor in the same
		// context and bound to the link.
		AbstractPropertyBinding binding = BindingFactory.createBindingFor(
				mBinding.getContentDescriptor(), mBinding.getPropertyDescriptor()
						.getElementDescriptor(), mBinding.getContext());
		binding.bind(pLink);

		// The new element goes at the end, so with three links already listed the selection is
		// {3}.
		int[] selection = new int[] { mBinding.getListModel().size() };
		ArrayList<AbstractPropertyBinding> newValues = new ArrayList<AbstractPropertyBinding>(
				mBinding.getListModel());
		newValues.add(binding);

		// The change is expressed as an edit from the binding's current model to newValues, with
		// the new row selected.
		ListModificationEdit<AbstractPropertyBinding> edit = ComponentList.createEdit(
				mSelectedItemList, mBinding.getListModel(), newValues,
				mSelectedItemList.getSelectionModel(), selection);

		DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()).addEdit(edit);
		// Assumes the list already holds the new row at selection[0] once the edit is added.
		mSelectedItemList.getComponentByIndex(selection[0]).requestFocusInWindow();
	}

	/**
	 * Remove the given link from the list model shared by this panel and the
	 * underlying binding.
	 * 
	 * @param pLink
	 */
	public void removeLink(Link pLink) {
		ArrayList<AbstractPropertyBinding> newListElements = new ArrayList<AbstractPropertyBinding>(
				mBinding.getListModel());
		// Only the first binding whose bean equals the link is removed. The break is also needed
		// because the loop iterates the same list it removes from. With no match, the edit still
		// runs with an unchanged list.
		for (AbstractPropertyBinding binding : newListElements) {
			if (pLink.equals(binding.getBean())) {
				newListElements.remove(binding);
				break;
			}
		}

		// Nothing is selected after a removal.
		int[] selection = new int[0];
		ListModificationEdit<AbstractPropertyBinding> edit = ComponentList.createEdit(
				mSelectedItemList, mBinding.getListModel(), newListElements,
				mSelectedItemList.getSelectionModel(), selection);

		DefaultUndoManager.getDefaultUndoManager(mBinding.getContext()).addEdit(edit);
	}

	public void resetResults() {
		ArrayListListModel<Link> model = mResultUI.getResultModel();
		model.clear();
		for (ListDataListener listener : model.getListDataListeners()) {
			// Drops AddAction listeners left on the shared result model by other panels' actions
			// while keeping this panel's own one.
			if (listener instanceof AddAction && listener != mAddAction) {
				model.removeListDataListener(listener);
			}
		}
		mAddAction.setLink(null);
	}
	private void setStateFromBinding() {
		mSelectedItemList.setEnabled(!mBinding.isReadOnly());
	}

	private void setValueFromBinding() {
		mIgnoreEvents = true; /*
							 * avoid this method to be triggered from
							 * ListDataEvent thrown by the list model of
							 * selected elements
							 */

		mSelectedItemList.setModel(mBinding.getListModel());

		mIgnoreEvents = false;
	}

	@Override
	public void initLayout() {
		JPanel leftPanel = createPanel(mSearchResultsLabel, mResultUI.getRootComponent());
		JPanel rightPanel = createPanel(mSelectedItemsLabel, mSelectedItemList);
		
		mSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		mSplitPane.setContinuousLayout(true);
		mSplitPane.setLeftComponent(leftPanel);
		mSplitPane.setRightComponent(rightPanel);
		mSplitPane.setUI(new DraggableSplitPaneUI(Color.WHITE, Color.WHITE));
		mSplitPane.setOpaque( false );
		mSplitPane.setDividerSize( 5 );
		// The 7dlu top border separates the search panel from the two lists.
		mSplitPane.setBorder( Borders.createEmptyBorder( "7dlu, 0, 0, 0" ) );
		
		setBorder(Borders.DLU4_BORDER);
		setOpaque(true);
		// Panels from createPanel are transparent, so this list background shows behind both
		// halves.
		setBackground(UIManager.getColor("List.background"));
		setLayout(new BorderLayout());
		add(mSearchPanel.getRootComponent(), BorderLayout.NORTH);
		add(mSplitPane, BorderLayout.CENTER );
	}

	/**
	 * Puts the label above a scrolled view of the component and makes the label, scroll pane,
	 * viewport and panel transparent.
	 */
	private JPanel createPanel(JLabel pLabel, JComponent pComponent) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pLabel, BorderLayout.NORTH);
		JScrollPane scrollPane = SwingHelper.scroll(pComponent);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		pLabel.setOpaque(false);
		
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		
		panel.setOpaque(false);
		
		pLabel.setBorder(Borders.createEmptyBorder( "0, 0, 2dlu, 0" ) );
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY), Borders.DLU2_BORDER));
		return panel;
	}

	@Override
	public void initState() {
		// Loads the selected list and its enabled state once, before any binding events arrive.
		setValueFromBinding();
		setStateFromBinding();
	}

	@Override
	public JComponent getRootComponent() {
		return this;
	}

	public SearchPanel getSearchPanel() {
		return mSearchPanel;
	}

	public AddAction getAddAction() {
		return mAddAction;
	}

	public LinkResultUI getResultUI() {
		return mResultUI;
	}

	/**
	 * Runs the given command through the search panel, which registers it as
	 * the current command (see method isCurrent of the search panel).
	 * 
	 * @param pCommand
	 */
	public void executeCommand(Runnable pCommand) {
		getSearchPanel().executeCommand(pCommand);
	}

	/**
	 * Update the UI from the given link.
	 * 
	 * @param pLink
	 */
	public void setLink(Link pLink) {
		// pLink must be non-null. Setting the text fires SearchPanel's edit listener, which
		// disables this same AddAction and enables search, so whatever setLink does to the action
		// comes after that.
		getSearchPanel().setQueryString(pLink.getTitle());
		mAddAction.setLink(pLink);
	}

	/**
	 * @return the list that shows elements that the user has selected.
	 */
	public JList getSelectedItemsList() {
		return mSelectedItemList;
	}

	@Override
	public void dispose() {
		// getActionListeners returns a copy, so removing inside the loop does not disturb the
		// iteration; this also removes the search listener added in initListeners.
		for (ActionListener listener : mSearchPanel.getActionListeners()) {
			mSearchPanel.removeActionListener(listener);
		}
	}
}
