/*
 * Pages through the results of an OpenSearch feed. initialize must run first: it fetches page 1,
 * keeps it, and takes the total from the feed's opensearch:totalResults element, falling back to
 * the number of entries on that page. The helper's max search limit caps that total, and the
 * capped count sets both the page count and how many entries each page keeps. Every other page is
 * fetched again through the client on each getPage call and parsed with ROME.
 */
package com.drasatia.client.search;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.ContentReference;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Pages through the results of an OpenSearch provider: the helper makes the URI of each page, the
 * feed's opensearch:totalResults tells how many results there are.
 */
public class OpenSearchPager implements Pager {

    private static final String OPENSEARCH = "http://a9.com/-/spec/opensearch/1.1/";

    private final Client mClient;
    private final Query mQuery;
    private final int mPageSize;
    private final OpenSearchHelper mHelper;
    private Page mFirstPage;
    private int mCompleteResultCount;

    public OpenSearchPager(Client pClient, Query pQuery, int pPageSize, OpenSearchHelper pHelper) {
        mClient = pClient;
        mQuery = pQuery;
        mPageSize = pPageSize;
        mHelper = pHelper;
    }

    /**
     * Reads the first page.
     */
    public void initialize() throws IOException {
        SyndFeed feed = read(1);
        // This is the fallback when the feed carries no totalResults element: the count of entries
        // on the first page.
        mCompleteResultCount = feed.getEntries().size();
        for (Object markup : (List<?>) feed.getForeignMarkup()) {
            Element element = (Element) markup;
            if ("totalResults".equals(element.getName()) && OPENSEARCH.equals(element.getNamespaceURI())) {
                // When several matching elements appear, the last one read wins.
                mCompleteResultCount = Integer.parseInt(element.getTextTrim());
            }
        }
        // The page is built after the count is set, because toPage trims entries using
        // getResultCount.
        mFirstPage = toPage(feed, 1);
    }

    @Override
    public int getCompleteResultCount() {
        return mCompleteResultCount;
    }

    @Override
    public int getResultCount() {
        int limit = mHelper.getMaxSearchLimit();
        // Example: a limit of 50 and a total of 120 gives 50, while a limit of 0 means no cap and
        // gives 120.
        return limit > 0 ? Math.min(limit, mCompleteResultCount) : mCompleteResultCount;
    }

    @Override
    public int getPageCount() {
        // Ceiling division: 50 results at 20 per page gives (50+19)/20 = 3 pages, and 0 results
        // gives 0 pages.
        return (getResultCount() + mPageSize - 1) / mPageSize;
    }

    @Override
    public Page getPage(int pIndex) throws IOException {
        // Page 1 comes from what initialize stored, so it is null before initialize runs; any
        // other index asks the server each time.
        return pIndex == 1 ? mFirstPage : toPage(read(pIndex), pIndex);
    }

    private SyndFeed read(int pIndex) throws IOException {
        ResourceHandle page = new ResourceHandle(mHelper.resolveSearchURI(mHelper.getURLTemplate(), mQuery, pIndex, mPageSize));
        // A null accept list makes the client hand back the raw bytes as an InputStream, which
        // try-with-resources closes after parsing.
        try (InputStream input = (InputStream) mClient.read(page, null).getData()) {
            return new SyndFeedInput().build(new XmlReader(input));
        } catch (FeedException e) {
            // Feed parse errors are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return the references of the page's entries, no more than the result count allows.
     */
    private Page toPage(SyndFeed pFeed, int pIndex) {
        List<ContentReference> references = new ArrayList<ContentReference>();
        // This is how many results are still allowed from this page on: with 50 results and pages
        // of 20, page 3 has room for 10, so only its first 10 entries are kept.
        int room = getResultCount() - (pIndex - 1) * mPageSize;
        for (Object entry : pFeed.getEntries()) {
            if (references.size() < room) {
                references.add(mHelper.toSearchEntryReference((SyndEntry) entry));
            }
        }
        return new Page(references);
    }
}
