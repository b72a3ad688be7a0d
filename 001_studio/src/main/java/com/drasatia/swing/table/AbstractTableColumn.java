package com.drasatia.swing.table;

/**
 * One column of a {@link DefaultTableColumnConfiguration}: its name, type, and the value it shows
 * for a row. Read-only unless a subclass says otherwise.
 */
public abstract class AbstractTableColumn<T> {

    public String getName() {
        // The default name is empty.
        return "";
    }

    public Class<?> getType() {
        return Object.class;
    }

    public boolean isEditable() {
        return false;
    }

    public abstract Object getValue(T pRow);

    /**
     * Editable columns must override this; otherwise it throws, naming the column.
     */
    public void setValue(T pRow, Object pValue) {
        throw new UnsupportedOperationException("column " + getName() + " is read-only");
    }
}
