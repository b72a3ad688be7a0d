/*
 * Builds the bottom bar with Complete and Cancel buttons for a tag move, whose actions share the
 * dialog context and navigator panel. setMode shows the bar only in SELECT mode.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.studio.core.tagging.admin.actions.CancelMoveTagAction;
import com.drasatia.studio.core.tagging.admin.actions.CompleteMoveTagAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.ButtonBarBuilder2;
import com.jgoodies.forms.factories.Borders;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TagAdminStatusBar implements UIInitSequence {

	private final TagAdminDialogContext mContext;
	private final TagNavigatorPanel mTagNavigatorPanel;

	// commands
	private CompleteMoveTagAction mCompleteMoveAction;
	private CancelMoveTagAction mCancelMoveAction;

	// components
	private JPanel mRootPanel;




	public TagAdminStatusBar(TagAdminDialogContext pContext,
			TagNavigatorPanel pTagNavigatorPanel) {
		super();
		// Both collaborators are assigned before SwingHelper.initialize(this), because
		// initCommands passes them to the two actions.
		mContext = pContext;
		mTagNavigatorPanel = pTagNavigatorPanel;
		SwingHelper.initialize(this);
	}




	public void initModels() {
		;
	}




	public void initCommands() {
		mCompleteMoveAction = new CompleteMoveTagAction(mContext, mTagNavigatorPanel);
		mCancelMoveAction = new CancelMoveTagAction(mContext, mTagNavigatorPanel);
	}




	public void initComponents() {
		mRootPanel = new JPanel();
	}




	public void initListeners() {
		;
	}




	public void initLayout() {

		// A 1-pixel gray line on the top edge only sets the bar off from the content above, with
		// DLU4 padding inside it.
		mRootPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
				Borders.DLU4_BORDER));

		// the button bar keeps the Complete/Cancel buttons aligned and of the
		// same width
		ButtonBarBuilder2 builder = new ButtonBarBuilder2(mRootPanel);
		// The glue before the buttons pushes them to the right edge, and the gap after them keeps
		// them clear of the border.
		builder.addGlue();
		builder.addButton(mCompleteMoveAction, mCancelMoveAction);
		builder.addUnrelatedGap();
	}




	public void initState() {
		;
	}




	public JComponent getRootComponent() {
		return mRootPanel;
	}




	public void setMode(DialogMode pMode) {
		mRootPanel.setVisible(pMode == DialogMode.SELECT);
	}

}
