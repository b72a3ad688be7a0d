/*
 * Binds a string property to a row of toggle buttons in one ButtonGroup, with one button per
 * constraint choice in the order of the choices. Reading selects the button for the bean's value
 * and falls back to the default value. Writing stores the selected choice, or "" when no button is
 * selected.
 */
package com.drasatia.swing.binding;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.commons.beanutils.PropertyUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Binds a string property of the bean to a row of toggle buttons, one per choice, showing the icon
 * named by the icon key pattern filled with the choice. If the empty value is allowed, pressing
 * the selected button again chooses nothing.
 */
public class ButtonGroupBinding<T> extends DefaultBinding<T> implements MultiChoiceBindingConstraint<T> {

    private final String mProperty;

    private final DefaultMultipleChoiceBindingConstraint mConstraint;

    private final ButtonGroup mButtonGroup = new ButtonGroup();

    private final List<JToggleButton> mButtons = new ArrayList<JToggleButton>();

    private final JPanel mPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    /**
     * The choice that was selected before the latest press. It is reset by every read, so a second
     * press on the selected button can be recognised.
     */
    private String mLastChoice = "";

    public ButtonGroupBinding(String pIconKeyPattern, String pProperty, boolean pReadOnly, boolean pEmptyAllowed,
            String pDefaultValue, String... pValues) {
        mProperty = pProperty;
        mConstraint = new DefaultMultipleChoiceBindingConstraint(pEmptyAllowed, pDefaultValue, pValues);
        final ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
        for (final String choice : mConstraint.getChoices()) {
            final Icon icon = resourceMap.getIcon(String.format(pIconKeyPattern, choice));
            // When the icon key yields no icon, the button is labelled with the choice text.
            final JToggleButton button = icon == null ? new JToggleButton(choice) : new JToggleButton(icon);
            button.setToolTipText(choice);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent pEvent) {
                    // A ButtonGroup keeps a pressed button selected, so deselecting is done by
                    // clearing the whole group. For example, with "a" selected, pressing "a" again
                    // leaves nothing selected and the choice becomes "".
                    if (isEmptyAllowed() && choice.equals(mLastChoice)) {
                        mButtonGroup.clearSelection();
                    }
                    mLastChoice = getChoice();
                    edited();
                }
            });
            mButtonGroup.add(button);
            mButtons.add(button);
            mPanel.add(button);
        }
        // This must come after the loop, because setReadOnly enables or disables the buttons in
        // mButtons.
        setReadOnly(pReadOnly);
    }

    private String getChoice() {
        for (int i = 0; i < mButtons.size(); i++) {
            if (mButtons.get(i).isSelected()) {
                // Button i stands for choice i, since both lists are filled in the same loop.
                return mConstraint.getChoices().get(i);
            }
        }
        return "";
    }

    public boolean isEmptyAllowed() {
        return mConstraint.isEmptyAllowed();
    }

    public Binding<T> getBinding() {
        return this;
    }

    public JComponent getComponent() {
        return mPanel;
    }

    @Override
    protected boolean isValid() {
        return mConstraint.isValid(getChoice());
    }

    @Override
    protected void enable() {
        for (JToggleButton button : mButtons) {
            button.setEnabled(true);
        }
    }

    @Override
    protected void disable() {
        for (JToggleButton button : mButtons) {
            button.setEnabled(false);
        }
    }

    @Override
    protected void readImpl(T pBean) throws Exception {
        // Example: with choices ["a", "b"], default "a" and property value "x", "x" is not found,
        // so the default's index 0 selects the first button. The selection is cleared only when
        // there is no default value either.
        int index = mConstraint.getChoices().indexOf(PropertyUtils.getProperty(pBean, mProperty));
        if (index < 0) {
            index = mConstraint.getChoices().indexOf(mConstraint.getDefaultValue());
        }
        if (index < 0) {
            mButtonGroup.clearSelection();
        } else {
            mButtons.get(index).setSelected(true);
        }
        mLastChoice = getChoice();
    }

    @Override
    protected void writeImpl(T pBean) throws Exception {
        PropertyUtils.setProperty(pBean, mProperty, getChoice());
    }
}
