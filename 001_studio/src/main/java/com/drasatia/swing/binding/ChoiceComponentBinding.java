package com.drasatia.swing.binding;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Binds the choice made in a combo box to a string property of the bean (named as in
 * {@link TextComponentBinding}). The items of the combo box stand for the choices of the
 * constraint, in the same order; they may be labels of the choices. A value that is not a choice
 * shows as the default value.
 */
public class ChoiceComponentBinding<T, C extends JComboBox> extends DefaultBinding<T> {

    private final String mProperty;

    private final C mChoiceComponent;

    private final MultipleChoiceBindingConstraint mConstraint;

    public ChoiceComponentBinding(String pProperty, C pChoiceComponent, MultipleChoiceBindingConstraint pConstraint) {
        mProperty = pProperty;
        mChoiceComponent = pChoiceComponent;
        mConstraint = pConstraint;
        // Every action event counts as an edit; those fired while the binding sets the selection
        // itself are dropped because events are ignored then.
        pChoiceComponent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                edited();
            }
        });
    }

    public String getProperty() {
        return mProperty;
    }

    public C getChoiceComponent() {
        return mChoiceComponent;
    }

    protected MultipleChoiceBindingConstraint getConstraint() {
        return mConstraint;
    }

    /**
     * @return the choice made, or "" if none.
     */
    protected String getChoice() {
        final int index = mChoiceComponent.getSelectedIndex();
        final List<String> choices = mConstraint.getChoices();
        // Nothing selected, or an item past the last choice, gives "".
        return index >= 0 && index < choices.size() ? choices.get(index) : "";
    }

    @Override
    protected boolean isValid() {
        return mConstraint.isValid(getChoice());
    }

    @Override
    protected void enable() {
        mChoiceComponent.setEnabled(true);
    }

    @Override
    protected void disable() {
        mChoiceComponent.setEnabled(false);
    }

    @Override
    protected void readImpl(T pBean) throws Exception {
        final List<String> choices = mConstraint.getChoices();
        int index = choices.indexOf(PropertyUtils.getProperty(pBean, mProperty));
        if (index < 0) {
            index = choices.indexOf(mConstraint.getDefaultValue());
        }
        // An index beyond the items or not found (-1) shows no selection; e.g. two items and
        // choice index 3 shows none.
        mChoiceComponent.setSelectedIndex(index < mChoiceComponent.getItemCount() ? index : -1);
    }

    @Override
    protected void writeImpl(T pBean) throws Exception {
        // "" is written when nothing is selected; isValid decides beforehand whether that may be
        // written.
        PropertyUtils.setProperty(pBean, mProperty, getChoice());
    }
}
