package com.drasatia.client.content;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * The content of the web service: items, their types and groups, the user. Reading fails with a
 * {@link ContentNotFoundException} (cause: the client's {@link java.io.FileNotFoundException}) when
 * the item does not exist and with an
 * {@link java.io.UncheckedIOException} (cause: the client's exception) for other errors; writing
 * fails with the client's exception. Listeners hear of the items created, saved and deleted here.
 */
public interface DrasatiaContentService extends ContentService {

    /**
     * Asked whether (and with what) to go on when the server wants a confirmation.
     */
    interface ConfirmationHandler {

        /**
         * @return the confirmed content (as the user filled it in), or null to cancel.
         */
        Content confirm(Content pContent);
    }

    /**
     * Listeners hear, on the event dispatch thread, of every item this service creates, saves or
     * deletes.
     */
    void addContentListener(ContentListener pListener);

    /**
     * @return the URI of a stored item, else null.
     */
    URI getContentURI(Content pContent);

    /**
     * @return the handle of a stored item, else null.
     */
    ResourceHandle getResourceHandle(Content pContent);

    /**
     * @param pURI absolute or relative to the web service.
     */
    Content getContent(URI pURI);

    /**
     * @return the item; valid (with nothing) when the handle is tagged and the item is unchanged.
     */
    Option<Content> getContent(ResourceHandle pHandle);

    /**
     * @param pForce whether to read past the cache.
     * @return the items of the feed.
     */
    List<Content> getContents(URI pFeedURI, boolean pForce);

    /**
     * @return the current user's person item.
     */
    Content getUser();

    /**
     * The URIs of the content types the server offers, each one readable with
     * getContentDescriptor.
     */
    List<URI> getContentDescriptorURIs();

    /**
     * A type that does not exist fails with ContentNotFoundException; any other read error fails
     * with UncheckedIOException.
     */
    ContentDescriptor getContentDescriptor(URI pURI);

    /**
     * Reads fail the same way as the other reads of this service: ContentNotFoundException or
     * UncheckedIOException.
     */
    List<ContentGroup> getContentGroups();

    /**
     * @return the URIs of the inboxes and lists that hold the item.
     */
    List<URI> getContentUsage(URI pURI);

    /**
     * @return whether the server allows the method ("DELETE", "POST") on the resource.
     */
    Boolean isMethodSupportedForURI(URI pURI, String pMethod);

    /**
     * The result is boxed, so unboxing a null answer throws NullPointerException.
     */
    Boolean isReadonlyContent(Content pContent);

    /**
     * Creates the item (when it has no handle) or updates it (conditionally).
     *
     * @param pLockHandles the locks held on the item, or null.
     * @return the item as stored.
     */
    Content saveContent(Content pContent, List<String> pLockHandles) throws IOException;

    /**
     * Creates a media item in a collection from a file.
     */
    Content createContentFromBinary(URI pCollectionURI, InputStream pInput, String pFileName, String pMimeType)
            throws IOException;

    /**
     * @return false when the user cancelled.
     */
    boolean deleteContent(URI pURI, List<String> pLockHandles, ConfirmationHandler pConfirmationHandler) throws IOException;

    /**
     * Hands the item to an operation of the server.
     */
    void updateContent(URI pOperationURI, Content pContent, List<String> pLockHandles,
            ConfirmationHandler pConfirmationHandler) throws IOException;

    /**
     * @return the URI of a page showing the item as it is (saved or not).
     */
    URI previewContent(Content pContent);
}
