/*
 * Reads an Atom feed at a given URI string through the web-service client and wraps it as a
 * TagFeed. The string is parsed into a URI twice, so a malformed value throws URISyntaxException
 * from doInBackground and the task fails. The resource data is cast to an Abdera Feed.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.tagging.admin.AbderaTagFeed;
import com.drasatia.studio.core.tagging.admin.TagFeed;

import java.net.URI;
import java.util.Collections;

import org.apache.abdera.model.Feed;

public class GetClassificationTask extends StudioTask<TagFeed, Void>
{

  private String mURI;
  private Client mClient;

  public GetClassificationTask(String pURI, Client pClient)
  {
    super("com.drasatia.studio.core.tasks.GetClassificationTask", true);
    mURI = pURI;
    mClient = pClient;
    setTitle("Fetching feed");
  }

  @Override
  protected TagFeed doInBackground() throws Exception
  {
    Resource feed = mClient.read(new ResourceHandle(new URI(mURI)),
        Collections.singletonList("application/atom+xml"));
    return new AbderaTagFeed(new URI(mURI), (Feed) feed.getData());
  }

  @Override
  protected void succeeded(TagFeed result)
  {
    super.succeeded(result);
  }
}
