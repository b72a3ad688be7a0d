// Stand-in for the CMS web service that Content Studio is the client of (the product's server cannot be had).
package cmsstub;

import static cmsstub.Xml.APP;
import static cmsstub.Xml.ATOM;
import static cmsstub.Xml.REL;
import static cmsstub.Xml.VDF;
import static cmsstub.Xml.XHTML;
import static cmsstub.Xml.add;
import static cmsstub.Xml.addLink;
import static cmsstub.Xml.attr;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Text;

import org.apache.commons.lang.StringUtils;

import cmsstub.Store.Handle;
import cmsstub.Store.Item;
import cmsstub.Store.Lock;
import cmsstub.Store.Model;
import cmsstub.Store.Pool;
import cmsstub.Store.Scheme;
import cmsstub.Store.Tag;

/**
 * Stand-in for the CMS web service (part of {@link CmsServer}): renders the documents it serves
 * from the data in the {@link Store}.
 */
final class Docs {
    static final String ENTRY_TYPE = "application/atom+xml; type=entry";
    static final String TAG_ID = "tag:drasatia.com,2024:";

    private final Store mStore;
    private final String mBase;
    private final String mSite;
    private final Instant mStarted = Instant.now();

    Docs(Store pStore, String pSite) {
        mStore = pStore;
        mBase = pStore.mBase;
        mSite = pSite;
    }

    static Element atomRoot(String pName) {
        Element root = new Element(pName, ATOM);
        for (String ns : List.of(APP, VDF, Xml.VAEXT, Xml.META, Xml.DCTERMS, Xml.THR, Xml.OS)) {
            root.addNamespaceDeclaration(Xml.el(ns, "x").getNamespacePrefix(), ns);
        }
        return root;
    }

    String publicUri(Item pItem) {
        return mSite + "public/" + pItem.mId;
    }

    String personName(String pUser) {
        Store.User user = mStore.user(pUser);
        Item person = user == null ? null : mStore.mItems.get(user.personId());
        return person == null ? pUser : mStore.title(person);
    }

    // ---------------------------------------------------------------- service document

    Element service(String pUser) {
        Element service = new Element("app:service", APP);
        service.addNamespaceDeclaration("", ATOM);
        Map<String, String> links = new TreeMap<>();
        links.put("current-user", mStore.contentUri(mStore.user(pUser).personId()));
        Item publication = mStore.publication();
        links.put("section-feed", mStore.contentUri(publication.mId) + "/children");
        links.put("tag-feed", mBase + "drasatia/classification");
        links.put("tag-search-description", mBase + "open-search/tag-search-description.xml");
        links.put("search-description", mBase + "open-search/search-description.xml");
        links.put("third-party-licenses", mBase + "studio/third-party-licenses.html");
        links.put("content-types", mBase + "drasatia/model");
        links.put("content-groups", mBase + "drasatia/content-groups");
        links.put("roaming-storage", mBase + "drasatia/roaming/user/");
        links.put("system-roaming-storage", mBase + "drasatia/roaming/system/");
        links.put("preview", mBase + "drasatia/preview");
        links.forEach((rel, href) -> addLink(service, rel, href, null, null));
        for (String extension : mStore.mExtensions.keySet()) {
            addLink(service, "studio-extension", mBase + "studio/extensions/" + extension + "/package.json", "application/json", null);
        }
        Element workspace = add(service, APP, "workspace", null);
        add(workspace, "title", mStore.title(publication));
        for (Model model : mStore.mModels.values()) {
            if (CmsServer.isCreatable(model)) {
                Element collection = attr(add(workspace, APP, "collection", null), "href", mBase + "drasatia/collection/" + model.mType);
                add(collection, "title", model.mLabel);
                add(collection, APP, "accept", ENTRY_TYPE);
                model.mAccepts.forEach(mime -> add(collection, APP, "accept", mime));
                addLink(collection, REL + "model", model.mUri, "application/vnd.vizrt.model+xml", null);
            }
        }
        return service;
    }

    // ---------------------------------------------------------------- content entries

    Element entry(Item pItem) {
        Model model = mStore.model(pItem);
        String uri = mStore.contentUri(pItem.mId);
        Element entry = atomRoot("entry");
        add(entry, "id", uri);
        attr(add(entry, "title", mStore.title(pItem)), "type", "text");
        String summary = Store.value(pItem.mPayload, model.mSummaryField);
        if (summary != null) {
            attr(add(entry, "summary", summary), "type", "text");
        }
        List<Element> authors = Xml.descendants(Store.field(pItem.mPayload, Store.AUTHORS), ATOM, "link");
        for (Element link : authors) {
            person(entry, "author", link.getAttributeValue("title"), link.getAttributeValue("href"));
        }
        if (authors.isEmpty()) {
            person(entry, "author", personName(pItem.mCreatedBy), null);
        }
        String published = Store.value(pItem.mPayload, Store.PUBLISHED_DATE);
        add(entry, "updated", published != null ? published : pItem.mEdited.toString());
        if (pItem.mFirstPublished != null) {
            add(entry, "published", pItem.mFirstPublished.toString());
        }
        add(entry, APP, "edited", pItem.mEdited.toString());
        add(entry, Xml.DCTERMS, "created", pItem.mCreated.toString());
        add(entry, Xml.DCTERMS, "identifier", pItem.mId);
        Element editedBy = add(entry, Xml.META, "last-edited-by", null);
        add(editedBy, "name", personName(pItem.mEditedBy));
        add(entry, Xml.META, "content-type", pItem.mType);
        if (pItem.mState != null) {
            Element control = add(entry, APP, "control", null);
            add(control, APP, "draft", mStore.isPublished(pItem) ? "no" : "yes");
            control.appendChild(state(pItem.mState));
        }
        addLink(entry, "self", uri, ENTRY_TYPE, null);
        addLink(entry, "edit", uri, ENTRY_TYPE, null);
        if (mStore.isPublished(pItem)) {
            addLink(entry, "alternate", publicUri(pItem), "text/html", null);
        }
        if (pItem.mBinary != null) {
            addLink(entry, "edit-media", binaryUri(pItem), pItem.mMime, pItem.mFileName);
            if (pItem.mMime.startsWith("image/")) {
                addLink(entry, "thumbnail", uri + "/thumbnail", "image/png", null);
            }
        }
        Item home = mStore.itemAt(Store.linkHref(pItem.mPayload, Store.HOME_SECTION));
        if (home != null) {
            addLink(entry, REL + "home-section", mStore.contentUri(home.mId), ENTRY_TYPE, mStore.title(home));
        }
        addLink(entry, REL + "usage", uri + "/usage", "application/atom+xml; type=feed", null);
        if (mStore.isSection(pItem)) {
            Item publication = mStore.itemAt(Store.linkHref(pItem.mPayload, Store.PUBLICATION));
            if (publication != null) {
                addLink(entry, REL + "top", mStore.contentUri(publication.mId), ENTRY_TYPE, mStore.title(publication));
            }
            tagDown(entry, uri + "/children", mStore.childrenOf(pItem, Store.SECTION).size());
            addLink(entry, REL + "operation", uri + "/empty-inbox", ENTRY_TYPE, "Empty inbox");
        }
        Element content = attr(add(entry, "content", null), "type", "application/vnd.vizrt.payload+xml");
        content.appendChild(payload(pItem));
        return entry;
    }

    /**
     * What a DELETE of a published item (pPath "") or an operation (pPath "/" + its name) answers: the
     * question, to be posted back filled in to its edit URI.
     */
    Element confirmation(Item pItem, String pPath, String pQuestion) {
        String uri = mStore.contentUri(pItem.mId) + pPath + "/confirmation";
        Element entry = atomRoot("entry");
        add(entry, "id", uri);
        attr(add(entry, "title", pQuestion), "type", "text");
        add(entry, "updated", Instant.now().toString());
        addLink(entry, "self", uri, ENTRY_TYPE, null);
        addLink(entry, "edit", uri, ENTRY_TYPE, null);
        Element payload = attr(Xml.el(VDF, "payload"), "model",
                mBase + "drasatia/model/" + Store.NAME_PREFIX + "confirmation");
        Store.putValue(payload, "title", pQuestion);
        Store.putValue(payload, "unpublish", "false");
        attr(add(entry, "content", null), "type", "application/vnd.vizrt.payload+xml").appendChild(payload);
        return entry;
    }

    private static void person(Element pParent, String pName, String pPersonName, String pUri) {
        Element person = add(pParent, pName, null);
        add(person, "name", StringUtils.defaultString(pPersonName));
        if (pUri != null) {
            add(person, "uri", pUri);
        }
    }

    String binaryUri(Item pItem) {
        return mStore.contentUri(pItem.mId) + "/binary/" + URLEncoder.encode(pItem.mFileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    Element state(String pName) {
        Element state = Xml.el(Xml.VAEXT, "state");
        attr(state, "href", mBase + "drasatia/state/" + pName);
        state.appendChild(pName);
        return state;
    }

    /** The stored payload with the computed fields the item's model declares. */
    Element payload(Item pItem) {
        Model model = mStore.model(pItem);
        String uri = mStore.contentUri(pItem.mId);
        Element payload = pItem.mPayload.copy();
        put(payload, model, "lock-uri", uri + "/locks");
        put(payload, model, "display-id", pItem.mId);
        put(payload, model, "create-date", pItem.mCreated);
        put(payload, model, "last-modified-date", pItem.mEdited);
        put(payload, model, "created-by", personName(pItem.mCreatedBy));
        put(payload, model, "first-publish-date", pItem.mFirstPublished);
        if (mStore.isPublished(pItem)) {
            put(payload, model, "display-uri", publicUri(pItem));
        }
        if (pItem.mState != null) {
            put(payload, model, "state", state(pItem.mState));
        }
        if (pItem.mBinary != null && model.mBinaryField != null) {
            Store.putValue(payload, model.mBinaryField, Xml.link("edit-media", binaryUri(pItem), pItem.mMime, pItem.mFileName));
        }
        if (mStore.isSection(pItem)) {
            put(payload, model, "children", uri + "/children");
            put(payload, model, "child-count", mStore.childrenOf(pItem, Store.SECTION).size());
            sectionLinks(payload, model, pItem, Store.INBOX, "inboxes");
            sectionLinks(payload, model, pItem, Store.LIST, "lists");
            List<Item> pages = sectionLinks(payload, model, pItem, Store.INDEX_PAGE, "index-pages");
            Item active = mStore.activeIndexPage(pItem);
            put(payload, model, "active-index-page", active == null ? null : mStore.contentUri(active.mId));
            put(payload, model, "draft-page-exists",
                    pages.stream().anyMatch(p -> "frontpageDraft".equals(Store.value(p.mPayload, Store.TYPE))));
            put(payload, model, "section-path", sectionPath(pItem));
        }
        if (mStore.mPools.containsKey(pItem.mId)) {
            put(payload, model, "list-uri", uri + "/pool");
            put(payload, model, "changelog", uri + "/changelog");
        }
        return payload;
    }

    /** Links to the section's inboxes, lists or index pages, titled with their names, sorted by name. */
    private List<Item> sectionLinks(Element pPayload, Model pModel, Item pSection, String pType, String pField) {
        List<Item> children = mStore.childrenOf(pSection, pType);
        children.sort(Comparator.comparing(i -> StringUtils.defaultString(Store.value(i.mPayload, Store.NAME))));
        if (pModel.mFields.contains(Store.NAME_PREFIX + pField)) {
            List<Element> links = new ArrayList<>();
            for (Item child : children) {
                links.add(Xml.link(StringUtils.substringAfter(pType, Store.NAME_PREFIX), mStore.contentUri(child.mId),
                        ENTRY_TYPE, StringUtils.defaultString(Store.value(child.mPayload, Store.NAME))));
            }
            Store.putList(pPayload, Store.NAME_PREFIX + pField, links);
        }
        return children;
    }

    private static void put(Element pPayload, Model pModel, String pName, Object pValue) {
        if (pValue != null && pModel.mFields.contains(Store.NAME_PREFIX + pName)) {
            Store.putValue(pPayload, Store.NAME_PREFIX + pName, pValue);
        }
    }

    private String sectionPath(Item pSection) {
        List<String> names = new ArrayList<>();
        for (Item section = pSection; section != null && names.size() < 50;
                section = mStore.itemAt(Store.linkHref(section.mPayload, Store.PARENT))) {
            names.add(0, StringUtils.defaultString(Store.value(section.mPayload, Store.SECTION_NAME)));
        }
        return StringUtils.join(names, "/");
    }

    Element feed(String pUri, String pTitle, Collection<Item> pItems) {
        Element feed = atomRoot("feed");
        add(feed, "id", pUri);
        attr(add(feed, "title", pTitle), "type", "text");
        add(feed, "updated", pItems.stream().map(i -> i.mEdited).max(Comparator.naturalOrder()).orElse(mStarted).toString());
        addLink(feed, "self", pUri, "application/atom+xml; type=feed", null);
        for (Item item : pItems) {
            feed.appendChild(withoutNamespaces(entry(item)));
        }
        return feed;
    }

    /** An entry to place in a feed (the feed declares the namespaces). */
    private static Element withoutNamespaces(Element pEntry) {
        for (int i = pEntry.getNamespaceDeclarationCount() - 1; i >= 0; i--) {
            String prefix = pEntry.getNamespacePrefix(i);
            if (!prefix.isEmpty()) {
                pEntry.removeNamespaceDeclaration(prefix);
            }
        }
        return pEntry;
    }

    Element searchFeed(List<Item> pHits, int pPage, int pCount, Map<String, String> pQuery) {
        int from = Math.min((pPage - 1) * pCount, pHits.size());
        Element feed = feed(pageUri(pQuery, pPage), "Search results", pHits.subList(from, Math.min(from + pCount, pHits.size())));
        add(feed, Xml.OS, "totalResults", String.valueOf(pHits.size()));
        add(feed, Xml.OS, "itemsPerPage", String.valueOf(pCount));
        add(feed, Xml.OS, "startIndex", String.valueOf(from + 1));
        if (pPage > 1) {
            addLink(feed, "previous", pageUri(pQuery, pPage - 1), "application/atom+xml; type=feed", null);
        }
        if (from + pCount < pHits.size()) {
            addLink(feed, "next", pageUri(pQuery, pPage + 1), "application/atom+xml; type=feed", null);
        }
        return feed;
    }

    private String pageUri(Map<String, String> pQuery, int pPage) {
        Map<String, String> query = new TreeMap<>(pQuery);
        query.put("page", String.valueOf(pPage));
        List<String> pairs = new ArrayList<>();
        query.forEach((k, v) -> pairs.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return mBase + "drasatia/search?" + StringUtils.join(pairs, "&");
    }

    // ---------------------------------------------------------------- item lists

    Element poolDocument(Item pList, List<Handle> pHandles) {
        Element html = new Element("html", XHTML);
        add(add(html, XHTML, "head", null), XHTML, "title", Store.value(pList.mPayload, Store.NAME));
        add(html, XHTML, "body", null).appendChild(poolList(pList, pHandles));
        return html;
    }

    private Element poolList(Item pList, List<Handle> pHandles) {
        Element ul = new Element("ul", XHTML);
        for (Handle handle : pHandles) {
            Element li = add(ul, XHTML, "li", null);
            if (handle.mPinned) {
                attr(li, "value", String.valueOf(handle.mPriority));
            }
            Element edit = attr(add(li, XHTML, "a", mStore.title(mStore.mItems.get(handle.mContentId))), "rel", "edit");
            attr(edit, "href", mStore.contentUri(handle.mContentId));
            attr(attr(add(li, XHTML, "a", null), "rel", "handle"), "href", handleUri(pList, handle));
        }
        return ul;
    }

    String handleUri(Item pList, Handle pHandle) {
        return mStore.contentUri(pList.mId) + "/pool/" + pHandle.mN;
    }

    Element changelog(Item pList) {
        Pool pool = mStore.pool(pList.mId);
        List<Item> items = new ArrayList<>();
        pool.mHandles.forEach(h -> items.add(mStore.mItems.get(h.mContentId)));
        String uri = mStore.contentUri(pList.mId);
        Element feed = feed(uri + "/changelog", "Changes of " + mStore.title(pList), items);
        feed.addNamespaceDeclaration("at", Xml.AT);
        Element updated = Xml.child(feed, ATOM, "updated");
        if (pool.mChanged != null && pool.mChanged.isAfter(Instant.parse(Xml.text(updated)))) {
            updated.removeChildren();
            updated.appendChild(pool.mChanged.toString());
        }
        Element snapshot = new Element("entry", ATOM);
        add(snapshot, "id", uri + "/pool");
        add(snapshot, "title", mStore.title(pList));
        add(snapshot, "updated", Xml.text(updated));
        addLink(snapshot, "edit-media", uri + "/pool", "application/xhtml+xml", null);
        Element div = new Element("div", XHTML);
        div.appendChild(poolList(pList, pool.mHandles));
        attr(add(snapshot, "content", null), "type", "application/xhtml+xml").appendChild(div);
        Element first = Xml.child(feed, ATOM, "entry");
        if (first == null) {
            feed.appendChild(snapshot);
        }
        else {
            feed.insertChild(snapshot, feed.indexOf(first));
        }
        pool.mTombstones.forEach((id, when) -> {
            Element deleted = Xml.el(Xml.AT, "deleted-entry");
            attr(attr(deleted, "ref", mStore.contentUri(id)), "when", when.toString());
            feed.appendChild(deleted);
        });
        return feed;
    }

    // ---------------------------------------------------------------- locks

    Element lockFeed(Item pItem) {
        String uri = mStore.contentUri(pItem.mId) + "/locks";
        Element feed = atomRoot("feed");
        add(feed, "id", uri);
        add(feed, "title", "Locks");
        add(feed, "updated", mStore.locks(pItem.mId).stream().map(l -> l.mCreated).max(Comparator.naturalOrder())
                .orElse(mStarted).toString());
        addLink(feed, "self", uri, "application/atom+xml; type=feed", null);
        for (Lock lock : mStore.locks(pItem.mId)) {
            feed.appendChild(withoutNamespaces(lockEntry(pItem, lock, false)));
        }
        return feed;
    }

    Element lockEntry(Item pItem, Lock pLock, boolean pPrivate) {
        String locks = mStore.contentUri(pItem.mId) + "/locks/";
        Element entry = atomRoot("entry");
        add(entry, "id", locks + pLock.mN);
        add(entry, "title", pLock.mFragment == null ? "Lock of the item" : "Lock of the fragment " + pLock.mFragment);
        Store.User owner = mStore.user(pLock.mOwner);
        person(entry, "author", personName(pLock.mOwner), owner == null ? null : mStore.contentUri(owner.personId()));
        add(entry, "updated", pLock.mCreated.toString());
        if (pLock.mFragment != null) {
            add(entry, Xml.META, "fragment", pLock.mFragment);
        }
        attr(add(entry, "summary", StringUtils.defaultString(pLock.mComment)), "type", "text");
        addLink(entry, "self", locks + pLock.mN, ENTRY_TYPE, null);
        if (pPrivate) {
            addLink(entry, "edit", locks + "private/" + pLock.mSecret, ENTRY_TYPE, null);
        }
        addLink(entry, "related", mStore.contentUri(pItem.mId), ENTRY_TYPE, mStore.title(pItem));
        return entry;
    }

    // ---------------------------------------------------------------- tags

    String schemeUri(Scheme pScheme) {
        return mBase + "drasatia/classification/" + pScheme.mKey;
    }

    String tagUri(Tag pTag) {
        return mBase + "drasatia/tag/" + pTag.mTerm;
    }

    Element tagStructures() {
        String uri = mBase + "drasatia/classification";
        Element feed = atomRoot("feed");
        add(feed, "id", uri);
        add(feed, "title", "Tag structures");
        add(feed, "updated", mStarted.toString());
        addLink(feed, "self", uri, "application/atom+xml; type=feed", null);
        for (Scheme scheme : mStore.mSchemes.values()) {
            Element entry = add(feed, "entry", null);
            add(entry, "id", scheme.mId);
            add(entry, "title", scheme.mTitle);
            add(entry, "updated", mStarted.toString());
            addLink(entry, "self", schemeUri(scheme), "application/atom+xml; type=feed", null);
            tagDown(entry, schemeUri(scheme), mStore.tagChildren(scheme.mKey, null).size());
            attr(add(entry, "content", StringUtils.defaultString(scheme.mDescription)), "type", "text");
        }
        return feed;
    }

    private static void tagDown(Element pParent, String pHref, int pCount) {
        addLink(pParent, "down", pHref, "application/atom+xml; type=feed", null)
                .addAttribute(new Attribute("thr:count", Xml.THR, String.valueOf(pCount)));
    }

    /** The children of a tag structure (pTag null) or of a tag. */
    Element tagFeed(Scheme pScheme, Tag pTag) {
        String uri = pTag == null ? schemeUri(pScheme) : tagUri(pTag) + "/children";
        Element feed = atomRoot("feed");
        add(feed, "id", pTag == null ? pScheme.mId : TAG_ID + pTag.mTerm);
        add(feed, "title", pTag == null ? pScheme.mTitle : pTag.mTitle);
        add(feed, "updated", mStarted.toString());
        addLink(feed, "self", uri, "application/atom+xml; type=feed", null);
        if (pTag != null) {
            addLink(feed, "down", uri, "application/atom+xml; type=feed", null);
            addLink(feed, REL + "top", schemeUri(pScheme), "application/atom+xml; type=feed", pScheme.mTitle);
            if (pTag.mParent != null) {
                addLink(feed, REL + "parent", tagUri(mStore.tag(pTag.mParent)) + "/children", "application/atom+xml; type=feed", null);
            }
        }
        feed.appendChild(searchUrl(pScheme));
        for (Tag child : mStore.tagChildren(pScheme.mKey, pTag == null ? null : pTag.mTerm)) {
            feed.appendChild(withoutNamespaces(tagEntry(child)));
        }
        return feed;
    }

    private Element searchUrl(Scheme pScheme) {
        Element url = Xml.el(Xml.OS, "Url");
        attr(url, "type", "application/atom+xml");
        attr(url, "rel", "parent");
        return attr(url, "template", mBase + "drasatia/classification/search?q={searchTerms}&schemes="
                + URLEncoder.encode(pScheme.mId, StandardCharsets.UTF_8));
    }

    Element tagEntry(Tag pTag) {
        Scheme scheme = mStore.scheme(pTag.mScheme);
        Element entry = atomRoot("entry");
        add(entry, "id", TAG_ID + pTag.mTerm);
        attr(add(entry, "title", pTag.mTitle), "type", "text");
        add(entry, "updated", mStarted.toString());
        addLink(entry, "self", tagUri(pTag), ENTRY_TYPE, null);
        addLink(entry, "edit", tagUri(pTag), ENTRY_TYPE, null);
        tagDown(entry, tagUri(pTag) + "/children", mStore.tagChildren(pTag.mScheme, pTag.mTerm).size());
        addLink(entry, REL + "top", schemeUri(scheme), "application/atom+xml; type=feed", scheme.mTitle);
        if (pTag.mParent != null) {
            addLink(entry, REL + "parent", tagUri(mStore.tag(pTag.mParent)), ENTRY_TYPE, mStore.tag(pTag.mParent).mTitle);
        }
        addLink(entry, REL + "merge", tagUri(pTag) + "/merge", "application/vnd.vizrt.payload+xml", null);
        entry.appendChild(searchUrl(scheme));
        Element payload = attr(Xml.el(VDF, "payload"), "model", schemeUri(scheme));
        Store.putValue(payload, "description", StringUtils.defaultString(pTag.mDescription));
        Element list = add(Store.putField(payload, "aliases"), VDF, "list", null);
        pTag.mAliases.forEach(alias -> add(list, VDF, "value", alias));
        attr(add(entry, "content", null), "type", "application/vnd.vizrt.payload+xml").appendChild(payload);
        return entry;
    }

    Element tagResults(String pSelf, List<Tag> pTags) {
        Element feed = atomRoot("feed");
        add(feed, "id", pSelf);
        add(feed, "title", "Tags");
        add(feed, "updated", mStarted.toString());
        addLink(feed, "self", pSelf, "application/atom+xml; type=feed", null);
        add(feed, Xml.OS, "totalResults", String.valueOf(pTags.size()));
        pTags.forEach(tag -> feed.appendChild(withoutNamespaces(tagEntry(tag))));
        return feed;
    }

    // ---------------------------------------------------------------- OpenSearch

    Element openSearch(String pName, String pDescription, String pTemplate, String pPrefix, String pNs) {
        Element root = new Element("OpenSearchDescription", Xml.OS);
        root.addNamespaceDeclaration(pPrefix, pNs);
        add(root, Xml.OS, "ShortName", pName).setNamespacePrefix("");
        add(root, Xml.OS, "Description", pDescription).setNamespacePrefix("");
        Element url = add(root, Xml.OS, "Url", null);
        url.setNamespacePrefix("");
        attr(attr(url, "type", "application/atom+xml"), "template", pTemplate);
        attr(url, "pageOffset", "1");
        return root;
    }

    // ---------------------------------------------------------------- update service

    /**
     * The update service's answer to the payload of an item being edited: fields with annotations for
     * its editor. A story's priority is read-only while it is breaking news.
     */
    Element update(Model pModel, Element pPayload) {
        Element answer = attr(Xml.el(VDF, "payload"), "model", pModel.mUri);
        if (pModel.mFields.contains("priority") && pModel.mFields.contains("breaking")) {
            boolean breaking = "true".equals(Store.value(pPayload, "breaking"));
            Element field = attr(add(answer, VDF, "field", null), "name", "priority");
            attr(attr(add(field, VDF, "annotation", null), "content-editable", String.valueOf(!breaking)), "tip",
                    breaking ? "Breaking news always has the top priority" : "1 is the top priority");
        }
        return answer;
    }

    // ---------------------------------------------------------------- pages

    Element page(String pTitle) {
        Element html = new Element("html", XHTML);
        Element head = add(html, XHTML, "head", null);
        add(head, XHTML, "title", pTitle);
        add(add(html, XHTML, "body", null), XHTML, "h1", pTitle);
        return html;
    }

    static Element body(Element pPage) {
        return Xml.child(pPage, XHTML, "body");
    }

    /** A readable page of an entry's payload: the preview and the published page. */
    Element itemPage(String pTitle, Element pPayload) {
        Element page = page(pTitle);
        Element dl = add(body(page), XHTML, "dl", null);
        for (Element field : Xml.children(pPayload, VDF, "field")) {
            add(dl, XHTML, "dt", field.getAttributeValue("name"));
            Element dd = add(dl, XHTML, "dd", null);
            for (int i = 0; i < field.getChildElements().size(); i++) {
                render(dd, field.getChildElements().get(i));
            }
        }
        return page;
    }

    /** The preview page of a posted entry; as at a moment (local date-time, UTC) when the time control gives one. */
    Element previewPage(Element pEntry, String pNow) {
        Element payload = Store.payloadOf(pEntry);
        Element page = itemPage("Preview: " + StringUtils.defaultString(Xml.text(Xml.child(pEntry, ATOM, "title"))), payload);
        if (pNow != null) {
            Instant now = LocalDateTime.parse(pNow).toInstant(ZoneOffset.UTC);
            String activate = Store.value(payload, Store.NAME_PREFIX + "activate-date");
            String expire = Store.value(payload, Store.NAME_PREFIX + "expire-date");
            String state = activate != null && now.isBefore(Instant.parse(activate)) ? "not active yet"
                    : expire != null && !now.isBefore(Instant.parse(expire)) ? "expired" : "active";
            Element line = Xml.el(XHTML, "p");
            line.appendChild("As at " + pNow + ": " + state);
            body(page).insertChild(line, 1);
        }
        return page;
    }

    private void render(Element pTarget, Node pNode) {
        if (pNode instanceof Text) {
            pTarget.appendChild(pNode.getValue());
            return;
        }
        if (!(pNode instanceof Element element)) {
            return;
        }
        String name = element.getLocalName();
        if (XHTML.equals(element.getNamespaceURI())) {
            pTarget.appendChild(element.copy());
        }
        else if (ATOM.equals(element.getNamespaceURI()) && name.equals("link")) {
            attr(add(pTarget, XHTML, "a", StringUtils.defaultIfEmpty(element.getAttributeValue("title"),
                    element.getAttributeValue("href"))), "href", element.getAttributeValue("href"));
        }
        else if (ATOM.equals(element.getNamespaceURI()) && name.equals("category")) {
            add(pTarget, XHTML, "span", StringUtils.defaultIfEmpty(element.getAttributeValue("label"), element.getAttributeValue("term")) + " ");
        }
        else if (VDF.equals(element.getNamespaceURI()) && (name.equals("list") || name.equals("payload"))) {
            Element ul = add(pTarget, XHTML, "ul", null);
            for (int i = 0; i < element.getChildElements().size(); i++) {
                render(add(ul, XHTML, "li", null), element.getChildElements().get(i));
            }
        }
        else if (VDF.equals(element.getNamespaceURI()) && name.equals("field")) {
            pTarget.appendChild(element.getAttributeValue("name") + ": ");
            for (int i = 0; i < element.getChildCount(); i++) {
                render(pTarget, element.getChild(i));
            }
        }
        else {
            for (int i = 0; i < element.getChildCount(); i++) {
                render(pTarget, element.getChild(i));
            }
        }
    }

    Element dashboard(String pUser) {
        Element page = page("Dashboard");
        Element link = add(Xml.child(page, XHTML, "head"), XHTML, "link", null);
        attr(attr(attr(link, "rel", "alternate"), "type", "application/rss+xml"), "href", mSite + "public/rss.xml");
        Element body = body(page);
        add(body, XHTML, "p", "Welcome, " + personName(pUser) + ".");
        Map<String, Integer> states = new TreeMap<>();
        mStore.mItems.values().forEach(i -> states.merge(StringUtils.defaultIfEmpty(i.mState, "no state"), 1, Integer::sum));
        Element counts = add(body, XHTML, "ul", null);
        states.forEach((state, count) -> add(counts, XHTML, "li", state + ": " + count));
        add(body, XHTML, "h2", "Recently edited");
        Element recent = add(body, XHTML, "ul", null);
        mStore.mItems.values().stream().sorted(Comparator.comparing((Item i) -> i.mEdited).reversed()).limit(10).forEach(item -> {
            Element li = add(recent, XHTML, "li", null);
            attr(add(li, XHTML, "a", mStore.title(item)), "href", mStore.contentUri(item.mId));
            li.appendChild(" (" + mStore.model(item).mLabel + ", " + StringUtils.defaultString(item.mState)
                    + ", " + personName(item.mEditedBy) + ", " + item.mEdited + ")");
        });
        return page;
    }

    /** RSS 2.0 feed of the published items, newest first. */
    Element rss() {
        Element rss = attr(new Element("rss"), "version", "2.0");
        Element channel = add(rss, "", "channel", null);
        add(channel, "", "title", "Published content");
        add(channel, "", "link", mSite + "public/rss.xml");
        add(channel, "", "description", "Items published in the content-management service");
        mStore.mItems.values().stream().filter(mStore::isPublished)
                .sorted(Comparator.comparing((Item i) -> i.mFirstPublished).reversed()).limit(20).forEach(item -> {
                    Element rssItem = add(channel, "", "item", null);
                    add(rssItem, "", "title", mStore.title(item));
                    add(rssItem, "", "link", publicUri(item));
                    add(rssItem, "", "guid", publicUri(item));
                    add(rssItem, "", "pubDate", DateTimeFormatter.RFC_1123_DATE_TIME.format(item.mFirstPublished.atOffset(ZoneOffset.UTC)));
                    String summary = Store.value(item.mPayload, mStore.model(item).mSummaryField);
                    if (summary != null) {
                        add(rssItem, "", "description", summary);
                    }
                });
        return rss;
    }
}
