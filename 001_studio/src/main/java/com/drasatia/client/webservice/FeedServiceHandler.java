/*
 * Turns a response body into a ROME feed. XmlReader takes the character encoding from the XML
 * itself, so the MIME type is not used.
 */
package com.drasatia.client.webservice;

import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses RSS feeds into ROME {@link com.sun.syndication.feed.synd.SyndFeed}s.
 */
public class FeedServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) throws IOException {
        try {
            return new SyndFeedInput().build(new XmlReader(pInput));
        } catch (FeedException e) {
            // Feed errors surface as IOException, the only checked type that ServiceHandler.read
            // declares.
            throw new IOException(e.getMessage(), e);
        }
    }
}
