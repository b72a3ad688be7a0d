/*
 * Edits a multiple-selection property with one checkbox per enumeration option, stacked vertically
 * in option order. Checking or unchecking a box writes the list of all checked option values to
 * the binding. A change of the binding's value re-selects the boxes from that list. mIgnoreEvent
 * stops these two directions from triggering each other. Read-only or unbound bindings disable
 * every box. initState syncs from the binding first, then sets the enabled state, then preselects
 * a default when the binding holds null.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.commons.lang.Validate;

/**
 * A {@link PropertyEditorUI} that displays a list of selectable options using
 * a list of {@link JCheckBox}es
 */
class MultiSelectionPropertyEditorUI
    implements PropertyEditorUI {

    private final AbstractPropertyBinding mBinding;

    /**
     * Set while this editor is writing to the binding or to the checkboxes, so the listener
     * callbacks those writes trigger return at once.
     */
    private boolean mIgnoreEvent;

    private JPanel mRootPanel;
    /**
     * The LinkedHashMap keeps option order, so both the layout and the list written to the binding
     * follow the descriptor's option order.
     */
    private Map<JCheckBox, EnumerationOption> mCheckBoxOptions;

    private ItemListener mItemListener;
    private PropertyChangeListener mBindingValuListener;
    private PropertyChangeListener mReadOnlyListener;
    private BindingListener<Object> mBindingListener;

    public MultiSelectionPropertyEditorUI(AbstractPropertyBinding pBinding) {
        super();
        Validate.notNull(pBinding,
                         "Binding may not be null.");
        // The cast to MultipleSelectionPropertyDescriptor in initComponents and setDefaultValue
        // relies on this check.
        Validate.isTrue(pBinding.getPropertyDescriptor() instanceof MultipleSelectionPropertyDescriptor,
                        "The Binding's PropertyDescriptor must be an MultipleSelectionPropertyDescriptor.");
        mBinding = pBinding;
        SwingHelper.initialize(this);
    }

    public void initModels() {}

    public void initCommands() {}

    public void initComponents() {
        mRootPanel = new JPanel();
        List<EnumerationOption> options = ((MultipleSelectionPropertyDescriptor) mBinding.getPropertyDescriptor()).getOptions();
        mCheckBoxOptions = new LinkedHashMap<>(options.size());
        for (EnumerationOption option : options) {
            JCheckBox checkBox = new JCheckBox(option.getLabel());
            checkBox.setOpaque(false);
            mCheckBoxOptions.put(checkBox,
                                 option);
        }
    }

    /**
     * Rebuilds the whole selection from every box, not just the one that changed. Example: with
     * options A, B, C and boxes A and C checked, the binding receives [A, C].
     */
    private void setValueToBinding() {
        if (mIgnoreEvent) {
            return;
        }
        List<Object> selectedValues = new ArrayList<>();
        for (Map.Entry<JCheckBox, EnumerationOption> entry : mCheckBoxOptions.entrySet()) {
            if (entry.getKey().isSelected()) {
                selectedValues.add(entry.getValue().getValue());
            }
        }

        // Keeps the binding's resulting "value" change from running setValueFromBinding, and a
        // binding update from running setComponentState, while the write is in progress.
        mIgnoreEvent = true;
        mBinding.setValue(selectedValues);
        mIgnoreEvent = false;
    }

    public void initListeners() {
        mBindingValuListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                setValueFromBinding();
            }
        };
        mBinding.addPropertyChangeListener("value",
                                           mBindingValuListener);

        mReadOnlyListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                setComponentState();
            }
        };
        mBinding.addPropertyChangeListener("readOnly",
                                           mReadOnlyListener);

        mBindingListener = new BindingListener<Object>() {
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                setComponentState();
            }
        };
        mBinding.addBindingListener(mBindingListener);

        mItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent pE) {
                setValueToBinding();
            }
        };

        // One shared listener serves all boxes, because every change is handled the same way, by
        // rebuilding the full list.
        for (JCheckBox checkBox : mCheckBoxOptions.keySet()) {
            checkBox.addItemListener(mItemListener);
        }
    }

    /**
     * Each setSelected below can fire an item event. Without the flag, syncing [A, C] would first
     * push a partial [A] back into the binding.
     */
    protected void setValueFromBinding() {
        if (mIgnoreEvent)
            return;
        mIgnoreEvent = true;
        Object bindingValue = mBinding.getValue();
        // A value that is not a List, including null, leaves the boxes as they are.
        if (bindingValue instanceof List) {
            List<Object> selectedValues = (List<Object>) bindingValue;
            for (Map.Entry<JCheckBox, EnumerationOption> entry : mCheckBoxOptions.entrySet()) {
                entry.getKey().setSelected(selectedValues.contains(entry.getValue().getValue()));
            }
        }
        mIgnoreEvent = false;
    }

    public void initLayout() {
        mRootPanel.setLayout(new BoxLayout(mRootPanel,
                                           BoxLayout.Y_AXIS));
        for (JCheckBox checkBox : mCheckBoxOptions.keySet()) {
            mRootPanel.add(checkBox);
        }
    }

    /**
     * The default is applied last, so it is checked against the binding's value and never
     * overwritten by the sync from the binding.
     */
    public void initState() {
        setValueFromBinding();
        setComponentState();
        setDefaultValue();
    }

    public JPanel getRootComponent() {
        return mRootPanel;
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    public AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    /**
     * Removes each listener added in initListeners, by the same property names, so the binding no
     * longer calls into this editor.
     */
    public void dispose() {
        mBinding.removeBindingListener(mBindingListener);
        mBinding.removePropertyChangeListener("value",
                                              mBindingValuListener);
        mBinding.removePropertyChangeListener("readOnly",
                                              mReadOnlyListener);
        for (JCheckBox checkBox : mCheckBoxOptions.keySet()) {
            checkBox.removeItemListener(mItemListener);
        }
    }

    private void setComponentState() {
        if (mIgnoreEvent) {
            return;
        }
        // Boxes are enabled only when the binding is writable and bound. Any other state, valid or
        // not, leaves them enabled.
        boolean enabled = !mBinding.isReadOnly() && mBinding.getState() != BindingState.UNBOUND;

        for (JCheckBox checkBox : mCheckBoxOptions.keySet()) {
            checkBox.setEnabled(enabled);
        }
    }

    /**
     * Only the first element of the default list is used, and only while the binding value is
     * null. The box is checked under the guard, so the default shows in the UI but is not written
     * to the binding.
     */
    private void setDefaultValue() {
        MultipleSelectionPropertyDescriptor pDescriptor = (MultipleSelectionPropertyDescriptor) getPropertyDescriptor();
        if (pDescriptor.getDefaultValue() != null && mBinding.getValue() == null) {
            Object defaultValue = pDescriptor.getDefaultValue().get(0);
            for (Map.Entry<JCheckBox, EnumerationOption> entry : mCheckBoxOptions.entrySet()) {
                if (entry.getValue().getValue().equals(defaultValue)) {
                    mIgnoreEvent = true;
                    entry.getKey().setSelected(true);
                    mIgnoreEvent = false;
                }
            }
        }
    }
}
