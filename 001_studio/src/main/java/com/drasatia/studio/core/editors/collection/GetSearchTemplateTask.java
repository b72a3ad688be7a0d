/*
 * Background task that reads the Atom feed at a source URI and publishes all of its entries as
 * intermediate results. It then follows the feed's search link to an OpenSearch description and
 * returns that description's Atom URL template. The result is null when the feed has no search
 * link or the description offers no Atom URL; the entries are published in either case.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.client.search.OpenSearchDescription;
import com.drasatia.client.search.OpenSearchUrl;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;

public class GetSearchTemplateTask extends StudioTask<String, Entry>
{
    private static final String REL_SEARCH = "search";
    private final URI mSourceURI;
    
    public GetSearchTemplateTask(URI pSourceURI)
    {
        super("com.drasatia.studio.core.editors.collection.GetSearchTemplateTask",
              false);
        Validate.notNull(pSourceURI, "Source URI may not be null");
        
        mSourceURI = pSourceURI;
    }
    
    @Override
    protected String doInBackground() throws Exception
    {
        Client client = getClient();
        
        // A relative source URI is resolved by the client; an absolute one is used as it is.
        URI sourceURI = mSourceURI.isAbsolute()
                        ? mSourceURI
                        : client.resolve(mSourceURI);
                        
        Resource feedResource = client.read(new ResourceHandle(sourceURI),
                                            Collections.singletonList("application/atom+xml"));
        Feed atomFeed = (Feed)feedResource.getData();
        
        List<Entry> entries = atomFeed.getEntries();
        // Entries are published before the search description is fetched, so listeners receive
        // them even if that later step fails or yields no template.
        publish(entries.toArray(new Entry[entries.size()]));

        // The feed's link with relation search, resolved against the feed's base.
        IRI searchIRI = atomFeed.getLinkResolvedHref(REL_SEARCH);
        if (searchIRI == null)
        {
            return null;
        }
        
        URI searchURI = searchIRI.toURI();
        Resource searchResource = client.read(new ResourceHandle(searchURI),
                                              Collections.singletonList("application/opensearchdescription+xml"));
        OpenSearchDescription searchDescription = (OpenSearchDescription)searchResource.getData();
        
        // Only the URL that offers application/atom+xml results is used.
        OpenSearchUrl openSearchUrl = searchDescription.getURI("application/atom+xml");
        return openSearchUrl == null ? null : openSearchUrl.getTemplate();
    }
    
    private Client getClient()
    {
        // The client comes from the running ContentStudio application instance.
        return ((ContentStudio)Application.getInstance(ContentStudio.class)).getClient();
    }
}
