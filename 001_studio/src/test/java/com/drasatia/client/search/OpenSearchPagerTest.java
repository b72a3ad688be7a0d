/*
 * Tests building OpenSearch query URIs from the server's description template and paging through
 * results with OpenSearchPager. The template is read once through a WebClient with an OpenSearch
 * description handler. The generated URI must fill every parameter of the template, leaving those
 * with no matching term empty. The pager then runs a narrowed query against the server and must
 * report counts and pages that together give each hit exactly once.
 */
package com.drasatia.client.search;

import static org.junit.Assert.assertEquals;

import com.drasatia.client.webservice.BinaryServiceHandler;
import com.drasatia.client.webservice.ConnectionConfiguration;
import com.drasatia.client.webservice.OpenSearchServiceHandler;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.WebClient;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.synd.SyndEntry;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.junit.After;
import org.junit.Test;

import cmsstub.CmsServer;

public class OpenSearchPagerTest {

    /**
     * JUnit makes a new instance for each test method, so starting the server in the constructor
     * gives each test its own server; tearDown stops it.
     */
    private final CmsServer mServer;

    public OpenSearchPagerTest() throws Exception {
        mServer = CmsServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aQueryWithSeveralTermsFillsTheTemplateAndIsReadPageByPage() throws Exception {
        final WebClient client = new WebClient(mServer.getBaseURI().toString(), new MemoryCacheStorage(), null,
                new ConnectionConfiguration(), null);
        client.addServiceHandler("application/opensearchdescription+xml", new OpenSearchServiceHandler());
        client.addServiceHandler(null, new BinaryServiceHandler());
        client.login("jane", "jane");
        // The search-description service URI leads to the description document, and its template
        // for Atom results is the one every URI below is built from.
        final String template = ((OpenSearchDescription) client.read(new ResourceHandle(client.getServiceURI("search-description")),
                Collections.<String>emptyList()).getData()).getURITemplate("application/atom+xml");

        final Query query = new DefaultQuery();
        query.add(new FullTextTerm("the"));
        query.add(new ContentTypesTerm(Arrays.asList("com.drasatia.article", "com.drasatia.picture")));
        query.add(new OrderByTerm(DateTerm.DATE_FIELD, true));
        // Page 2 and count 3 fill page= and count=, the two types join with a comma encoded as
        // %2C, and OrderByTerm on the date field with true gives sort=date&order=asc. Parameters
        // with no term, such as id or section, stay empty, and the last argument 0 matches
        // getMaxSearchLimit below.
        assertEquals(mServer.getBaseURI() + "drasatia/search?q=the&page=2&count=3&id=&date=&alldates=&states="
                + "&types=com.drasatia.article%2Ccom.drasatia.picture&group=&section=&sort=date&order=asc",
                new OpenSearchQueryURIGenerator().generate(template, query, 2, 3, 0).toString());

        // The terms are swapped in place, keeping the date ordering: an empty full-text term and
        // articles only, so the server returns the four article hits.
        query.getTerms().set(0, new FullTextTerm(""));
        query.getTerms().set(1, new ContentTypesTerm(Arrays.asList("com.drasatia.article")));
        // The pager gets 3 as its page size, and the helper reports the same number from
        // getNumberOfContentInPage.
        OpenSearchPager pager = new OpenSearchPager(client, query, 3, new OpenSearchHelper() {

            @Override
            public String getURLTemplate() {
                return template;
            }

            @Override
            public URI resolveSearchURI(String pTemplate, Query pQuery, int pPage, int pPageSize) {
                // Builds page URIs with the same generator and template checked above, passing the
                // helper's own search limit.
                return new OpenSearchQueryURIGenerator().generate(pTemplate, pQuery, pPage, pPageSize, getMaxSearchLimit());
            }

            @Override
            public OpenSearchSyndEntryReference toSearchEntryReference(SyndEntry pEntry) {
                return new DefaultSyndEntryContentReference(pEntry);
            }

            @Override
            public int getMaxSearchLimit() {
                return 0;
            }

            @Override
            public int getNumberOfContentInPage() {
                return 3;
            }
        });
        // initialize is called before any count or page is read.
        pager.initialize();
        assertEquals(4, pager.getCompleteResultCount());
        // 4 hits at 3 per page round up to 2 pages.
        assertEquals(2, pager.getPageCount());
        Set<String> found = new TreeSet<String>();
        for (int i = 1; i <= pager.getPageCount(); i++) {
            // The first page is full with 3 hits and the last holds the 1 left over.
            assertEquals(i == 1 ? 3 : 1, pager.getPage(i).getPageSize());
            for (ContentReference reference : pager.getPage(i)) {
                assertEquals("com.drasatia.article", reference.getContentType());
                found.add(reference.getURI());
            }
        }
        // The TreeSet drops repeated URIs, so a size of 4 means no hit came back on both pages and
        // none was lost.
        assertEquals(4, found.size());
    }
}
