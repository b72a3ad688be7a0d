/*
 * Background task that loads a single Atom entry from a URI, resolving a relative URI through the
 * client first and requesting the Atom entry media type.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.tasks.AbstractContentTask;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.abdera.model.Entry;

/**
 * <code>GetOriginEntryTask</code> retrieves the {@link Entry} for a specified
 * <i>origin</i>.
 */
public class GetOriginEntryTask extends AbstractContentTask<Entry, Void>
{
    private final URI mURI;
    
    public GetOriginEntryTask(URI pURI)
    {
        super("com.drasatia.studio.core.editors.collection.GetOriginEntryTask");
        // A null URI is rejected at construction with a NullPointerException.
        mURI = Objects.requireNonNull(pURI, "URI is null");
    }
    
    @Override
    protected Entry doInBackground() throws Exception
    {
        Client client = getClient();
        URI uri = mURI;
        if (!uri.isAbsolute())
        {
            uri = client.resolve(uri);
        }
        ResourceHandle handle = new ResourceHandle(uri);
        List<String> contentTypes = Collections.singletonList("application/atom+xml; type=entry");
        Resource resource = client.read(handle, contentTypes);
        // The resource data is cast to Entry, so data of any other type throws a
        // ClassCastException.
        return (Entry)resource.getData();
    }
}
