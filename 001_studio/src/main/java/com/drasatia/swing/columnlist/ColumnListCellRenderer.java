/*
 * Paints each row of a ColumnList as a strip of table cells. One instance serves every row:
 * getListCellRendererComponent stores the row's state and copies the list's font and colours onto
 * the hidden table behind the list's header. getPreferredSize and paintComponent then read that
 * stored state. They take each cell's component from a table cell renderer and stamp it through
 * the renderer pane, so that call must come first.
 */
package com.drasatia.swing.columnlist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Renders a row of a {@link ColumnList} as table cells: each column by the list's renderer for it
 * (or the table's default one) at the column's width, or the whole row by the list's span renderer.
 */
public class ColumnListCellRenderer extends JComponent implements ListCellRenderer {

    private final CellRendererPane mRendererPane = new CellRendererPane();

    /**
     * Set by getListCellRendererComponent and read by the later size and paint calls for the same
     * row.
     */
    private ColumnList mList;

    private Object mValue;

    private int mRow;

    private boolean mSelected;

    private boolean mFocused;

    public ColumnListCellRenderer() {
        // Being a child of this component, the pane can paint renderer components inside this
        // component's bounds.
        add(mRendererPane);
    }

    /**
     * @return the background of the row: the selection's, the hovered row's (client property
     *         {@link ColumnList#HOVER_BACKGROUND}), every second row's, or the list's.
     */
    public static Color getBackground(JComponent pList, int pRow) {
        // Order of precedence is selection, then hover, then stripes. With an alternate colour set
        // and no selection or hover, row 3 gets the alternate colour and row 4 the list's
        // background.
        if (pList instanceof JList && ((JList) pList).isSelectedIndex(pRow)) {
            return ((JList) pList).getSelectionBackground();
        }
        final Color hoverBackground = (Color) pList.getClientProperty(ColumnList.HOVER_BACKGROUND);
        // The list stores the hovered row as an Integer, so this compares it by value; a null
        // property matches no row.
        if (hoverBackground != null && Integer.valueOf(pRow).equals(pList.getClientProperty(ColumnList.HOVER_INDEX))) {
            return hoverBackground;
        }
        final Color alternate = UIManager.getColor("List.alternateBackground");
        return pRow % 2 == 1 && alternate != null ? alternate : pList.getBackground();
    }

    public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pSelected,
            boolean pFocused) {
        // Throws ClassCastException for any list that is not a ColumnList.
        mList = (ColumnList) pList;
        mValue = pValue;
        mRow = pIndex;
        mSelected = pSelected;
        mFocused = pFocused;
        // Table cell renderers take their colours and font from the table they are given, so the
        // hidden table is made to match the list.
        final JTable table = mList.getTableHeader().getTable();
        table.setFont(pList.getFont());
        table.setBackground(pList.getBackground());
        table.setForeground(pList.getForeground());
        table.setSelectionBackground(pList.getSelectionBackground());
        table.setSelectionForeground(pList.getSelectionForeground());
        setBackground(getBackground(pList, pIndex));
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        // Rows are at least 16 pixels high, even with no columns.
        int height = 16;
        final TableColumnModel columns = mList.getColumnModel();
        if (mList.getSpanCellRenderer() != null) {
            height = Math.max(height, getSpanComponent().getPreferredSize().height);
        } else {
            for (int column = 0; column < columns.getColumnCount(); column++) {
                height = Math.max(height, getCellComponent(column).getPreferredSize().height);
            }
        }
        // The width is the sum of the column widths, so the row lines up with the header.
        return new Dimension(columns.getTotalColumnWidth(), height);
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        pGraphics.setColor(getBackground());
        pGraphics.fillRect(0, 0, getWidth(), getHeight());
        if (mList.getSpanCellRenderer() != null) {
            mRendererPane.paintComponent(pGraphics, getSpanComponent(), this, 0, 0, getWidth(), getHeight(), true);
            return;
        }
        final TableColumnModel columns = mList.getColumnModel();
        int x = 0;
        // Cells sit side by side at the header's widths: widths 80 and 120 paint at x 0 and x 80.
        for (int column = 0; column < columns.getColumnCount(); column++) {
            final int width = columns.getColumn(column).getWidth();
            mRendererPane.paintComponent(pGraphics, getCellComponent(column), this, x, 0, width, getHeight(), true);
            x += width;
        }
    }

    private Component getSpanComponent() {
        // The span covers no single column, so -1 is passed as the column.
        return mList.getSpanCellRenderer().getTableCellRendererComponent(mList.getTableHeader().getTable(),
                mValue, mSelected, mFocused, mRow, -1);
    }

    private Component getCellComponent(int pColumn) {
        final JTable table = mList.getTableHeader().getTable();
        final TableColumn column = mList.getColumnModel().getColumn(pColumn);
        final int modelColumn = column.getModelIndex();
        // A renderer the list sets for the model column takes precedence over the table's default
        // for the column's class.
        TableCellRenderer renderer = mList.getColumnCellRenderer(modelColumn);
        if (renderer == null) {
            renderer = table.getDefaultRenderer(mList.getListTableModel().getColumnClass(modelColumn));
        }
        final int modelRow = mList.convertRowIndexToModel(mRow);
        // The value is read only when the converted model row still holds this very element;
        // otherwise the cell is rendered with null.
        final boolean isRow = modelRow >= 0 && modelRow < mList.getListTableModel().size()
                && mList.getListTableModel().get(modelRow) == mValue;
        final Object value = isRow ? mList.getListTableModel().getValueAt(modelRow, modelColumn) : null;
        return renderer.getTableCellRendererComponent(table, value, mSelected, mFocused, mRow, pColumn);
    }
}
