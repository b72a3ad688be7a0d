/*
 * A bar that swaps a status label for a filter field, with a Filter button shown only while
 * filtering is allowed. mSupportsSearch holds whether filtering is allowed and mShowSearch whether
 * the field is showing. Their change listeners do the component swapping. Edits in the field
 * restart a one-shot timer, and listeners added through addFilterActionListener run only when it
 * fires.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TagFilterButtonPanel extends JPanel implements UIInitSequence {

	// from outside, use setAllowFilters(boolean) and isAllowFilters()
	private DefaultButtonModel mSupportsSearch;

	// from outside, use isShowingFilters()
	private DefaultButtonModel mShowSearch;

	private final JComponent mTransferFocusTo;
	private JButton mFilterButton;
	private JLabel mStatusLabel;
	private JTextField mFilterField;
	private Timer mTimer;




	public TagFilterButtonPanel(JComponent pTransferFocusTo) {
		super();
		mTransferFocusTo = pTransferFocusTo;
		SwingHelper.initialize(this);
	}




	public void initModels() {
		mShowSearch = new DefaultButtonModel();
		mSupportsSearch = new DefaultButtonModel();
	}




	public void initCommands() {
		// delay before the filter listeners are notified of typing
		mTimer = new Timer(300, null);
		mTimer.setRepeats(false);
	}




	public void initComponents() {
		// The single space keeps the label's height above zero while no message is set.
		mStatusLabel = new JLabel(" "); // shown while the filter field is hidden
		mStatusLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		mStatusLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);

		mFilterButton = new JButton("Filter");
		mFilterButton.putClientProperty("JButton.buttonType", "textured");
		mFilterButton.setVisible(false);

		mFilterField = new JTextField(15);
	}




	public void initListeners() {
		mFilterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mShowSearch.setSelected(mShowSearch.isSelected() == false);

				// The mShowSearch listener has already swapped the components, so the parent check
				// tells which way the toggle went. On closing, focus moves away and the text is
				// cleared, and if the field held text this still restarts the timer.
				if (mFilterField.getParent() != null) {
					mFilterField.requestFocusInWindow();
				} else {
					mTransferFocusTo.requestFocusInWindow();
					mFilterField.setText("");
				}
			}
		});

		mSupportsSearch.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (mSupportsSearch.isSelected()) {
					mFilterButton.setVisible(true);
					getParent().validate();
				} else {
					mFilterButton.setVisible(false);
					// Turning filtering off also closes the field. Through the mShowSearch
					// listener this restores the label and stops the timer.
					mShowSearch.setSelected(false);
					mTimer.stop();
					getParent().validate();
				}
			}
		});

		mShowSearch.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (mShowSearch.isSelected()) {
					remove(mStatusLabel);
					add(mFilterField, BorderLayout.CENTER);
					getParent().validate();
				} else {
					remove(mFilterField);
					add(mStatusLabel, BorderLayout.CENTER);
					getParent().validate();
					mTimer.stop();
				}
			}
		});

		mFilterField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}




			public void removeUpdate(DocumentEvent e) {
				changed();
			}




			public void changedUpdate(DocumentEvent e) {
				changed();
			}




			private void changed() {
				// isVisible reads only the field's own flag, not whether it is in the panel, so
				// edits made while it is detached still restart the timer.
				if (mFilterField.isVisible())
					mTimer.restart();
			}
		});
	}




	public void initLayout() {
		setLayout(new BorderLayout(5, 5));

		add(mFilterButton, BorderLayout.BEFORE_LINE_BEGINS);
		add(mStatusLabel, BorderLayout.CENTER);
	}




	public void initState() {
		;
	}




	public JComponent getRootComponent() {
		return this;
	}




	public void setAllowFilters(boolean pAllow) {
		mSupportsSearch.setSelected(pAllow);
	}




	public boolean isAllowFilters() {
		return mSupportsSearch.isSelected();
	}




	public boolean isShowingFilters() {
		return mShowSearch.isSelected();
	}




	public void addFilterActionListener(ActionListener pL) {
		mTimer.addActionListener(pL);
	}




	public void removeFilterActionListener(ActionListener pL) {
		mTimer.removeActionListener(pL);
	}




	public void setMessage(String pMessage) {
		mStatusLabel.setText(pMessage);
	}




	public String getFilterText() {
		return mFilterField.getText();
	}




	public void setFilterText(String pFilter) {
		mFilterField.setText(pFilter);
		// Empty or null text never closes an open field.
		if (pFilter != null && pFilter.length() > 0 && isAllowFilters())
			mShowSearch.setSelected(true);
	}




	public void dispatchEvent(KeyEvent pE) {
		// Keys typed elsewhere reach the field even while it is detached, and the field then opens
		// if filtering is allowed.
		mFilterField.dispatchEvent(pE);
		if (isAllowFilters())
			mShowSearch.setSelected(true);
	}
}
