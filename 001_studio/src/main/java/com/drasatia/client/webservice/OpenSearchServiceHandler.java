/*
 * Builds a XOM document from the body and wraps it as an OpenSearch description. The MIME type is
 * not used.
 */
package com.drasatia.client.webservice;

import com.drasatia.client.search.OpenSearchDescription;

import java.io.IOException;
import java.io.InputStream;

import nu.xom.Builder;
import nu.xom.ParsingException;

/**
 * Parses OpenSearch description documents into {@link OpenSearchDescription}s.
 */
public class OpenSearchServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) throws IOException {
        try {
            return new OpenSearchDescription(new Builder().build(pInput));
        } catch (ParsingException e) {
            // XOM parse errors, validity errors included, reach the caller as IOException with the
            // parser's message.
            throw new IOException(e.getMessage(), e);
        }
    }
}
