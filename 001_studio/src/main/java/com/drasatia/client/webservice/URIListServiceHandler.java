/*
 * Decodes the body as UTF-8 text and leaves parsing the URI list to URIListUtil. The MIME type,
 * and any charset it names, is not used.
 */
package com.drasatia.client.webservice;

import com.drasatia.common.util.URIListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Decodes text/uri-list bodies into a {@code List<URI>}.
 */
public class URIListServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) throws IOException {
        return URIListUtil.toURIList(new InputStreamReader(pInput, StandardCharsets.UTF_8));
    }
}
