package com.drasatia.studio.core.search;

import com.drasatia.client.search.Pager;
import com.drasatia.model.search.Query;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public interface PagerFactory {
    /**
     * Interface fields are implicitly public static final; this list cannot be modified.
     */
    List<String> singletonList = Collections.singletonList("application/opensearchdescription+xml");
    
    /**
     * Do the search
     * @param query the query to search for
     * @return a pager over the search results
     * @throws IOException
     * @throws FeedException 
     */
    public Pager doSearch(final Query query) throws IOException, FeedException;
}
