package com.drasatia.studio.core.tagging;

import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.apache.commons.lang.Validate;

/**
 * A component for showing one item in the results panel, optionally together
 * with a button for an action on that item.
 */
public final class ResultItem extends JPanel implements UIInitSequence {
	private final Action mUseItemAction;
	private final JComponent mItemUI;
	private final boolean mSwapComponents;
	private JButton mUseItemButton;

	/**
	 * Create a new ResultItem.
	 * 
	 * @param pUseItemAction
	 *            the action that the user can invoke in order to add an item to
	 *            the list of selected tags, or null for no button.
	 * @param pItemUI
	 *            some UI for an item.
	 * @param pItemToTheLeft
	 *            true to swap the item and the add button, so that the button
	 *            comes first.
	 */
	public ResultItem(Action pUseItemAction, JComponent pItemUI, boolean pItemToTheLeft) {
		// The item UI is required. The action may be null, which means no button.
		Validate.notNull(pItemUI, "must specify an item UI");
		mUseItemAction = pUseItemAction;
		mItemUI = pItemUI;
		// When true, the button goes in column 1 and the item in column 2.
		mSwapComponents = pItemToTheLeft;
		SwingHelper.initialize(this);
	}

	@Override
	public JComponent getRootComponent() {
		return this;
	}

	@Override
	public void initModels() {
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {
		if (mUseItemAction != null) {
			mUseItemButton = new JButton(mUseItemAction);
			mUseItemButton.setBorder(null);
			// Off Windows, the button paints neither content area nor border, so only its icon or
			// text shows.
			if (Platform.get() != Platform.Windows) {
				mUseItemButton.setContentAreaFilled(false);
				mUseItemButton.setBorderPainted(false);
			}
			mUseItemButton.setOpaque(false);
		}
		setOpaque(false);
	}

	@Override
	public void initListeners() {
		if (mUseItemButton != null) {
			// Clicking the button does not take focus away from the current component.
			SwingHelper.preventClickingFromFocusing(mUseItemButton);
		}
	}

	@Override
	public void initLayout() {
		// Two columns at preferred size in a single row.
		setLayout(new FormLayout("p, p", "p"));

		CellConstraints cc = new CellConstraints();
		add(mItemUI, cc.xy(mSwapComponents ? 2 : 1, 1));

		if (mUseItemButton != null) {
			// The button sits in a fixed toolbar inside the item.
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			toolbar.add(mUseItemButton);
			toolbar.setOpaque(false);

			add(toolbar, cc.xy(mSwapComponents ? 1 : 2, 1));
		}
	}

	@Override
	public void initState() {
	}
}
