/*
 * Implements the content service on top of the generic client. Reads go through a private helper
 * that turns IOExceptions into unchecked exceptions. Each entry that is read or saved becomes a
 * ContentResourceAdapter holding its resource handle, which is how later calls get the item's URI,
 * lock state and read-only flag back from a Content. Content types are fetched once per URI and
 * cached for the life of the service. Creates, updates and deletes end by queuing an event for the
 * listeners on the event dispatch thread. A delete or operation that the server answers with
 * confirmation entries runs through the caller's handler until it stops asking.
 */
package com.drasatia.client.content;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.abdera.vdf.Model;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.ServiceHandler;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.codehaus.httpcache4j.HTTPMethod;

/**
 * The content service on the web service: items are Atom entries (converted with the
 * {@link ContentConverter}), content types are model documents (converted with the
 * {@link ContentDescriptorConverter}, kept once read). New items are POSTed to their type's
 * collection, stored ones PUT to their URI with If-Match; a media item whose binary is a local file
 * gets the file PUT to its edit-media link. The services of the service document it uses:
 * current-user, content-types (a URI list of models), content-groups and preview; an item's usage is
 * the feed its link "http://www.vizrt.com/types/relation/usage" names.
 * <p>
 * It also decodes "application/vnd.drasatia.content+xml" (what the program asks for to read an item
 * as {@link Content}): the web service answers with the Atom entry.
 */
public class ClientContentService implements DrasatiaContentService {

    /**
     * This one type is both the Accept list for single entries and, through ENTRY_HEADERS, the
     * Content-Type of entries that are sent.
     */
    private static final String ENTRY_TYPE = "application/atom+xml; type=entry";
    private static final List<String> ENTRY = Collections.singletonList(ENTRY_TYPE);
    private static final List<String> FEED = Collections.singletonList("application/atom+xml");
    private static final Map<String, String> ENTRY_HEADERS = Collections.singletonMap("Content-Type", ENTRY_TYPE);
    private static final String USAGE = "http://www.vizrt.com/types/relation/usage";

    private final Client mClient;
    private final ContentConverter mContentConverter;
    private final ContentDescriptorConverter mDescriptorConverter;
    /**
     * Descriptors keyed by model URI, in a concurrent map because getContentDescriptor may run on
     * any thread. Nothing is ever removed, so a model changed on the server isn't reread by this
     * instance.
     */
    private final Map<URI, ContentDescriptor> mDescriptors = new ConcurrentHashMap<URI, ContentDescriptor>();
    /**
     * Copy-on-write, so the loop in fire can iterate on the event dispatch thread while listeners
     * are added from another thread.
     */
    private final List<ContentListener> mListeners = new CopyOnWriteArrayList<ContentListener>();

    public ClientContentService(Client pClient, ContentConverter pContentConverter,
            ContentDescriptorConverter pDescriptorConverter) {
        mClient = pClient;
        mContentConverter = pContentConverter;
        mDescriptorConverter = pDescriptorConverter;
        // Lets the client hand back a Content for this media type: the body is parsed as an Atom
        // entry and converted by the entry overload of toContent, which takes the handle from the
        // entry's self link.
        mClient.addServiceHandler("application/vnd.drasatia.content+xml", new ServiceHandler() {

            @Override
            public Object read(InputStream pInput, String pMimeType) {
                return toContent(Abdera.getInstance().getParser().<Entry>parse(pInput).getRoot());
            }
        });
    }

    @Override
    public void addContentListener(ContentListener pListener) {
        mListeners.add(pListener);
    }

    @Override
    public URI getContentURI(Content pContent) {
        ResourceHandle handle = getResourceHandle(pContent);
        return handle == null ? null : handle.getURI();
    }

    @Override
    public ResourceHandle getResourceHandle(Content pContent) {
        // Only contents made by this service carry a handle. Any other Content, such as a new
        // unsaved item, gives null, and saveContent treats that as a create.
        return pContent instanceof ContentResourceAdapter ? ((ContentResourceAdapter) pContent).getHandle() : null;
    }

    @Override
    public Content getContent(URI pURI) {
        return getContent(new ResourceHandle(pURI)).some();
    }

    @Override
    public Option<Content> getContent(ResourceHandle pHandle) {
        Resource resource = read(pHandle, ENTRY, false);
        // When the client returns no data the result is Option.valid() rather than a content.
        // Otherwise the entry is converted together with the handle the client returned.
        return resource.getData() == null ? Option.<Content>valid() : Option.<Content>of(toContent(resource));
    }

    @Override
    public List<Content> getContents(URI pFeedURI, boolean pForce) {
        List<Content> contents = new ArrayList<Content>();
        // pForce goes to the client as its refresh flag. Each entry gets its own handle from its
        // self link, not from the feed.
        for (Entry entry : ((Feed) read(new ResourceHandle(pFeedURI), FEED, pForce).getData()).getEntries()) {
            contents.add(toContent(entry));
        }
        return contents;
    }

    @Override
    public Content getUser() {
        return getContent(mClient.getServiceURI("current-user"));
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<URI> getContentDescriptorURIs() {
        return (List<URI>) read(new ResourceHandle(mClient.getServiceURI("content-types")),
                Collections.singletonList("text/uri-list"), false).getData();
    }

    @Override
    public ContentDescriptor getContentDescriptor(URI pURI) {
        ContentDescriptor descriptor = mDescriptors.get(pURI);
        if (descriptor == null) {
            // On a miss the model document is read and converted, and the descriptor is cached
            // under the same URI, so later lookups need no request.
            Model model = (Model) read(new ResourceHandle(pURI), Collections.singletonList("application/vnd.vizrt.model+xml"),
                    false).getData();
            descriptor = mDescriptorConverter.toContentDescriptor(pURI, model);
            mDescriptors.put(pURI, descriptor);
        }
        return descriptor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ContentGroup> getContentGroups() {
        return (List<ContentGroup>) read(new ResourceHandle(mClient.getServiceURI("content-groups")),
                Collections.singletonList("application/vnd.drasatia.content-groups+xml"), false).getData();
    }

    @Override
    public List<Link> getLinksWithRelation(ResourceHandle pHandle, String pRelation) {
        List<Link> links = new ArrayList<Link>();
        // readEntry drops the handle's conditions before fetching. Each href is resolved against
        // the entry before it becomes a domain Link, and a link without a media type keeps null.
        for (org.apache.abdera.model.Link link : readEntry(pHandle).getLinks(pRelation)) {
            links.add(new Link(URI.create(link.getResolvedHref().toString()), pRelation,
                    link.getMimeType() == null ? null : link.getMimeType().toString(), link.getTitle()));
        }
        return links;
    }

    @Override
    public List<URI> getContentUsage(URI pURI) {
        List<URI> usage = new ArrayList<URI>();
        // Each usage link names a feed. The self-link URIs of the entries in all those feeds are
        // gathered in link order, then entry order, and duplicates are kept.
        for (Link link : getLinksWithRelation(new ResourceHandle(pURI), USAGE)) {
            for (Entry entry : ((Feed) read(new ResourceHandle(link.getHref()), FEED, false).getData()).getEntries()) {
                usage.add(URI.create(entry.getSelfLinkResolvedHref().toString()));
            }
        }
        return usage;
    }

    @Override
    public Boolean isMethodSupportedForURI(URI pURI, String pMethod) {
        try {
            return mClient.getSupportedMethods(new ResourceHandle(pURI)).contains(HTTPMethod.valueOf(pMethod));
        } catch (IOException e) {
            // A missing resource becomes ContentNotFoundException; any other IO failure becomes
            // UncheckedIOException.
            throw unchecked(pURI, e);
        }
    }

    @Override
    public Boolean isReadonlyContent(Content pContent) {
        ResourceHandle handle = getResourceHandle(pContent);
        // A content without a handle, such as a new item, is never read-only.
        if (handle == null) {
            return Boolean.FALSE;
        }
        // The answer is cached on the handle, so the supported-methods request runs at most once
        // per handle. Read-only means PUT is not offered.
        if (handle.isReadonly() == null) {
            handle.setReadonly(!isMethodSupportedForURI(handle.getURI(), HTTPMethod.PUT.getMethod()));
        }
        return handle.isReadonly();
    }

    @Override
    public Content saveContent(Content pContent, List<String> pLockHandles) throws IOException {
        ResourceHandle handle = getResourceHandle(pContent);
        Entry entry = mContentConverter.toEntry(pContent);
        Resource saved;
        // No handle means a new item. The entry is posted to the collection the service document
        // gives for its descriptor, and create returns the new resource's handle, which is then
        // read back as an entry.
        if (handle == null) {
            URI collection = mClient.getServiceURI(pContent.getDescriptor());
            saved = mClient.read(mClient.create(new ResourceAdapter(new ResourceHandle(collection), entry), ENTRY_HEADERS), ENTRY);
        } else {
            // An update sends the entry with the lock handles.
            saved = mClient.update(new ResourceAdapter(handle, entry), pLockHandles, ENTRY_HEADERS);
            // uploadLocalBinary is on the left of the || so the upload always runs. With the
            // operands swapped it would be skipped when the answer has no body. Either case
            // re-reads the item without conditions.
            if (uploadLocalBinary(pContent, saved.getHandle()) || saved.getData() == null) {
                saved = mClient.read(saved.getHandle().toUnconditional(), ENTRY);
            }
        }
        Content content = toContent(saved);
        // The kind of event follows the handle taken before saving, so a first save fires CREATED
        // even though the returned content now has a handle.
        fire(handle == null ? Change.CREATED : Change.UPDATED, content, saved.getHandle());
        return content;
    }

    /**
     * @return whether the binary of the item was a local file, which is now PUT to its edit-media link.
     */
    private boolean uploadLocalBinary(Content pContent, ResourceHandle pHandle) throws IOException {
        PropertyDescriptor binary = pContent.getDescriptor().getBinaryProperty();
        Link file = binary == null ? null : (Link) pContent.getProperty(binary);
        // Only a binary property whose value is a local-file link leads to an upload. A type
        // without a binary property gives false.
        if (file == null || !file.isLocalFile()) {
            return false;
        }
        // Each edit-media link gets a fresh stream on the file, closed after its PUT. With no
        // edit-media link nothing is sent, yet true is still returned, which still forces the
        // re-read in saveContent.
        for (Link media : getLinksWithRelation(pHandle.toUnconditional(), "edit-media")) {
            try (InputStream input = new FileInputStream(new java.io.File(file.getHref()))) {
                // The media PUT carries no lock handles, and its Content-Type is the media type of
                // the file link.
                mClient.update(new ResourceAdapter(new ResourceHandle(media.getHref()), input), null,
                        Collections.singletonMap("Content-Type", file.getMimeType()));
            }
        }
        return true;
    }

    @Override
    public Content createContentFromBinary(URI pCollectionURI, InputStream pInput, String pFileName, String pMimeType)
            throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", pMimeType);
        // URLEncoder turns spaces into '+', which the replace turns into %20. For example, "my
        // file.png" becomes "my%20file.png".
        headers.put("Slug", URLEncoder.encode(pFileName, StandardCharsets.UTF_8).replace("+", "%20"));
        Resource created = mClient.read(mClient.create(new ResourceAdapter(new ResourceHandle(pCollectionURI), pInput), headers),
                ENTRY);
        Content content = toContent(created);
        fire(Change.CREATED, content, created.getHandle());
        return content;
    }

    @Override
    public boolean deleteContent(URI pURI, List<String> pLockHandles, ConfirmationHandler pConfirmationHandler)
            throws IOException {
        // The client resolves the URI first, so a relative URI also works and the DELETED event
        // carries the resolved handle.
        ResourceHandle handle = new ResourceHandle(mClient.resolve(pURI));
        // The delete may be answered with a confirmation entry. If the handler declines, false is
        // returned and no event fires.
        if (!confirm(mClient.delete(handle, pLockHandles), pLockHandles, pConfirmationHandler)) {
            return false;
        }
        // DELETED events carry no content, only the handle.
        fire(Change.DELETED, null, handle);
        return true;
    }

    @Override
    public void updateContent(URI pOperationURI, Content pContent, List<String> pLockHandles,
            ConfirmationHandler pConfirmationHandler) throws IOException {
        // Operations fire no event. A declined confirmation just ends the call, with no exception.
        confirm(mClient.process(new ResourceAdapter(new ResourceHandle(pOperationURI), mContentConverter.toEntry(pContent)),
                ENTRY_TYPE, ENTRY, pLockHandles), pLockHandles, pConfirmationHandler);
    }

    /**
     * The server may ask first: while it answers with a confirmation, the handler fills it in and it goes
     * back to its edit URI.
     *
     * @return false when the handler declined.
     */
    private boolean confirm(Resource pAnswer, List<String> pLockHandles, ConfirmationHandler pConfirmationHandler)
            throws IOException {
        Resource answer = pAnswer;
        // The loop runs as long as the answer body is an entry; any other body, or none, counts as
        // accepted. Example: a delete is answered with a question entry, the handler returns
        // filled-in content, that content is processed at the question's edit link, and a
        // non-entry answer then returns true.
        while (answer.getData() instanceof Entry) {
            Entry question = (Entry) answer.getData();
            // Without a handler every confirmation is declined.
            Content confirmed = pConfirmationHandler == null ? null : pConfirmationHandler.confirm(toContent(question));
            if (confirmed == null) {
                return false;
            }
            answer = mClient.process(new ResourceAdapter(new ResourceHandle(URI.create(question.getEditLinkResolvedHref()
                    .toString())), mContentConverter.toEntry(confirmed)), ENTRY_TYPE, ENTRY, pLockHandles);
        }
        return true;
    }

    @Override
    public URI previewContent(Content pContent) {
        URI preview = mClient.getServiceURI("preview");
        try {
            // The entry is posted to the preview service, and the URI of the created resource is
            // returned as the preview address. No event fires.
            return mClient.create(new ResourceAdapter(new ResourceHandle(preview), mContentConverter.toEntry(pContent)),
                    ENTRY_HEADERS).getURI();
        } catch (IOException e) {
            throw unchecked(preview, e);
        }
    }

    private Entry readEntry(ResourceHandle pHandle) {
        // The handle's conditions are dropped before reading, so the full entry is requested.
        return (Entry) read(pHandle.toUnconditional(), ENTRY, false).getData();
    }

    private Resource read(ResourceHandle pHandle, List<String> pAccept, boolean pRefresh) {
        try {
            return mClient.read(pHandle, pAccept, pRefresh);
        } catch (IOException e) {
            throw unchecked(pHandle.getURI(), e);
        }
    }

    /**
     * @return a {@link ContentNotFoundException} for a 404, else an {@link UncheckedIOException}.
     */
    private static RuntimeException unchecked(URI pURI, IOException pException) {
        // Only FileNotFoundException maps to ContentNotFoundException, and its message names the
        // URI that was asked for.
        if (pException instanceof FileNotFoundException) {
            return new ContentNotFoundException("No content at " + pURI, pException);
        }
        return new UncheckedIOException(pException.getMessage(), pException);
    }

    private ContentResourceAdapter toContent(Resource pResource) {
        // The converter resolves descriptors through getContentDescriptor, so converting an entry
        // may read and cache its model.
        return new ContentResourceAdapter(new ResourceAdapter(pResource.getHandle(),
                mContentConverter.toContent((Entry) pResource.getData(), this::getContentDescriptor)));
    }

    private ContentResourceAdapter toContent(Entry pEntry) {
        // Used for entries from feeds, confirmations and decoded bodies, which must have a self
        // link; it becomes their handle.
        return toContent(new ResourceAdapter(new ResourceHandle(URI.create(pEntry.getSelfLinkResolvedHref().toString())),
                pEntry));
    }

    private enum Change {
        CREATED, UPDATED, DELETED
    }

    /**
     * Tells the listeners, on the event dispatch thread.
     */
    private void fire(final Change pChange, Content pContent, ResourceHandle pHandle) {
        // The event is built on the calling thread, while listeners run later on the event
        // dispatch thread, so fire returns before any listener has seen the change.
        final ContentEvent event = new ContentEvent(pContent, pHandle);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Each listener gets the callback for this change kind. Anything other than
                // CREATED or UPDATED is delivered as a deletion.
                for (ContentListener listener : mListeners) {
                    if (pChange == Change.CREATED) {
                        listener.contentCreated(event);
                    } else if (pChange == Change.UPDATED) {
                        listener.contentUpdated(event);
                    } else {
                        listener.contentDeleted(event);
                    }
                }
            }
        });
    }
}
