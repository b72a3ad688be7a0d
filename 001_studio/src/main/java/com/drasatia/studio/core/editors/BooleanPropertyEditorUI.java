/*
 * Check-box editor for Boolean properties, built on the base editor's binding sync. The box's
 * action events push its selected state to the binding, and binding changes reach it through
 * setValueToUI. The box's text is chosen by getLabel from the descriptor's metadata, and a
 * read-only or unbound binding disables the box.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.factories.Borders;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;

import org.apache.commons.lang.StringUtils;

/**
 * Utility to edit {@code Boolean} values.
 * <p/>
 */
final class BooleanPropertyEditorUI extends AbstractPropertyEditorUI<Boolean> {

    /**
     * The {@code JCheckBox} used to display the yes/no value.
     */
    private JCheckBox mCheckBox;

    private ActionListener mCheckBoxListener;

    /**
     * Creates a {@code BooleanPropertyEditorUI}.
     *
     * @param binding The {@code PropertyBinding}.
     */
    public BooleanPropertyEditorUI(AbstractPropertyBinding binding, ResourceRecorder resourceRecorder) {
        super(binding, resourceRecorder, Boolean.class);

        SwingHelper.initialize(this);
    }

    /**
     * Must run before initListeners and initLayout, which both dereference mCheckBox.
     */
    public void initComponents() {
        super.initComponents();

        // Create components
        mCheckBox = ComponentFactory.getInstance().createCheckBox("");
        mCheckBox.setText(getLabel());
    }

    /**
     * Picks the first non-blank text in this order: a UI-module boolean-label entry for value
     * true, the label of the first option whose value is TRUE, the descriptor label, then the
     * property name. For example, options true "Yes" and false "No" with no module entry give
     * "Yes".
     */
    private String getLabel() {
        PropertyDescriptor propertyDescriptor = getPropertyDescriptor();

        // If the label is specified in the module, use this one
        Module trueModule = propertyDescriptor.getModule(ModuleUtil.UI_MODULE_NAMESPACE, "boolean-label", "value", "true");

        if (trueModule != null && !StringUtils.isBlank(trueModule.getContent())) {
            return trueModule.getContent();
        }

        if (propertyDescriptor instanceof SingleSelectionPropertyDescriptor) {
            // Use the label of the TRUE option
            List<EnumerationOption> options = ((SingleSelectionPropertyDescriptor)propertyDescriptor).getOptions();

            for (EnumerationOption option : options) {
                // Null options, options for other values and options with blank labels are
                // skipped.
                if (option != null && Boolean.TRUE.equals(option.getValue()) && StringUtils.isNotBlank(option.getLabel())) {
                    return option.getLabel();
                }
            }
        }

        String label = propertyDescriptor.getLabel();

        if (!StringUtils.isBlank(label)) {
            return label;
        }

        return propertyDescriptor.getName();
    }

    public void initListeners() {
        super.initListeners();

        // Create listeners
        mCheckBoxListener = new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Action events come from user clicks, not from setSelected, so updating the box
                // from the binding does not echo back through here.
                setValueToBinding();
            }

        };

        // Add listeners
        mCheckBox.addActionListener(mCheckBoxListener);
    }

    public void initLayout() {
        super.initLayout();

        // Configure components
        mCheckBox.setBorder(Borders.DLU2_BORDER);
        mCheckBox.setBorderPainted(true);
    }

    public JCheckBox getRootComponent() {
        return mCheckBox;
    }

    public void dispose() {
        mCheckBox.removeActionListener(mCheckBoxListener);

        super.dispose();
    }

    @Override
    protected void setValueToUI(Boolean value) {
        // A null value, with no binding value and no default, shows as unchecked.
        mCheckBox.setSelected(Boolean.TRUE.equals(value));
    }

    protected Boolean getValueFromUI() {
        // Autoboxed, so this editor never writes null; a property that starts as null becomes
        // FALSE only once the user clicks.
        return mCheckBox.isSelected();
    }

    protected void setUIEnabled(boolean isEnabled) {
        mCheckBox.setEnabled(isEnabled);
    }

}
