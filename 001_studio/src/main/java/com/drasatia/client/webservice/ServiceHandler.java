package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the representations of one media type; registered with {@link Client#addServiceHandler}.
 */
public interface ServiceHandler {

    /**
     * @param pInput the body, read completely.
     * @param pMimeType the media type the server gave, may be null.
     * @return the representation as an object.
     */
    Object read(InputStream pInput, String pMimeType) throws IOException;
}
