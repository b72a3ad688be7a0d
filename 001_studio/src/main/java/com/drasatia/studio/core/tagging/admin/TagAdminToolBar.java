/*
 * Wraps a toolbar made by ComponentFactory, to which callers append actions, ready-made buttons
 * and separators. setMode enables the toolbar only in NAVIGATE mode.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class TagAdminToolBar implements UIInitSequence {

	// no model

	// no commands

	// components
	private JToolBar mToolBar;




	public TagAdminToolBar() {
		super();
		SwingHelper.initialize(this);
	}




	@Override
	public void initModels() {
		;
	}




	@Override
	public void initCommands() {
		;
	}




	@Override
	public void initComponents() {
		mToolBar = ComponentFactory.getInstance().createToolbar();
		// Not floatable, so the toolbar cannot be dragged out of the dialog.
		mToolBar.setFloatable(false);
	}




	@Override
	public void initListeners() {
		;
	}




	@Override
	public void initLayout() {
		;
	}




	@Override
	public void initState() {
		;
	}




	@Override
	public JComponent getRootComponent() {
		return mToolBar;
	}




	/**
	 * Actions get the factory's toolbar button style, while the JButton overload below adds a
	 * button exactly as given.
	 */
	public void add(Action pAction) {
		mToolBar.add(ComponentFactory.getInstance().createToolbarButton(pAction));
	}




	public void add(JButton pButton) {
		mToolBar.add(pButton);
	}




	public void addSeparator() {
		mToolBar.addSeparator();
	}




	public void setMode(DialogMode pMode) {
		mToolBar.setEnabled(pMode == DialogMode.NAVIGATE);
	}
}
