package com.drasatia.swing.columnlist;

import com.drasatia.swing.ArrayListTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.DefaultRowSorter;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * A list of the rows of an {@link ArrayListTableModel} that can show them as table columns (under
 * the header of a hidden table, which holds the columns and the row sorter) or, with another cell
 * renderer, as whole rows. The list's own model is the rows in the order of the row sorter, so its
 * indices and selection are view indices.
 */
public class ColumnList extends JList {

    /** Client property: the background of the row under the mouse, or null for none. */
    public static final String HOVER_BACKGROUND = "com.drasatia.swing.columnlist.ColumnList.hoverBackground";

    /** Client property: the index of the row under the mouse (Integer), or null. */
    public static final String HOVER_INDEX = "com.drasatia.swing.columnlist.ColumnList.hoverIndex";

    /** Tool tips of the column headers, by model column. */
    protected String[] mColumnHeaderToolTips;

    /**
     * This table is never shown. It owns the column model, header and row sorter, and is sized to
     * the list so that its layout gives the column widths.
     */
    private final JTable mTable = new JTable();

    private final Map<Integer, TableCellRenderer> mColumnCellRenderers = new HashMap<Integer, TableCellRenderer>();

    private final RowSorterListener mSorterListener = new RowSorterListener() {
        public void sorterChanged(RowSorterEvent pEvent) {
            // Only a finished sort changes the view order; the list then hears of a change of all
            // rows.
            if (pEvent.getType() == RowSorterEvent.Type.SORTED && getModel() instanceof ViewModel) {
                ((ViewModel) getModel()).update();
            }
        }
    };

    private TableCellRenderer mSpanCellRenderer;

    private ArrayListTableModel mListTableModel;

    private DefaultRowSorter<ArrayListTableModel, Integer> mRowSorter;

    private boolean mAutoCreateRowSorter;

    /**
     * Stops layoutColumns from running again on the column events that its own table layout fires.
     */
    private boolean mLayingOutColumns;

    public ColumnList() {
        setCellRenderer(new ColumnListCellRenderer());
        mTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnMarginChanged(ChangeEvent pEvent) {
                layoutColumns();
            }

            public void columnMoved(TableColumnModelEvent pEvent) {
                repaint();
            }

            public void columnAdded(TableColumnModelEvent pEvent) {
                layoutColumns();
            }

            public void columnRemoved(TableColumnModelEvent pEvent) {
                layoutColumns();
            }

            public void columnSelectionChanged(ListSelectionEvent pEvent) {
            }
        });
        final MouseAdapter hoverHandler = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent pEvent) {
                // locationToIndex gives the nearest row even below the last one, so the point must
                // lie in that row's bounds to count as hovered.
                final int index = locationToIndex(pEvent.getPoint());
                final Rectangle bounds = index < 0 ? null : getCellBounds(index, index);
                setHoverIndex(bounds != null && bounds.contains(pEvent.getPoint()) ? Integer.valueOf(index) : null);
            }

            @Override
            public void mouseExited(MouseEvent pEvent) {
                setHoverIndex(null);
            }

            @Override
            public void mouseClicked(MouseEvent pEvent) {
                // Only left clicks reach renderer buttons.
                if (SwingUtilities.isLeftMouseButton(pEvent)) {
                    clickRendererButton(pEvent.getPoint());
                }
            }
        };
        addMouseListener(hoverHandler);
        addMouseMotionListener(hoverHandler);
    }

    public ColumnList(ArrayListTableModel<?> pModel) {
        this();
        setModel(pModel);
    }

    /**
     * @param pModel an {@link ArrayListTableModel}.
     */
    @Override
    public void setModel(ListModel pModel) {
        // Any model that is not an ArrayListTableModel fails this cast.
        mListTableModel = (ArrayListTableModel) pModel;
        // The sorter follows the new model before the new ViewModel is built, because that model
        // asks the sorter for its size.
        if (mAutoCreateRowSorter) {
            setRowSorter(new TableRowSorter<ArrayListTableModel>(mListTableModel));
        } else if (mRowSorter instanceof TableRowSorter) {
            ((TableRowSorter<ArrayListTableModel>) mRowSorter).setModel(mListTableModel);
        }
        mTable.setModel(mListTableModel);
        // The old view model stops listening to the old table model. Before the first call here,
        // the list's model is not a ViewModel.
        if (getModel() instanceof ViewModel) {
            ((ViewModel) getModel()).dispose();
        }
        super.setModel(new ViewModel(mListTableModel));
    }

    public ArrayListTableModel getListTableModel() {
        return mListTableModel;
    }

    public JTableHeader getTableHeader() {
        return mTable.getTableHeader();
    }

    public TableColumnModel getColumnModel() {
        return mTable.getColumnModel();
    }

    public DefaultRowSorter<ArrayListTableModel, Integer> getRowSorter() {
        return mRowSorter;
    }

    /**
     * @param pRowSorter a {@link DefaultRowSorter} of the list's table model, or null.
     */
    public void setRowSorter(RowSorter<?> pRowSorter) {
        final RowSorter<?> old = mRowSorter;
        if (old != null) {
            old.removeRowSorterListener(mSorterListener);
        }
        // Any sorter that is not a DefaultRowSorter fails this cast.
        mRowSorter = (DefaultRowSorter<ArrayListTableModel, Integer>) pRowSorter;
        mTable.setRowSorter(mRowSorter);
        if (pRowSorter != null) {
            pRowSorter.addRowSorterListener(mSorterListener);
        }
        // The view model recounts its rows in the new sorter's order.
        if (getModel() instanceof ViewModel) {
            ((ViewModel) getModel()).update();
        }
        firePropertyChange("rowSorter", old, pRowSorter);
    }

    /**
     * Whether every new model gets a new {@link TableRowSorter}, as a table's.
     */
    public void setAutoCreateRowSorter(boolean pAutoCreateRowSorter) {
        mAutoCreateRowSorter = pAutoCreateRowSorter;
        if (pAutoCreateRowSorter && mListTableModel != null) {
            setRowSorter(new TableRowSorter<ArrayListTableModel>(mListTableModel));
        }
    }

    /**
     * @param pColumn the model index of the column.
     * @param pRenderer the renderer of its cells, or null for the table's default one.
     */
    public void setColumnCellRenderer(int pColumn, TableCellRenderer pRenderer) {
        mColumnCellRenderers.put(pColumn, pRenderer);
        repaint();
    }

    public TableCellRenderer getColumnCellRenderer(int pColumn) {
        return mColumnCellRenderers.get(pColumn);
    }

    /**
     * @param pRenderer the renderer of whole rows across the columns, or null to show columns.
     */
    public void setSpanCellRenderer(TableCellRenderer pRenderer) {
        mSpanCellRenderer = pRenderer;
        repaint();
    }

    public TableCellRenderer getSpanCellRenderer() {
        return mSpanCellRenderer;
    }

    public int convertRowIndexToModel(int pViewIndex) {
        // A sorter of another model is ignored, so indices then pass through unchanged.
        return isSorting() ? mRowSorter.convertRowIndexToModel(pViewIndex) : pViewIndex;
    }

    /**
     * Shows the tool tip of {@link #mColumnHeaderToolTips} for the header column under the mouse.
     */
    protected void addColumnHeaderToolTips() {
        getTableHeader().addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent pEvent) {
                final int column = getTableHeader().columnAtPoint(pEvent.getPoint());
                final int modelColumn = column < 0 ? -1 : mTable.convertColumnIndexToModel(column);
                // Columns may be moved, so the tip is looked up by model column. A missing or too
                // short tip array shows no tip.
                getTableHeader().setToolTipText(mColumnHeaderToolTips != null && modelColumn >= 0
                        && modelColumn < mColumnHeaderToolTips.length ? mColumnHeaderToolTips[modelColumn] : null);
            }
        });
    }

    @Override
    public void doLayout() {
        super.doLayout();
        layoutColumns();
    }

    /**
     * Shows the table header over a list showing columns in a scroll pane.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        final Container viewport = getParent();
        // Only the column view gets the header; a list showing whole rows leaves the scroll pane's
        // header as it is.
        if (getCellRenderer() instanceof ColumnListCellRenderer && viewport instanceof JViewport
                && viewport.getParent() instanceof JScrollPane) {
            ((JScrollPane) viewport.getParent()).setColumnHeaderView(getTableHeader());
        }
    }

    private boolean isSorting() {
        return mRowSorter != null && mRowSorter.getModel() == mListTableModel;
    }

    /**
     * Spreads the list's width over the columns as a table of that width would.
     */
    private void layoutColumns() {
        // Before the first layout the width is zero and there is nothing to spread.
        if (mLayingOutColumns || getWidth() <= 0) {
            return;
        }
        mLayingOutColumns = true;
        try {
            mTable.setSize(getWidth(), getHeight());
            mTable.doLayout();
            getTableHeader().revalidate();
            getTableHeader().repaint();
            repaint();
        } finally {
            mLayingOutColumns = false;
        }
    }

    /**
     * Passes a click on a button of a row's renderer (a pin button, say) on to that button: the
     * renderer, laid out in the row's bounds as it is painted, tells which button lies there.
     */
    private void clickRendererButton(Point pPoint) {
        final int index = locationToIndex(pPoint);
        final Rectangle bounds = index < 0 ? null : getCellBounds(index, index);
        if (bounds == null || !bounds.contains(pPoint)) {
            return;
        }
        // The renderer is not in the component tree and has no layout until painted, so it is set
        // up here as the painted row was.
        final Component renderer = getCellRenderer().getListCellRendererComponent(this, getModel().getElementAt(index),
                index, isSelectedIndex(index), false);
        renderer.setBounds(bounds);
        layoutTree(renderer);
        // The point is made relative to the row, because the renderer lies at 0,0.
        final Component clicked = SwingUtilities.getDeepestComponentAt(renderer, pPoint.x - bounds.x,
                pPoint.y - bounds.y);
        // doClick(0) clicks at once, with no pressed time; the row is then repainted to show the
        // button's new state.
        if (clicked instanceof AbstractButton && clicked.isVisible() && clicked.isEnabled()) {
            ((AbstractButton) clicked).doClick(0);
            repaint(bounds);
        }
    }

    private static void layoutTree(Component pComponent) {
        if (pComponent instanceof Container) {
            ((Container) pComponent).doLayout();
            for (Component child : ((Container) pComponent).getComponents()) {
                layoutTree(child);
            }
        }
    }

    private void setHoverIndex(Integer pIndex) {
        final Object old = getClientProperty(HOVER_INDEX);
        // Repaints only when the hovered row changes, not on every mouse move.
        if (pIndex == null ? old != null : !pIndex.equals(old)) {
            putClientProperty(HOVER_INDEX, pIndex);
            repaint();
        }
    }

    /**
     * The rows of a table model in the order of the row sorter.
     */
    private class ViewModel extends AbstractListModel implements ListDataListener {
        private final ArrayListTableModel mModel;

        /**
         * The size the list was last told of; update() and isInOrder compare against it.
         */
        private int mSize;

        ViewModel(ArrayListTableModel pModel) {
            mModel = pModel;
            mSize = getSize();
            pModel.addListDataListener(this);
        }

        public int getSize() {
            return isSorting() ? mRowSorter.getViewRowCount() : mModel.size();
        }

        public Object getElementAt(int pIndex) {
            return mModel.get(convertRowIndexToModel(pIndex));
        }

        /**
         * Changes of an unsorted model go on as they are; others as a change of all rows.
         */
        public void intervalAdded(ListDataEvent pEvent) {
            // For rows 5 to 7 added the count is 3, and the event passes on unchanged only if the
            // size grew from mSize by exactly 3.
            if (isInOrder(pEvent.getIndex1() - pEvent.getIndex0() + 1)) {
                fireIntervalAdded(this, pEvent.getIndex0(), pEvent.getIndex1());
            } else {
                update();
            }
        }

        public void intervalRemoved(ListDataEvent pEvent) {
            // For rows 2 to 4 removed, 2 - 4 - 1 gives -3, the size change expected.
            if (isInOrder(pEvent.getIndex0() - pEvent.getIndex1() - 1)) {
                fireIntervalRemoved(this, pEvent.getIndex0(), pEvent.getIndex1());
            } else {
                update();
            }
        }

        public void contentsChanged(ListDataEvent pEvent) {
            if (isInOrder(0)) {
                fireContentsChanged(this, pEvent.getIndex0(), pEvent.getIndex1());
            } else {
                update();
            }
        }

        /**
         * Tells the list of a change of all rows.
         */
        void update() {
            // Example: with a size of 10 before and 7 now, rows 7 to 9 are removed and then rows 0
            // to 6 are changed.
            final int size = getSize();
            if (size < mSize) {
                fireIntervalRemoved(this, size, mSize - 1);
            } else if (size > mSize) {
                fireIntervalAdded(this, mSize, size - 1);
            }
            mSize = size;
            if (size > 0) {
                fireContentsChanged(this, 0, size - 1);
            }
        }

        void dispose() {
            mModel.removeListDataListener(this);
        }

        private boolean isInOrder(int pSizeChange) {
            // With sort keys set, model indices are not view indices, so any change goes on as a
            // change of all rows. mSize follows here only when the event passes; otherwise
            // update() sets it.
            final boolean inOrder = (!isSorting() || mRowSorter.getSortKeys().isEmpty())
                    && getSize() == mSize + pSizeChange;
            if (inOrder) {
                mSize = getSize();
            }
            return inOrder;
        }
    }
}
