/*
 * Runs a query through a pager factory on a background thread, reading the pager's pages in order
 * and publishing each content reference until the task is cancelled or a hit cap is reached. The
 * result counts that doInBackground reads from the pager drive the progress fraction in process,
 * the message chosen in succeeded and the completeness flag set in finished.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.search.Page;
import com.drasatia.client.search.Pager;
import com.drasatia.domain.ContentReference;
import com.drasatia.model.search.Query;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.search.PagerFactory;
import com.drasatia.studio.core.search.StudioSearchPager;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

public class SearchTask extends StudioTask<Void, ContentReference> {
        
    private static final List<String> singletonList = Collections.singletonList("application/opensearchdescription+xml");
	
	protected int mCompleteResultCount;
	protected int mResultCount;
	private int mLoadedCount;
	protected Query mQuery;
	private Object mToken;
	private boolean mCompleteResult;
	private int mMaxPageSize;
	private int mMaxPages;
	protected PagerFactory mPagerFactory;

	private static final int DEFAULT_PAGE_SIZE = 50;
	
	/**
	 * Flag value to download all pages
	 */
	protected static final int ALL_PAGES = -1;
	
    private static final int MAX_HITS = 1000;
    
	public SearchTask(Query pQuery, Object pToken) {
		super("com.drasatia.studio.core.tasks.SearchTask", false);
		mQuery = pQuery;
		mToken = pToken;
		mMaxPageSize = DEFAULT_PAGE_SIZE;
		// ALL_PAGES walks every page the pager reports, still bounded by MAX_HITS results.
		mMaxPages = ALL_PAGES;
		mPagerFactory = new StudioSearchPager();
		message("initial");
	}

	public SearchTask(Query pQuery, Object pToken, int pMaxPageSize,
			int pMaxPages) {
		this(pQuery, pToken);
		// The check runs after this(...) has set the defaults, so explicit page limits must be at
		// least 1 and ALL_PAGES cannot be passed here.
		Validate.isTrue(pMaxPages >= 1,
				"Number of pages must not be less than 1");
		mMaxPageSize = pMaxPageSize;
		mMaxPages = pMaxPages;
	}

	@Override
	protected Void doInBackground() throws Exception {
	    Pager pager = mPagerFactory.doSearch(mQuery);
		mResultCount = pager.getResultCount();
		mCompleteResultCount = pager.getCompleteResultCount();
		int maxPages = mMaxPages == ALL_PAGES ? pager.getPageCount() : Math
				.min(pager.getPageCount(), mMaxPages);
        // the pager's pages have the service's size: no more results than the pages asked for
        int maxHits = mMaxPages == ALL_PAGES ? MAX_HITS : Math.min(MAX_HITS, mMaxPages * mMaxPageSize);
        // Counts results published across all pages, e.g. pMaxPageSize 50 and pMaxPages 3 give
        // maxHits = min(1000, 150) = 150.
        int hits = 0;
		for (int i = 1; i <= maxPages; i++) {
			Page page = pager.getPage(i);
			for (ContentReference result : page) {
				if (isCancelled())
					return null;
				publish(result);
	             if(++hits >= maxHits) {
	                return null;
	            }
			}
			// Yields between pages to give other threads a turn.
			Thread.yield();
		}
		return null;
	}
	
	@Override
	protected void process(List<ContentReference> pValues) {
		super.process(pValues);
		mLoadedCount += pValues.size();
		// The divisor is capped at MAX_HITS, since no more are published; e.g. 120 loaded of 2000
		// results gives 120 / 1000 = 0.12, and the min clamps the fraction to 1.
		setProgress(Math.min(1, mLoadedCount / (float) Math.min(mResultCount, MAX_HITS)));
		message("progress", mLoadedCount, mResultCount);
	}

	@Override
	protected void succeeded(Void result) {
		if (mLoadedCount == mCompleteResultCount) {
			if (mLoadedCount == 1)
				message("success.singular");
			else
				message("success.plural", mLoadedCount);
		} else if (mCompleteResultCount >= 0)
			message("success.partialA", mLoadedCount, mCompleteResultCount);
		else
			message("success.partialB", mLoadedCount);
	}

	@Override
	protected void failed(Throwable cause) {
		super.failed(cause);
	}

	@Override
	protected void finished() {
		// True only when every result counted by the pager was delivered to process.
		mCompleteResult = mLoadedCount == mCompleteResultCount;
	}
	
	public boolean isCompleteResult() {
		return mCompleteResult;
	}

	public Object getSearchToken() {
		return mToken;
	}

}
