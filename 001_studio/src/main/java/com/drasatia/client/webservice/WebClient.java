/*
 * Sends every request through an httpcache4j HTTPCache, which answers from its storage or passes
 * the request to the nested Resolver backed by an Apache HTTP client. login must succeed first: it
 * fetches the endpoint with the new credentials and parses the Atom service document into three
 * snapshots (service URIs by link relation, collections with their accepted types, and collections
 * by model link). Only then does it keep the credentials. Later calls attach an Authorization
 * header built from them. Error statuses are turned into exceptions, and responses are wrapped as
 * Resources whose bodies are decoded by the registered ServiceHandlers.
 */
package com.drasatia.client.webservice;

import com.drasatia.client.webservice.bandwidth.LongHitCollector;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.client.webservice.exception.SevereHTTPException;
import com.drasatia.domain.ContentDescriptor;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import neo.nursery.GlobalBus;
import neo.util.stats.CompositeStatusSource;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Collection;
import org.apache.abdera.model.Link;
import org.apache.abdera.model.Service;
import org.apache.abdera.model.Workspace;
import org.apache.abdera.util.Constants;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.httpcache4j.Challenge;
import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.HTTPRequest;
import org.codehaus.httpcache4j.HTTPResponse;
import org.codehaus.httpcache4j.Header;
import org.codehaus.httpcache4j.Headers;
import org.codehaus.httpcache4j.MIMEType;
import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.StatusLine;
import org.codehaus.httpcache4j.UsernamePasswordChallenge;
import org.codehaus.httpcache4j.cache.CacheItem;
import org.codehaus.httpcache4j.cache.CacheStorage;
import org.codehaus.httpcache4j.cache.HTTPCache;
import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.codehaus.httpcache4j.cache.Vary;
import org.codehaus.httpcache4j.payload.ByteArrayPayload;
import org.codehaus.httpcache4j.payload.Payload;
import org.codehaus.httpcache4j.resolver.ResponseResolver;
import org.codehaus.httpcache4j.util.LRUMap;
import org.codehaus.httpcache4j.util.MemoryCache;

/**
 * The client of the web service: HTTP through an httpcache4j cache, the user's credentials sent with
 * every request (Basic), the services and collections of the service document the endpoint serves.
 * <p>
 * The response times and byte counts go to the hit collectors configured in the nursery at
 * {@value #COLLECTORS}{@code responseTime} and {@code bandwidth}, which join the status source given.
 */
public class WebClient implements Client {

    /**
     * Path prefix on the global bus. "responseTime" and "bandwidth" are appended to find each
     * collector.
     */
    static final String COLLECTORS = "/com/drasatia/studio/collectors/Client/";

    /** The request header naming a lock the client holds, once per lock. */
    static final String LOCK_HEADER = "X-Drasatia-Locks";

    /**
     * Link relation whose href names a content descriptor's model. Collections carrying such a
     * link are indexed under that href.
     */
    private static final String MODEL_RELATION = "http://www.vizrt.com/types/relation/model";

    private final URI mEndpoint;
    private final HTTPCache mCache;
    /**
     * Keys are MIME strings exactly as registered. handlerFor tries an exact "primary/sub" key
     * before any key whose type includes the requested one.
     */
    private final Map<String, ServiceHandler> mHandlers = new ConcurrentHashMap<String, ServiceHandler>();
    /**
     * Used when no typed handler matches. When it is null too, bodies stay raw streams.
     */
    private volatile ServiceHandler mDefaultHandler;
    /**
     * Either collector may be null when the bus has none; hit skips a null collector.
     */
    private final LongHitCollector mResponseTimes;
    private final LongHitCollector mBandwidth;

    /**
     * Null until a login succeeds, so earlier requests carry no Authorization header.
     */
    private volatile Challenge mChallenge;
    /**
     * Each of these maps is replaced whole by readServiceDocument and not changed afterwards. All
     * three are empty before the first login.
     */
    private volatile Map<String, List<URI>> mServices = Collections.emptyMap();
    private volatile Map<URI, List<com.drasatia.domain.MIMEType>> mCollections = Collections.emptyMap();
    private volatile Map<URI, URI> mCollectionsByModel = Collections.emptyMap();

    /**
     * @param pEndpoint the web service's URI (the service document).
     * @param pProxyCredentials asked for proxy credentials, may be null.
     * @param pStatusSource gets the hit collectors, may be null.
     */
    public WebClient(String pEndpoint, CacheStorage pCacheStorage, LoginAndPasswordProvider pProxyCredentials,
            ConnectionConfiguration pConfiguration, CompositeStatusSource pStatusSource) {
        // A malformed endpoint makes URI.create throw IllegalArgumentException.
        mEndpoint = URI.create(pEndpoint);
        // The storage is repaired before the cache is built over it.
        restoreListeners(pCacheStorage);
        // The HTTP client only handles proxy credentials. Server credentials are sent as the
        // Authorization header in execute.
        mCache = new HTTPCache(pCacheStorage, new Resolver(HttpClientFactory.createHttpClient(pProxyCredentials), pConfiguration));
        mResponseTimes = collector(pStatusSource, "responseTime");
        mBandwidth = collector(pStatusSource, "bandwidth");
    }

    /**
     * httpcache4j (5.1.1) reads a persisted cache back with the per-URI maps of its variants lacking
     * their listeners (a transient field), so that replacing or removing a cached response fails
     * (NullPointerException in LRUMap); putting each map back in the cache gives it them again.
     */
    private static void restoreListeners(CacheStorage pCacheStorage) {
        // Only MemoryCacheStorage and its subclasses are repaired; other storages are left alone.
        if (pCacheStorage instanceof MemoryCacheStorage) {
            try {
                Field field = MemoryCacheStorage.class.getDeclaredField("cache");
                field.setAccessible(true);
                MemoryCache cache = (MemoryCache) field.get(pCacheStorage);
                // Iterates over a copy of the entries, because each put changes the map being
                // walked.
                for (Map.Entry<URI, LRUMap<Vary, CacheItem>> entry : new ArrayList<Map.Entry<URI, LRUMap<Vary, CacheItem>>>(cache.entrySet())) {
                    cache.put(entry.getKey(), entry.getValue());
                }
            } catch (ReflectiveOperationException e) {
                // A changed field layout stops construction with IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    private static LongHitCollector collector(CompositeStatusSource pStatusSource, String pName) {
        // The cast throws ClassCastException if the bus holds another type at that path.
        LongHitCollector collector = (LongHitCollector) GlobalBus.lookupSafe(COLLECTORS + pName);
        if (collector != null && pStatusSource != null) {
            pStatusSource.addStatusSource(pName, collector);
        }
        return collector;
    }

    @Override
    public void addServiceHandler(String pMimeType, ServiceHandler pHandler) {
        // A null type sets the default handler. A repeated type string replaces the earlier
        // handler.
        if (pMimeType == null) {
            mDefaultHandler = pHandler;
        } else {
            mHandlers.put(pMimeType, pHandler);
        }
    }

    @Override
    public void login(String pUser, String pPassword) throws IOException {
        // The credentials come from a hook that subclasses override, for example to send a bearer
        // token instead of a password.
        Challenge challenge = createChallenge(pUser, pPassword);
        HTTPResponse response;
        try {
            // The refresh makes the cache go to the server, so a cached service document cannot
            // stand in for checking these credentials.
            response = execute(new HTTPRequest(mEndpoint, HTTPMethod.GET), challenge, true);
        } catch (HandledHTTPException e) {
            // 401 and 403 mean the credentials were refused and become SecurityException. A 404
            // arrives as FileNotFoundException, which this catch does not take.
            if (e.getStatusCode() == Status.UNAUTHORIZED.getCode() || e.getStatusCode() == Status.FORBIDDEN.getCode()) {
                throw new SecurityException(e.getMessage(), e);
            }
            throw e;
        }
        readServiceDocument(body(response));
        // The credentials are kept only after the document has been parsed, so a failed login
        // leaves the earlier credentials and maps in place.
        mChallenge = challenge;
    }

    /**
     * @return the credentials sent with the requests of the user.
     */
    protected Challenge createChallenge(String pUser, String pPassword) {
        return new UsernamePasswordChallenge(pUser, pPassword);
    }

    /**
     * @return the Authorization header for the credentials.
     */
    protected String getAuthorization(Challenge pChallenge) {
        UsernamePasswordChallenge challenge = (UsernamePasswordChallenge) pChallenge;
        // For example, user "ann" with password "pw" gives "ann:pw", which encodes to "Basic
        // YW5uOnB3".
        String credentials = challenge.getIdentifier() + ":" + new String(challenge.getPassword());
        return "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private void readServiceDocument(byte[] pBody) {
        // The endpoint is passed as the base URI, so relative hrefs in the document resolve
        // against it.
        Service service = Abdera.getInstance().getParser()
                .<Service>parse(new ByteArrayInputStream(pBody), mEndpoint.toString()).getRoot();
        Map<String, List<URI>> services = new HashMap<String, List<URI>>();
        for (Link link : service.<Link>getExtensions(Constants.LINK)) {
            // Links with the same relation are gathered in document order, and getServiceURI takes
            // the first one.
            services.computeIfAbsent(link.getRel(), r -> new ArrayList<URI>()).add(URI.create(link.getResolvedHref().toString()));
        }
        // Insertion order is kept, so getContentDescriptorURIForType returns the first matching
        // collection in document order.
        Map<URI, List<com.drasatia.domain.MIMEType>> collections = new LinkedHashMap<URI, List<com.drasatia.domain.MIMEType>>();
        Map<URI, URI> collectionsByModel = new HashMap<URI, URI>();
        for (Workspace workspace : service.getWorkspaces()) {
            for (Collection collection : workspace.getCollections()) {
                URI href = URI.create(collection.getResolvedHref().toString());
                List<com.drasatia.domain.MIMEType> accepts = new ArrayList<com.drasatia.domain.MIMEType>();
                for (String accept : collection.getAccept()) {
                    accepts.add(com.drasatia.domain.MIMEType.valueOf(accept));
                }
                // A collection href seen twice keeps its first position but takes the later accept
                // list.
                collections.put(href, accepts);
                for (Link link : collection.<Link>getExtensions(Constants.LINK)) {
                    if (MODEL_RELATION.equals(link.getRel())) {
                        // When several collections link the same model, the one that comes last in
                        // the document wins.
                        collectionsByModel.put(URI.create(link.getResolvedHref().toString()), href);
                    }
                }
            }
        }
        // The new maps are published only after the whole document has been read, so a parse
        // failure changes nothing.
        mServices = services;
        mCollections = collections;
        mCollectionsByModel = collectionsByModel;
    }

    @Override
    public Challenge getDefaultChallenge() {
        return mChallenge;
    }

    @Override
    public String getEndpoint() {
        return mEndpoint.toString();
    }

    @Override
    public URI resolve(URI pURI) {
        return mEndpoint.resolve(pURI);
    }

    @Override
    public URI relativize(URI pURI) {
        return mEndpoint.relativize(pURI);
    }

    @Override
    public URI getServiceURI(String pName) {
        List<URI> uris = mServices.get(pName);
        // Returns null for an unknown relation. Lists are only created together with their first
        // URI, so get(0) always finds one.
        return uris == null ? null : uris.get(0);
    }

    @Override
    public List<Endpoint> getServiceEndPoints(String pName) {
        List<Endpoint> endpoints = new ArrayList<Endpoint>();
        // Returns a new list on each call, empty for an unknown relation.
        for (URI uri : mServices.getOrDefault(pName, Collections.<URI>emptyList())) {
            endpoints.add(new Endpoint(uri));
        }
        return endpoints;
    }

    @Override
    public URI getServiceURI(ContentDescriptor pContentDescriptor) {
        // Returns null when no collection links this descriptor's id as its model.
        return mCollectionsByModel.get(pContentDescriptor.getId());
    }

    @Override
    public URI getContentDescriptorURIForType(String pMimeType) {
        // Returns the first collection in document order that has an accepted type including this
        // one, or null when there is none.
        com.drasatia.domain.MIMEType type = com.drasatia.domain.MIMEType.valueOf(pMimeType);
        for (Map.Entry<URI, List<com.drasatia.domain.MIMEType>> collection : mCollections.entrySet()) {
            for (com.drasatia.domain.MIMEType accept : collection.getValue()) {
                if (accept.includes(type)) {
                    return collection.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public List<com.drasatia.domain.MIMEType> getAcceptedMimeTypesForURI(URI pCollectionURI) {
        return mCollections.getOrDefault(pCollectionURI, Collections.<com.drasatia.domain.MIMEType>emptyList());
    }

    @Override
    public Resource read(ResourceHandle pHandle, List<String> pAccept) throws IOException {
        return read(pHandle, pAccept, false);
    }

    @Override
    public Resource read(ResourceHandle pHandle, List<String> pAccept, boolean pRefresh) throws IOException {
        // A relative handle URI is resolved against the endpoint.
        HTTPRequest request = accepting(new HTTPRequest(resolve(pHandle.getURI()), HTTPMethod.GET), pAccept);
        if (pHandle.isTagged()) {
            // A tagged handle asks the server to skip the body if the representation is unchanged.
            request = request.addIfNoneMatch(pHandle.getTag());
        }
        HTTPResponse response = execute(request, mChallenge, pRefresh);
        if (response.getStatus().equals(Status.NOT_MODIFIED)) {
            response.consume();
            // 304 keeps the caller's handle and returns null data, telling the caller that its
            // copy is still current.
            return new ResourceAdapter(pHandle, null);
        }
        try {
            return toResource(request.getRequestURI(), response, pAccept);
        } catch (RuntimeException e) {
            // the cached body was replaced (its file removed) by a request for the same URI meanwhile:
            // before the read looked for the file (HTTPException) or while it opened it
            if (!(e instanceof org.codehaus.httpcache4j.HTTPException || e.getCause() instanceof NoSuchFileException)) {
                throw e;
            }
            // Fetches once more, bypassing the cache. A second failure propagates to the caller.
            return toResource(request.getRequestURI(), execute(request, mChallenge, true), pAccept);
        }
    }

    @Override
    public Map<String, List<String>> head(ResourceHandle pHandle) throws IOException {
        HTTPResponse response = execute(new HTTPRequest(resolve(pHandle.getURI()), HTTPMethod.HEAD), mChallenge, false);
        response.consume();
        // Header names are case-insensitive, so "etag" finds "ETag". A repeated header keeps all
        // its values, in order.
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : response.getHeaders()) {
            headers.computeIfAbsent(header.getName(), n -> new ArrayList<String>()).add(header.getValue());
        }
        return headers;
    }

    @Override
    public ResourceHandle create(Resource pResource, Map<String, String> pHeaders) throws IOException {
        // POSTs the data to the handle's URI. The Location header, resolved against the endpoint,
        // becomes the new untagged handle, or null when it is absent.
        HTTPResponse response = execute(writing(HTTPMethod.POST, pResource, pHeaders, null), mChallenge, false);
        response.consume();
        Optional<URI> location = response.getHeaders().getLocation();
        return location.isPresent() ? new ResourceHandle(resolve(location.get())) : null;
    }

    @Override
    public Resource update(Resource pResource, List<String> pLockHandles, Map<String, String> pHeaders) throws IOException {
        HTTPRequest request = writing(HTTPMethod.PUT, pResource, pHeaders, pLockHandles);
        // PUT is conditional on the handle's tag. The empty accept list lets the response's own
        // type choose the handler.
        return toResource(request.getRequestURI(), execute(request, mChallenge, false), Collections.<String>emptyList());
    }

    @Override
    public Resource delete(ResourceHandle pHandle, List<String> pLockHandles) throws IOException {
        // DELETE carries no body and no extra headers, only the If-Match condition and lock
        // headers.
        HTTPRequest request = writing(HTTPMethod.DELETE, new ResourceAdapter(pHandle, null), null, pLockHandles);
        return toResource(request.getRequestURI(), execute(request, mChallenge, false), Collections.<String>emptyList());
    }

    @Override
    public Resource process(Resource pResource, String pContentType, List<String> pAccept, List<String> pLockHandles)
            throws IOException {
        // The Content-Type travels in the headers map, so writing uses it as the payload's type.
        HTTPRequest request = accepting(writing(HTTPMethod.POST, pResource,
                Collections.singletonMap("Content-Type", pContentType), pLockHandles), pAccept);
        return toResource(request.getRequestURI(), execute(request, mChallenge, false), pAccept);
    }

    @Override
    public Set<HTTPMethod> getSupportedMethods(ResourceHandle pHandle) throws IOException {
        HTTPResponse response = execute(new HTTPRequest(resolve(pHandle.getURI()), HTTPMethod.OPTIONS), mChallenge, false);
        response.consume();
        // Returns the methods listed in the response's Allow header.
        return response.getHeaders().getAllow();
    }

    @Override
    public void clearCache() {
        mCache.clear();
    }

    private static HTTPRequest accepting(HTTPRequest pRequest, List<String> pAccept) {
        // Joins the types with ", ", so ["application/json", "text/plain"] becomes
        // "application/json, text/plain". A null or empty list sends no Accept header.
        return pAccept == null || pAccept.isEmpty() ? pRequest : pRequest.addHeader("Accept", StringUtils.join(pAccept, ", "));
    }

    /**
     * A request that sends the resource's data, conditional when its handle is tagged.
     */
    private HTTPRequest writing(HTTPMethod pMethod, Resource pResource, Map<String, String> pHeaders, List<String> pLockHandles)
            throws IOException {
        ResourceHandle handle = pResource.getHandle();
        HTTPRequest request = new HTTPRequest(resolve(handle.getURI()), pMethod);
        String contentType = null;
        if (pHeaders != null) {
            for (Map.Entry<String, String> header : pHeaders.entrySet()) {
                // Content-Type is taken out of the headers and set on the payload instead. If it
                // is given twice, the last value wins.
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    contentType = header.getValue();
                } else {
                    request = request.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (handle.isTagged()) {
            // A write on a tagged handle succeeds only if the server's representation still has
            // that tag.
            request = request.addIfMatch(handle.getTag());
        }
        if (pLockHandles != null) {
            for (String lock : pLockHandles) {
                // Sends one header per lock, all under the same name.
                request = request.addHeader(LOCK_HEADER, lock);
            }
        }
        Object data = pResource.getData();
        if (data != null) {
            // Without a Content-Type the payload is sent as application/octet-stream. Data that is
            // not a stream is sent as its text in UTF-8.
            MIMEType type = contentType == null ? MIMEType.APPLICATION_OCTET_STREAM : MIMEType.valueOf(contentType);
            request = request.withPayload(data instanceof InputStream ? new ByteArrayPayload((InputStream) data, type)
                    : new ByteArrayPayload(String.valueOf(data).getBytes(StandardCharsets.UTF_8), type));
        }
        return request;
    }

    /**
     * Sends the request with the credentials; an error status becomes the exception for it.
     */
    private HTTPResponse execute(HTTPRequest pRequest, Challenge pChallenge, boolean pRefresh) throws IOException {
        // A null challenge, as before login, sends the request without an Authorization header.
        HTTPRequest request = pChallenge == null ? pRequest : pRequest.addHeader("Authorization", getAuthorization(pChallenge));
        long start = System.currentTimeMillis();
        HTTPResponse response;
        try {
            // A refresh goes to the server instead of answering from the cache.
            response = pRefresh ? mCache.executeRefresh(request) : mCache.execute(request);
        } catch (org.codehaus.httpcache4j.HTTPException e) {
            // A wrapped IOException is rethrown as it is, and other causes are wrapped, so callers
            // see only IOException.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getMessage(), e);
        }
        // The time measured covers the cache too, so cache hits are recorded as well.
        hit(mResponseTimes, System.currentTimeMillis() - start);
        Status status = response.getStatus();
        if (status.isClientError() || status.isServerError()) {
            response.consume();
            // The message has the form "method URI: code name".
            String message = String.format("%s %s: %s %s", request.getMethod(), request.getRequestURI(), status.getCode(),
                    status.getName());
            if (status.isServerError()) {
                // 5xx becomes SevereHTTPException and 404 becomes FileNotFoundException with the
                // HandledHTTPException as its cause. Any other 4xx throws that
                // HandledHTTPException. 1xx to 3xx statuses, 304 included, are returned.
                throw new SevereHTTPException(status.getCode(), status.getName(), message);
            }
            HandledHTTPException refused = new HandledHTTPException(status.getCode(), status.getName(), message);
            if (status.equals(Status.NOT_FOUND)) {
                throw (FileNotFoundException) new FileNotFoundException(message).initCause(refused);
            }
            throw refused;
        }
        return response;
    }

    private byte[] body(HTTPResponse pResponse) throws IOException {
        if (!pResponse.hasPayload()) {
            // Null means the response had no body.
            return null;
        }
        try (InputStream input = pResponse.getPayload().get().getInputStream()) {
            byte[] body = IOUtils.toByteArray(input);
            // Only bodies read here are counted, so responses that are only consumed (HEAD,
            // OPTIONS, create) add nothing.
            hit(mBandwidth, body.length);
            return body;
        }
    }

    private static void hit(LongHitCollector pCollector, long pValue) {
        if (pCollector != null) {
            pCollector.hit(pValue);
        }
    }

    /**
     * @return the resource the response represents: tagged with its ETag, read-only unless it allows
     *         PUT, the body decoded by the handler for the accepted types or the response's type.
     */
    private Resource toResource(URI pURI, HTTPResponse pResponse, List<String> pAccept) throws IOException {
        Headers headers = pResponse.getHeaders();
        // The response's ETag becomes the handle's tag, so later reads and writes with this handle
        // are conditional.
        ResourceHandle handle = new ResourceHandle(pURI, headers.getETag().orElse(null));
        Set<HTTPMethod> allow = headers.getAllow();
        // Without an Allow header the read-only state stays null, meaning unknown. An Allow header
        // without PUT means read-only.
        if (!allow.isEmpty()) {
            handle.setReadonly(!allow.contains(HTTPMethod.PUT));
        }
        byte[] body = body(pResponse);
        if (body == null) {
            return new ResourceAdapter(handle, null);
        }
        String type = headers.getContentType().map(MIMEType::toString).orElse(null);
        ServiceHandler handler = null;
        if (pAccept != null) {
            for (String accept : pAccept) {
                // The first accepted type that has a handler wins. With ["application/json",
                // "text/uri-list"] and only a uri-list handler registered, that handler is used.
                handler = handler == null ? handlerFor(accept) : handler;
            }
            // The response's own type is consulted only when an accept list was given, even an
            // empty one. A null list goes straight to the default handler.
            handler = handler == null ? handlerFor(type) : handler;
        }
        handler = handler == null ? mDefaultHandler : handler;
        InputStream input = new ByteArrayInputStream(body);
        // With no handler at all, the body comes back as a raw stream.
        return new ResourceAdapter(handle, handler == null ? input : handler.read(input, type));
    }

    private ServiceHandler handlerFor(String pMimeType) {
        if (pMimeType == null) {
            return null;
        }
        MIMEType type = MIMEType.valueOf(pMimeType);
        // The exact key is built from the primary type and subtype only, so "application/json;
        // charset=UTF-8" looks up "application/json".
        ServiceHandler handler = mHandlers.get(type.getPrimaryType() + "/" + type.getSubType());
        for (Map.Entry<String, ServiceHandler> registered : mHandlers.entrySet()) {
            // Once a handler is found, the null check keeps it, and later entries have no effect.
            if (handler == null && MIMEType.valueOf(registered.getKey()).includes(type)) {
                handler = registered.getValue();
            }
        }
        return handler;
    }

    /**
     * Resolves the cache's requests with an Apache HTTP client.
     */
    private static final class Resolver implements ResponseResolver {

        private final HttpClient mHttpClient;
        private final RequestConfig mConfig;

        Resolver(HttpClient pHttpClient, ConnectionConfiguration pConfiguration) {
            mHttpClient = pHttpClient;
            // A missing timeout becomes -1, which Apache's RequestConfig treats as not set.
            mConfig = RequestConfig.custom().setConnectTimeout(pConfiguration.getTimeout().orElse(-1))
                    .setSocketTimeout(pConfiguration.getSocketTimeout().orElse(-1))
                    .setConnectionRequestTimeout(pConfiguration.getConnectionRequestTimeout().orElse(-1)).build();
        }

        @Override
        public HTTPResponse resolve(HTTPRequest pRequest) throws IOException {
            RequestBuilder builder = RequestBuilder.create(pRequest.getMethod().getMethod()).setUri(pRequest.getRequestURI())
                    .setConfig(mConfig);
            for (Header header : pRequest.getAllHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
            if (pRequest.hasPayload()) {
                Payload payload = pRequest.getPayload().get();
                // The body is streamed with the payload's declared length.
                builder.setEntity(new InputStreamEntity(payload.getInputStream(), payload.length()));
            }
            HttpResponse response = mHttpClient.execute(builder.build());
            Headers headers = new Headers();
            for (org.apache.http.Header header : response.getAllHeaders()) {
                headers = headers.add(header.getName(), header.getValue());
            }
            Optional<Payload> payload = Optional.empty();
            if (response.getEntity() != null) {
                // The entity is read fully into memory, which also releases the connection. A
                // missing Content-Type falls back to application/octet-stream.
                payload = Optional.of(new ByteArrayPayload(EntityUtils.toByteArray(response.getEntity()),
                        headers.getContentType().orElse(MIMEType.APPLICATION_OCTET_STREAM)));
            }
            // The status code is mapped and the server's reason phrase is kept.
            return new HTTPResponse(payload, new StatusLine(Status.valueOf(response.getStatusLine().getStatusCode()),
                    response.getStatusLine().getReasonPhrase()), headers);
        }

        @Override
        public void shutdown() {
        }
    }
}
