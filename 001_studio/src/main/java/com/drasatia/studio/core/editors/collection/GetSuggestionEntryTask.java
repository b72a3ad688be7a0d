/*
 * Fetches search suggestions as Atom entries. A URI template is filled with the URL-encoded search
 * term, and optional placeholders that were not filled are stripped. The resulting URI is then
 * read through the client as an Atom feed, and the feed's entries become the task result.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.URIUtil;
import com.drasatia.studio.core.tasks.AbstractContentTask;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.Validate;

/**
 * Retrieves a feed of suggestions.
 */
public class GetSuggestionEntryTask
        extends AbstractContentTask<List<Entry>, Void> {

    /**
     * Placeholder in the template that receives the encoded search term; every occurrence is
     * replaced.
     */
    private static final String SEARCH_TERMS = "{searchTerms}";
    
    // Optional template parameters enclosed in {} are removed, since {} are
    // not valid characters in a URI
    private static final String OPTIONAL_PARAM_VALUES_REGEX = "\\{[^}]*\\?}";

    private final String mSearchTerm;
    private final String mTemplate;

    public GetSuggestionEntryTask(String pSearchTerm, String pTemplate) {
        super(GetSuggestionEntryTask.class.getName());
        Validate.notEmpty(pSearchTerm, "Search term should not be null or empty");
        Validate.notEmpty(pTemplate, "Search template should not be null or empty");

        // Trimming happens after validation, so a term made only of spaces passes the check and is
        // sent as an empty value.
        mSearchTerm = pSearchTerm.trim();
        mTemplate = pTemplate;
    }

    @Override
    protected List<Entry> doInBackground()
            throws Exception {
        Client client = getClient();

        String uriString = mTemplate.replace(SEARCH_TERMS,
                                             URIUtil.encode(mSearchTerm));
        // Runs after the term substitution. For example, "q={searchTerms}&n={count?}" with the
        // term "ab" becomes "q=ab&n=".
        uriString = uriString.replaceAll(OPTIONAL_PARAM_VALUES_REGEX, "");
        ResourceHandle handle = new ResourceHandle(new URI(uriString));
        List<String> contentTypes =
                Collections.singletonList("application/atom+xml");
        Resource resource = client.read(handle, contentTypes);
        // The response data is cast to a feed, so any other parsed document type fails here with a
        // ClassCastException.
        Feed feed = (Feed)resource.getData();
        return feed.getEntries();
    }
}
