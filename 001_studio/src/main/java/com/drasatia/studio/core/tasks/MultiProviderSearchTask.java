/*
 * Runs one search query against several search providers at once and streams results as pages
 * arrive. With a single provider it falls back to the inherited single-pager search. Otherwise a
 * PerformerTask on a shared fork-join pool starts every provider's search in parallel, sums their
 * result counts into the inherited counters, then pages through all providers in parallel and
 * publishes each page as soon as it is read. Cancelling the outer task cancels the performer,
 * which in turn cancels its initial and paging subtasks.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.search.Page;
import com.drasatia.client.search.Pager;
import com.drasatia.domain.ContentReference;
import com.drasatia.model.search.Query;
import com.drasatia.studio.core.search.PagerFactory;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiProviderSearchTask extends SearchTask
{
    /**
     * This pool is shared by all instances, so concurrent searches compete for the same worker
     * threads.
     */
    private static final ForkJoinPool sPool = new ForkJoinPool();
    private static final Map<String, Comparator<ContentReference>> sSortComparator = new HashMap<String, Comparator<ContentReference>>();
   
    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private List<PagerFactory> mPagerFactories;
    private List<ContentReference> mResultList = new ArrayList<ContentReference>();
    private PerformerTask mPerformerTask;

    public MultiProviderSearchTask(Query pQuery, Object pToken, List<PagerFactory> pPagerFactories)
    {
        super(pQuery, pToken);
        mPagerFactories = pPagerFactories;
    }

    @Override
    public void cancel(boolean pMayInterrruptIfRunning)
    {
        // The performer and its subtasks are cancelled first. They stop at their next isCancelled
        // check, which comes before a provider search or before the next page.
        cancelQuietly(mPerformerTask, pMayInterrruptIfRunning);
        super.cancel(pMayInterrruptIfRunning);
    }
    
    @Override
    protected Void doInBackground()
        throws Exception
    {
        // Stops a performer still running from an earlier run of this instance before the results
        // are reset.
        cancelQuietly(mPerformerTask, false);
        mResultList.clear();
        
        if (mPagerFactories.size() == 1)
        {
            // normal search behaviour.
            mPagerFactory = mPagerFactories.get(0);
            super.doInBackground();
        }
        else
        {
            mPerformerTask = new PerformerTask(mPagerFactories); 
            // invoke blocks until every provider has been paged through, so doInBackground returns
            // only after all pages were published or a paging task failed.
            sPool.invoke(mPerformerTask);
        }
        
        return null;
    }
    
    private class PerformerTask extends RecursiveTask<List<ContentReference>>
    {
        private final List<PagerFactory> mPagerFactories;
        
        List<ForkJoinTask<Pager>> mInitTasks;
        List<ForkJoinTask> mPerformerSubTasks; 
        
        public PerformerTask(List<PagerFactory> pPagerFactories)
        {
            mPagerFactories = pPagerFactories;
        }
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            cancelInternerTasks(mInitTasks, mayInterruptIfRunning);
            cancelInternerTasks(mPerformerSubTasks, mayInterruptIfRunning);
            
            return super.cancel(mayInterruptIfRunning);
        }
        
        private void cancelInternerTasks(List<? extends ForkJoinTask> pTasks, boolean pMayInterruptIfRunning)
        {
            if (pTasks != null)
            {
                for (ForkJoinTask task : pTasks)
                {
                    cancelQuietly(task, pMayInterruptIfRunning);
                }
            }
        }
        
        @Override
        protected List<ContentReference> compute()
        {
            // Results leave through publish in the paging tasks, so the returned list is empty in
            // every case.
            List<ContentReference> resultList = new ArrayList<ContentReference>();
            if (isCancelled())
            {
                return Collections.emptyList();
            }
            
            mInitTasks = new ArrayList<ForkJoinTask<Pager>>(mPagerFactories.size());
            for (PagerFactory pagerFactory : mPagerFactories)
            {
                ForkJoinTask<Pager> initSearchTask = createInitializeSearchTask(pagerFactory);
                // All searches are forked before any join, so the providers are queried in
                // parallel.
                mInitTasks.add(initSearchTask.fork());
            }
            
            int resultCount = 0;
            int completeResultCount = 0;
            List<Pager> pagers = new ArrayList<Pager>(mPagerFactories.size());
            for (ForkJoinTask<Pager> initSearchTask : mInitTasks)
            {
                Pager pager = initSearchTask.join();
                // A null pager comes from a provider that was cancelled or failed, and it is left
                // out of both the counts and the paging. Example: providers with 10, null and 5
                // results give mResultCount 15.
                if (pager != null)
                {
                    resultCount += pager.getResultCount();
                    completeResultCount += pager.getCompleteResultCount();
                    pagers.add(pager);
                }
            }
            
            mResultCount = resultCount;
            mCompleteResultCount = completeResultCount;
            mPerformerSubTasks = new ArrayList<ForkJoinTask>(pagers.size());
            for (Pager pager : pagers)
            {
                mPerformerSubTasks.add(new PerformSearchTask(pager).fork());
            }
            
            // Joining waits for every provider's paging. A RuntimeException thrown by one paging
            // task comes back out here and ends the whole performer.
            for (ForkJoinTask task : mPerformerSubTasks)
            {
                task.join();
            }
            
            return resultList;
        }
        
        private ForkJoinTask<Pager> createInitializeSearchTask(PagerFactory pPagerFactory)
        {
            return new RecursiveTask<Pager>()
            {
                @Override
                protected Pager compute()
                {
                    // IOException and FeedException are caught, so a failing provider yields null
                    // instead of stopping the others.
                    try
                    {
                        if (isCancelled())
                        {
                            return null;
                        }
                        
                        return pPagerFactory.doSearch(mQuery);
                    }
                    catch (IOException e)
                    {
                        mLogger.error("One of the search provider is failed.");
                    }
                    catch (FeedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    return null;
                }
            };
        }
    }
    
    private void cancelQuietly(Future pTask, boolean pMayInterruptIfRunning)
    {
        // Null and finished tasks are ignored, which lets callers pass a performer that was never
        // created.
        if (pTask != null && !pTask.isDone())
        {
            pTask.cancel(pMayInterruptIfRunning);
        }
    }
    
    private class PerformSearchTask extends RecursiveTask
    {
        private final Pager mPager;
        
        public PerformSearchTask(Pager pPager)
        {
            mPager = pPager;
        }
        
        @Override
        protected Object compute()
        {
            try
            {
                List<ContentReference> list;
                Page page;
                // Pages are numbered from 1 to getPageCount inclusive, so with 3 pages, pages 1, 2
                // and 3 are read. Cancellation is checked before each page.
                for (int index = 1; index <= mPager.getPageCount(); index++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }
                    
                    page = mPager.getPage(index);
                    list = new ArrayList<ContentReference>(page.getPageSize());
                    for (ContentReference contentReference : page)
                    {
                        list.add(contentReference);
                    }
                    
                    // Each page is published as one array, and yielding afterwards gives other
                    // workers a chance to run between pages.
                    publish(list.toArray(new ContentReference[list.size()]));
                    Thread.yield();
                }
            }
            catch (IOException pE)
            {
                mLogger.error("One of the search provider is failed.");
                // Unlike a failure in the initial search, a paging failure is rethrown and reaches
                // the performer's join.
                throw new RuntimeException(pE);
            }
            
            
            return null;
        }
    }
}
