package com.drasatia.studio.core.editors;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.factories.Borders;

import java.net.URI;

/**
 * A property editor UI for specifying a URI.
 *
 * Shows the hint text http:// when it's empty.
 *
 */
class URIPropertyEditorUI extends AbstractTextFieldPropertyEditorUI {
    private static final String HINT = "http://";

    public URIPropertyEditorUI(final AbstractPropertyBinding pBinding, final ResourceRecorder pResourceRecorder) {
        super(pBinding, pResourceRecorder);

        SwingHelper.initialize(this);
    }

    public void initListeners() {
        super.initListeners();

        SwingHelper.displayHintIfEmpty(mTextField, HINT);
    }

    public void initLayout() {
        super.initLayout();

        mTextField.setBorder(Borders.DLU2_BORDER);
    }

    protected Object toDomainValue(String pText) {
        // The hint text alone counts as an empty value
        if (HINT.equals(pText)) {
            pText = "";
        }

        URI value = null;

        try {
            value = URI.create(pText);

            if (!value.isAbsolute()) {
                value = URI.create(HINT + pText);
            }
        } catch (IllegalArgumentException exception) {
            return pText;
        }

        return value;
    }

    protected void setValueToUI(final Object pValue) {
       // A null value is shown as empty text.
       mTextField.setText(pValue == null ? "" : String.valueOf(pValue));
    }
}
