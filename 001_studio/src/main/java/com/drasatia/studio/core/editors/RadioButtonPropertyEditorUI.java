/*
 * Shows the options of a single-selection property as a row of buttons and keeps the chosen option
 * in step with the property binding. The option list read in initModels drives initComponents,
 * which builds the buttons into one group. initLayout then lays that group out left to right. Each
 * button carries its option in a RadioButtonModel, so the value is read back from the group's
 * selected model and a value is shown by selecting the model whose option matches it.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.IterableButtonGroup;
import com.drasatia.swing.SwingHelper;

import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public final class RadioButtonPropertyEditorUI
        extends AbstractPropertyEditorUI<Object> {

    /**
     * Shared by every instance; it holds no option and belongs to no button. Selecting it in the
     * group is how a null value is shown when there are zero or several options.
     */
    private static final RadioButtonModel NULL_VALUE_MODEL = new RadioButtonModel(
            null);
    private List<EnumerationOption> mOptions;
    private JPanel mPanel;
    private IterableButtonGroup mButtonGroup;
    private PropertyChangeListener mRadioButtonListener;

    public RadioButtonPropertyEditorUI(
            final AbstractPropertyBinding pBinding,
            final ResourceRecorder pResourceRecorder) {
        super(pBinding, pResourceRecorder, Object.class);
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {

        super.initModels();
        // Needs the descriptor to be a SingleSelectionPropertyDescriptor, or the cast throws.
        // initComponents reads this list, so this must run first.
        mOptions = ((SingleSelectionPropertyDescriptor) getPropertyDescriptor()).getOptions();

    }

    @Override
    public void initComponents() {

        super.initComponents();
        
        mPanel = new JPanel();

        mButtonGroup = new IterableButtonGroup();

        // Two or more options give one radio button per non-null option. Exactly one option gives
        // a single flat JButton. An empty list leaves the group, and later the panel, with no
        // buttons.
        if (mOptions.size() > 1) {
            for (final EnumerationOption option : mOptions) {
                if (option != null) {
                    mButtonGroup.add(createButton(option, false));
                }
            }
        } else if (mOptions.size() == 1) {
            mButtonGroup.add(createButton(mOptions.get(0), true));
        }

    }

    @Override
    public void initListeners() {

        super.initListeners();

        // Each "selected" change the group reports pushes the current choice to the binding
        // through setValueToBinding, which reads it back via getValueFromUI.
        mRadioButtonListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                setValueToBinding();
            }
        };
        mButtonGroup.addPropertyChangeListener("selected",
                mRadioButtonListener);

    }

    @Override
    public void initLayout() {

        super.initLayout();

        // Left-aligned with no gaps; buttons appear in the group's iteration order, which is the
        // order they were created from the options.
        mPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        for (final AbstractButton button : mButtonGroup) {
            mPanel.add(button);
        }

    }

    @Override
    public JComponent getRootComponent() {
        return mPanel;
    }

    @Override
    public void dispose() {
        // Removes the listener added in initListeners before the base class releases its own
        // resources.
        mButtonGroup.removePropertyChangeListener("selected",
                mRadioButtonListener);
        super.dispose();
    }

    @Override
    protected void setValueToUI(final Object pValue) {
        // With one option, null still selects that option, so the lone button always shows as
        // chosen. For example, options [A] with value null selects A.
        if (pValue == null) {
            if (mOptions.size() == 1) {
                selectOption(mOptions.get(0));
            } else {
                mButtonGroup.setSelected(NULL_VALUE_MODEL, true);
            }
        } else {
            selectOption(pValue);
        }
    }

    @Override
    protected Object getValueFromUI() {
        // Every button gets a RadioButtonModel in createButton, so the selection is cast to that
        // to reach its option. Returns null when the group has no selection.
        final RadioButtonModel selection = (RadioButtonModel) mButtonGroup.getSelection();
        if (selection == null) {
            return null;
        } else {
            return selection.getOption().getValue();
        }
    }

    @Override
    protected void setUIEnabled(final boolean pEnabled) {

        for (final AbstractButton button : mButtonGroup) {
            button.setEnabled(pEnabled);
        }

    }

    private void selectOption(final Object pValue) {
        // Matches by equals on each option's value. If no button matches, the selection is left as
        // it was.
        for (final AbstractButton button : mButtonGroup) {
            final RadioButtonModel model = (RadioButtonModel) button.getModel();
            if (model.getOption().getValue().equals(pValue)) {
                model.setSelected(true);
            }
        }
    }

    private AbstractButton createButton(final EnumerationOption pOption,
            final boolean pSingle) {

        final AbstractButton button;
        // In single mode the button is a JButton with fill, border and rollover turned off, so it
        // reads like plain text. Its label comes from the first list entry, which is the option
        // passed in single mode.
        if (!pSingle) {
            button = new JRadioButton(pOption.getLabel());
        } else {
            final EnumerationOption value = mOptions.get(0);
            button = new JButton(value.getLabel());
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setRolloverEnabled(false);
        }
        if (pOption.getDescription() != null) {
            button.setToolTipText(pOption.getDescription());
        }
        // Swapping in a RadioButtonModel ties the button to its option, which is how
        // getValueFromUI and selectOption get the value back from a model.
        button.setModel(new RadioButtonModel(pOption));
        button.setOpaque(false);

        return button;
    }

    /**
     * A toggle model that also holds one option; the option is null only for NULL_VALUE_MODEL.
     */
    private static class RadioButtonModel extends JToggleButton.ToggleButtonModel {

        private final EnumerationOption mValue;

        public RadioButtonModel(final EnumerationOption pValue) {
            super();
            this.mValue = pValue;
        }

        public EnumerationOption getOption() {
            return mValue;
        }

    }

}
