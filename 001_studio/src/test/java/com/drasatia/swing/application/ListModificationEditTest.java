/*
 * Checks that a ListModificationEdit replaces the contents of an ArrayListTableModel and selects
 * rows given as model indexes. It also checks that undo and redo through DefaultUndoManager
 * restore the earlier contents and the earlier selection. Selection rows are converted through a
 * descending TableRowSorter, so view rows and model rows differ.
 */
package com.drasatia.swing.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.table.AbstractTableColumn;
import com.drasatia.swing.table.DefaultTableColumnConfiguration;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

public class ListModificationEditTest {

    @Test
    public void undoAndRedoSwapTheValuesAndTheSelectionShownThroughTheSorter() {
        final DefaultTableColumnConfiguration<String> columns = new DefaultTableColumnConfiguration<String>();
        columns.addColumn(new AbstractTableColumn<String>() {
            public Object getValue(String pRow) {
                return pRow;
            }
        });
        final ArrayListTableModel<String> model = new ArrayListTableModel<String>(columns);
        model.addAll(Arrays.asList("a", "b"));
        final JTable table = new JTable(model);
        final TableRowSorter<ArrayListTableModel<String>> sorter = new TableRowSorter<ArrayListTableModel<String>>(model);
        // Sorting on updates keeps the view descending after each model change.
        sorter.setSortsOnUpdates(true);
        sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        table.setRowSorter(sorter);
        // View row 1 of the descending view [b, a] is the model element a.
        table.getSelectionModel().setSelectionInterval(1, 1);
        final DefaultUndoManager undoManager = new DefaultUndoManager();

        // The new selection is model index 2, which is c; in the descending view [c, b, a] that is
        // view row 0.
        undoManager.addEdit(new ListModificationEdit<String>(model, Arrays.asList("a", "b", "c"),
                table.getSelectionModel(), sorter, new int[] { 2 }));
        assertEquals(Arrays.asList("a", "b", "c"), model);
        assertArrayEquals(new int[] { 0 }, table.getSelectedRows());
        // Undo brings back [a, b] and reselects a, which was selected before the edit.
        undoManager.undo();
        assertEquals(Arrays.asList("a", "b"), model);
        assertEquals("a", table.getValueAt(table.getSelectedRow(), 0));
        undoManager.redo();
        assertEquals("c", table.getValueAt(table.getSelectedRow(), 0));
        assertEquals(3, table.getRowCount());
    }
}
