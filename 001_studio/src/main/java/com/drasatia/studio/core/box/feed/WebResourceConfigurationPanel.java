/*
 * Builds a form for editing a web resource's URL, title, username and password. A reset button
 * next to the title runs the "resetTitle" action from the supplied ActionMap, and labels and
 * separator texts come from the supplied ResourceMap. The panel only creates and lays out the
 * fields and exposes them through getters, so reading and writing their values is left to the
 * caller.
 */
package com.drasatia.studio.core.box.feed;

import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.application.ResourceMap;

/**
 * UI for editing the configuration of a web resource.
 */
public class WebResourceConfigurationPanel extends JPanel implements
		UIInitSequence {
	protected JTextField mURLTextField;
	protected JTextField mTitleTextField;
	protected JButton mResetTitleButton;
	protected JTextField mUsernameTextField;
	protected JPasswordField mPasswordTextField;
	private ActionMap mActionMap;
	private ResourceMap mResourceMap;

	/**
	 * Both maps are stored before SwingHelper.initialize(this) so that they are set before any
	 * init method runs through it; initComponents reads the action map and initLayout reads the
	 * resource map.
	 */
	public WebResourceConfigurationPanel(ActionMap pActionMap,
			ResourceMap pResourceMap) {
		mActionMap = pActionMap;
		mResourceMap = pResourceMap;

		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
		// NOP
	}

	@Override
	public void initCommands() {
		// NOP
	}

	@Override
	public void initComponents() {
		mURLTextField = ComponentFactory.getInstance().createTextField("");
		mURLTextField.setColumns(20);
		mTitleTextField = ComponentFactory.getInstance().createTextField("");
		mTitleTextField.setColumns(10);
		// The button's text and behavior come from the action stored under "resetTitle" in the
		// supplied map.
		mResetTitleButton = new JButton(mActionMap.get("resetTitle"));

		mUsernameTextField = ComponentFactory.getInstance().createTextField("");
		mUsernameTextField.setColumns(10);
		mPasswordTextField = new JPasswordField(10);
		SwingHelper.fixComponentOrientation(mPasswordTextField);
	}

	@Override
	public void initListeners() {
		// NOP
	}

	@Override
	public void initLayout() {
		setOpaque(false);
		// The columns hold right-aligned labels, a 120dlu field column, a preferred-width column
		// for the reset button, and a last column that takes spare width. Odd rows hold content
		// and even rows are gaps, and row 7 stays empty, leaving extra space after the
		// optionalLabel separator.
		setLayout(new FormLayout("r:p,2dlu,120dlu,2dlu,p,f:0:g",
			"p,4dlu,p,6dlu,p,4dlu,p,2dlu,p,12dlu,p,2dlu,p"));

		CellConstraints cc = new CellConstraints();
		// Separators span the label column and the gap after it, left-aligned and vertically
		// centered.
		add(DefaultComponentFactory.getInstance().createSeparator(
			getString("settingsLabel")), cc.xyw(1, 1, 2, "l,c"));

		add(SwingHelper
			.createLabelFor(mURLTextField, getString("urlLabel")), cc.xy(1,
			3));
		// The URL field spans columns 3 to 6, so unlike the other fields it grows with the last
		// column when the panel widens.
		add(mURLTextField, cc.xyw(3, 3, 4));

		add(DefaultComponentFactory.getInstance().createSeparator(
			getString("optionalLabel")), cc.xyw(1, 5, 2, "l,c"));

		add(SwingHelper.createLabelFor(mTitleTextField,
			getString("titleLabel")), cc.xy(1, 9));
		add(mTitleTextField, cc.xy(3, 9));

		mResetTitleButton.setOpaque(false);
		add(mResetTitleButton, cc.xy(5, 9));

		add(SwingHelper.createLabelFor(mUsernameTextField,
			getString("usernameLabel")), cc.xy(1, 11));
		add(mUsernameTextField, cc.xy(3, 11));

		add(SwingHelper.createLabelFor(mPasswordTextField,
			getString("passwordLabel")), cc.xy(1, 13));
		add(mPasswordTextField, cc.xy(3, 13));
	}

	@Override
	public void initState() {
		// NOP
	}

	@Override
	public JComponent getRootComponent() {
		return null;
	}

	/**
	 * Looks the key up in the ResourceMap given to the constructor; for example, urlLabel supplies
	 * the URL field's label.
	 */
	protected String getString(String pKey) {
		return mResourceMap.getString(pKey);
	}

	public JTextField getURLTextField() {
		return mURLTextField;
	}

	public JTextField getTitleTextField() {
		return mTitleTextField;
	}

	public JButton getResetTitleButton() {
		return mResetTitleButton;
	}

	public JTextField getUsernameTextField() {
		return mUsernameTextField;
	}

	public JPasswordField getPasswordTextField() {
		return mPasswordTextField;
	}
}
