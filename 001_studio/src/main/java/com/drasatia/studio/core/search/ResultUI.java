/*
 * Wraps a search result list in a panel and wires up its selection, drag, popup menu and keyboard
 * behaviour. The constructor hands itself to SwingHelper.initialize, which drives the
 * UIInitSequence methods. initComponents relies on mRootPanel and mDeleteAction from initCommands,
 * and initListeners relies on mResultList from initComponents. Selection changes go through
 * syncDeleteActionState, which sets the delete action's URIs, enabled state and confirmation.
 * Clicking a column header does not sort rows locally: the row sorter clears the model, and
 * reorderResultList re-runs the current query with a replaced order-by term as a new Search pushed
 * onto the history.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.DateTerm;
import com.drasatia.client.search.DefaultQuery;
import com.drasatia.client.search.OrderByTerm;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;
import com.drasatia.studio.SearchMenuAction;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.action.DeleteAction;
import com.drasatia.studio.core.editors.EditorsAreaUI;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.search.SearchPlugin;
import com.drasatia.studio.search.SearchPluginManager;
import com.drasatia.swing.ArrayListTableModel;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DelegatingAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import neo.nursery.GlobalBus;

import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;

public class ResultUI implements UIInitSequence
{
    private static final String ACTION_OPEN_SELECTED_IN_NEW_WINDOW =
            "com.drasatia.studio.core.search.ResultUI.openSelectedInNewWindow";

    /**
     * Component path under which the plugin manager is looked up on the GlobalBus.
     */
    private static final String SEARCH_PLUGIN_MANAGER_COMPONENT_PATH =
            "/com/drasatia/studio/search/SearchPluginManager";

    /** The list that shows the search results */
    private ResultList mResultList;

    /**
     * Owning search UI; supplies the configured query, the history and the sort and view
     * selections copied by openInNewWindow.
     */
    private final SearchUI mSearchUI;

    /**
     * Column of the result table model that holds the date; it is the initial sort key and the
     * only column the sorter lets the user sort.
     */
    public static final int DATE_COLUMN_INDEX = 4;

    private JPanel mRootPanel;

    /** used to support a confirmation dialog when deleting contents* */
    private DeleteAction mDeleteAction;

    /**
     * Popup entry created with the key "openSelected" and bound to mRootPanel.
     */
    private DelegatingAction mOpenAction;

    /**
     * Popup entry created with the key "deleteContent", the same key under which initComponents
     * puts mDeleteAction into mRootPanel's action map.
     */
    private DelegatingAction mDeleteContentAction;

    private DelegatingAction mReloadAction;

    /**
     * Runs the single-content lookups in syncDeleteActionState and the re-ordered searches in
     * reorderResultList.
     */
    private TaskService mTaskService;

    /**
     * Chooses the SearchPlugin for a selection, which supplies click and context-menu actions.
     */
    private SearchPluginManager mSearchPluginManager;

    public ResultUI(final SearchUI pSearchUI, TaskService pTaskService)
    {
        // The fields must be set before SwingHelper.initialize runs, because the init methods read
        // mTaskService, mSearchPluginManager and mSearchUI.
        mTaskService = pTaskService;
        mSearchUI = pSearchUI;
        mSearchPluginManager =
                (SearchPluginManager) GlobalBus.lookupSafe(SEARCH_PLUGIN_MANAGER_COMPONENT_PATH);
        SwingHelper.initialize(this);
    }

    public void initModels()
    {
    }

    public void initCommands()
    {
        // The root panel is created here rather than in initComponents because the delegating
        // actions below need it when they are built.
        mRootPanel = new JPanel();

        mOpenAction =
                new DelegatingAction("actions.openSelected", "openSelected", mRootPanel);
        mDeleteContentAction =
                new DelegatingAction("actions.delete", "deleteContent", mRootPanel);
        mReloadAction = new DelegatingAction("actions.reload", "reload", mRootPanel);

        mDeleteAction = new DeleteAction(null,
                "com.drasatia.studio.core.search.ResultUI.deleteSelected")
        {
            // Runs after a delete; closes any open editors for the deleted contents and reports
            // how many deletions failed.
            @Override
            protected void postDelete(List<URI> pDeletedContentURIs)
            {
                EditorsAreaUI editorContainer =
                        (EditorsAreaUI) ((ContentStudio) Application
                                .getInstance(ContentStudio.class))
                                .getContentEditorContainer();
                for (URI contentURI : pDeletedContentURIs)
                {
                    ContentEditor contentEditor =
                            editorContainer.getContentEditorFor(contentURI);
                    if (contentEditor != null)
                    {
                        editorContainer.close(contentEditor, true);
                    }
                }
                // Requested minus deleted gives the failures; for example, 3 selected URIs with 2
                // deleted gives 1, and the dialog receives "1" and "3".
                int failureCount = getContentURIs().size() - pDeletedContentURIs.size();
                if (failureCount > 0)
                {
                    StandardDialogConfiguration dlgConfig =
                            new StandardDialogConfiguration(
                                    ((ContentStudio) Application
                                            .getInstance(ContentStudio.class))
                                            .getContext().getResourceMap(),
                                    "com.drasatia.studio.core.search.ResultUI.deleteFailed",
                                    new String[] {}, new String[] {
                                            String.valueOf(failureCount),
                                            String.valueOf(getContentURIs().size()) },
                                    new String[] {});

                    StandardDialogs.showErrorMessageDialog(null, dlgConfig);
                }
            }
        };
        // Stays disabled until a selection holds at least one deletable entry.
        mDeleteAction.setEnabled(false);
    }

    /**
     * Also passed as the result list of the new search that reorderResultList creates, so
     * re-ordered results fill the same table.
     */
    ArrayListTableModel<ContentReference> getResultListModel()
    {
        return mResultList.getListTableModel();
    }

    /**
     * create all Components; do not lay them out (the window manager figures out
     * where they should be placed); only layout composite components.
     * 
     * @see #initLayout()
     */
    public void initComponents()
    {
        mResultList = new DefaultResultList(
                "com.drasatia.studio.core.search.ResultUI.ResultList");
        // The list starts in its loading state until a search fills it.
        mResultList.setLoading(true);
        mRootPanel.getActionMap().put("deleteContent", mDeleteAction);
    }

    /**
     * create all listeners; always install them so that races are not introduced when
     * {@link #initState} installs any (not to mentioned that fewer branches are inherently
     * better)
     * 
     * @see #initState
     */
    public void initListeners()
    {
        mResultList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent pEvent)
            {
                // Skips intermediate events while a selection is being dragged out, so the delete
                // state and its possible content fetch are updated once per settled selection.
                if (!pEvent.getValueIsAdjusting())
                {
                    syncDeleteActionState();
                }
            }
        });

        ContentListTransferHandler transferHandler = new ContentListTransferHandler();
        mResultList.setTransferHandler(transferHandler);
        mResultList.setDragEnabled(true);
        // Row sorter that turns header clicks into a re-run of the search; see
        // ResultTableRowSorter.
        mResultList.setRowSorter(new ResultTableRowSorter());

        // Both press and release call maybeShowPopup because, depending on the platform, the popup
        // trigger is reported on only one of them.
        mResultList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent pEvent)
            {
                maybeShowPopup(pEvent);
            }

            @Override
            public void mousePressed(MouseEvent pEvent)
            {
                maybeShowPopup(pEvent);
            }

            // On each click, rebinds "openSelected" in the list's action map to the plugin's click
            // action for the current selection, or to the list's own open action when the plugin
            // has none. The StudioAction keeps the references taken at click time, so a later
            // openSelected acts on that selection.
            @Override
            public void mouseClicked(MouseEvent e)
            {
                
                final List<OpenSearchSyndEntryReference> references =
                        (List<OpenSearchSyndEntryReference>) mResultList.getSelectedValuesList();
                SearchPlugin searchPlugin = mSearchPluginManager.getPlugin(references);
                final SearchMenuAction clickAction = searchPlugin.getClickAction(references);
                if (clickAction == null)
                {
                    mResultList.getActionMap().put("openSelected",
                            mResultList.getOpenSelectedAction());
                }
                else
                {
                    mResultList.getActionMap().put("openSelected",
                            new StudioAction(clickAction.getActionKey())
                            {
                                @Override
                                public void actionPerformed(ActionEvent e)
                                {
                                    clickAction.actionPerformed(references);
                                }
                            });
                }
            }
        });

        // Binds delete to the action's own accelerator key on the list.
        SwingHelper.bindAction(mDeleteAction, mResultList,
                (KeyStroke) mDeleteAction.getValue(Action.ACCELERATOR_KEY));
    }

    /** make sure that the deleteAction reflects the current state of the result list* */
    protected void syncDeleteActionState()
    {
        // Collects the URIs that can be deleted. A plain ContentReference always counts, and an
        // OpenSearchSyndEntryReference counts only when isECEContent is true. For example, 3
        // selected rows with one non-ECE entry give 2 URIs: delete is enabled and confirmation is
        // on.
        List<URI> contentURIs = new ArrayList<URI>();
        for (Object selectedObject : mResultList.getSelectedValuesList())
        {
            ContentReference result = (ContentReference) selectedObject;
            if (!(result instanceof OpenSearchSyndEntryReference)
                    || ((OpenSearchSyndEntryReference) result).isECEContent())
            {
                // old search is always "ECE content", new only if isECEContent() returns true
                contentURIs.add(URI.create(result.getURI()));
            }
        }

        mDeleteAction.setContentURIs(contentURIs);
        mDeleteAction.setEnabled(contentURIs.size() != 0);
        // Multi-selections ask for confirmation, and a single selection starts without it until
        // the lookup below finishes.
        mDeleteAction.setConfirmation(contentURIs.size() > 1);

        // Deleting a section is somewhat special. Without this need,
        // the DeleteAction can support deleting Contents of any type.
        if (contentURIs.size() == 1)
        {
            // For exactly one URI, loads the content in the background. When it succeeds,
            // confirmation is turned on for every content type except "com.drasatia.section".
            GetContentTask deleteSectionRoot =
                    new GetContentTask(contentURIs.get(0), null)
                    {
                        @Override
                        protected void succeeded(Content pContent)
                        {
                            super.succeeded(pContent);
                            mDeleteAction
                                    .setConfirmation(!"com.drasatia.section".equals(pContent
                                            .getDescriptor().getContentType()));
                        }
                    };
            deleteSectionRoot.execute(mTaskService);
        }
    }

    /**
     * The open-in-new-window item and a separator always come first. After them come the plugin's
     * actions for the selection or, when the plugin returns none, the default open, add-relations,
     * delete, reload and change-state items.
     */
    private void populatePopUp(JPopupMenu pPopupMenu)
    {
        pPopupMenu.add(Application.getInstance().getContext()
                .getActionMap(this).get(ACTION_OPEN_SELECTED_IN_NEW_WINDOW));
        pPopupMenu.addSeparator();
        final List<OpenSearchSyndEntryReference> references =
                (List<OpenSearchSyndEntryReference>) this.mResultList
                        .getSelectedValuesList();
        SearchPlugin searchPlugin = mSearchPluginManager.getPlugin(references);

        // A non-null but empty plugin list still counts as handled, so the menu then holds only
        // the open-in-new-window item.
        if (!addSpiContextMenuItems(pPopupMenu, references, searchPlugin))
        {
            pPopupMenu.add(mOpenAction);

            Action relations = mResultList.getAddRelationsAction();
            // The add-relations item is left out when the list offers no such action.
            if (relations != null)
            {
                pPopupMenu.add(relations);
            }
            pPopupMenu.add(mDeleteContentAction);
            pPopupMenu.add(mReloadAction);
            pPopupMenu.addSeparator();
            pPopupMenu.add(mResultList.getChangeStatesMenu());
        }
    }

    /**
     * Wraps each plugin action in a ConfiguredAction keyed by its action key and resolved against
     * the plugin class's resource map. Each one fires with the references taken when the popup was
     * built. Returns false only when the plugin returns null.
     */
    private boolean addSpiContextMenuItems(JPopupMenu pPopupMenu,
            final List<OpenSearchSyndEntryReference> pReferences, SearchPlugin pPlugin)
    {
        List<SearchMenuAction> menuActions = pPlugin.getContextMenuActions(pReferences);

        if (menuActions != null)
        {
            for (final SearchMenuAction menuAction : menuActions)
            {
                ConfiguredAction configuredMenuAction =
                        new ConfiguredAction(menuAction.getActionKey(), Application
                                .getInstance().getContext()
                                .getResourceMap(pPlugin.getClass()))
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {

                                menuAction.actionPerformed(pReferences);
                            }
                        };

                pPopupMenu.add(configuredMenuAction);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    private void maybeShowPopup(MouseEvent pEvent)
    {
        if (pEvent.isPopupTrigger())
        {
            // A new menu is built for each trigger so that its items match the current selection.
            JPopupMenu mPopupMenu = new JPopupMenu();
            populatePopUp(mPopupMenu);
            mPopupMenu.show(pEvent.getComponent(), pEvent.getX(), pEvent.getY());
            mResultList.getChangeStateUI().refresh();
        }
    }

    /**
     * Opens the current configured query in a detached SearchDialog and copies across this UI's
     * sort field index, ascending toggle and selected view button.
     */
    @org.jdesktop.application.Action(name = ACTION_OPEN_SELECTED_IN_NEW_WINDOW)
    public void openInNewWindow()
    {
        SearchDialog newSearchDialog =
                new SearchDialog(mSearchUI.getConfigurationUI().getQuery(), null);
        SearchStatusBarUI searchStatusBarUI =
                newSearchDialog.getSearchUI().getSearchStatusBarUI();
        searchStatusBarUI
                .getSortSelectionUI()
                .setSelectedItemIndex(
                        mSearchUI.getSearchStatusBarUI().getSortSelectionUI()
                                .getSelectedItemIndex());
        searchStatusBarUI
                .getSortSelectionUI()
                .getToggleButton()
                .setSelected(
                        mSearchUI.getSearchStatusBarUI().getSortSelectionUI()
                                .isAscending());
        newSearchDialog
                .getSearchUI()
                .getResultUI()
                .getResultList()
                .getViewSelectorPanel()
                .setSelectedButton(
                        getResultList().getViewSelectorPanel()
                                .getIndexOfSelectedButton());
        ((ContentStudio) Application.getInstance(ContentStudio.class))
                .show(newSearchDialog);
    }

    /** @see UIInitSequence#initLayout */
    public void initLayout()
    {
        int row = 1;

        // A single column and row that fill and grow with the panel.
        mRootPanel.setLayout(new FormLayout("f:d:g", "f:d:g"));
        CellConstraints cc = new CellConstraints();

        // Table Panel
        JScrollPane resultScrollPane = SwingHelper.scroll(mResultList);
        // Keeps the vertical scroll bar showing even when all rows fit.
        resultScrollPane
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        mRootPanel
                .add(resultScrollPane, cc.xy(1, row++));
    }

    /**
     * install listeners dependent on models and state; it is important that the result list is
     * already linked to a proper data model prior to this method being called
     */
    public void initState()
    {
    }

    /** overridden to return the {@code mRootPanel} */
    @Override
    public JComponent getRootComponent()
    {
        return mRootPanel;
    }

    /**
     * @return The result list of this result UI.
     */
    ResultList getResultList()
    {
        return mResultList;
    }

    /**
     * @return SortOrder.ASCENDING if the current sort order is ASCENDING.
     *         SortOrder.DESCENDING if the current sort order is DESCENDING.
     *         SortOrder.UNSORTED otherwise.
     */
    public SortOrder getDateSortOrder()
    {
        // Returns the order of the first sort key on the date column. With no such key the result
        // is UNSORTED.
        List<? extends RowSorter.SortKey> keys = mResultList.getRowSorter().getSortKeys();

        for (RowSorter.SortKey key : keys)
        {
            if (key.getColumn() == ResultUI.DATE_COLUMN_INDEX)
            {
                return key
                        .getSortOrder();
            }
        }

        return SortOrder.UNSORTED;
    }

    /**
     * Copies the terms of the current history search and replaces each OrderByTerm with one on
     * pFieldName that is ascending unless pSortOrder is DESCENDING, so UNSORTED counts as
     * ascending. A query with no OrderByTerm gets none added.
     */
    @org.jdesktop.application.Action
    public void reorderResultList(String pFieldName, SortOrder pSortOrder)
    {
        List<Term> queryTerms =
                ((Search) mSearchUI.getHistory().current()).getQuery().getTerms();
        Query query = new DefaultQuery();
        for (Term term : queryTerms)
        {
            if (term instanceof OrderByTerm)
            {
                // replace with new order by term
                query.add(new OrderByTerm(pFieldName,
                        pSortOrder != SortOrder.DESCENDING
                ));
            }
            else
            {
                query.add(term);
            }
        }
        Search search =
                new OpenSearchAwareContentSearch(mSearchUI.getConfigurationUI()
                        .getSelectedContentType(), query, mSearchUI.getHistory(),
                        getResultListModel(), mTaskService);
        // The search is added to the history before refresh, because Search only accepts result
        // batches while it is the history's current entry.
        mSearchUI.getHistory().add(search);
        search.refresh();
    }

    /**
     * @param pDetached true if the owning search UI is located in a free
     *            floating window. Will trigger a re-registration of for
     *            example actions that are bound to the search UI container
     *            only.
     */
    void setDetached(boolean pDetached)
    {

        // Only true does anything: the list's current openSelected and the search UI's reload
        // action are bound to the application-wide accelerators for "openSelected" and "reload".
        // False leaves existing bindings in place.
        if (pDetached)
        {
            Map<String, Action> delegatingActions =
                    ((ContentStudio) Application.getInstance(ContentStudio.class)).getDelegatingActions();
            Action delegatingAction = delegatingActions.get("openSelected");
            SwingHelper.bindAction(
                    mResultList.getActionMap().get("openSelected"),
                    mResultList, (KeyStroke) delegatingAction.getValue(Action.ACCELERATOR_KEY));
            
            delegatingAction = mSearchUI.getActionMap().get("reload");
            SwingHelper.bindAction(delegatingAction, mResultList, (KeyStroke) delegatingActions.get("reload").getValue(Action.ACCELERATOR_KEY));            
        }
    }

    /**
     * Sorter over the result list model that starts sorted by date, newest first.
     */
    private class ResultTableRowSorter extends TableRowSorter<ArrayListTableModel>
    {
        /** Create a table sorter that initially is sorted by descending date */
        public ResultTableRowSorter()
        {
            super(mResultList.getListTableModel());
            resetSortToDateDescending();
        }

        private void resetSortToDateDescending()
        {
            // Initial sort is by date descending.
            setSortKeys(Arrays.asList(
                    new RowSorter.SortKey(ResultUI.DATE_COLUMN_INDEX,
                            SortOrder.DESCENDING)));
        }

        @Override
        public boolean isSortable(int pColumn)
        {
            // Because isCompleteResult is always false, only the date column can be sorted, and
            // only if the base sorter also allows it.
            return (isCompleteResult() || pColumn == ResultUI.DATE_COLUMN_INDEX)
                    && super.isSortable(pColumn);
        }

        @Override
        public void toggleSortOrder(int pColumn)
        {
            // For example, with date descending, a header click clears the table, the base sorter
            // flips the key to ascending, and the search is re-run with an ascending date
            // OrderByTerm.
            if (isSortable(pColumn))
            {
                if (!isCompleteResult())
                {
                    // Clearing will not empty the sort keys.
                    ((ArrayListTableModel) getModel()).clear();
                }
                super.toggleSortOrder(pColumn);
                if (!isCompleteResult())
                {
                    // Reorder the ResultUI item
                    reorderResultList(DateTerm.DATE_FIELD, getDateSortOrder());
                }
            }
        }

        @Override
        public void sort()
        {
            // Local row sorting is suppressed; the row order comes from the re-run search and its
            // comparator.
            if (isCompleteResult())
            {
                super.sort();
            }
        }

        /*
         * The results are never treated as complete, so sorting is done by
         * running the search again with a new order.
         */
        private boolean isCompleteResult()
        {
            return false;
        }
    }
}
