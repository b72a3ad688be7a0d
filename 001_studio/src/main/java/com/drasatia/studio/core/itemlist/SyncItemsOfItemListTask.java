package com.drasatia.studio.core.itemlist;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.abdera.deleted.DeletedEntry;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.HandleContentReference;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.changelog.ChangelogPollTask;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import javax.activation.MimeType;

import nu.xom.Document;
import nu.xom.ParsingException;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.parser.Parser;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;

/**
 * Keeps an item list's model in step with its changelog feed. A list pool entry sets which items
 * appear and in what order. Content item entries replace the items they match, and deleted entries
 * remove them. Elements that match nothing yet are queued and replayed later.
 */
public class SyncItemsOfItemListTask extends ChangelogPollTask<Element> {

    public static final String CONTENT_FETCHING_START = "start";
    public static final String CONTENT_FETCHING_END = "end";

    /**
     * Resolved once when the class loads, so the application context must exist before this class
     * is first used.
     */
    private static final String LOADING_MESSAGE = Application.getInstance().getContext().getResourceMap()
            .getString("com.drasatia.studio.core.itemlist.SyncItemsOfItemListTask.loadingMessage");

    // instance data

    private final ItemList mItemList;
    /**
     * Elements that are fetched from the content service or the changelog feed that could not be
     * processed right away. We store them and process them later.
     */
    private final Queue<Element> mQueue;
    private final Parser mParser;

    /**
     * Creates a new changelog feed poll task for use by the item list.
     * 
     * @param pItemList
     *            the item list whose changelog we're (going to be) polling, not null.
     * @param pChangelogURI
     *            the URI of the changelog feed to poll, not null.
     * @throws NullPointerException
     *             if pItemList is null.
     */
    public SyncItemsOfItemListTask(ItemList pItemList, URI pChangelogURI) {
        // The null check is inline because nothing may run before super(), and getStateStorage
        // would otherwise fail without a message.
        super(pChangelogURI, Objects.requireNonNull(pItemList, "Item list is null").getStateStorage());
        mItemList = pItemList;
        mQueue = new LinkedList<Element>();
        mParser = Abdera.getInstance().getParser();
    }

    @Override
    protected Element convert(nu.xom.Element pElement) {
        // The XOM element is turned back into XML text so that Abdera can parse it into its own
        // model.
        org.apache.abdera.model.Element answer = mParser.parse(new StringReader(pElement.toXML()))
                .getRoot();
        // make sure we have type information for the new or updated item
        answer = ItemListHelper.addContentType(answer, getContentService());
        return answer;
    }

    @Override
    protected void process(List<Element> pValues) {
        for (org.apache.abdera.model.Element element : pValues) {
            processElement(element, true);
        }
    }

    /**
     * pAddToQueue is false when replaying the queue. An element that still matches nothing is then
     * dropped instead of queued again, so processQueue always ends.
     */
    private void processElement(org.apache.abdera.model.Element pElement, boolean pAddToQueue) {
        if (pElement instanceof Entry) {
            Entry entry = (Entry) pElement;
            Content content = entry.getContentElement();
            if (content != null) {
                MimeType mimeType = content.getMimeType();
                if (mimeType != null) {
                    // Entries with other or missing content types are ignored. MimeType.toString
                    // includes any parameters, so only exact types without parameters match.
                    switch (mimeType.toString()) {
                    case "application/vnd.vizrt.payload+xml":
                        // a new or updated content item
                        processContentItemEntry(entry, pAddToQueue);
                        break;
                    case "application/xhtml+xml":
                        // a new or updated list pool containing the items for this item list
                        processListPoolEntry(entry, content);
                        break;
                    }
                }
            }
        } else if (pElement instanceof DeletedEntry) {
            // a deleted content item
            DeletedEntry deletedEntry = (DeletedEntry) pElement;
            processDeletedEntry(deletedEntry, pAddToQueue);
        }
    }

    /**
     * Only replaces an item already in the model that carries a handle. The new reference keeps
     * that handle. Otherwise the entry waits in the queue, or is dropped on replay.
     */
    private void processContentItemEntry(Entry pEntry, boolean pAddToQueue) {
        List<ContentReference> model = mItemList.getModel();
        URI uri = AbderaUtils.toURI(pEntry.getId());
        int index = indexOf(model, uri);
        HandleContentReference.Handle handle = getHandle(model, index);
        if (handle == null) {
            if (pAddToQueue) {
                mQueue.offer(pEntry);
            }
        } else {
            saveSelection();
            ContentReference contentReference = new AtomEntryHandleContentReference(pEntry,
                    handle);
            // Removing and re-adding at the same index keeps the item's position in the list.
            model.remove(index);
            model.add(index, contentReference);
            restoreSelection();
        }
    }

    /**
     * Linear search on string forms. Returns the first match, or -1 if there is none.
     */
    private int indexOf(List<ContentReference> pModel, URI pURI) {
        for (int i = 0; i < pModel.size(); i++) {
            ContentReference contentReference = pModel.get(i);
            if (contentReference.getURI().equals(pURI.toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null both for -1 and for items that carry no handle.
     */
    private HandleContentReference.Handle getHandle(List<ContentReference> pModel, int pIndex) {
        if (pIndex == -1) {
            return null;
        }
        ContentReference contentReference = pModel.get(pIndex);
        if (contentReference instanceof HandleContentReference) {
            return ((HandleContentReference) contentReference).getHandleObject();
        }
        return null;
    }

    /**
     * Rebuilds the model in list pool order. Known items are reused, new ones become loading
     * placeholders, and items missing from the pool are dropped.
     */
    private void processListPoolEntry(Entry pEntry, Content pContent) {
        Map<URI, HandleContentReference.Handle> handles = getHandles(pEntry, pContent);
        List<ContentReference> oldModel = mItemList.getModel();
        List<ContentReference> newModel = new ArrayList<ContentReference>(handles.size());
        for (Map.Entry<URI, HandleContentReference.Handle> entry : handles.entrySet()) {
            URI uri = entry.getKey();
            HandleContentReference.Handle handle = entry.getValue();
            int index = indexOf(oldModel, uri);
            ContentReference contentReference;
            if (index != -1) {
                contentReference = oldModel.get(index);
                // An existing item without a handle yields null here, so it is always rewrapped
                // with the pool's handle.
                if (!handle.equals(getHandle(contentReference))) {
                    // we have a handle but it differs from what we already have, we need to update
                    // the corresponding instance
                    contentReference = new DefaultHandleContentReference(contentReference, handle);
                }
            } else {
                contentReference = new LoadingHandleContentReference(uri, handle, LOADING_MESSAGE);
            }
            newModel.add(contentReference);
        }

        saveSelection();

        // The model is refilled in place because the item list keeps using this same list object.
        oldModel.clear();
        oldModel.addAll(newModel);
        mItemList.setTransientItemCount(newModel.size());

        // re-select the selected elements in the result list
        restoreSelection();

        // Queued entries may now match items the new pool just added.
        processQueue();
    }

    private Map<URI, HandleContentReference.Handle> getHandles(Entry pEntry, Content pContent) {
        try {
            // The LinkedHashMap keeps document order, and that order becomes the model order.
            URI listURI = AbderaUtils.toURI(pEntry.getEditMediaLinkResolvedHref());
            // copy the raw content into a nu.xom.Document object for easy parsing
            org.apache.abdera.model.Element valueElement = pContent.getValueElement();
            StringWriter writer = new StringWriter();
            valueElement.writeTo(writer);
            Document document = XOMUtilities.build(writer.toString());
            Map<URI, HandleContentReference.Handle> handles = new LinkedHashMap<URI, HandleContentReference.Handle>();
            ItemListHelper.populateHandles(handles, listURI, document);
            return handles;
        } catch (IOException | ParsingException e) {
            throw new RuntimeException(e);
        }
    }

    private HandleContentReference.Handle getHandle(ContentReference pContentReference) {
        if (pContentReference instanceof HandleContentReference) {
            return ((HandleContentReference) pContentReference).getHandleObject();
        }
        return null;
    }

    /**
     * Deleted entries without a ref are ignored. URI.create throws IllegalArgumentException on a
     * malformed ref.
     */
    private void processDeletedEntry(DeletedEntry pEntry, boolean pAddToQueue) {
        String ref = pEntry.getAttributeValue("ref");
        if (StringUtils.isBlank(ref)) {
            return;
        }

        URI uri = URI.create(ref);
        List<ContentReference> model = mItemList.getModel();
        int index = indexOf(model, uri);
        if (index == -1) {
            // we don't have an element in the model with a URI corresponding to the deleted entry
            if (pAddToQueue) {
                ((Queue) mQueue).offer(pEntry);
            }
        } else {
            model.remove(index);
            mItemList.setTransientItemCount(model.size());
        }
    }

    /**
     * Each element is processed once. Anything still unmatched is discarded.
     */
    private void processQueue() {
        while (!mQueue.isEmpty()) {
            processElement(mQueue.poll(), false);
        }
    }

    /**
     * After the poll, any queue leftovers are replayed, then the remaining placeholders are
     * collected. With none left, the end event fires with the model size. Otherwise a second fetch
     * loads them.
     */
    @Override
    protected void succeeded(Void pResult) {
        super.succeeded(pResult);
        processQueue();

        List<URI> unhandledContentURIs = new ArrayList<>();
        for (ContentReference contentReference : mItemList.getModel()) {
            if (contentReference instanceof LoadingHandleContentReference) {
                unhandledContentURIs.add(URI.create(contentReference.getURI()));
            }
        }

        // An old value of -1 always differs from the size, so the property change event is never
        // suppressed as unchanged.
        if (unhandledContentURIs.isEmpty()) {
            // fire the CONTENT_FETCHING_END property change event
            mItemList.getResultList().firePropertyChange(CONTENT_FETCHING_END, -1,
                    mItemList.getModel().getSize());
        } else {
            // we have more content to fetch to replace loading message(i.e. LoadingHandleContentReference) items with real content items

            TaskService taskService = Application.getInstance().getContext()
                    .getTaskService("secondary");
            // Runs on the "secondary" task service.
            new RefreshUnhandledContents(unhandledContentURIs).execute(taskService);
        }
    }

    private void saveSelection() {
        mItemList.getResultList().saveSelection();
    }

    private void restoreSelection() {
        mItemList.getResultList().restoreSelection();
    }

    /**
     * A background task that asks the content service to return the Atom representation of the
     * specified content item URIs. The fetched details are used to populate the UI representation
     * of the item list.
     */
    private class RefreshUnhandledContents extends StudioTask<Map<URI, Entry>, Void> {

        // instance data

        private final List<URI> mContentURIs;

        /**
         * Creates a new instance.
         * 
         * @param pContentURIs
         *            the list of URIs for which the representations should be retrieved from the
         *            service, not null.
         * @throws NullPointerException
         *             if pContentURIs is null.
         */
        public RefreshUnhandledContents(List<URI> pContentURIs) {
            super("com.drasatia.studio.core.itemlist.SyncItemsOfItemListTask.RefreshUnhandledContents",
                    false);
            mContentURIs = Objects.requireNonNull(pContentURIs, "Content URI list is null");
        }

        @Override
        protected Map<URI, Entry> doInBackground() throws Exception {
            return ItemListHelper.getEntriesForURIs(mContentURIs, SyncItemsOfItemListTask.this.getClient(),
                    SyncItemsOfItemListTask.this.getContentService(), this);
        }

        @Override
        protected void succeeded(Map<URI, Entry> pResult) {
            super.succeeded(pResult);
            for (Entry entry : pResult.values()) {
                // Fetched entries are never queued, so entries for items no longer in the model
                // are dropped.
                processContentItemEntry(entry, false);
            }
            // make sure the LoadingHandleContentReference instances are removed
            CollectionUtils.filter(mItemList.getModel(), new Predicate() {

                @Override
                public boolean evaluate(Object pObject) {
                    return !(pObject instanceof LoadingHandleContentReference);
                }
            });

            // fire the CONTENT_FETCHING_END property change event
            mItemList.getResultList().firePropertyChange(CONTENT_FETCHING_END, -1,
                    mItemList.getModel().getSize());
        }
    }
}
