/*
 * Checks two parts of ColumnList, a list view over an ArrayListTableModel. Its list model shows
 * the rows in the order of its row sorter and keeps the selection on the same element across
 * inserts. A mouse click on a row goes to the component that the cell renderer returns for that
 * row, at the click's position inside the cell.
 */
package com.drasatia.swing.columnlist;

import static org.junit.Assert.assertEquals;

import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.table.AbstractTableColumn;
import com.drasatia.swing.table.DefaultTableColumnConfiguration;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.Test;

public class ColumnListTest {

    /**
     * Collects the value held in rendered at each button press, so the test can see which row's
     * rendering received the click.
     */
    private final List<String> mHandledRows = new ArrayList<String>();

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
        // An automatic row sorter is created, so sort keys can be set through getRowSorter.
        list.setAutoCreateRowSorter(true);

        list.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        assertEquals("[a, b, c]", rows(list.getModel()));
        // Sorted ascending, the new 0 comes before a and removing b closes its gap, giving [0, a,
        // c].
        model.add("0");
        model.remove("b");
        assertEquals("[0, a, c]", rows(list.getModel()));

        // Unsorted, the rows are in the model's order, and the selection follows an insert.
        list.getRowSorter().setSortKeys(null);
        // Without sort keys the rows follow the model, where 0 was appended at the end.
        assertEquals("[a, c, 0]", rows(list.getModel()));
        // Index 1 is c; inserting z at model index 0 shifts c to index 2, and the selection moves
        // with it.
        list.setSelectedIndex(1);
        model.add(0, "z");
        assertEquals("c", list.getSelectedValue());
    }

    @Test
    public void aClickOnAButtonOfARowsRendererReachesTheButtonAsThatRowsRendererHasIt() {
        // No columns are needed, because the renderer below draws each row itself.
        final ArrayListTableModel<String> model = new ArrayListTableModel<String>(new DefaultTableColumnConfiguration<String>());
        model.addAll(Arrays.asList("a", "b"));
        final ColumnList list = new ColumnList(model);
        final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        final JButton pin = new JButton();
        // With a left-aligned flow layout and no gaps, the 16 by 16 button covers x 0 to 15 of
        // each row.
        pin.setPreferredSize(new Dimension(16, 16));
        row.add(pin);
        final String[] rendered = new String[1];
        pin.addActionListener(pEvent -> mHandledRows.add(rendered[0]));
        // The same panel is returned for every index; rendered keeps the value it was last
        // prepared for, so the button's listener shows which row the click reached.
        list.setCellRenderer((pList, pValue, pIndex, pSelected, pFocused) -> {
            rendered[0] = (String) pValue;
            return row;
        });
        // Rows are 20 pixels high and the list 40, so y 25 falls in the second row, b.
        list.setFixedCellHeight(20);
        list.setSize(100, 40);

        // x 5 hits the pin button of row b; x 50 is past the button, so only one press is
        // recorded.
        click(list, 5, 25);
        click(list, 50, 25);
        assertEquals(List.of("b"), mHandledRows);
    }

    /**
     * Dispatches a single MOUSE_CLICKED with button 1 straight to the list, with no press or
     * release events.
     */
    private static void click(ColumnList pList, int pX, int pY) {
        pList.dispatchEvent(new MouseEvent(pList, MouseEvent.MOUSE_CLICKED, 0, 0, pX, pY, 1, false, MouseEvent.BUTTON1));
    }

    private static String rows(ListModel pModel) {
        final List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < pModel.getSize(); i++) {
            rows.add(pModel.getElementAt(i));
        }
        return rows.toString();
    }
}
