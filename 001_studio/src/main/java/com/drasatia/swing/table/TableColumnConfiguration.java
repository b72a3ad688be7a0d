package com.drasatia.swing.table;

/**
 * The columns of a table whose rows are objects of type T.
 */
public interface TableColumnConfiguration<T> {

    int getColumnCount();

    String getColumnName(int pColumnIndex);

    Class<?> getColumnClass(int pColumnIndex);

    /**
     * Takes the row and its index so editability may vary per row.
     */
    boolean isEditable(T pRow, int pRowIndex, int pColumnIndex);

    Object getValue(T pRow, int pRowIndex, int pColumnIndex);

    /**
     * Read-only implementations throw UnsupportedOperationException.
     */
    void setValue(T pRow, Object pValue, int pRowIndex, int pColumnIndex);
}
