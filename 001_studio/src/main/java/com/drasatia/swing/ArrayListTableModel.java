/*
 * Extends the list model into a table model whose rows are the list elements and whose column
 * count, names, classes, editability and cell values all come from the column configuration. The
 * overridden fire methods send each list change first to the table listeners, as an insert, delete
 * or update event over all columns, and then to the list listeners, so a table and a list over the
 * same model both follow every change.
 */
package com.drasatia.swing;

import com.drasatia.swing.table.TableColumnConfiguration;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A list of rows that is a {@link TableModel} as well as a list model: the columns of a row come
 * from a {@link TableColumnConfiguration}, and every change of the list is told to the table and
 * to the list listeners.
 */
public class ArrayListTableModel<E> extends ArrayListListModel<E> implements TableModel {

    private final TableColumnConfiguration<E> mColumnConfiguration;

    private final EventListenerList mTableListeners = new EventListenerList();

    public ArrayListTableModel(TableColumnConfiguration<E> pColumnConfiguration) {
        // Without a given capacity the array starts with room for ten rows.
        this(10, pColumnConfiguration);
    }

    public ArrayListTableModel(int pInitialCapacity, TableColumnConfiguration<E> pColumnConfiguration) {
        super(pInitialCapacity);
        mColumnConfiguration = pColumnConfiguration;
    }

    public int getRowCount() {
        return size();
    }

    public int getColumnCount() {
        return mColumnConfiguration.getColumnCount();
    }

    public String getColumnName(int pColumnIndex) {
        return mColumnConfiguration.getColumnName(pColumnIndex);
    }

    public Class<?> getColumnClass(int pColumnIndex) {
        return mColumnConfiguration.getColumnClass(pColumnIndex);
    }

    public boolean isCellEditable(int pRowIndex, int pColumnIndex) {
        // The row element is fetched first, so a row outside 0 to size-1 throws
        // IndexOutOfBoundsException before the configuration is asked.
        return mColumnConfiguration.isEditable(get(pRowIndex), pRowIndex, pColumnIndex);
    }

    public Object getValueAt(int pRowIndex, int pColumnIndex) {
        return mColumnConfiguration.getValue(get(pRowIndex), pRowIndex, pColumnIndex);
    }

    public void setValueAt(Object pValue, int pRowIndex, int pColumnIndex) {
        // The configuration writes into the row element itself; the list holds that same object,
        // so no set on the list follows.
        mColumnConfiguration.setValue(get(pRowIndex), pValue, pRowIndex, pColumnIndex);
        // Table listeners get an update for this cell's column only; calling super then skips this
        // class's override, which would send the table a second, whole-row event, and tells just
        // the list listeners.
        fireTableChanged(new TableModelEvent(this, pRowIndex, pRowIndex, pColumnIndex));
        super.fireContentsChanged(pRowIndex, pRowIndex);
    }

    public void addTableModelListener(TableModelListener pListener) {
        mTableListeners.add(TableModelListener.class, pListener);
    }

    public void removeTableModelListener(TableModelListener pListener) {
        mTableListeners.remove(TableModelListener.class, pListener);
    }

    public TableModelListener[] getTableModelListeners() {
        return mTableListeners.getListeners(TableModelListener.class);
    }

    @Override
    protected void fireIntervalAdded(int pIndex0, int pIndex1) {
        // Inserted rows span all columns, and the table hears of them before the list listeners
        // do.
        fireTableChanged(new TableModelEvent(this, pIndex0, pIndex1, TableModelEvent.ALL_COLUMNS,
                TableModelEvent.INSERT));
        super.fireIntervalAdded(pIndex0, pIndex1);
    }

    @Override
    protected void fireIntervalRemoved(int pIndex0, int pIndex1) {
        fireTableChanged(new TableModelEvent(this, pIndex0, pIndex1, TableModelEvent.ALL_COLUMNS,
                TableModelEvent.DELETE));
        super.fireIntervalRemoved(pIndex0, pIndex1);
    }

    @Override
    protected void fireContentsChanged(int pIndex0, int pIndex1) {
        // Without a type the event is an update of rows index0 to index1 in every column.
        fireTableChanged(new TableModelEvent(this, pIndex0, pIndex1));
        super.fireContentsChanged(pIndex0, pIndex1);
    }

    protected void fireTableChanged(TableModelEvent pEvent) {
        for (TableModelListener listener : getTableModelListeners()) {
            listener.tableChanged(pEvent);
        }
    }
}
