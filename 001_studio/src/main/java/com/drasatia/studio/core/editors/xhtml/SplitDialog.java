package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.application.Application;

@SuppressWarnings("serial")
public class SplitDialog 
	extends JDialog
	implements UIInitSequence {

	/**
	 * Field for the number of rows.
	 */
	private JTextField mRowsField;
	
	/**
	 * Field for the number of columns.
	 */
	private JTextField mColumnsField;
	
	/**
	 * Is TRUE if the OK button has been pushed.
	 */
	private boolean mAccepted = false;
	
	/**
	 * Sane default for the row count.
	 */
	private int mRowCount = 1;
	
	/**
	 * Sane default for the column count.
	 */
	private int mColumnCount = 2;
	
	/**
	 * Creates a new split editor dialog 
	 * 
	 * @param pApplication the application providing the resource map.
	 * @param pOwner the parent to use.
	 * @param pKey the resource map key for resources to use.
	 */
	public SplitDialog(Application pApplication, Window pOwner, String pKey) {
		// DOCUMENT_MODAL blocks only the windows of the owner's document while the dialog is
		// shown.
		super(pOwner, pKey, Dialog.ModalityType.DOCUMENT_MODAL);
		// The name must be set before initialization, because the child component names are built
		// from getName().
		setName(pKey);		
		SwingHelper.initialize(this);				
		// Injection runs after initialization because the resource map finds children by name, and
		// they exist only once initComponents has run. The "cols", "rows", "Ok" and "Cancel" texts
		// are used only if no resource replaces them.
		pApplication.getContext().getResourceMap().injectComponent(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initModels()
	 */
	public void initModels() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initCommands()
	 */
	public void initCommands() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initComponents()
	 */
	public void initComponents() {
		final ComponentFactory componentFactory = ComponentFactory.getInstance();
		mColumnsField = componentFactory.createTextField("");
		// Two columns are enough for the small counts this dialog asks for.
		mColumnsField.setColumns(2);
		mColumnsField.setName(getName() + ".columnsField");
		mRowsField = componentFactory.createTextField("");
		mRowsField.setColumns(2);
		mRowsField.setName(getName() + ".rowsField");
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initListeners()
	 */
	public void initListeners() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initLayout()
	 */
	public void initLayout() {
		JComponent main = getRootPane();
		main.setLayout(new BorderLayout(5, 5));
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		main.add(initCenter(), BorderLayout.CENTER);
		main.add(initSouth(), BorderLayout.SOUTH);
		setResizable(false);
	}

	private JPanel initCenter() {
		JPanel center = new JPanel();
		center.setLayout(new GridLayout(2, 2, 5, 5));
		JLabel columnsLabel = new JLabel("cols");
		columnsLabel.setName(getName() + ".columnsLabel");
		columnsLabel.setLabelFor(mColumnsField);
		center.add(columnsLabel);
		center.add(mColumnsField);
		JLabel rowsLabel = new JLabel("rows");
		rowsLabel.setName(getName() + ".rowsLabel");
		rowsLabel.setLabelFor(mRowsField);
		center.add(rowsLabel);
		center.add(mRowsField);
		return center;
	}

	private JPanel initSouth() {
		JPanel south = new JPanel();
		south.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new OkListener());
		south.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new CancelListener());
		south.add(cancelButton);
		return south;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initState()
	 */
	public void initState() {
		// The fields start from the current counts: one row and two columns unless an earlier OK
		// changed them.
		mColumnsField.setText("" + mColumnCount);
		mRowsField.setText("" + mRowCount);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#getRootComponent()
	 */
	@Override
	public JComponent getRootComponent() {
		return getRootPane();
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.Dialog#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean pVisible) {
		// Each showing starts as not accepted, so an OK from an earlier showing is not reported
		// again. Hiding leaves the flag unchanged.
		if (pVisible) {
			mAccepted = false;
		}
		super.setVisible(pVisible);
	} 
	
	/**
	 * Returns the row count for the table to split to.
	 * 
	 * @return the row count.
	 */
	public int getRowCount() {
		return mRowCount;
	}
	
	/**
	 * Returns the column count for the table to split to.
	 * 
	 * @return the column count.
	 */
	public int getColumnCount() {
		return mColumnCount;
	}
	
	/**
	 * Is TRUE if the editor was accepted by the user.
	 * 
	 * @return TRUE if the editor was accepted by the user.
	 */
	public boolean isAccepted() {
		return mAccepted;
	}
	

	/**
	 * Sets the values of the dialogs fields to the dialogs values.
	 */
	private void setValuesFromDialog() {
		// Each field is parsed on its own. Text that is not a number keeps that count's previous
		// value; for example rows "x" and columns "3" give 1 row and 3 columns. There is no range
		// check, so 0 or negative numbers are stored.
		try {
			mRowCount = Integer.parseInt(mRowsField.getText());
		} catch (NumberFormatException e) {
			e.printStackTrace();  
		}
		try {
			mColumnCount = Integer.parseInt(mColumnsField.getText());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Listener for the OK button, transfers the dialogs 
	 * field values to the variables used by the dialog.
	 */
	private class OkListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			setValuesFromDialog();
			// The dialog counts as accepted even when a field failed to parse.
			mAccepted = true;
			setVisible(false);
		}	
	}
	
	/**
	 * Listener for the CANCEL button, closes the dialog
	 * without accepting it.
	 */
	private class CancelListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			mAccepted = false;
			setVisible(false);
		}
	}
}
