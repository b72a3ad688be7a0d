package com.drasatia.swing.columnlist;

import static org.junit.Assert.assertEquals;

import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.table.AbstractTableColumn;
import com.drasatia.swing.table.DefaultTableColumnConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.Test;

public class ColumnListTest {

    @Test
    public void listShowsTheRowsInTheOrderOfTheRowSorter() {
        final DefaultTableColumnConfiguration<String> columns = new DefaultTableColumnConfiguration<String>();
        columns.addColumn(new AbstractTableColumn<String>() {
            public Object getValue(String pRow) {
                return pRow;
            }
        });
        final ArrayListTableModel<String> model = new ArrayListTableModel<String>(columns);
        model.addAll(Arrays.asList("b", "a", "c"));
        final ColumnList list = new ColumnList(model);
        list.setAutoCreateRowSorter(true);

        list.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        assertEquals("[a, b, c]", rows(list.getModel()));
        model.add("0");
        model.remove("b");
        assertEquals("[0, a, c]", rows(list.getModel()));

        // Unsorted, the rows are in the model's order, and the selection follows an insert.
        list.getRowSorter().setSortKeys(null);
        assertEquals("[a, c, 0]", rows(list.getModel()));
        list.setSelectedIndex(1);
        model.add(0, "z");
        assertEquals("c", list.getSelectedValue());
    }

    private static String rows(ListModel pModel) {
        final List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < pModel.getSize(); i++) {
            rows.add(pModel.getElementAt(i));
        }
        return rows.toString();
    }
}
