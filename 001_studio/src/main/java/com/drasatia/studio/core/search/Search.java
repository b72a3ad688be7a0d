/*
 * Runs a query as a background SearchTask and streams each batch of results into a shared list,
 * keeping the list sorted with a comparator taken from the query's order-by term. refresh cancels
 * any running task, clears the list, creates a new token and starts a new task that carries it.
 * The listener accepts batches only while the token matches and this search is the history's
 * current entry, and a matching finish records completeness and calls stop. setSearchTask asserts
 * the event dispatch thread, so refresh and stop must be called on it.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.OrderByTerm;
import com.drasatia.client.search.history.History;
import com.drasatia.domain.ContentReference;
import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.search.sort.DateComparator;
import com.drasatia.studio.core.search.sort.SearchComparatorFactory;
import com.drasatia.studio.core.tasks.SearchTask;
import com.drasatia.swing.SwingHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.TaskService;
import org.jdesktop.beans.AbstractBean;

public class Search extends AbstractBean
{
    public static final String SEARCH_TASK_PROPERTY = "searchTask";

    public static final String SEARCH_TASK_END = "searchEnd";

    public static final String SEARCH_TASK_START = "searchStart";

    private History<Search> mHistory;

    private List<ContentReference> mResultList;

    private Query mQuery;

    private SearchTask mSearchTask;

    private SearchTaskListener mTaskListener;

    private TaskService mTaskService;

    private boolean mCompleteResult;

    /**
     * Comparator used to re-sort the whole result list after each accepted batch.
     */
    private Comparator mSortComparator;

    /*
     * The token is used to check the result of the search against the item in
     * the history. This helps in reducing the race condition.
     */
    private Object mToken;

    public Search(Query pQuery, List<ContentReference> pResultList, TaskService pTaskService)
    {
        this(pQuery, null, pResultList, pTaskService);
    }

    public Search(Query pQuery, History<Search> pHistory, List<ContentReference> pResultList,
            TaskService pTaskService)
    {
        // History may be null; the listener then skips the current-entry check.
        Validate.notNull(pQuery, "query may not be null");
        Validate.notNull(pResultList, "result list may not be null");
        Validate.notNull(pTaskService, "task service may not be null");

        mHistory = pHistory;
        mResultList = pResultList;
        mQuery = pQuery;
        mTaskListener = new SearchTaskListener();
        mTaskService = pTaskService;

        // findSortComparator reads mQuery rather than its argument, so mQuery must be assigned
        // before this call.
        mSortComparator = findSortComparator(mQuery);
    }

    /**
     * The first OrderByTerm decides the comparator. Without one, results are ordered by
     * DateComparator(true).
     */
    private Comparator findSortComparator(Query pQuery)
    {
        for (Term term : mQuery.getTerms())
        {
            if (term instanceof OrderByTerm)
            {
                return SearchComparatorFactory.getComparator(
                        ((OrderByTerm) term).getField(),
                        ((OrderByTerm) term).isAscending());
            }
        }

        return new DateComparator(true);
    }

    /** stop this search */
    public void stop()
    {
        // Cancels and drops the task. The end event uses different old and new values so it is not
        // dropped as an unchanged property.
        setSearchTask(null);
        firePropertyChange(SEARCH_TASK_END, "0", "1");
    }

    /** refresh this search */
    public void refresh()
    {
        stopPreviousSearchTasks();
        firePropertyChange(SEARCH_TASK_START, "0", "1");

        mResultList.clear();
        // A new token per refresh lets the listener tell batches of this run from those of a
        // cancelled earlier task.
        mToken = new Object();
        executeSearchTask(createSearchTask());
    }

    private void executeSearchTask(SearchTask pSearchTask)
    {
        pSearchTask.addTaskListener(mTaskListener);
        setSearchTask(pSearchTask);
        mSearchTask.execute(mTaskService);
    }

    private void stopPreviousSearchTasks()
    {
        if (getSearchTask() != null)
        {
            stop();
        }
    }

    protected SearchTask createSearchTask()
    {
        return new SearchTask(mQuery, mToken);
    }

    public SearchTask getSearchTask()
    {
        return mSearchTask;
    }

    private void setSearchTask(SearchTask pSearchTask)
    {
        SwingHelper.assertEDT();

        SearchTask oldValue = mSearchTask;

        if (oldValue != null)
        {
            oldValue.cancel(true);
        }

        mSearchTask = pSearchTask;
        firePropertyChange(SEARCH_TASK_PROPERTY, oldValue, mSearchTask);
    }

    public Query getQuery()
    {
        return mQuery;
    }

    public boolean isCompleteResult()
    {
        return mCompleteResult;
    }

    protected Object getToken()
    {
        return mToken;
    }

    private class SearchTaskListener extends
            TaskListener.Adapter<Void, ContentReference>
    {
        @Override
        public void process(final TaskEvent<List<ContentReference>> event)
        {
            // The token is compared by identity.
            if (mToken == ((SearchTask) StudioTask.getStudioTask(
                    (Task) event.getSource())).getSearchToken()
                    && (mHistory == null || mHistory.current() == Search.this))
            {
                mResultList.addAll(event.getValue());
                Collections.sort(mResultList, mSortComparator);
            }
        }

        @Override
        public void finished(final TaskEvent<Void> event)
        {
            // A finish from a task whose token is stale is ignored, so it cannot end the current
            // run.
            if (mToken != ((SearchTask) StudioTask.getStudioTask(
                    (Task) event.getSource())).getSearchToken())
            {
                return;
            }

            // Completeness is taken from the current task; it stays false when no task is set.
            mCompleteResult =
                    mSearchTask != null
                            && mSearchTask.isCompleteResult();

            stop();
        }
    }
}
