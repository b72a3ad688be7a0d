/*
 * Parses the whole stream into a XOM document whatever MIME type is given, so callers get either a
 * document or an IOException.
 */
package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;

import nu.xom.Builder;
import nu.xom.ParsingException;

/**
 * Parses XML bodies into XOM {@link nu.xom.Document}s.
 */
public class XMLDocumentServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) throws IOException {
        try {
            return new Builder().build(pInput);
        } catch (ParsingException e) {
            // Wrapping keeps the single IOException signature, and the cause keeps the parser's
            // own details.
            throw new IOException(e.getMessage(), e);
        }
    }
}
