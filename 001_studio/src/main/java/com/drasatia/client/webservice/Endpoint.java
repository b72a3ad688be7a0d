package com.drasatia.client.webservice;

import java.net.URI;

/**
 * One end point of a service the service document names.
 */
public class Endpoint {

    /**
     * Absolute: WebClient builds it from a link's resolved href.
     */
    private final URI mURI;

    public Endpoint(URI pURI) {
        mURI = pURI;
    }

    public URI getURI() {
        return mURI;
    }
}
