/*
 * Displays the title of a Link in a text field that looks like plain text. Data flows one way,
 * from the binding to the field: the field is not editable, the UI yields no value and enabling
 * changes nothing.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.factories.Borders;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Shows a read-only view of link content.
 */
public final class ReadOnlyLinkPropertyEditorUI extends AbstractPropertyEditorUI<Link> {

    /**
     * The UI component.
     */
    private JTextField mTextField;

    /**
     * Creates a new read-only link property editor UI.
     *
     * @param pBinding the link property binding.
     * @param pResourceRecorder the resource recorder.
     */
    public ReadOnlyLinkPropertyEditorUI(final AbstractPropertyBinding pBinding,
                                        final ResourceRecorder pResourceRecorder) {
        super(pBinding, pResourceRecorder, Link.class);
        SwingHelper.initialize(this);
    }

    @Override
    public void initComponents() {

        super.initComponents();

        mTextField = new JTextField() {
            @Override
            public Dimension getPreferredSize() {

                final Dimension dimension = super.getPreferredSize();
                // Adds 2 pixels to the width the text field would ask for, so 120 becomes 122.
                dimension.width += 2;

                return dimension;
            }
        };
        SwingHelper.enableNonOpaqueTextComponentsWithGTK(mTextField);
        SwingHelper.fixComponentOrientation(mTextField);
        // Not editable, with an empty border and transparent, so the title sits on the parent's
        // background like a label.
        mTextField.setEditable(false);
        mTextField.setBorder(Borders.EMPTY_BORDER);
        mTextField.setOpaque(false);

    }

    @Override
    public JComponent getRootComponent() {
        return mTextField;
    }

    @Override
    protected void setValueToUI(final Link pValue) {
        // A null link clears the field rather than leaving the previous title.
        mTextField.setText(pValue != null ? pValue.getTitle() : "");
    }

    @Override
    protected Link getValueFromUI() {
        // Always null, since this read-only view has no user-entered value to return.
        return null;
    }

    /**
     * Intentionally empty: the field is never editable, so there is nothing to enable or disable.
     */
    @Override
    protected void setUIEnabled(final boolean pEnabled) {
    }

}
