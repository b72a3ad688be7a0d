package com.drasatia.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Creates the Swing components of the program, so that they look and behave alike.
 */
public class ComponentFactory {

    /**
     * A shared instance. The constructor is protected so that a subclass can change how components
     * are made.
     */
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    protected ComponentFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    public JButton createButton(Action pAction) {
        return new JButton(pAction);
    }

    /**
     * @return a button without border or background until the mouse is over it.
     */
    public JButton createRolloverButton(Action pAction) {
        final JButton button = new JButton(pAction);
        button.setRolloverEnabled(true);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        // Border and background follow the rollover state, so they show only while the mouse is
        // over the button.
        button.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent pEvent) {
                final boolean rollover = ((ButtonModel) pEvent.getSource()).isRollover();
                button.setContentAreaFilled(rollover);
                button.setBorderPainted(rollover);
            }
        });
        return button;
    }

    /**
     * @return a button for a tool bar: showing only the icon if the action has one, never focused.
     */
    public JButton createToolbarButton(Action pAction) {
        final JButton button = new JButton(pAction);
        // This is decided once, when the button is made: an icon set on the action later does not
        // hide the text.
        button.setHideActionText(pAction.getValue(Action.SMALL_ICON) != null);
        // Not focusable, so clicking the button leaves the focus where it was.
        button.setFocusable(false);
        return button;
    }

    public JToggleButton createToggleButton(Action pAction) {
        return new JToggleButton(pAction);
    }

    public JXHyperlink createHyperlink(Action pAction) {
        return new JXHyperlink(pAction);
    }

    public ComboButton createComboButton(String pName, Action pDefaultAction) {
        return new ComboButton(pName, pDefaultAction);
    }

    /**
     * @param pText the text; "&amp;" marks the mnemonic.
     */
    public JCheckBox createCheckBox(String pText) {
        return setText(new JCheckBox(), pText);
    }

    /**
     * @param pText the text; "&amp;" marks the mnemonic.
     */
    public JRadioButton createRadioButton(String pText) {
        return setText(new JRadioButton(), pText);
    }

    /**
     * @param pText the text; "&amp;" marks the mnemonic.
     */
    public JLabel createLabelFor(JComponent pComponent, String pText) {
        return SwingHelper.createLabelFor(pComponent, pText);
    }

    /**
     * @return a text component looking like a label, whose text can be selected and copied.
     * @param pMultiLine whether the text is wrapped over several lines.
     */
    public JTextComponent createSelectableLabel(String pText, boolean pMultiLine) {
        final JTextComponent text;
        if (pMultiLine) {
            final JTextArea area = new JTextArea(pText);
            // Lines wrap at word boundaries.
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            text = area;
        } else {
            text = new JTextField(pText);
        }
        text.setEditable(false);
        // No background and no border, so the text shows on its container's background, like a
        // label.
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder());
        return text;
    }

    public JTextField createTextField(String pText) {
        return new JTextField(pText);
    }

    /**
     * @return a search field: Escape (or the cancel button of a native search field) clears it and
     *         notifies the given listener.
     */
    public JTextField createSearchTextField(String pText, final ActionListener pCancelListener) {
        final JTextField field = createTextField(pText);
        // Look-and-feel hints for a native search field; a look and feel that does not know them
        // ignores them.
        field.putClientProperty("JTextField.variant", "search");
        if (pCancelListener != null) {
            field.putClientProperty("JTextField.Search.CancelAction", pCancelListener);
        }
        // Escape clears the field even when no listener is given.
        SwingHelper.bindAction(new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
                field.setText("");
                if (pCancelListener != null) {
                    pCancelListener.actionPerformed(pEvent);
                }
            }
        }, field, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        return field;
    }

    public JFormattedTextField createFormattedTextField() {
        return new JFormattedTextField();
    }

    public JTextArea createTextArea(String pText) {
        return new JTextArea(pText);
    }

    public <E> JComboBox<E> createComboBox() {
        return new JComboBox<E>();
    }

    public <E> JList<E> createList(ListModel<E> pModel) {
        return new JList<E>(pModel);
    }

    /**
     * @return a table whose rows can be sorted by clicking the column headers.
     */
    public JTable createTable(TableModel pModel) {
        final JTable table = new JTable(pModel);
        // With a row sorter, view row indices can differ from model indices, so convert them
        // before reading the model.
        table.setAutoCreateRowSorter(true);
        return table;
    }

    public JToolBar createToolbar() {
        final JToolBar toolBar = new JToolBar();
        toolBar.setRollover(true);
        return toolBar;
    }

    public JScrollPane createVerticalScroll(JComponent pComponent) {
        final JScrollPane scrollPane = SwingHelper.scroll(pComponent);
        // Only a vertical scroll bar is ever shown.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    private static <B extends AbstractButton> B setText(B pButton, String pText) {
        // A null text leaves the button without text.
        if (pText != null) {
            final TextWithMnemonic text = new TextWithMnemonic(pText);
            pButton.setText(text.getText());
            // A negative index leaves the mnemonic unset.
            if (text.getMnemonicIndex() >= 0) {
                pButton.setMnemonic(text.getMnemonic());
                pButton.setDisplayedMnemonicIndex(text.getMnemonicIndex());
            }
        }
        return pButton;
    }
}
