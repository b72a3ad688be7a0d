package com.drasatia.studio.core.itemlist;

import com.drasatia.abdera.vdf.Payload;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.StudioTask;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import nu.xom.Document;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;

/**
 * ItemListHelper is a (waste) bin containing various helper methods related to
 * Items and ItemLists.
 */
public class ItemListHelper {

    /**
     * There is probably a better place to put this...
     */
    public final static QName CONTENT_TYPE = new QName("http://xmlns.drasatia.com/2010/atom-metadata", "content-type",
            "metadata");

    /**
     * Make sure the constructor isn't called.
     */
    private ItemListHelper() {
    }

    /**
     * Get a set of content item's content URIs.
     * 
     * @param pContentURIs
     *            a collection with the content URIs.
     * @param pClient
     *            a client to access the content.
     * @param pContentService
     *            a content service needed to get additional information.
     * @param pTask
     *            a task that this method is part of. This is needed to enable
     *            cancellation.
     * @return a map of URIs and Entries.
     * @throws IOException
     *             if something goes wrong.
     */
    public static Map<URI, Entry> getEntriesForURIs(Collection<URI> pContentURIs, Client pClient,
            DrasatiaContentService pContentService, StudioTask pTask) throws IOException {
        final Map<URI, Entry> entries = new HashMap<URI, Entry>();

        final List<URI> tobeQueried = new ArrayList<URI>(50);

        // Stops early once the task is cancelled and returns the entries fetched so far.
        for (final Iterator<URI> i = pContentURIs.iterator(); i.hasNext() && !pTask.isCancelled();) {
            final URI uri = i.next();
            final Entry content = getEntryForURI(uri, pClient);
            final URI editUri = URI.create(content.getSelfLinkResolvedHref().toString());

            // Keyed by the fetched entry's self link, not the requested URI. Two URIs that resolve
            // to the same self link keep only the last entry.
            entries.put(editUri,
                    addContentType(content, pContentService));
        }
        return entries;
    }

    private static Entry getEntryForURI(URI pContentURI, Client pClient) throws IOException {
        final ResourceHandle resDescr = new ResourceHandle(pContentURI);
        // Asks only for an Atom entry; data of any other type fails the cast with
        // ClassCastException.
        Entry res = (Entry) pClient.read(resDescr, Collections.singletonList("application/atom+xml; type=entry"), false)
                .getData();
        return res;
    }

    /**
     * Retrieve and add the handles to the output map.
     * 
     * @param pOutput
     *            the map with Handles where the highest priority items have the
     *            lowest priority value.
     * @param pListURI
     *            the URI identifying an item list.
     * @param pDocument
     *            the response from the item-list.
     * @throws IOException
     *             if something goes wrong.
     * @see EditURIHandleParser#extractToMap Map
     */
    public static void populateHandles(final Map<java.net.URI, HandleContentReference.Handle> pOutput,
            final java.net.URI pListURI, final Document pDocument) throws IOException {
        // A null list URI leaves the output map untouched.
        if (pListURI != null) {
            final EditURIHandleParser parser = new EditURIHandleParser(pListURI, pDocument);
            parser.extractToMap(pOutput);
        }
    }

    /**
     * Add the original content-type of the entry's payload to the entry
     * metadata. If the entry payload does not have an original content type,
     * the entry will simply be returned.
     * 
     * @param pElement
     *            the entry to process
     * @param pContentService
     *            the content service used to look up the content descriptor.
     * 
     * @return the modified entry
     */
    public static <T extends Element> T addContentType(final T pElement, final DrasatiaContentService pContentService) {

        // Changes the given element in place and returns that same instance. A non-Entry element,
        // or an entry without content, without a Payload, without a model or with an unknown
        // descriptor, is returned unchanged.
        if (pElement instanceof Entry) {
            final Entry entry = (Entry) pElement;

            final org.apache.abdera.model.Content contentElement = entry.getContentElement();
            if (contentElement != null) {
                Element element = contentElement.getValueElement();
                if (element instanceof com.drasatia.abdera.vdf.Payload) {
                    final com.drasatia.abdera.vdf.Payload payload = (com.drasatia.abdera.vdf.Payload) element;

                    final URI model = payload.getModel();
                    if (model != null) {
                        ContentDescriptor cd = pContentService.getContentDescriptor(model);
                        if (cd != null) {
                            String contentType = cd.getContentType();
                            entry.addSimpleExtension(CONTENT_TYPE, contentType);
                        }
                    }
                }
            }
        }
        return pElement;
    }

    public static boolean isPinned(final ContentReference pContentReference) {
        // Only HandleContentReference entries can be pinned; every other reference counts as
        // unpinned.
        return pContentReference instanceof HandleContentReference
                && ((HandleContentReference) pContentReference).getHandleObject().isPinned();
    }

    /**
     * Folds the selection through the SelectionType transitions: empty gives NONE. Example:
     * pinned, then unpinned gives PINNED, then MIXED.
     */
    public static SelectionType getSelectionType(final Collection<ContentReference> pSelection) {
        SelectionType selectionType = SelectionType.NONE;
        for (final ContentReference contentReference : pSelection) {
            selectionType = isPinned(contentReference) ? selectionType.pinned() : selectionType.unpinned();
            // MIXED maps to itself for every input, so stopping here gives the same result as
            // scanning the rest.
            if (selectionType == SelectionType.MIXED) {
                // no point in continuing.
                return selectionType;
            }
        }
        return selectionType;
    }

    /**
     * This type hold information about whether a collection is empty, mixed,
     * just pinned or 'just' not pinned.
     */
    public static enum SelectionType {

        /**
         * The first item alone decides the state.
         */
        NONE {
            @Override
            SelectionType unpinned() {
                return UNPINNED;
            }

            @Override
            SelectionType pinned() {
                return PINNED;
            }
        },
        /**
         * this is just unpinned.
         * 
         */
        UNPINNED {
            @Override
            SelectionType unpinned() {
                return UNPINNED;
            }

            @Override
            SelectionType pinned() {
                return MIXED;
            }
        },
        /**
         * This is just pinned.
         */
        PINNED {
            @Override
            SelectionType unpinned() {
                return MIXED;
            }

            @Override
            SelectionType pinned() {
                return PINNED;
            }
        },
        /**
         * some items are pinned and some aren't.
         */
        MIXED {
            @Override
            SelectionType unpinned() {
                return MIXED;
            }

            @Override
            SelectionType pinned() {
                return MIXED;
            }
        };

        /**
         * Each constant returns the state after one more item of the given kind has been seen.
         */
        abstract SelectionType unpinned();

        abstract SelectionType pinned();
    }
}
