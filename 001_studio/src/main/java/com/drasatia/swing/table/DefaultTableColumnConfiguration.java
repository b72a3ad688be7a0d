/*
 * Keeps the columns in the order they were added. It answers each TableColumnConfiguration call by
 * indexing that list and handing the call to the column. Only getValue and setValue pass the row
 * on; the row index is never used.
 */
package com.drasatia.swing.table;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link TableColumnConfiguration} made of {@link AbstractTableColumn}s.
 */
public class DefaultTableColumnConfiguration<T> implements TableColumnConfiguration<T> {

    /**
     * A column's index is its position here; an index outside the list makes the list throw
     * IndexOutOfBoundsException.
     */
    private final List<AbstractTableColumn<T>> mColumns = new ArrayList<AbstractTableColumn<T>>();

    public void addColumn(AbstractTableColumn<T> pColumn) {
        mColumns.add(pColumn);
    }

    public int getColumnCount() {
        return mColumns.size();
    }

    public String getColumnName(int pColumnIndex) {
        return mColumns.get(pColumnIndex).getName();
    }

    public Class<?> getColumnClass(int pColumnIndex) {
        return mColumns.get(pColumnIndex).getType();
    }

    /**
     * Editability is per column only; neither the row nor its index is consulted.
     */
    public boolean isEditable(T pRow, int pRowIndex, int pColumnIndex) {
        return mColumns.get(pColumnIndex).isEditable();
    }

    public Object getValue(T pRow, int pRowIndex, int pColumnIndex) {
        return mColumns.get(pColumnIndex).getValue(pRow);
    }

    public void setValue(T pRow, Object pValue, int pRowIndex, int pColumnIndex) {
        mColumns.get(pColumnIndex).setValue(pRow, pValue);
    }
}
