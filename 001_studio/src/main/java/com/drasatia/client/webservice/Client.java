package com.drasatia.client.webservice;

import com.drasatia.client.BackgroundTask;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.httpcache4j.Challenge;
import org.codehaus.httpcache4j.HTTPMethod;

/**
 * The program's way to the web service. Errors of the server come as {@link IOException}s: 404 as a
 * {@link java.io.FileNotFoundException} (caused by the HandledHTTPException), other 4xx as a
 * {@link com.drasatia.client.webservice.exception.HandledHTTPException}, 5xx as a
 * {@link com.drasatia.client.webservice.exception.SevereHTTPException}.
 */
public interface Client {

    /**
     * Registers the handler that decodes representations of a media type ("image/*" for all images,
     * null for the raw bytes: what is read without an Accept list, or of a type nobody handles).
     */
    void addServiceHandler(String pMimeType, ServiceHandler pHandler);

    /**
     * Reads the service document with the credentials.
     *
     * @throws SecurityException when the server refuses the credentials.
     */
    @BackgroundTask
    void login(String pUser, String pPassword) throws IOException;

    /**
     * @return the credentials of the logged-in user, or null.
     */
    Challenge getDefaultChallenge();

    /**
     * The web service's base address, which resolve and relativize work from.
     */
    String getEndpoint();

    /**
     * Turns a URI relative to the web service into an absolute one; relativize undoes this.
     */
    URI resolve(URI pURI);

    /**
     * Gives a URI relative to the web service, the form that SectionTerm and the section search
     * parameter expect.
     */
    URI relativize(URI pURI);

    /**
     * @return the URI of the service of that name in the service document, or null.
     */
    URI getServiceURI(String pName);

    /**
     * All the endpoints the service document lists under the name, where getServiceURI(String)
     * gives a single URI.
     */
    List<Endpoint> getServiceEndPoints(String pName);

    /**
     * @return the collection where items of the type are created, or null.
     */
    URI getServiceURI(ContentDescriptor pContentDescriptor);

    /**
     * @return the collection that accepts the media type, or null.
     */
    URI getContentDescriptorURIForType(String pMimeType);

    /**
     * @return the media types the collection accepts (empty when it is none).
     */
    List<MIMEType> getAcceptedMimeTypesForURI(URI pCollectionURI);

    /**
     * GET. A tagged handle asks whether the representation changed: if not, the data is null.
     *
     * @param pAccept the acceptable media types; the first with a handler decodes the answer
     *        (empty: the handler of the answer's type; null: the raw bytes as an InputStream).
     */
    @BackgroundTask
    Resource read(ResourceHandle pHandle, List<String> pAccept) throws IOException;

    /**
     * @param pRefresh whether to fetch past the cache.
     */
    @BackgroundTask
    Resource read(ResourceHandle pHandle, List<String> pAccept, boolean pRefresh) throws IOException;

    /**
     * Returns only the response headers, by header name, without decoding any body. Like the other
     * calls to the server, it is marked as a background task.
     */
    @BackgroundTask
    Map<String, List<String>> head(ResourceHandle pHandle) throws IOException;

    /**
     * POSTs the data to the handle's URI.
     *
     * @return the handle of the resource created (Location), or null.
     */
    @BackgroundTask
    ResourceHandle create(Resource pResource, Map<String, String> pHeaders) throws IOException;

    /**
     * PUTs the data, conditionally when the handle is tagged.
     *
     * @param pLockHandles the locks held on the resource, or null.
     * @return the resource as the server answered (its data null when it sent none).
     */
    @BackgroundTask
    Resource update(Resource pResource, List<String> pLockHandles, Map<String, String> pHeaders) throws IOException;

    /**
     * DELETE, conditionally when the handle is tagged.
     * @return the server's answer: data null when it sent none, else what it asks first (a confirmation).
     */
    @BackgroundTask
    Resource delete(ResourceHandle pHandle, List<String> pLockHandles) throws IOException;

    /**
     * POSTs the data to a service that answers with a representation.
     */
    @BackgroundTask
    Resource process(Resource pResource, String pContentType, List<String> pAccept, List<String> pLockHandles)
            throws IOException;

    /**
     * @return the methods the server allows on the resource (OPTIONS).
     */
    @BackgroundTask
    Set<HTTPMethod> getSupportedMethods(ResourceHandle pHandle) throws IOException;

    /**
     * Drops what the client has cached, so later reads go to the server again.
     */
    void clearCache();
}
