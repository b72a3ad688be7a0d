/*
 * Reads the whole body as UTF-8 text, whatever charset the MIME type names, and hands it to
 * JSONMap to parse.
 */
package com.drasatia.client.webservice;

import com.drasatia.common.util.JSONMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Decodes JSON objects into {@link JSONMap}s.
 */
public class JSONServiceHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) throws IOException {
        return new JSONMap(IOUtils.toString(pInput, StandardCharsets.UTF_8));
    }
}
