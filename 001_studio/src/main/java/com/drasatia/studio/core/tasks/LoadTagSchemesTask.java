/*
 * Reads the service's "tag-feed" Atom feed in the background and turns each entry into a tag
 * scheme. Each scheme gets the entry's id, the target of its "down" link and whether that target
 * accepts POST, which is learned by asking the server which methods it supports. Child elements
 * that are not entries are skipped, and the list is returned read-only.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.editors.tag.TagScheme;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.codehaus.httpcache4j.HTTPMethod;

public class LoadTagSchemesTask extends AbstractContentTask<List<TagScheme>, Void>
{

    public LoadTagSchemesTask(String pResourcePrefix)
    {
        super(pResourcePrefix);
    }

    @Override
    protected List<TagScheme> doInBackground()
        throws Exception
    {
        Client client = getClient();
        URI tagFeedURI = client.getServiceURI("tag-feed");

        Resource feed = client.read(new ResourceHandle(tagFeedURI), Collections.singletonList("application/atom+xml"));
        Element root = (Element)feed.getData();

        List<Element> elements = root.getElements();
        List<TagScheme> tagSchemes = new ArrayList<TagScheme>();

        for (Element element : elements)
        {
            if (element instanceof Entry)
            {
                Entry entry = (Entry)element;
                String id = entry.getId().toString();
                URI uri = entry.getLink("down").getHref().toURI();
                // This makes one extra request per entry. canCreate is true only when the reported
                // methods include POST.
                Set<HTTPMethod> methods = client.getSupportedMethods(new ResourceHandle(uri));
                boolean canCreate = methods.contains(HTTPMethod.POST);
                tagSchemes.add(new TagScheme(id, uri, canCreate, entry));
            }
        }

        return Collections.unmodifiableList(tagSchemes);
    }
}
