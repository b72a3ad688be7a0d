package com.drasatia.client.webservice;

/**
 * A resource of the server: its handle and its representation as the service handler of its media
 * type decoded it (null when the server answered "not modified").
 */
public interface Resource {

    ResourceHandle getHandle();

    /**
     * Null also when the response had no body; otherwise decoded object or raw stream.
     */
    Object getData();
}
