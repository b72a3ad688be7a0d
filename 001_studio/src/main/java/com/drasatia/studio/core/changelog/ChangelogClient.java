package com.drasatia.studio.core.changelog;

import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.changelog.Client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.abdera.model.Feed;

/**
 * Adapts the web service client to the changelog Client interface: the resource is requested as an
 * Atom feed and handed back as a byte stream.
 */
public final class ChangelogClient implements Client {
  private final com.drasatia.client.webservice.Client mClient;

  public ChangelogClient(com.drasatia.client.webservice.Client pClient) {
    mClient = Objects.requireNonNull(pClient, "Client is null");
  }

  @Override
  public InputStream get(URI pURI) throws IOException {
    // A null URI fails here with a NullPointerException before any request is made.
    final URI uri = Objects.requireNonNull(pURI, "URI is null");

    // Create a resource handle for the URI.
    final ResourceHandle resourceHandle = new ResourceHandle(uri);

    // The content type of the resource we're interested in is an Atom feed.
    final List<String> contentTypes = Collections.singletonList(
      "application/atom+xml");

    // Read the resource from the web service.
    final Resource resource = mClient.read(resourceHandle, contentTypes);

    // Cast the object representation of the resource as an Atom feed.
    final Feed feed = (Feed) resource.getData();

    // The cast above throws ClassCastException if the resource data is not a Feed. The whole feed
    // is buffered in memory as text and returned as its UTF-8 bytes.
    final StringWriter writer = new StringWriter();

    // Write the feed to a string.
    feed.writeTo(writer);

    // Turn the string into an input stream.
    return new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));
  }

}
