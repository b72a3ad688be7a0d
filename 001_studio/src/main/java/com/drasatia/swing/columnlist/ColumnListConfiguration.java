package com.drasatia.swing.columnlist;

import java.util.Collections;
import java.util.List;

import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * One view of a {@link ColumnList}: the renderer of its cells, their layout orientation, and the
 * view's name and description. A view rendered by a {@link ColumnListCellRenderer} shows columns
 * under a header; any other renderer shows whole rows.
 */
public class ColumnListConfiguration {

    /**
     * COLUMN_MODE shows columns under a header, and LIST_MODE shows whole rows.
     */
    public enum ConfigurationType {
        COLUMN_MODE, LIST_MODE
    }

    private final ListCellRenderer mListCellRenderer;

    private final int mOrientation;

    private final String mName;

    private final String mDescription;

    /**
     * @param pOrientation a layout orientation of {@link javax.swing.JList}.
     */
    public ColumnListConfiguration(ListCellRenderer pListCellRenderer, int pOrientation, String pName,
            String pDescription) {
        mListCellRenderer = pListCellRenderer;
        mOrientation = pOrientation;
        mName = pName;
        mDescription = pDescription;
    }

    public ListCellRenderer getListCellRenderer() {
        return mListCellRenderer;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public ConfigurationType getType() {
        // The type follows from the renderer alone.
        return mListCellRenderer instanceof ColumnListCellRenderer ? ConfigurationType.COLUMN_MODE
                : ConfigurationType.LIST_MODE;
    }

    public boolean isHeaderVisible() {
        return getType() == ConfigurationType.COLUMN_MODE;
    }

    /**
     * @return the renderers this view sets on the columns; the list's own ones are kept.
     */
    public List<TableCellRenderer> getColumnCellRenderers() {
        // Subclasses override this and the next two methods; the defaults change nothing.
        return Collections.emptyList();
    }

    /**
     * @return the renderer of rows spanning all columns this view sets, or null for columns.
     */
    public TableCellRenderer getSpanCellRenderer() {
        return null;
    }

    /**
     * @return the column sizes this view sets (JGoodies column specs), or null to keep them.
     */
    public String getColumnSpecs() {
        return null;
    }
}
