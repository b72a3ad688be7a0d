// Stand-in for the CMS web service that Content Studio is the client of (the product's server cannot be had).
package cmsstub;

import static cmsstub.Xml.ATOM;
import static cmsstub.Xml.VDF;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cmsstub.Store.Handle;
import cmsstub.Store.Item;
import cmsstub.Store.Lock;
import cmsstub.Store.Model;
import cmsstub.Store.Scheme;
import cmsstub.Store.Tag;

/**
 * Stand-in for the CMS web service that Content Studio is the client of (the product's server
 * cannot be had). It serves, on localhost only, the resources the program's code fixes or implies
 * (see shared/notes/protocol.md), doing the work on data held in memory: seed files from
 * stubs/server/data are loaded at each start, changes are kept while it runs.
 * <p>
 * Start: {@code CmsServer <port>}; tests: {@link #start(int)} (0 = a free port), {@link #getBaseURI()},
 * {@link #stop()}. The program's setting is the web-service URI {@code http://localhost:<port>/webservice/}
 * ("B" below; it ends with "/"). Every URI the server writes is absolute and spelled one way, from B.
 *
 * <h2>Wire choices (the client library follows these)</h2>
 * <ul>
 * <li><b>Authentication.</b> Every resource under B needs HTTP Basic ({@code Authorization: Basic}, users in
 * data/users.json) or a bearer token from the SSO stand-in; otherwise 401 with
 * {@code WWW-Authenticate: Basic realm="drasatia"}. Exempt: B/sso/* and the public site /public/*.</li>
 * <li><b>SSO stand-in</b> (program: {@code -Dcom.drasatia.sso.enabled=true -Dcom.drasatia.sso.base.url=sso},
 * auth URI {@code authorize}, token URI {@code token}): GET B/sso/authorize?redirect_uri=R shows a login form;
 * its POST (form fields redirect_uri, username, password) answers 302 to R?code=C. POST
 * B/sso/token?redirect_uri=R&amp;code=C (code once only, same R) answers {@code {"access_token":T,"token_type":"Bearer"}};
 * afterwards {@code Authorization: Bearer T} acts as that user.</li>
 * <li><b>Conditional requests.</b> Every 200 GET carries {@code ETag} (a hash of the representation, so it changes
 * whenever the representation does) and {@code Allow}; If-None-Match gives 304. PUT and DELETE with If-Match
 * compare it with the current representation's tag: 412 on mismatch, "*" matches any existing resource. Lock
 * headers on PUT/DELETE are not required. OPTIONS answers 200 with {@code Allow}; a method not allowed gives 405.
 * Errors: 400 bad request body, 404 unknown resource, 409 lock or tag conflict, 415 unaccepted media type.</li>
 * <li><b>Service index</b> GET B: {@code application/atomsvc+xml}, an app:service whose atom:link elements name
 * the services by rel: current-user (the caller's person item), section-feed, tag-feed, tag-search-description,
 * search-description, third-party-licenses, content-types, content-groups, roaming-storage,
 * system-roaming-storage, preview, and studio-extension (0..n, one per package.json). One app:workspace holds
 * an app:collection per creatable type (all but person and publication): href = the POST target
 * B/drasatia/collection/{type}, app:accept = {@code application/atom+xml; type=entry} plus, for media types, the
 * binary field's allowed types, and an atom:link rel="http://www.vizrt.com/types/relation/model" to the model
 * (= ContentDescriptor id).</li>
 * <li><b>Content types.</b> content-types = B/drasatia/model, a {@code text/uri-list} of model URIs
 * B/drasatia/model/{type}; each model is {@code application/vnd.vizrt.model+xml} (grammar below). States:
 * B/drasatia/state/{name}, {@code application/vnd.drasatia.content-state+xml}, cs:state with cs:name, ui:label,
 * ui:description, ui:icon and cs:choices/cs:choice (cs:name, ui:label, cs:action = the name of the state the
 * choice leads to, nested cs:choices). Content groups: B/drasatia/content-groups,
 * {@code application/vnd.drasatia.content-groups+xml}, no namespace:
 * content-groups/content-group[@name,@label](description, content-type*, publication[@href,@title], opensearch[@name,@url,@mime-type]?).</li>
 * <li><b>Model grammar</b> (ns vdf = http://www.vizrt.com/types, ui = interface hints):
 * vdf:model/vdf:schema[@name,@label,@description] holding: an atom:link rel="publication" (the type's
 * publication Link, written identically wherever the publication is linked); modules = any non-vdf, non-atom child
 * (namespace + local name, attributes, text); vdf:group[@name,@label] (property groups, e.g. COM.DRASATIA.DEFAULT,
 * COM.DRASATIA.METADATA) holding vdf:set[@label,@description] (property sets) and definitions. A definition is
 * vdf:fielddef, vdf:listdef (one inner definition = element descriptor) or vdf:mapdef (inner definitions = child
 * descriptors; with {@code specialized="true"} one inner definition = value descriptor for any key). Attributes:
 * name, label, description, type = string (default) | boolean | integer | decimal | date | uri | link | summary |
 * tag | state | schedule | index-group | properties, mediatype (text/plain, application/xhtml+xml, application/json),
 * read-only, default, max-chars, title="true" (title property), summary="true" (source of atom:summary),
 * binary="true" (binary property; allowed-types = space-separated MIME types, also the
 * LinkContentTypeConstraint). Children: modules; vdf:option[@value,@label,@description] (single selection;
 * {@code multiple="true"} on the definition = multiple selection); vdf:state[@href] (type state =
 * StatePropertyDescriptor); vdf:collection[@source,@select=title|content|link|locator,@rel] (collection field);
 * vdf:updateservice[@href] (a module: the field's update service, href relative to http://localhost:{port}/);
 * ui:editor[@type="html",@src] (a module: the field's web editor page, src relative to B);
 * vdf:groupdef[@name,@label](vdf:areadef[@name,@label,@types,@elements](vdf:options)*, vdf:options) (index-page
 * layouts; vdf:options holds definitions of the option map); vdf:summary (definitions of the summary descriptor).</li>
 * <li><b>Property names.</b> The archetypes of ContentDescriptorArchetypes are fields named
 * "com.drasatia." + the constant's name in lower case with "_" as "-" (PUBLICATION = com.drasatia.publication,
 * HOME_SECTION = com.drasatia.home-section, LOCK_URI = com.drasatia.lock-uri, SOURCEID = com.drasatia.sourceid, ...);
 * STATE and CONTENT_STATE are both com.drasatia.state. Every property of an item travels as a vdf:field of its
 * payload; the model declares all of them. The server writes these itself on every read (values sent for them
 * are dropped): lock-uri, display-id, create-date, last-modified-date, created-by, first-publish-date,
 * display-uri (public page, when published), state (normalised), the binary field; on sections children,
 * child-count, inboxes, lists, index-pages, active-index-page, draft-page-exists, section-path; on inboxes and
 * lists list-uri and changelog. A field the model lacks is dropped too.</li>
 * <li><b>Payload values</b> (vdf:payload[@model] / vdf:field[@name] / vdf:value | vdf:list | vdf:payload):
 * text as text; XHTML as one xhtml:div; booleans true/false; numbers as decimals; dates as RFC 3339 UTC
 * (2024-05-01T10:00:00Z); a Link as atom:link[@rel,@href,@type,@title] inside vdf:value; a list as vdf:list of
 * vdf:value; a map as a nested vdf:payload whose field names are the keys (SECTIONS: keys = publication URIs,
 * values = lists of section links); a tag as atom:category[@term,@scheme,@label] (+ vdf:relevance attribute),
 * scheme = the tag structure's URI; a state as vaext:state[@href](name) (vaext = http://www.vizrt.com/atom-ext);
 * a content summary as vdf:value holding an atom:link to the item followed by a vdf:payload[@model] of summary fields;
 * an index-page group as vdf:value holding vdf:group[@name,@label](vdf:option[@name]*, vdf:area[@name](vdf:option*,
 * (vdf:teaser(atom:link, vdf:payload[@model], vdf:option*) | vdf:list-teaser[@href](vdf:option*) | vdf:group)*)); Properties as
 * vdf:payload of text fields; a schedule is stored as sent. Saving a state: send the target state's name (actions
 * are state names); an unknown state gives 400; "published" publishes (alternate link, display-uri, dates).</li>
 * <li><b>Content items</b> B/drasatia/content/{id} (sections, inboxes, lists, index pages, persons and the
 * publication too): GET/PUT/DELETE, {@code application/atom+xml; type=entry} whatever the Accept (also for
 * Accept application/vnd.drasatia.content+xml: the library converts). Entry: id = the URI = self = edit href;
 * title (title field), summary (summary field), author (authors field, else the creator), updated (published-date
 * field, else last edit), published (first publication), app:edited, dcterms:created, dcterms:identifier,
 * metadata:last-edited-by/atom:name, metadata:content-type, app:control(app:draft, vaext:state); links alternate
 * (public page, published items), edit-media + thumbnail (binaries), …/relation/home-section (title = section
 * name), …/relation/usage; sections add …/relation/top (the publication, title = its name), down (children
 * feed, thr:count) and …/relation/operation, titled "Empty inbox": POST the section's entry to
 * B/drasatia/content/{id}/empty-inbox asks first, 200 + a confirmation entry as a DELETE's below (edit =
 * .../empty-inbox/confirmation, title = the question, naming the section and its default inbox's item count);
 * POST that entry back to its edit URI: 204, the default inbox emptied (204 at once for a section without one);
 * content type="application/vnd.vizrt.payload+xml". PUT body = the same kind of entry (only its payload counts),
 * 200 + entry. DELETE 204; not allowed on persons, the publication and sections with child sections.
 * DELETE of a published item asks first: 200 + a confirmation entry (id = self = edit = .../{id}/confirmation,
 * payload of model com.drasatia.confirmation: title = the question, boolean unpublish); POST that entry, filled
 * in, to its edit URI: 204 and deleted when unpublish is true, else 409.
 * POST B/drasatia/collection/{type}: an entry, or raw bytes of an accepted type with
 * {@code Slug: <file name>} (media item with an edit-media binary); 201 + Location + entry. Binary:
 * B/drasatia/content/{id}/binary/{file name}, GET and PUT (bytes, Content-Type); thumbnail .../thumbnail (PNG).
 * Usage: .../usage, a feed of the inboxes and lists holding the item.</li>
 * <li><b>Locks</b> LOCK_URI = B/drasatia/content/{id}/locks: GET feed of public locks; POST an entry with
 * summary (comment) and metadata:fragment (none or "FULL" = the whole item) → 201, Location
 * .../locks/private/{secret}, body = the lock entry; 409 when a held lock overlaps (same fragment, or either
 * covers the item and another user holds it). Lock entry: id = self = public URI .../locks/{n}, author (owner name, person URI),
 * metadata:fragment, summary, updated; the private read adds rel="edit" = the private URI. DELETE on the private
 * URI releases, on the public URI breaks.</li>
 * <li><b>Sections</b>: section-feed = B/drasatia/content/{publication}/children (root sections); CHILDREN =
 * .../{section}/children; both feeds of full section entries. B/drasatia/section: all sections plus
 * rel="search" to B/open-search/section-search-description.xml. An inbox, list or index page belongs to the
 * section its com.drasatia.parent link names; its link in the section is titled with com.drasatia.name (empty
 * name = default inbox). The active index page: type "frontpage" (or "frontpageDraft" with an activate-date: the
 * active page saved unpublished), activated (activate-date not in the future,
 * expire-date not past), the latest activated.</li>
 * <li><b>Item lists</b> LIST_URI = B/drasatia/content/{id}/pool: GET {@code application/xhtml+xml}
 * html/body/ul/li(a[@rel=edit]=content URI, a[@rel=handle]=.../pool/{n}), li/@value = priority for pinned items.
 * POST {@code text/uri-list} to the pool (insert at the head) or to a handle (insert after it): 201, Location =
 * first new handle, body = the same XHTML with the new items only; an item already in the list moves. PUT a handle
 * (entry with a model-less payload, fields com.drasatia.priority and com.drasatia.pinned): 204; pinned items keep
 * the position their priority names. DELETE a handle: 204. CHANGELOG = .../changelog: one whole feed (no
 * paging): first an entry with content type="application/xhtml+xml" (div/ul as above), edit-media = the pool and
 * updated = the time of the list's last change (if later than its items'), then the listed items' entries, then at:deleted-entry[@ref,@when] for items removed or deleted.</li>
 * <li><b>Search</b> B/open-search/search-description.xml ({@code application/opensearchdescription+xml}), one
 * Url type="application/atom+xml", pageOffset 1. Template parameters: q (words, all must occur in title or field
 * text), page (1-based), count (default 50), id (with or without "id:"), date (last-modified within: "-N" days,
 * "YYYY-MM-DD" or "YYYY-MM-DD..YYYY-MM-DD"), alldates (same, any of created/modified/published), states,
 * types (comma-separated), group (content-group name), section (section URI, absolute or relative to B: home
 * section or section map), sort = date | state | home_section_name | title_string | contenttype (DateTerm.DATE_FIELD
 * is "date"), order = asc | desc (default desc). Result: Atom feed of content entries with opensearch:totalResults,
 * itemsPerPage, startIndex and previous/next links.</li>
 * <li><b>Tags</b> tag-feed = B/drasatia/classification: entries = tag structures (id = scheme id, a tag: URI;
 * self = down = B/drasatia/classification/{key}; content = description). A structure URI is a feed (id = scheme id)
 * of its top-level tags; a tag B/drasatia/tag/{term} is an entry: id tag:drasatia.com,2024:{term}, self, edit,
 * down = .../children (feed, thr:count), …/relation/top = the structure URI (= TagRelation scheme),
 * …/relation/parent = the parent tag (absent on top-level tags), …/relation/merge, opensearch:Url rel="parent",
 * content = vdf:payload (fields description, aliases). Children feeds carry self = down, top, and parent = the
 * parent tag's children feed. POST to a structure or children feed: an entry with a title creates (201 +
 * Location), the entry of an existing tag moves it there (201 + Location). PUT a tag (title, description,
 * aliases), DELETE (with its subtree), POST a payload to .../merge (fields merge/list/payload/field tag/vdf:origin
 * and with): the tags become aliases of the target, their children and content tags move to it; 201 + Location.
 * Tag search: B/open-search/tag-search-description.xml, template
 * B/drasatia/classification/search?q={searchTerms}&amp;schemes={ct:tag-schemes?} (";"-joined scheme ids).</li>
 * <li><b>Roaming storage</b> per user: B/drasatia/roaming/user/{key} GET (404 when absent) / PUT / DELETE,
 * {@code application/json}, a JSON object; B/drasatia/roaming/system/{key} GET (data/roaming/*.json).</li>
 * <li><b>Preview</b>: POST an entry to B/drasatia/preview → 201, Location B/drasatia/preview/{token}, an HTML
 * page of the posted payload; with ?now=yyyy-MM-ddTHH:mm:ss (UTC) it says whether the item is active at that moment. Published items: http://localhost:{port}/public/{id} (HTML) and
 * /public/rss.xml (RSS 2.0 of published items) without authentication.</li>
 * <li><b>Update service</b> B/drasatia/update/{type}: POST the payload of an item being edited
 * ({@code application/vnd.vizrt.payload+xml}); the answer is a payload of annotated fields,
 * vdf:field[@name]/vdf:annotation[@visibility,@content-editable,@tip,@error]: a story's priority is
 * read-only while the story is breaking news.</li>
 * <li><b>Pages</b>: B/studio/editors/{file} (web field editors, data/editors), B/studio/dashboard.html (setting com.drasatia.studio.dashboard.uri = studio/dashboard.html),
 * B/studio/third-party-licenses.html, B/studio/extensions/{name}/{file} (package.json, its main script and its pages),
 * B/studio/dictionaries ({@code text/uri-list} of the spell checker's dictionaries to download, setting
 * com.drasatia.xmlmind.dictionary.list.url) and B/studio/dictionaries/{language}.cdi (data/dictionaries).</li>
 * </ul>
 */
public final class CmsServer {
    static final String ENTRY = Docs.ENTRY_TYPE;
    static final String FEED = "application/atom+xml; type=feed";
    private static final String DATA = "stubs/server/data";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Store mStore;
    private final Docs mDocs;
    private final String mBase;

    /** An HTTP error answer; the message becomes the plain-text body. */
    static final class HttpError extends RuntimeException {
        final int mStatus;

        HttpError(int pStatus, String pMessage) {
            super(pMessage);
            mStatus = pStatus;
        }
    }

    private static final class Req {
        String mMethod, mUser;
        List<String> mPath;
        Map<String, String> mQuery;
        Map<String, List<String>> mHeaders;
        byte[] mBody;

        String header(String pName) {
            List<String> values = mHeaders.get(pName);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String seg(int pIndex) {
            return pIndex < mPath.size() ? mPath.get(pIndex) : null;
        }

        String text() {
            return new String(mBody, StandardCharsets.UTF_8);
        }

        Element xml() throws IOException {
            return Xml.parse(mBody).getRootElement();
        }

        Element payload() throws IOException {
            Element payload = Store.payloadOf(xml());
            if (payload == null) {
                throw new HttpError(400, "The entry has no vdf:payload content");
            }
            return payload;
        }
    }

    private static final class Reply {
        int mStatus = 200;
        String mType;
        byte[] mBody = new byte[0];
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        static Reply of(int pStatus) {
            Reply reply = new Reply();
            reply.mStatus = pStatus;
            return reply;
        }

        static Reply xml(Node pNode, String pType) {
            return body(Xml.bytes(pNode), pType);
        }

        static Reply body(byte[] pBody, String pType) {
            Reply reply = new Reply();
            reply.mBody = pBody;
            reply.mType = pType;
            return reply;
        }

        static Reply text(int pStatus, String pText) {
            Reply reply = body(pText.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
            reply.mStatus = pStatus;
            return reply;
        }

        Reply status(int pStatus) {
            mStatus = pStatus;
            return this;
        }

        Reply header(String pName, String pValue) {
            mHeaders.put(pName, pValue);
            return this;
        }

        Reply tagged() {
            return header("ETag", etag(mBody));
        }
    }

    @FunctionalInterface
    private interface Handler {
        Reply handle(Req pReq) throws IOException;
    }

    private CmsServer(int pPort, Path pData) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 50);
        String site = "http://localhost:" + mServer.getAddress().getPort() + "/";
        mBase = site + "webservice/";
        mStore = new Store(pData, mBase);
        mDocs = new Docs(mStore, site);
        mExecutor = Executors.newFixedThreadPool(8, r -> {
            Thread thread = new Thread(r, "cmsstub");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::exchange);
        mServer.start();
    }

    /** Starts a server with fresh seed data on localhost; port 0 takes a free port. */
    public static CmsServer start(int pPort) throws IOException {
        return new CmsServer(pPort, Path.of(DATA));
    }

    /** The web-service URI, http://localhost:{port}/webservice/. */
    public URI getBaseURI() {
        return URI.create(mBase);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] pArgs) throws IOException, InterruptedException {
        if (pArgs.length != 1) {
            System.err.println("Usage: CmsServer <port>");
            System.exit(2);
        }
        CmsServer server = start(Integer.parseInt(pArgs[0]));
        System.out.println("CMS stand-in serving " + server.getBaseURI());
        Thread.currentThread().join();
    }

    static boolean isCreatable(Model pModel) {
        return !pModel.mType.equals(Store.PERSON) && !pModel.mType.equals(Store.NAME_PREFIX + "publication")
                && !pModel.mType.equals(Store.NAME_PREFIX + "confirmation");
    }

    static String etag(byte[] pBody) {
        try {
            return "\"" + Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(pBody)).substring(0, 20) + "\"";
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange pExchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.mMethod = pExchange.getRequestMethod();
            req.mHeaders = pExchange.getRequestHeaders();
            req.mBody = IOUtils.toByteArray(pExchange.getRequestBody());
            req.mQuery = query(pExchange.getRequestURI().getRawQuery());
            req.mPath = new ArrayList<>();
            for (String segment : StringUtils.split(pExchange.getRequestURI().getRawPath(), '/')) {
                req.mPath.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            synchronized (mStore) {
                reply = process(req);
            }
        }
        catch (HttpError e) {
            reply = Reply.text(e.mStatus, e.getMessage() + "\n");
        }
        catch (IOException | RuntimeException e) {
            reply = Reply.text(e instanceof IOException ? 400 : 500, e + "\n");
        }
        reply.mHeaders.forEach((name, value) -> pExchange.getResponseHeaders().add(name, value));
        if (reply.mType != null) {
            pExchange.getResponseHeaders().add("Content-Type", reply.mType);
        }
        boolean noBody = reply.mStatus == 204 || reply.mStatus == 304 || "HEAD".equals(pExchange.getRequestMethod());
        pExchange.sendResponseHeaders(reply.mStatus, noBody ? -1 : reply.mBody.length);
        if (!noBody) {
            pExchange.getResponseBody().write(reply.mBody);
        }
        pExchange.close();
    }

    private static Map<String, String> query(String pRaw) {
        Map<String, String> query = new TreeMap<>();
        for (String pair : StringUtils.split(StringUtils.defaultString(pRaw), '&')) {
            String value = URLDecoder.decode(StringUtils.substringAfter(pair, "="), StandardCharsets.UTF_8);
            if (!value.isEmpty()) {
                query.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), StandardCharsets.UTF_8), value);
            }
        }
        return query;
    }

    private Reply process(Req pReq) throws IOException {
        Map<String, Handler> resource;
        if ("public".equals(pReq.seg(0))) {
            pReq.mPath.remove(0);
            resource = publicSite(pReq);
        }
        else if ("webservice".equals(pReq.seg(0))) {
            pReq.mPath.remove(0);
            if (!"sso".equals(pReq.seg(0))) {
                pReq.mUser = authenticate(pReq);
                if (pReq.mUser == null) {
                    return Reply.text(401, "Authentication required\n").header("WWW-Authenticate", "Basic realm=\"drasatia\"");
                }
            }
            resource = resolve(pReq);
        }
        else {
            throw new HttpError(404, "Not found");
        }
        String allow = StringUtils.join(resource.keySet(), ", ") + ", OPTIONS";
        String method = "HEAD".equals(pReq.mMethod) ? "GET" : pReq.mMethod;
        if ("OPTIONS".equals(method)) {
            return Reply.of(200).header("Allow", allow);
        }
        Handler handler = resource.get(method);
        if (handler == null) {
            return Reply.text(405, method + " is not allowed\n").header("Allow", allow);
        }
        String ifMatch = pReq.header("If-Match");
        if (ifMatch != null && resource.containsKey("GET") && !"*".equals(ifMatch.trim())) {
            String current = resource.get("GET").handle(pReq).tagged().mHeaders.get("ETag");
            if (Arrays.stream(ifMatch.split(",")).map(String::trim).noneMatch(current::equals)) {
                return Reply.text(412, "The resource has changed\n");
            }
        }
        Reply reply = handler.handle(pReq);
        if ("GET".equals(method) && reply.mStatus == 200) {
            reply.tagged().header("Allow", allow);
            String ifNoneMatch = pReq.header("If-None-Match");
            if (ifNoneMatch != null && Arrays.stream(ifNoneMatch.split(",")).map(String::trim)
                    .anyMatch(tag -> tag.equals("*") || tag.equals(reply.mHeaders.get("ETag")))) {
                reply.mStatus = 304;
            }
        }
        return reply;
    }

    private String authenticate(Req pReq) {
        String authorization = StringUtils.defaultString(pReq.header("Authorization"));
        if (StringUtils.startsWithIgnoreCase(authorization, "Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            Store.User user = mStore.user(credentials[0]);
            return user != null && credentials.length == 2 && user.password().equals(credentials[1]) ? user.name() : null;
        }
        if (StringUtils.startsWithIgnoreCase(authorization, "Bearer ")) {
            return mStore.mTokens.get(authorization.substring(7).trim());
        }
        return null;
    }

    private static Map<String, Handler> methods(Object... pMethodsAndHandlers) {
        Map<String, Handler> methods = new LinkedHashMap<>();
        for (int i = 0; i < pMethodsAndHandlers.length; i += 2) {
            methods.put((String) pMethodsAndHandlers[i], (Handler) pMethodsAndHandlers[i + 1]);
        }
        return methods;
    }

    private static Map<String, Handler> get(Handler pHandler) {
        return methods("GET", pHandler);
    }

    private static HttpError notFound() {
        return new HttpError(404, "Not found");
    }

    // ---------------------------------------------------------------- routes

    private Map<String, Handler> resolve(Req pReq) {
        String first = pReq.seg(0);
        if (first == null) {
            return get(r -> Reply.xml(mDocs.service(r.mUser), "application/atomsvc+xml"));
        }
        String second = StringUtils.defaultString(pReq.seg(1));
        int size = pReq.mPath.size();
        switch (first + "/" + (size > 2 ? second + "/*" : second)) {
            case "drasatia/model":
                return get(r -> Reply.body(uriList(mStore.mModels.values().stream().map(m -> m.mUri).toList()), "text/uri-list"));
            case "drasatia/content-groups":
                return get(r -> Reply.xml(mStore.mContentGroups, "application/vnd.drasatia.content-groups+xml"));
            case "drasatia/section":
                return get(r -> sectionFeed());
            case "drasatia/search":
                return get(this::search);
            case "drasatia/preview":
                return methods("POST", (Handler) this::preview);
            case "drasatia/classification":
                return get(r -> Reply.xml(mDocs.tagStructures(), FEED));
            case "open-search/search-description.xml":
                return get(r -> openSearch("Content", "Content search", mBase + "drasatia/search?q={searchTerms?}&page={startPage?}"
                        + "&count={count?}&id={s:id?}&date={s:date?}&alldates={s:alldates?}&states={s:states?}&types={s:types?}"
                        + "&group={s:group?}&section={s:section?}&sort={s:sort?}&order={s:order?}", "s", "http://xmlns.drasatia.com/2011/search"));
            case "open-search/tag-search-description.xml":
                return get(r -> openSearch("Tags", "Tag search", mBase + "drasatia/classification/search?q={searchTerms}"
                        + "&schemes={ct:tag-schemes?}", "ct", "http://xmlns.drasatia.com/2011/classification-tags"));
            case "open-search/section-search-description.xml":
                return get(r -> openSearch("Sections", "Section search", mBase + "drasatia/search?q={searchTerms}&types="
                        + Store.SECTION + "&count={count?}", "s", "http://xmlns.drasatia.com/2011/search"));
            case "studio/dashboard.html":
                return get(r -> Reply.xml(mDocs.dashboard(r.mUser), "text/html; charset=UTF-8"));
            case "studio/third-party-licenses.html":
                return get(r -> Reply.body(mStore.mLicences.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8"));
            case "studio/dictionaries":
                return get(r -> Reply.body(uriList(mStore.mDictionaries.keySet().stream()
                        .map(name -> mBase + "studio/dictionaries/" + name).toList()), "text/uri-list"));
            case "sso/authorize":
                return methods("GET", (Handler) r -> loginForm(r.mQuery.get("redirect_uri"), null), "POST", (Handler) this::authorize);
            case "sso/token":
                return methods("POST", (Handler) this::token);
            default:
                break;
        }
        String third = pReq.seg(2);
        switch (first + "/" + second) {
            case "drasatia/model":
                Model model = mStore.mModels.get(third);
                if (model == null || size != 3) {
                    throw notFound();
                }
                return get(r -> Reply.xml(model.mDoc, "application/vnd.vizrt.model+xml"));
            case "drasatia/state":
                Document state = mStore.mStates.get(third);
                if (state == null || size != 3) {
                    throw notFound();
                }
                return get(r -> Reply.xml(state, "application/vnd.drasatia.content-state+xml"));
            case "drasatia/collection":
                Model type = mStore.mModels.get(third);
                if (type == null || size != 3 || !isCreatable(type)) {
                    throw notFound();
                }
                return methods("POST", (Handler) r -> create(r, type));
            case "drasatia/content":
                return content(pReq, mStore.item(third));
            case "drasatia/update":
                Model updated = mStore.mModels.get(third);
                if (updated == null || size != 3) {
                    throw notFound();
                }
                return methods("POST", (Handler) r -> Reply.xml(mDocs.update(updated, r.xml()), "application/vnd.vizrt.payload+xml"));
            case "studio/editors":
                String editor = mStore.mEditors.get(third);
                if (editor == null || size != 3) {
                    throw notFound();
                }
                return get(r -> Reply.body(editor.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8"));
            case "drasatia/preview":
                Element preview = mStore.mPreviews.get(third);
                if (preview == null || size != 3) {
                    throw notFound();
                }
                return get(r -> Reply.xml(mDocs.previewPage(preview, r.mQuery.get("now")), "text/html; charset=UTF-8"));
            case "drasatia/classification":
                if ("search".equals(third) && size == 3) {
                    return get(r -> Reply.xml(mDocs.tagResults(mBase + "drasatia/classification/search",
                            mStore.searchTags(r.mQuery.get("q"),
                                    Arrays.asList(StringUtils.split(StringUtils.defaultString(r.mQuery.get("schemes")), ';')))), FEED));
                }
                Scheme scheme = mStore.scheme(third);
                if (size != 3) {
                    throw notFound();
                }
                return methods("GET", (Handler) r -> Reply.xml(mDocs.tagFeed(scheme, null), FEED), "POST",
                        (Handler) r -> postTag(r, scheme, null));
            case "drasatia/tag":
                return tag(pReq, mStore.tag(third));
            case "drasatia/roaming":
                return roaming(pReq);
            case "studio/dictionaries":
                byte[] dictionary = mStore.mDictionaries.get(third);
                if (dictionary == null || size != 3) {
                    throw notFound();
                }
                return get(r -> Reply.body(dictionary, "text/plain; charset=UTF-8"));
            case "studio/extensions":
                byte[] file = mStore.mExtensions.getOrDefault(third, Map.of()).get(pReq.seg(3));
                if (file == null || size != 4) {
                    throw notFound();
                }
                return get(r -> Reply.body(file, r.seg(3).endsWith(".json") ? "application/json"
                        : r.seg(3).endsWith(".html") ? "text/html" : "application/x-javascript"));
            default:
                throw notFound();
        }
    }

    private Reply openSearch(String pName, String pDescription, String pTemplate, String pPrefix, String pNs) {
        return Reply.xml(mDocs.openSearch(pName, pDescription, pTemplate, pPrefix, pNs), "application/opensearchdescription+xml");
    }

    private static byte[] uriList(List<String> pUris) {
        return (StringUtils.join(pUris, "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private Map<String, Handler> publicSite(Req pReq) {
        if ("rss.xml".equals(pReq.seg(0)) && pReq.mPath.size() == 1) {
            return get(r -> Reply.xml(mDocs.rss(), "application/rss+xml"));
        }
        Item item = pReq.mPath.size() == 1 ? mStore.mItems.get(pReq.seg(0)) : null;
        if (item == null || !mStore.isPublished(item)) {
            throw notFound();
        }
        return get(r -> Reply.xml(mDocs.itemPage(mStore.title(item), item.mPayload), "text/html; charset=UTF-8"));
    }

    // ---------------------------------------------------------------- content

    private Map<String, Handler> content(Req pReq, Item pItem) {
        String sub = pReq.seg(3);
        int size = pReq.mPath.size();
        if (sub == null) {
            Map<String, Handler> methods = methods("GET", (Handler) r -> entry(pItem), "PUT", (Handler) r -> {
                mStore.write(pItem, r.payload(), r.mUser, Instant.now());
                return entry(pItem);
            });
            if (isCreatable(mStore.model(pItem)) && mStore.childrenOf(pItem, Store.SECTION).isEmpty()) {
                methods.put("DELETE", r -> {
                    if (mStore.isPublished(pItem)) {
                        return Reply.xml(mDocs.confirmation(pItem, "", "\"" + mStore.title(pItem) + "\" is published."), ENTRY);
                    }
                    mStore.delete(pItem);
                    return Reply.of(204);
                });
            }
            return methods;
        }
        switch (sub + (size > 5 ? "/*/*" : size > 4 ? "/*" : "")) {
            case "confirmation":
                return methods("POST", (Handler) r -> {
                    if (!"true".equals(Store.value(r.payload(), "unpublish"))) {
                        throw new HttpError(409, "The deletion of a published item was not confirmed");
                    }
                    mStore.delete(pItem);
                    return Reply.of(204);
                });
            case "children":
                if (!mStore.isSection(pItem) && !pItem.mType.equals(Store.NAME_PREFIX + "publication")) {
                    throw notFound();
                }
                return get(r -> Reply.xml(mDocs.feed(mStore.contentUri(pItem.mId) + "/children", mStore.title(pItem),
                        mStore.isSection(pItem) ? mStore.childrenOf(pItem, Store.SECTION) : mStore.rootSections(pItem)), FEED));
            case "usage":
                return get(r -> Reply.xml(mDocs.feed(mStore.contentUri(pItem.mId) + "/usage", "Lists holding " + mStore.title(pItem),
                        mStore.usage(pItem)), FEED));
            case "binary":
            case "binary/*":
                if (pItem.mBinary == null) {
                    throw notFound();
                }
                return methods("GET", (Handler) r -> Reply.body(pItem.mBinary, pItem.mMime), "PUT", (Handler) r -> {
                    pItem.mMime = accepted(mStore.model(pItem), r.header("Content-Type"));
                    pItem.mBinary = r.mBody;
                    pItem.mEdited = Instant.now();
                    pItem.mEditedBy = r.mUser;
                    return Reply.of(204);
                });
            case "thumbnail":
                if (pItem.mBinary == null || !pItem.mMime.startsWith("image/")) {
                    throw notFound();
                }
                return get(r -> Reply.body(thumbnail(pItem.mBinary), "image/png"));
            case "locks":
                return methods("GET", (Handler) r -> Reply.xml(mDocs.lockFeed(pItem), FEED), "POST", (Handler) r -> {
                    Element entry = r.xml();
                    Lock lock = mStore.lock(pItem, Xml.text(Xml.child(entry, Xml.META, "fragment")),
                            Xml.text(Xml.child(entry, ATOM, "summary")), r.mUser);
                    return Reply.xml(mDocs.lockEntry(pItem, lock, true), ENTRY).status(201)
                            .header("Location", mStore.contentUri(pItem.mId) + "/locks/private/" + lock.mSecret);
                });
            case "locks/*":
            case "locks/*/*":
                boolean secret = size == 6 && "private".equals(pReq.seg(4));
                Lock lock = mStore.locks(pItem.mId).stream()
                        .filter(l -> secret ? l.mSecret.equals(pReq.seg(5)) : size == 5 && String.valueOf(l.mN).equals(pReq.seg(4)))
                        .findFirst().orElseThrow(CmsServer::notFound);
                return methods("GET", (Handler) r -> Reply.xml(mDocs.lockEntry(pItem, lock, secret), ENTRY), "DELETE", (Handler) r -> {
                    mStore.locks(pItem.mId).remove(lock);
                    return Reply.of(204);
                });
            case "pool":
                mStore.pool(pItem.mId);
                return methods("GET", (Handler) r -> Reply.xml(mDocs.poolDocument(pItem, mStore.pool(pItem.mId).mHandles),
                        "application/xhtml+xml"), "POST", (Handler) r -> insert(r, pItem, 0));
            case "pool/*":
                Handle handle = mStore.handle(mStore.pool(pItem.mId), parseInt(pReq.seg(4)));
                return methods("PUT", (Handler) r -> {
                    Element payload = r.payload();
                    handle.mPriority = parseInt(StringUtils.defaultIfEmpty(Store.value(payload, Store.PRIORITY), "0"));
                    handle.mPinned = Boolean.parseBoolean(Store.value(payload, Store.PINNED));
                    Store.place(mStore.pool(pItem.mId));
                    return Reply.of(204);
                }, "POST", (Handler) r -> insert(r, pItem, mStore.pool(pItem.mId).mHandles.indexOf(handle) + 1), "DELETE", (Handler) r -> {
                    mStore.remove(pItem.mId, handle);
                    return Reply.of(204);
                });
            case "empty-inbox":
            case "empty-inbox/*":
                if (!mStore.isSection(pItem) || size > 4 && !"confirmation".equals(pReq.seg(4))) {
                    throw notFound();
                }
                return methods("POST", (Handler) r -> {
                    r.payload();
                    for (Item inbox : mStore.childrenOf(pItem, Store.INBOX)) {
                        if (StringUtils.isEmpty(Store.value(inbox.mPayload, Store.NAME))) {
                            List<Handle> handles = new ArrayList<>(mStore.pool(inbox.mId).mHandles);
                            if (size == 4) {
                                return Reply.xml(mDocs.confirmation(pItem, "/empty-inbox", "Empty the inbox of "
                                        + mStore.title(pItem) + "? It holds " + handles.size() + " items."), ENTRY);
                            }
                            for (Handle emptied : handles) {
                                mStore.remove(inbox.mId, emptied);
                            }
                        }
                    }
                    return Reply.of(204);
                });
            case "changelog":
                mStore.pool(pItem.mId);
                return get(r -> Reply.xml(mDocs.changelog(pItem), FEED));
            default:
                throw notFound();
        }
    }

    private Reply entry(Item pItem) {
        return Reply.xml(mDocs.entry(pItem), ENTRY).tagged();
    }

    private static int parseInt(String pValue) {
        try {
            return Integer.parseInt(pValue.trim());
        }
        catch (NumberFormatException e) {
            throw new HttpError(400, "Not a number: " + pValue);
        }
    }

    private static String accepted(Model pModel, String pContentType) {
        String mime = StringUtils.substringBefore(StringUtils.defaultString(pContentType), ";").trim().toLowerCase();
        for (String accept : pModel.mAccepts) {
            if (accept.equals(mime) || accept.endsWith("/*") && mime.startsWith(StringUtils.removeEnd(accept, "*"))) {
                return mime;
            }
        }
        throw new HttpError(415, pModel.mType + " does not accept " + mime);
    }

    private Reply create(Req pReq, Model pModel) throws IOException {
        String contentType = StringUtils.defaultString(pReq.header("Content-Type"));
        Item item;
        if (contentType.startsWith("application/atom+xml")) {
            item = mStore.create(pModel.mType, pReq.payload(), pReq.mUser);
        }
        else {
            String slug = pReq.header("Slug");
            String fileName = slug == null ? "upload" : URLDecoder.decode(slug.replace("+", "%2B"), StandardCharsets.UTF_8);
            item = mStore.createFromBinary(pModel.mType, pReq.mBody, accepted(pModel, contentType), fileName, pReq.mUser);
        }
        return entry(item).status(201).header("Location", mStore.contentUri(item.mId));
    }

    private static byte[] thumbnail(byte[] pImage) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(pImage));
        if (image == null) {
            throw notFound();
        }
        double scale = Math.min(1.0, 128.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        thumbnail.createGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "png", out);
        return out.toByteArray();
    }

    private Reply insert(Req pReq, Item pList, int pPosition) {
        List<Handle> added = mStore.insert(pList.mId, pPosition, mStore.uriList(pReq.text()));
        Reply reply = Reply.xml(mDocs.poolDocument(pList, added), "application/xhtml+xml").status(201);
        return added.isEmpty() ? reply : reply.header("Location", mDocs.handleUri(pList, added.get(0)));
    }

    private Reply sectionFeed() {
        List<Item> sections = mStore.mItems.values().stream().filter(mStore::isSection).toList();
        Element feed = mDocs.feed(mBase + "drasatia/section", "Sections", sections);
        Xml.addLink(feed, "search", mBase + "open-search/section-search-description.xml", "application/opensearchdescription+xml", null);
        return Reply.xml(feed, FEED);
    }

    private Reply search(Req pReq) {
        int page = Math.max(1, parseInt(pReq.mQuery.getOrDefault("page", "1")));
        int count = Math.min(1000, Math.max(1, parseInt(pReq.mQuery.getOrDefault("count", "50"))));
        return Reply.xml(mDocs.searchFeed(mStore.search(pReq.mQuery), page, count, pReq.mQuery), FEED);
    }

    private Reply preview(Req pReq) throws IOException {
        Element entry = pReq.xml();
        Element payload = Store.payloadOf(entry);
        if (payload == null) {
            throw new HttpError(400, "The entry has no vdf:payload content");
        }
        String token = UUID.randomUUID().toString();
        mStore.mPreviews.put(token, entry);
        return Reply.of(201).header("Location", mBase + "drasatia/preview/" + token);
    }

    // ---------------------------------------------------------------- tags

    private Map<String, Handler> tag(Req pReq, Tag pTag) {
        Scheme scheme = mStore.scheme(pTag.mScheme);
        String sub = pReq.mPath.size() == 4 ? pReq.seg(3) : pReq.mPath.size() == 3 ? "" : "-";
        switch (sub) {
            case "":
                return methods("GET", (Handler) r -> Reply.xml(mDocs.tagEntry(pTag), ENTRY), "PUT", (Handler) r -> {
                    Element entry = r.xml();
                    pTag.mTitle = StringUtils.defaultIfEmpty(Xml.text(Xml.child(entry, ATOM, "title")), pTag.mTitle);
                    Store.readTagPayload(pTag, Store.payloadOf(entry));
                    return Reply.xml(mDocs.tagEntry(pTag), ENTRY);
                }, "DELETE", (Handler) r -> {
                    mStore.deleteTag(pTag);
                    return Reply.of(204);
                });
            case "children":
                return methods("GET", (Handler) r -> Reply.xml(mDocs.tagFeed(scheme, pTag), FEED), "POST",
                        (Handler) r -> postTag(r, scheme, pTag));
            case "merge":
                return methods("POST", (Handler) r -> {
                    List<Tag> tags = new ArrayList<>();
                    Element payload = r.xml();
                    Element merge = Store.field(payload, "merge");
                    for (Element origin : Xml.descendants(merge, VDF, "origin")) {
                        tags.add(mStore.tag(StringUtils.substringAfterLast(origin.getAttributeValue("href"), "/")));
                    }
                    mStore.mergeTags(tags, pTag);
                    return Reply.xml(mDocs.tagEntry(pTag), ENTRY).status(201).header("Location", mDocs.tagUri(pTag));
                });
            default:
                throw notFound();
        }
    }

    /** Creates a tag from an entry with a title, or moves the tag whose entry is posted. */
    private Reply postTag(Req pReq, Scheme pScheme, Tag pParent) throws IOException {
        Element entry = pReq.xml();
        String id = Xml.text(Xml.child(entry, ATOM, "id"));
        Tag tag = id == null ? null : mStore.mTags.get(Store.termOf(id));
        String parent = pParent == null ? null : pParent.mTerm;
        if (tag == null) {
            tag = mStore.createTag(pScheme.mKey, parent, Xml.text(Xml.child(entry, ATOM, "title")));
        }
        else {
            mStore.moveTag(tag, pScheme.mKey, parent);
        }
        return Reply.xml(mDocs.tagEntry(tag), ENTRY).status(201).header("Location", mDocs.tagUri(tag));
    }

    // ---------------------------------------------------------------- roaming storage

    private Map<String, Handler> roaming(Req pReq) {
        String key = pReq.seg(3);
        if (pReq.mPath.size() != 4 || !key.matches("[a-zA-Z0-9][a-zA-Z0-9\\-.]*")) {
            throw notFound();
        }
        if ("system".equals(pReq.seg(2))) {
            return get(r -> json(mStore.mSystemRoaming.get(key)));
        }
        if (!"user".equals(pReq.seg(2))) {
            throw notFound();
        }
        Map<String, String> storage = mStore.mRoaming.computeIfAbsent(pReq.mUser, u -> new TreeMap<>());
        return methods("GET", (Handler) r -> json(storage.get(key)), "PUT", (Handler) r -> {
            Store.checkJsonObject(r.text());
            storage.put(key, r.text());
            return Reply.of(204);
        }, "DELETE", (Handler) r -> {
            if (storage.remove(key) == null) {
                throw notFound();
            }
            return Reply.of(204);
        });
    }

    private static Reply json(String pJson) {
        if (pJson == null) {
            throw notFound();
        }
        return Reply.body(pJson.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    // ---------------------------------------------------------------- SSO stand-in

    private Reply loginForm(String pRedirect, String pMessage) {
        if (pRedirect == null) {
            throw new HttpError(400, "redirect_uri is missing");
        }
        Element page = mDocs.page("Sign in");
        Element body = Docs.body(page);
        if (pMessage != null) {
            Xml.add(body, Xml.XHTML, "p", pMessage);
        }
        Element form = Xml.attr(Xml.attr(Xml.add(body, Xml.XHTML, "form", null), "method", "post"), "action", mBase + "sso/authorize");
        input(form, null, "hidden", "redirect_uri", pRedirect);
        input(form, "User name ", "text", "username", null);
        input(form, "Password ", "password", "password", null);
        input(form, null, "submit", null, "Sign in");
        return Reply.xml(page, "text/html; charset=UTF-8");
    }

    private static void input(Element pForm, String pLabel, String pType, String pName, String pValue) {
        Element input = Xml.attr(Xml.add(Xml.add(pForm, Xml.XHTML, "p", pLabel), Xml.XHTML, "input", null), "type", pType);
        Xml.attr(Xml.attr(input, "name", pName), "value", pValue);
    }

    private Reply authorize(Req pReq) {
        Map<String, String> form = query(pReq.text());
        Store.User user = mStore.user(StringUtils.defaultString(form.get("username")));
        if (user == null || !user.password().equals(form.get("password"))) {
            return loginForm(form.get("redirect_uri"), "Unknown user or wrong password.");
        }
        String redirect = form.get("redirect_uri");
        if (redirect == null) {
            throw new HttpError(400, "redirect_uri is missing");
        }
        String code = UUID.randomUUID().toString();
        mStore.mCodes.put(code, new String[] { user.name(), redirect });
        return Reply.of(302).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    private Reply token(Req pReq) {
        String[] grant = mStore.mCodes.remove(StringUtils.defaultString(pReq.mQuery.get("code")));
        if (grant == null || !grant[1].equals(pReq.mQuery.get("redirect_uri"))) {
            return Reply.body("{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8), "application/json").status(400);
        }
        return json(Store.json(Map.of("access_token", mStore.token(grant[0]), "token_type", "Bearer")));
    }
}
