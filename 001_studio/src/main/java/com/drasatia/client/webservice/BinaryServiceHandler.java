package com.drasatia.client.webservice;

import java.io.InputStream;

/**
 * Hands bodies on as they are, as an {@link InputStream}.
 */
public class BinaryServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) {
        // Nothing is read here; the caller owns the stream and must close it.
        return pInput;
    }
}
