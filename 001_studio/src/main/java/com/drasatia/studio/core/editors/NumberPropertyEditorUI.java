/*
 * Edits numeric properties as text, with an optional grey unit label from a UI "unit" module shown
 * beside the field. Text typed by the user is normalised from the default locale's separators and
 * parsed exactly as a BigDecimal. It is then narrowed to the descriptor's type (Integer, Long,
 * Float or Double) or kept as a BigDecimal. Input that cannot be parsed or does not fit the type
 * comes back as the raw text. Values shown in the field are formatted without grouping, so they
 * can be parsed again the same way.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class NumberPropertyEditorUI
    extends AbstractTextFieldPropertyEditorUI {

    private static final String UI_UNIT = "unit";

    private JPanel mContainer;
    private JLabel mUnit;

    public NumberPropertyEditorUI(AbstractPropertyBinding pBinding,
                                  ResourceRecorder pResourceRecorder) {
        super(pBinding,
              pResourceRecorder);
        SwingHelper.initialize(this);
    }

    public void initComponents() {
        super.initComponents();

        mContainer = new JPanel();
        mContainer.setBorder(Borders.DLU2_BORDER);
        mContainer.setOpaque(false);

        // The label is created only when the module exists, so the layout and display code must
        // handle a null mUnit.
        Module module = getPropertyDescriptor().getModule(Module.UI_MODULE_NAMESPACE,
                                                          UI_UNIT);
        if (module != null) {
            mUnit = new JLabel(module.getContent());
            mUnit.setForeground(Color.GRAY);
            mUnit.setOpaque(false);
        }
    }

    public void initLayout() {
        super.initLayout();
        // The text field takes its preferred width in column 1. The unit goes in column 3, after a
        // 5dlu gap, and absorbs the extra width.
        mContainer.setLayout(new FormLayout("p, 5dlu, f:p:g",
                                            "f:p"));
        CellConstraints cc = new CellConstraints();
        mContainer.add(mTextField,
                       cc.xy(1, 1));
        if (mUnit != null) {
            mContainer.add(mUnit,
                           cc.xy(3, 1));
        }
    }

    @Override
    public JComponent getRootComponent() {
        return mContainer;
    }

    @Override
    protected Object toDomainValue(String pText) {
        // Grouping marks are removed before the decimal separator becomes '.'. In a German locale,
        // "1.234,5" turns into "1234,5" and then "1234.5". In the other order, the new '.' would
        // be stripped as a grouping mark.
        String clean = pText.replace(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator()),
                                     "");
        clean = clean.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(),
                              '.');
        BigDecimal number;
        try {
            number = new BigDecimal(clean);
        } catch (NumberFormatException e) {
            // Unparsable text is returned as the String itself instead of a number.
            return pText;
        }

        try {
            // The exact conversions throw ArithmeticException on a fraction or overflow. For an
            // Integer property, "12.5" or "3000000000" therefore comes back as the text.
            if (getPropertyDescriptor().getType().equals(Integer.class)) {
                return number.intValueExact();
            } else if (getPropertyDescriptor().getType().equals(Long.class)) {
                return number.longValueExact();
            } else if (getPropertyDescriptor().getType().equals(Float.class)) {
                // BigDecimal narrows to float or double without an exception, so overflow shows up
                // as infinity and is turned back into the text, for example "1e39" for a Float.
                float floatValue = number.floatValue();
                if ((floatValue != Float.NEGATIVE_INFINITY) && (floatValue != Float.POSITIVE_INFINITY)) {
                    return floatValue;
                } else {
                    return pText;
                }
            } else if (getPropertyDescriptor().getType().equals(Double.class)) {
                double doubleValue = number.doubleValue();
                if ((doubleValue == Double.NEGATIVE_INFINITY) || (doubleValue == Double.POSITIVE_INFINITY)) {
                    return pText;
                } else {
                    return doubleValue;
                }
            } else {
                return number;
            }
        } catch (ArithmeticException e) {
            return pText;
        }
    }

    @Override
    protected void setValueToUI(Object pValue) {
        if (pValue instanceof Number) {
            mTextField.setText(getNumberFormatInstance(getPropertyDescriptor().getType()).format(pValue));
        } else {
            mTextField.setText(pValue == null ? ""
                                             : String.valueOf(pValue));
        }
    }

    private NumberFormat getNumberFormatInstance(Class<?> pType) {
        if (Integer.class.equals(pType) ||
            Long.class.equals(pType)) {
            NumberFormat format = NumberFormat.getIntegerInstance();
            format.setGroupingUsed(false);
            return format;
        }
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setParseBigDecimal(true);
        decimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat;
    }
}
