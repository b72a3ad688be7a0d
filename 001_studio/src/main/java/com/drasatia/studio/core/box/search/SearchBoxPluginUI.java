/*
 * Lists the results of a box's stored query in a column list and opens selected results in the
 * content editor. initModels builds the table model and icon, initComponents wraps the model in
 * the list, and initLayout sets the renderers and sorter, so the steps depend on that order.
 * syncFromConfiguration and both refresh entry points read the query, add ordering by date, and
 * hand it with the shared list model to an OpenSearchAwareContentSearch on the secondary task
 * service. A left double-click, or the openSelected action, opens each selected result that
 * reports isECEContent.
 */
package com.drasatia.studio.core.box.search;

import com.drasatia.client.search.ContentGroupTerm;
import com.drasatia.client.search.DateTerm;
import com.drasatia.client.search.OrderByTerm;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;
import com.drasatia.studio.box.BoxPluginUI;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.search.ContentListTransferHandler;
import com.drasatia.studio.core.search.ContentTypeCellRenderer;
import com.drasatia.studio.core.search.OpenSearchAwareContentSearch;
import com.drasatia.studio.core.search.StateCellRenderer;
import com.drasatia.studio.core.table.DateTableCellRenderer;
import com.drasatia.studio.core.tasks.SearchTask;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.HighlightingCellRenderer;
import com.drasatia.swing.MarkupHighlightingCellRenderer;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.columnlist.ColumnList;
import com.drasatia.swing.table.InstantTableColumnConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * Swing implementation of the {@link SearchBoxPlugin} box. Renders the search results for a search
 * based on the configuration.
 *
 */
public class SearchBoxPluginUI extends BoxPluginUI<SearchBoxPlugin> implements UIInitSequence {

    private JPanel mRootPanel;

    private ColumnList mList;

    private ArrayListTableModel<ContentReference> mListModel;

    /**
     * Set back to null in the task listener's finished callback.
     */
    private SearchTask mSearchTask;

    /**
     * Compared by reference with the running task's search token. Result chunks carrying any other
     * token are dropped.
     */
    private Object mToken;

    private Icon mMGenericIcon;

    public SearchBoxPluginUI(final SearchBoxPlugin pBox) {
        super(pBox);

        SwingHelper.initialize(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initModels() {
        // Used by the content-type renderer in column 0.
        mMGenericIcon = SearchBoxPlugin.getResourceMap().getIcon("SearchBoxPlugin.icon.small.content-type-generic");
        // Column names come from a semicolon-separated resource, so a value with five names gives
        // five columns. The renderers in initLayout address indices 0 to 4.
        mListModel = new ArrayListTableModel<ContentReference>(
                new InstantTableColumnConfiguration(ContentReference.class,
                        SearchBoxPlugin.getResourceMap().getString("SearchBoxPlugin.result.columns").split(";")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initListeners() {
        mList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent pEvent) {
                // Only a left double-click opens results, so single clicks just change the
                // selection.
                if (SwingHelper.isLeftDoubleClick(pEvent)) {
                    getSelectedResult();
                }
            }

        });

        // The action is only put into the action map, so it runs only when an input map binds a
        // key to the name "openSelected".
        getRootComponent().getActionMap().put("openSelected", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent pEvent) {
                getSelectedResult();
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initCommands() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initComponents() {
        mRootPanel = new JPanel(new BorderLayout());
        // mListModel must already exist here, so initModels has to run before this step.
        mList = new ColumnList(mListModel);
        // The transfer handler, together with drag being enabled, lets selected results be dragged
        // out of the list.
        mList.setTransferHandler(new ContentListTransferHandler());
        mList.setDragEnabled(true);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initLayout() {

        Color colorHighlight = new Color(0x99CCFF);
        // Columns 2 and 3 share this single renderer instance. It highlights using the colour and
        // the "em" string passed here.
        HighlightingCellRenderer colorRenderer = new MarkupHighlightingCellRenderer(colorHighlight, 1, "em") {

            @Override
            public String getToolTipText(final MouseEvent pEvent) {
                // Tool tips are limited through SwingHelper.limitToolTipText with a value of 600.
                return (SwingHelper.limitToolTipText(super.getToolTipText(pEvent), 600));
            }
        };

        mList.setColumnCellRenderer(0, new ContentTypeCellRenderer(mMGenericIcon));
        mList.setColumnCellRenderer(1, new StateCellRenderer());
        mList.setColumnCellRenderer(2, colorRenderer);
        mList.setColumnCellRenderer(3, colorRenderer);
        mList.setColumnCellRenderer(4, new DateTableCellRenderer());
        mList.setSpanCellRenderer(null);
        SwingHelper.configureColumnSizes(mList.getTableHeader(), SearchBoxPlugin.getResourceMap().getString("SearchBoxPlugin.result.columnSizes"));
        // The sorter treats model column 3 as its date column and starts out descending on it.
        mList.setRowSorter(new ResultTableRowSorter(mList.getListTableModel(), 3));

        // Horizontal scrolling is turned off, so the columns must fit the viewport width.
        mRootPanel.add(new JScrollPane(mList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initState() {

    }

    /**
     * Clears the search results
     */
    @Action
    public void clear() {
        // Checks that the caller is on the event dispatch thread, because the model backs a
        // visible table.
        SwingHelper.assertEDT();
        mListModel.clear();
    }



    private void refresh(final boolean pRefresh) {
        // getQuery deserializes the stored XML on every call, so the order term added below goes
        // onto a fresh copy and never builds up in the stored configuration.
        final Query lQuery = mBox.getConfiguration().getQuery();

        // With no stored query, nothing is searched and the list keeps its current rows.
        if (lQuery == null) {
            return;
        }

        lQuery.add(new OrderByTerm(DateTerm.DATE_FIELD, false));

        // The content group may be null when the query has no group term. The search fills
        // mListModel itself.
        final OpenSearchAwareContentSearch search = new OpenSearchAwareContentSearch(getSelectedContentGroup(lQuery), lQuery, null, mListModel, ((ContentStudio)Application.getInstance(ContentStudio.class)).getSecondaryTaskService());

        search.refresh();
    }

    private ContentGroup getSelectedContentGroup(final Query pQuery) {
        // The first ContentGroupTerm wins: for terms [text, group A, group B] the result is A.
        for (Term term : pQuery.getTerms()) {
            if (term instanceof ContentGroupTerm) {
                return ((ContentGroupTerm) term).getContentGroup();
            }
        }

        return null;
    }

    @Override
    public void refresh() {
        // A plain refresh passes false.
        refresh(false);
    }

    @Action
    public void refresh(final ActionEvent pEvent) {
        // The flag is true only for the action command "refresh". syncFromConfiguration sends
        // "syncFromConfiguration", which gives false.
        refresh("refresh".equals(pEvent.getActionCommand()));
    }


    private void getSelectedResult() {
        for (Object selectedValue : mList.getSelectedValuesList()) {
            // Every selected value is cast to OpenSearchSyndEntryReference, so a row of any other
            // type would throw ClassCastException.
            final OpenSearchSyndEntryReference lReference = (OpenSearchSyndEntryReference)selectedValue;

            // Results that do not report isECEContent are skipped. Selecting three results opens
            // up to three editors.
            if (lReference.isECEContent()) {
                ContentStudio.getInstance().getContentEditorContainer().open(URI.create(lReference.getURI()), lReference.getDisplayName());
            }
        }
    }

    @Override
    protected void syncFromConfiguration() {
        String title = (String) mBox.getConfiguration().get(SearchBoxPluginConfiguration.KEY_SEARCH_TITLE);

        setTitle(title);

        // Each configuration change sets the title first and then runs a new search.
        refresh(new ActionEvent(this, -1, "syncFromConfiguration"));
    }

    /**
     * Collects result chunks for the current search token and swaps them into the list model only
     * when the search finishes.
     */
    private class SearchBoxTaskListener extends TaskListener.Adapter<Void, ContentReference> {

        private List<ContentReference> mResult = new ArrayList<ContentReference>();

        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings("unchecked")
        public void process(final TaskEvent<List<ContentReference>> pEvent) {
            if (mToken == mSearchTask.getSearchToken()) {
                mResult.addAll(pEvent.getValue());
            }
        }

        @Override
        public void finished(final TaskEvent<Void> pEvent) {
            // The model is cleared and refilled only when the contents differ, so a rerun that
            // returns the same results leaves the table as it is.
            if (!isEquals(mListModel, mResult)) {
                mListModel.clear();
                mListModel.addAll(mResult);
            }

            mSearchTask = null;
        }

        /**
         * Lists match only with equal sizes and pairwise equal elements in the same order, so the
         * same results in a different order count as different.
         */
        private boolean isEquals(final List<ContentReference> pLeft, final List<ContentReference> pRight) {
            if (pLeft == pRight) {
                return true;
            } else if (pLeft == null || pRight == null) {
                return false;
            } else if (pLeft.size() != pRight.size()) {
                return false;
            } else {
                for (int i = 0; i < pLeft.size(); i++) {
                    if (!isEquals(pLeft.get(i), pRight.get(i))) {
                        return false;
                    }
                }

                return true;
            }
        }

        private boolean isEquals(final ContentReference pLeft, final ContentReference pRight) {
            if (pLeft == pRight) {
                return true;
            } else if (pLeft == null || pRight == null) {
                return false;
            } else {
                // Six fields are compared null-safely, and two nulls count as equal. Fields that
                // are not checked here do not affect the result.
                if (pLeft.getURI() != null ? !pLeft.getURI().equals(pRight.getURI()) : pRight.getURI() != null) {
                    return false;
                }

                if (pLeft.getContentType() != null ? !pLeft.getContentType().equals(pRight.getContentType()) : pRight.getContentType() != null) {
                    return false;
                }

                if (pLeft.getState() != null ? !pLeft.getState().equals(pRight.getState()) : pRight.getState() != null) {
                    return false;
                }

                if (pLeft.getDisplayName() != null ? !pLeft.getDisplayName().equals(pRight.getDisplayName()) : pRight.getDisplayName() != null) {
                    return false;
                }

                if (pLeft.getByline() != null ? !pLeft.getByline().equals(pRight.getByline()) : pRight.getByline() != null) {
                    return false;
                }

                if (pLeft.getPublishedDate() != null ? !pLeft.getPublishedDate().equals(pRight.getPublishedDate()) : pRight.getPublishedDate() != null) {
                    return false;
                }

                return true;
            }

        }

    }

    /**
     * Offers sorting on one date column only. Clicking a header has no effect, because
     * toggleSortOrder and sort are empty.
     */
    private static class ResultTableRowSorter extends TableRowSorter<ArrayListTableModel> {

        private final int mDateColumn;

        public ResultTableRowSorter(final ArrayListTableModel pListTableModel,
                                    final int pDateColumn) {

            super(pListTableModel);

            mDateColumn = pDateColumn;

            // Sort on Date by default
            resetSortToDateDescending();
        }

        private void resetSortToDateDescending() {
            // Installs a single descending sort key on the date column.
            setSortKeys(Arrays.asList(new SortKey(mDateColumn, SortOrder.DESCENDING)));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSortable(final int pColumn) {
            // A column is sortable only if it is the date column and the superclass also allows
            // sorting it.
            return (pColumn == mDateColumn && super.isSortable(pColumn));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void toggleSortOrder(final int pColumn) {
            // Not implemented as we only want to sort on the date
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sort() {
            // Intentionally left empty
        }

    }

}
