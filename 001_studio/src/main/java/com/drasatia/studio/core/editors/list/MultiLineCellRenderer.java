package com.drasatia.studio.core.editors.list;

import com.drasatia.studio.core.table.AbstractJComponentTableCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.Validate;

/**
 * Used to format a subtable in a cell. Retrieves a sub list from the value in the column, and
 * renders one value on each row, using one of the specified styles. A row corresponds to one item
 * of the sub list, and a certain number of rows are expected based on the number of styles
 * provided.
 */
class MultiLineCellRenderer extends AbstractJComponentTableCellRenderer {
    private final int[] mFontStyles;
    private final int mRows;
    private final int mVGap;
    private final int mHGap;

    /**
     *
     * @param pRows
     *            the number of rows in this table cell
     * @param pHorizontalIndent
     *            how much each line is indented
     * @param pVerticalGap
     *            how big the gap is between each line (in pixels)
     * @param pFontStyles
     *            the font style to apply for each line
     */
    public MultiLineCellRenderer(int pRows,
                                 int pHorizontalIndent,
                                 int pVerticalGap,
                                 int... pFontStyles) {
        // Each line takes its font style from the same index in pFontStyles, so both counts must
        // match or getTableCellRendererComponent would index past the end of mFontStyles.
        Validate.isTrue(pFontStyles.length == pRows, "Number of font styles is not equal to number of rows");
        mRows = pRows;
        mVGap = pVerticalGap;
        mHGap = pHorizontalIndent;
        mFontStyles = pFontStyles;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The vertical gap is applied above the first line and below the last; getPreferredSize
        // counts both.
        setBorder(BorderFactory.createEmptyBorder(mVGap, mHGap, mVGap, mHGap));
    }

    @Override
    public String getToolTipText(MouseEvent pEvent) {
        int height = getHeight();
        // The cell is split into mRows equal bands; with a height of 60 and 3 rows each band is 20
        // pixels, so y 45 falls in band 2.
        int row = pEvent.getY() / (height / mRows);
        // A cell whose value was null or too short has no children, so the index is checked before
        // it is used.
        if (row < getComponentCount()) {
            Component component = getComponent(row);
            if (component instanceof JComponent) {
                return ((JComponent) component).getToolTipText(pEvent);
            }
        }

        return super.getToolTipText(pEvent);
    }

    /**
     * Override since we need to take the number of lines and the vgap into account.
     */
    @Override
    public Dimension getPreferredSize() {
        JLabel component = new JLabel("dummy");
        Dimension preferredSize = component.getPreferredSize();

        // Height is one label line per row plus a gap above, below and between the lines; with a
        // label height of 16, 3 rows and a gap of 2 this is 48 + 8 = 56. Width 0 leaves the width
        // to the column.
        return new Dimension(0, (preferredSize.height * mRows) + (mVGap * (mRows + 1)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable pTable,
                                                   Object pValue,
                                                   boolean pIsSelected,
                                                   boolean pHasFocus,
                                                   int pRow,
                                                   int pColumn) {
        // One instance renders every cell, so the children from the previous cell are cleared
        // first.
        removeAll();
        List<Object> listValue = (List<Object>)pValue;
        // A null value or a list shorter than mRows renders an empty cell; items past mRows are
        // ignored.
        if (pValue != null && listValue.size() >= mRows) {
            for (int i = 0; i < mRows; i++) {
                if (i != 0) {
                    // Glue goes only between lines, never before the first one.
                    add(Box.createVerticalGlue());
                }
                Object value = listValue.get(i);
                TableCellRenderer tableCellRenderer = null;

                // Each line gets a renderer of its own, so each line has its own component; dates
                // get date formatting.
                if (value instanceof Date) {
                    tableCellRenderer = new DateTableCellRenderer();
                } else {
                    tableCellRenderer = new DefaultTableCellRenderer();
                }

                Component rendererComponent = tableCellRenderer.getTableCellRendererComponent(pTable,
                                                                                              value,
                                                                                              pIsSelected,
                                                                                              pHasFocus,
                                                                                              pRow,
                                                                                              pColumn);
                // The font is derived after the renderer call, so this style is the last font set
                // on the line.
                rendererComponent.setFont(rendererComponent.getFont().deriveFont(mFontStyles[i]));
                add(rendererComponent);
            }
        }

        return this;
    }

    /**
     * Shows the date in short date-time form and puts the long form in the tooltip; null gives
     * empty text and an empty tooltip.
     */
    private static class DateTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object pValue) {
            Date date = (Date)pValue;
            if (date != null) {
                setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date));
                setToolTipText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date));
            } else {
                setText("");
                setToolTipText("");
            }
        }
    }
}
