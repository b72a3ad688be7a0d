/*
 * Shows a bound property value as read-only text in a borderless, transparent text field that
 * serves as the whole editor component. Values arrive through setValueToUI and are turned into
 * text by toText. getValueFromUI returns null and setUIEnabled does nothing, so the field only
 * displays the value.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.factories.Borders;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;

public final class PropertyAsReadOnlyTextPropertyEditorUI extends
        AbstractPropertyEditorUI<Object> {

    private JTextField mTextField;

    public PropertyAsReadOnlyTextPropertyEditorUI(
            AbstractPropertyBinding pBinding, ResourceRecorder pResourceRecorder) {
        super(pBinding, pResourceRecorder, Object.class);
        
        SwingHelper.initialize(this);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        // The preferred width gets two extra pixels, so a computed width of 100 becomes 102.
        mTextField = new JTextField() {

            /**
             * Adds two more pixels on the preferred width.
             */
            @Override
            public Dimension getPreferredSize() {
                Dimension dimension = super.getPreferredSize();
                dimension.width += 2;

                return dimension;
            }
        };

        SwingHelper.enableNonOpaqueTextComponentsWithGTK(mTextField);

        // No border, no background, no editing and no drop target, so the value reads as plain
        // text that cannot be changed by typing or dropping.
        mTextField.setBorder(Borders.EMPTY_BORDER);
        mTextField.setOpaque(false);
        mTextField.setEditable(false);
        mTextField.setDropTarget(null);
    }

    @Override
    public JComponent getRootComponent() {
        return mTextField;
    }

    protected String toText(Object pValue) {
        // Override to render the text in a different way
        if (pValue instanceof Date) {
            // Dates use the default locale's short date and time style; null becomes an empty
            // string and anything else its String.valueOf text.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT).format(pValue);
        }

        return pValue == null ? "" : String.valueOf(pValue);
    }

    @Override
    protected void setValueToUI(Object pValue) {
        mTextField.setText(toText(pValue));
    }

    @Override
    protected Object getValueFromUI() {
        return null;
    }

    @Override
    protected void setUIEnabled(boolean pEnabled) {
    }
}
