// Stand-in for the CMS web service that Content Studio is the client of (the product's server cannot be had).
package cmsstub;

import static cmsstub.Xml.ATOM;
import static cmsstub.Xml.VDF;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Text;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CMS web service (part of {@link CmsServer}): the data it holds in memory,
 * loaded from the seed files, and the operations on it.
 */
final class Store {
    /** The namespace of the model and field names. */
    static final String NAME_PREFIX = "com.drasatia.";
    static final String STATE = NAME_PREFIX + "state", PUBLICATION = NAME_PREFIX + "publication",
            PARENT = NAME_PREFIX + "parent", HOME_SECTION = NAME_PREFIX + "home-section",
            AUTHORS = NAME_PREFIX + "authors", NAME = NAME_PREFIX + "name", TYPE = NAME_PREFIX + "type",
            ACTIVATE_DATE = NAME_PREFIX + "activate-date", EXPIRE_DATE = NAME_PREFIX + "expire-date",
            SECTION_NAME = NAME_PREFIX + "section-name", PUBLISHED_DATE = NAME_PREFIX + "published-date",
            PRIORITY = NAME_PREFIX + "priority", PINNED = NAME_PREFIX + "pinned", SECTION = NAME_PREFIX + "section",
            INBOX = NAME_PREFIX + "inbox", LIST = NAME_PREFIX + "list", INDEX_PAGE = NAME_PREFIX + "index-page",
            PERSON = NAME_PREFIX + "person";
    /** Fields the server writes itself; a client's values for them are dropped. */
    static final Set<String> COMPUTED = Set.of(NAME_PREFIX + "lock-uri", NAME_PREFIX + "display-id",
            NAME_PREFIX + "create-date", NAME_PREFIX + "last-modified-date", NAME_PREFIX + "created-by",
            NAME_PREFIX + "first-publish-date", NAME_PREFIX + "display-uri", STATE, NAME_PREFIX + "children",
            NAME_PREFIX + "child-count", NAME_PREFIX + "inboxes", NAME_PREFIX + "lists", NAME_PREFIX + "index-pages",
            NAME_PREFIX + "active-index-page", NAME_PREFIX + "draft-page-exists", NAME_PREFIX + "section-path",
            NAME_PREFIX + "list-uri", NAME_PREFIX + "changelog");
    static final String PUBLISHED = "published";

    final String mBase;
    final Map<String, Model> mModels = new LinkedHashMap<>();
    final Map<String, Document> mStates = new LinkedHashMap<>();
    final Map<String, Item> mItems = new LinkedHashMap<>();
    final Map<String, Pool> mPools = new HashMap<>();
    final Map<String, List<Lock>> mLocks = new HashMap<>();
    final Map<String, Scheme> mSchemes = new LinkedHashMap<>();
    final Map<String, Tag> mTags = new LinkedHashMap<>();
    final Map<String, User> mUsers = new LinkedHashMap<>();
    final Map<String, String> mTokens = new HashMap<>();
    final Map<String, String[]> mCodes = new HashMap<>();
    final Map<String, Map<String, String>> mRoaming = new HashMap<>();
    final Map<String, String> mSystemRoaming = new HashMap<>();
    final Map<String, Element> mPreviews = new HashMap<>();
    final Map<String, Map<String, byte[]>> mExtensions = new LinkedHashMap<>();
    final Map<String, String> mEditors = new HashMap<>();
    final Map<String, byte[]> mDictionaries = new LinkedHashMap<>();
    final Document mContentGroups;
    final String mLicences;
    private int mNextId = 1;
    private int mNextLock = 1;

    static final class Model {
        String mType, mUri, mLabel, mTitleField, mSummaryField, mBinaryField;
        Document mDoc;
        Element mPublication;
        final Set<String> mFields = new LinkedHashSet<>();
        final List<String> mStates = new ArrayList<>();
        final List<String> mAccepts = new ArrayList<>();
    }

    static final class Item {
        String mId, mType, mState, mCreatedBy, mEditedBy;
        Element mPayload;
        Instant mCreated, mEdited, mFirstPublished;
        byte[] mBinary;
        String mMime, mFileName;
    }

    static final class Pool {
        final List<Handle> mHandles = new ArrayList<>();
        final Map<String, Instant> mTombstones = new LinkedHashMap<>();
        int mNext = 1;
        Instant mChanged;
    }

    static final class Handle {
        int mN, mPriority;
        String mContentId;
        boolean mPinned;
    }

    static final class Lock {
        int mN;
        String mSecret, mFragment, mOwner, mComment;
        Instant mCreated;
    }

    static final class Scheme {
        String mKey, mId, mTitle, mDescription;
    }

    static final class Tag {
        String mTerm, mScheme, mParent, mTitle, mDescription;
        List<String> mAliases = new ArrayList<>();
    }

    record User(String name, String password, String personId) {
    }

    Store(Path pData, String pBase) throws IOException {
        mBase = pBase;
        try {
            JSONArray users = new JSONArray(read(pData.resolve("users.json")));
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                mUsers.put(user.getString("username"),
                        new User(user.getString("username"), user.getString("password"), user.getString("person")));
            }
        }
        catch (JSONException e) {
            throw new IOException("users.json: " + e.getMessage(), e);
        }
        for (Path file : list(pData.resolve("models"))) {
            Model model = loadModel(Xml.parse(bytes(file)));
            mModels.put(model.mType, model);
        }
        for (Path file : list(pData.resolve("states"))) {
            Document state = Xml.parse(bytes(file));
            mStates.put(Xml.text(Xml.child(state.getRootElement(), Xml.CS, "name")), state);
        }
        mContentGroups = Xml.parse(bytes(pData.resolve("content-groups.xml")));
        mLicences = read(pData.resolve("third-party-licenses.html"));
        loadContent(pData);
        for (Path file : list(pData.resolve("pools"))) {
            String id = StringUtils.substringBeforeLast(file.getFileName().toString(), ".");
            insert(id, 0, uriList(read(file)));
        }
        loadTags(Xml.parse(bytes(pData.resolve("tags.xml"))).getRootElement());
        for (Path file : list(pData.resolve("roaming"))) {
            mSystemRoaming.put(StringUtils.substringBeforeLast(file.getFileName().toString(), "."), read(file));
        }
        for (Path file : list(pData.resolve("editors"))) {
            mEditors.put(file.getFileName().toString(), read(file));
        }
        for (Path dir : list(pData.resolve("extensions"))) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (Path file : list(dir)) {
                files.put(file.getFileName().toString(), bytes(file));
            }
            mExtensions.put(dir.getFileName().toString(), files);
        }
        for (Path file : list(pData.resolve("dictionaries"))) {
            mDictionaries.put(file.getFileName().toString(), bytes(file));
        }
    }

    private String read(Path pFile) throws IOException {
        return Files.readString(pFile, StandardCharsets.UTF_8).replace("${base}", mBase);
    }

    private byte[] bytes(Path pFile) throws IOException {
        return read(pFile).getBytes(StandardCharsets.UTF_8);
    }

    private static List<Path> list(Path pDir) throws IOException {
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(pDir)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pDir)) {
                stream.forEach(files::add);
            }
        }
        files.sort(null);
        return files;
    }

    private Model loadModel(Document pDoc) {
        Model model = new Model();
        Element schema = Xml.child(pDoc.getRootElement(), VDF, "schema");
        model.mDoc = pDoc;
        model.mType = schema.getAttributeValue("name");
        model.mLabel = schema.getAttributeValue("label");
        model.mUri = mBase + "drasatia/model/" + model.mType;
        for (Element link : Xml.children(schema, ATOM, "link")) {
            if ("publication".equals(link.getAttributeValue("rel"))) {
                model.mPublication = link;
            }
        }
        collectFields(model, schema);
        return model;
    }

    /** Top-level fields: definitions directly in the schema or in its groups and sets. */
    private static void collectFields(Model pModel, Element pParent) {
        for (int i = 0; i < pParent.getChildElements().size(); i++) {
            Element def = pParent.getChildElements().get(i);
            if (!VDF.equals(def.getNamespaceURI())) {
                continue;
            }
            switch (def.getLocalName()) {
                case "group", "set" -> collectFields(pModel, def);
                case "fielddef", "listdef", "mapdef" -> {
                    String name = def.getAttributeValue("name");
                    pModel.mFields.add(name);
                    if ("true".equals(def.getAttributeValue("title"))) {
                        pModel.mTitleField = name;
                    }
                    if ("true".equals(def.getAttributeValue("summary"))) {
                        pModel.mSummaryField = name;
                    }
                    if ("true".equals(def.getAttributeValue("binary"))) {
                        pModel.mBinaryField = name;
                        pModel.mAccepts.addAll(Arrays.asList(StringUtils.split(def.getAttributeValue("allowed-types"))));
                    }
                    for (Element state : Xml.children(def, VDF, "state")) {
                        pModel.mStates.add(StringUtils.substringAfterLast(state.getAttributeValue("href"), "/"));
                    }
                }
                default -> {
                }
            }
        }
    }

    private void loadContent(Path pData) throws IOException {
        List<Element> entries = Xml.children(Xml.parse(bytes(pData.resolve("content.xml"))).getRootElement(), ATOM, "entry");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (int i = 0; i < entries.size(); i++) {
            Element entry = entries.get(i);
            Item item = new Item();
            item.mId = StringUtils.substringAfterLast(Xml.text(Xml.child(entry, ATOM, "id")), "/");
            Element payload = payloadOf(entry);
            item.mType = typeOf(payload);
            item.mCreated = now.minus(entries.size() - i, ChronoUnit.HOURS);
            item.mCreatedBy = "admin";
            for (Element link : Xml.children(entry, ATOM, "link")) {
                if ("edit-media".equals(link.getAttributeValue("rel"))) {
                    item.mFileName = link.getAttributeValue("title");
                    item.mMime = link.getAttributeValue("type");
                    item.mBinary = Files.readAllBytes(pData.resolve("binaries").resolve(link.getAttributeValue("href")));
                }
            }
            write(item, payload, "admin", item.mCreated);
            mItems.put(item.mId, item);
        }
    }

    private void loadTags(Element pFeed) {
        for (Element entry : Xml.children(pFeed, ATOM, "entry")) {
            String id = Xml.text(Xml.child(entry, ATOM, "id"));
            String top = null, parent = null;
            for (Element link : Xml.children(entry, ATOM, "link")) {
                String key = StringUtils.substringAfterLast(link.getAttributeValue("href"), "/");
                if ((Xml.REL + "top").equals(link.getAttributeValue("rel"))) {
                    top = key;
                }
                else if ((Xml.REL + "parent").equals(link.getAttributeValue("rel"))) {
                    parent = key;
                }
            }
            if (top == null) {
                Scheme scheme = new Scheme();
                scheme.mId = id;
                scheme.mKey = StringUtils.substringAfterLast(id, ":");
                scheme.mTitle = Xml.text(Xml.child(entry, ATOM, "title"));
                scheme.mDescription = Xml.text(Xml.child(entry, ATOM, "content"));
                mSchemes.put(scheme.mKey, scheme);
            }
            else {
                Tag tag = new Tag();
                tag.mTerm = termOf(id);
                tag.mScheme = top;
                tag.mParent = parent;
                tag.mTitle = Xml.text(Xml.child(entry, ATOM, "title"));
                readTagPayload(tag, payloadOf(entry));
                mTags.put(tag.mTerm, tag);
            }
        }
    }

    // ---------------------------------------------------------------- payload fields

    static Element payloadOf(Element pEntry) {
        return Xml.child(Xml.child(pEntry, ATOM, "content"), VDF, "payload");
    }

    String typeOf(Element pPayload) {
        String type = StringUtils.substringAfterLast(pPayload.getAttributeValue("model"), "/");
        if (!mModels.containsKey(type)) {
            throw new CmsServer.HttpError(400, "Unknown model: " + pPayload.getAttributeValue("model"));
        }
        return type;
    }

    static Element field(Element pPayload, String pName) {
        for (Element field : Xml.children(pPayload, VDF, "field")) {
            if (pName.equals(field.getAttributeValue("name"))) {
                return field;
            }
        }
        return null;
    }

    /** The text of a field's value; null when the field or its value is absent. */
    static String value(Element pPayload, String pName) {
        Element field = pPayload == null || pName == null ? null : field(pPayload, pName);
        return Xml.text(Xml.child(field, VDF, "value"));
    }

    /** The href of the link held by a link field. */
    static String linkHref(Element pPayload, String pName) {
        Element field = pPayload == null ? null : field(pPayload, pName);
        List<Element> links = Xml.descendants(field, ATOM, "link");
        return links.isEmpty() ? null : links.get(0).getAttributeValue("href");
    }

    static Element putField(Element pPayload, String pName) {
        Element old = field(pPayload, pName);
        Element field = Xml.attr(Xml.el(VDF, "field"), "name", pName);
        if (old == null) {
            pPayload.appendChild(field);
        }
        else {
            pPayload.replaceChild(old, field);
        }
        return field;
    }

    static void putValue(Element pPayload, String pName, Object pValue) {
        Element field = putField(pPayload, pName);
        if (pValue instanceof Element element) {
            Xml.add(field, VDF, "value", null).appendChild(element);
        }
        else if (pValue != null) {
            Xml.add(field, VDF, "value", pValue.toString());
        }
    }

    static void putList(Element pPayload, String pName, List<Element> pValues) {
        Element list = Xml.add(putField(pPayload, pName), VDF, "list", null);
        for (Element value : pValues) {
            Xml.add(list, VDF, "value", null).appendChild(value);
        }
    }

    static String termOf(String pTagId) {
        return StringUtils.substringAfter(StringUtils.removeStart(pTagId, "tag:"), ":");
    }

    static void readTagPayload(Tag pTag, Element pPayload) {
        pTag.mDescription = value(pPayload, "description");
        Element aliases = pPayload == null ? null : Xml.child(field(pPayload, "aliases"), VDF, "list");
        pTag.mAliases = new ArrayList<>();
        for (Element value : Xml.children(aliases, VDF, "value")) {
            pTag.mAliases.add(Xml.text(value));
        }
    }

    // ---------------------------------------------------------------- content

    Item item(String pId) {
        Item item = mItems.get(pId);
        if (item == null) {
            throw new CmsServer.HttpError(404, "No content item " + pId);
        }
        return item;
    }

    /** The item a content URI (absolute, or relative to the base) names, or null. */
    Item itemAt(String pUri) {
        if (pUri == null) {
            return null;
        }
        String uri = URI.create(mBase).resolve(pUri.trim()).toString();
        String prefix = mBase + "drasatia/content/";
        return uri.startsWith(prefix) ? mItems.get(uri.substring(prefix.length())) : null;
    }

    String contentUri(String pId) {
        return mBase + "drasatia/content/" + pId;
    }

    Model model(Item pItem) {
        return mModels.get(pItem.mType);
    }

    Item create(String pType, Element pPayload, String pUser) {
        Model model = mModels.get(pType);
        Item item = new Item();
        item.mId = String.valueOf(mNextId++);
        while (mItems.containsKey(item.mId)) {
            item.mId = String.valueOf(mNextId++);
        }
        item.mType = model.mType;
        item.mCreated = Instant.now();
        item.mCreatedBy = pUser;
        if (pPayload == null) {
            pPayload = Xml.attr(Xml.el(VDF, "payload"), "model", model.mUri);
        }
        else if (!model.mType.equals(typeOf(pPayload))) {
            throw new CmsServer.HttpError(400, "The payload is not of type " + model.mType);
        }
        write(item, pPayload, pUser, item.mCreated);
        mItems.put(item.mId, item);
        return item;
    }

    Item createFromBinary(String pType, byte[] pData, String pMime, String pFileName, String pUser) {
        Model model = mModels.get(pType);
        Element payload = Xml.attr(Xml.el(VDF, "payload"), "model", model.mUri);
        if (model.mTitleField != null) {
            putValue(payload, model.mTitleField, StringUtils.substringBeforeLast(pFileName, "."));
        }
        Item item = create(pType, payload, pUser);
        item.mBinary = pData;
        item.mMime = pMime;
        item.mFileName = pFileName;
        return item;
    }

    /** Stores a client's payload: computed fields dropped, state checked, publication filled in. */
    void write(Item pItem, Element pPayload, String pUser, Instant pWhen) {
        Model model = model(pItem);
        if (!model.mUri.equals(pPayload.getAttributeValue("model"))) {
            throw new CmsServer.HttpError(400, "Payload model is not " + model.mUri);
        }
        Element payload = pPayload.copy();
        for (int i = payload.getChildCount() - 1; i >= 0; i--) {
            if (payload.getChild(i) instanceof Text text && text.getValue().isBlank()) {
                payload.removeChild(i);
            }
        }
        String state = value(payload, STATE);
        for (Element field : Xml.children(payload, VDF, "field")) {
            String name = field.getAttributeValue("name");
            if (COMPUTED.contains(name) || name.equals(model.mBinaryField) || !model.mFields.contains(name)) {
                payload.removeChild(field);
            }
        }
        if (!model.mStates.isEmpty()) {
            if (StringUtils.isBlank(state)) {
                state = pItem.mState == null ? model.mStates.get(0) : pItem.mState;
            }
            if (!model.mStates.contains(state)) {
                throw new CmsServer.HttpError(400, "State " + state + " is not one of " + model.mStates);
            }
            pItem.mState = state;
        }
        if (model.mPublication != null && model.mFields.contains(PUBLICATION) && field(payload, PUBLICATION) == null) {
            putValue(payload, PUBLICATION, model.mPublication.copy());
        }
        if (PUBLISHED.equals(pItem.mState)) {
            if (pItem.mFirstPublished == null) {
                pItem.mFirstPublished = pWhen;
            }
            if (model.mFields.contains(PUBLISHED_DATE) && value(payload, PUBLISHED_DATE) == null) {
                putValue(payload, PUBLISHED_DATE, pWhen.toString());
            }
        }
        pItem.mPayload = payload;
        pItem.mEdited = pWhen;
        pItem.mEditedBy = pUser;
        if ((INBOX.equals(pItem.mType) || LIST.equals(pItem.mType)) && !mPools.containsKey(pItem.mId)) {
            mPools.put(pItem.mId, new Pool());
        }
    }

    void delete(Item pItem) {
        mItems.remove(pItem.mId);
        mPools.remove(pItem.mId);
        mLocks.remove(pItem.mId);
        for (Pool pool : mPools.values()) {
            if (pool.mHandles.removeIf(h -> h.mContentId.equals(pItem.mId))) {
                pool.mTombstones.put(pItem.mId, Instant.now());
                place(pool);
            }
        }
    }

    String title(Item pItem) {
        String title = value(pItem.mPayload, model(pItem).mTitleField);
        return title != null ? title : StringUtils.defaultString(pItem.mFileName);
    }

    /** The publication the service serves (the first one of the seed). */
    Item publication() {
        return mItems.values().stream().filter(i -> i.mType.equals(NAME_PREFIX + "publication")).findFirst().orElseThrow();
    }

    boolean isSection(Item pItem) {
        return SECTION.equals(pItem.mType);
    }

    /** Items of the type whose parent link points at the item. */
    List<Item> childrenOf(Item pParent, String pType) {
        List<Item> children = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (item.mType.equals(pType) && pParent == itemAt(linkHref(item.mPayload, PARENT))) {
                children.add(item);
            }
        }
        return children;
    }

    /** Root sections of a publication: sections without a parent section. */
    List<Item> rootSections(Item pPublication) {
        List<Item> roots = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (isSection(item) && itemAt(linkHref(item.mPayload, PARENT)) == null
                    && pPublication == itemAt(linkHref(item.mPayload, PUBLICATION))) {
                roots.add(item);
            }
        }
        return roots;
    }

    /**
     * The published front page among a section's index pages: the one activated last. A published page
     * saved without publishing ("frontpageDraft" with its activate date) stays the active one.
     */
    Item activeIndexPage(Item pSection) {
        Item active = null;
        Instant activeDate = null;
        Instant now = Instant.now();
        for (Item page : childrenOf(pSection, INDEX_PAGE)) {
            String type = value(page.mPayload, TYPE);
            Instant activate = instant(value(page.mPayload, ACTIVATE_DATE), Instant.MIN);
            if (("frontpage".equals(type) || "frontpageDraft".equals(type) && value(page.mPayload, ACTIVATE_DATE) != null)
                    && !activate.isAfter(now)
                    && instant(value(page.mPayload, EXPIRE_DATE), Instant.MAX).isAfter(now)
                    && (activeDate == null || !activate.isBefore(activeDate))) {
                active = page;
                activeDate = activate;
            }
        }
        return active;
    }

    private static Instant instant(String pValue, Instant pDefault) {
        try {
            return pValue == null ? pDefault : Instant.parse(pValue);
        }
        catch (RuntimeException e) {
            return pDefault;
        }
    }

    boolean isPublished(Item pItem) {
        return PUBLISHED.equals(pItem.mState);
    }

    /** Sections an item is placed in: its home section and the sections of its section map. */
    Set<Item> sectionsOf(Item pItem) {
        Set<Item> sections = new LinkedHashSet<>();
        for (String field : List.of(HOME_SECTION, NAME_PREFIX + "sections")) {
            for (Element link : Xml.descendants(field(pItem.mPayload, field), ATOM, "link")) {
                Item section = itemAt(link.getAttributeValue("href"));
                if (section != null) {
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    String text(Item pItem) {
        return (title(pItem) + " " + pItem.mPayload.getValue()).toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- search

    private static final Map<String, Function<Store, Comparator<Item>>> SORTS = Map.of(
            "date", s -> Comparator.comparing(i -> i.mEdited),
            "state", s -> Comparator.comparing(i -> StringUtils.defaultString(i.mState)),
            "home_section_name", s -> Comparator.comparing(s::homeSectionName),
            "title_string", s -> Comparator.comparing(i -> s.title(i).toLowerCase(Locale.ROOT)),
            "contenttype", s -> Comparator.comparing(i -> i.mType));

    String homeSectionName(Item pItem) {
        Item section = itemAt(linkHref(pItem.mPayload, HOME_SECTION));
        return section == null ? "" : title(section);
    }

    /** All items matching the query parameters of the search template, sorted. */
    List<Item> search(Map<String, String> pQuery) {
        List<String> words = Arrays.asList(StringUtils.split(StringUtils.defaultString(pQuery.get("q")).toLowerCase(Locale.ROOT)));
        List<String> types = csv(pQuery.get("types"));
        List<String> states = csv(pQuery.get("states"));
        String id = StringUtils.removeStartIgnoreCase(StringUtils.trimToNull(pQuery.get("id")), "id:");
        Item section = pQuery.get("section") == null ? null : itemAt(pQuery.get("section"));
        if (pQuery.get("section") != null && section == null) {
            return List.of();
        }
        if (pQuery.get("group") != null) {
            List<String> groupTypes = new ArrayList<>();
            for (Element group : Xml.children(mContentGroups.getRootElement(), Xml.CG, "content-group")) {
                if (pQuery.get("group").equals(group.getAttributeValue("name"))) {
                    Xml.children(group, Xml.CG, "content-type").forEach(t -> groupTypes.add(Xml.text(t)));
                }
            }
            types = types.isEmpty() ? groupTypes : new ArrayList<>(types);
            types.retainAll(groupTypes);
        }
        Instant[] editedRange = dateRange(pQuery.get("date"));
        Instant[] anyRange = dateRange(pQuery.get("alldates"));
        List<Item> hits = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (id != null) {
                if (item.mId.equals(id.trim())) {
                    hits.add(item);
                }
                continue;
            }
            String text = text(item);
            if (words.stream().allMatch(text::contains)
                    && (types.isEmpty() || types.contains(item.mType))
                    && (states.isEmpty() || states.contains(item.mState))
                    && (section == null || sectionsOf(item).contains(section))
                    && (editedRange == null || in(item.mEdited, editedRange))
                    && (anyRange == null || in(item.mEdited, anyRange) || in(item.mCreated, anyRange)
                            || (item.mFirstPublished != null && in(item.mFirstPublished, anyRange)))) {
                hits.add(item);
            }
        }
        Comparator<Item> order = SORTS.getOrDefault(StringUtils.defaultIfEmpty(pQuery.get("sort"), "date"), SORTS.get("date"))
                .apply(this);
        hits.sort("asc".equals(pQuery.get("order")) ? order : order.reversed());
        return hits;
    }

    static List<String> csv(String pValue) {
        return new ArrayList<>(Arrays.asList(StringUtils.split(StringUtils.defaultString(pValue), ", ")));
    }

    /** Date expressions: "-N" (the last N days), "YYYY-MM-DD" (that day) or "YYYY-MM-DD..YYYY-MM-DD". */
    static Instant[] dateRange(String pExpression) {
        String expression = StringUtils.trimToNull(pExpression);
        if (expression == null) {
            return null;
        }
        try {
            if (expression.startsWith("-")) {
                return new Instant[] { Instant.now().minus(Long.parseLong(expression.substring(1)), ChronoUnit.DAYS), Instant.MAX };
            }
            String[] days = expression.split("\\.\\.");
            return new Instant[] { LocalDate.parse(days[0]).atStartOfDay(ZoneOffset.UTC).toInstant(),
                    LocalDate.parse(days[days.length - 1]).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant() };
        }
        catch (RuntimeException e) {
            throw new CmsServer.HttpError(400, "Bad date expression: " + expression);
        }
    }

    private static boolean in(Instant pWhen, Instant[] pRange) {
        return !pWhen.isBefore(pRange[0]) && pWhen.isBefore(pRange[1]);
    }

    // ---------------------------------------------------------------- item lists

    Pool pool(String pId) {
        Pool pool = mPools.get(pId);
        if (pool == null) {
            throw new CmsServer.HttpError(404, "No item list " + pId);
        }
        return pool;
    }

    Handle handle(Pool pPool, int pN) {
        for (Handle handle : pPool.mHandles) {
            if (handle.mN == pN) {
                return handle;
            }
        }
        throw new CmsServer.HttpError(404, "No list item " + pN);
    }

    List<String> uriList(String pBody) {
        List<String> ids = new ArrayList<>();
        for (String line : pBody.split("\r?\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                Item item = itemAt(line);
                if (item == null) {
                    throw new CmsServer.HttpError(400, "Not a content URI: " + line);
                }
                ids.add(item.mId);
            }
        }
        return ids;
    }

    /** Inserts the items at the position (0 = head); an item already in the list moves. */
    List<Handle> insert(String pListId, int pPosition, List<String> pContentIds) {
        Pool pool = pool(pListId);
        List<Handle> added = new ArrayList<>();
        int position = pPosition;
        for (String id : pContentIds) {
            for (Handle old : new ArrayList<>(pool.mHandles)) {
                if (old.mContentId.equals(id)) {
                    if (pool.mHandles.indexOf(old) < position) {
                        position--;
                    }
                    pool.mHandles.remove(old);
                }
            }
            Handle handle = new Handle();
            handle.mN = pool.mNext++;
            handle.mContentId = id;
            pool.mHandles.add(Math.min(position++, pool.mHandles.size()), handle);
            pool.mTombstones.remove(id);
            added.add(handle);
        }
        place(pool);
        return added;
    }

    void remove(String pListId, Handle pHandle) {
        Pool pool = pool(pListId);
        pool.mHandles.remove(pHandle);
        pool.mTombstones.put(pHandle.mContentId, Instant.now());
        place(pool);
    }

    /**
     * Keeps pinned items at the position their priority gives (priority 1 = first); called after every
     * change of the pool, it notes the time of the change.
     */
    static void place(Pool pPool) {
        pPool.mChanged = Instant.now();
        List<Handle> pinned = new ArrayList<>();
        for (Handle handle : pPool.mHandles) {
            if (handle.mPinned) {
                pinned.add(handle);
            }
        }
        pPool.mHandles.removeAll(pinned);
        pinned.sort(Comparator.comparingInt(h -> h.mPriority));
        for (Handle handle : pinned) {
            pPool.mHandles.add(Math.min(Math.max(handle.mPriority - 1, 0), pPool.mHandles.size()), handle);
        }
    }

    List<Item> usage(Item pItem) {
        List<Item> lists = new ArrayList<>();
        for (Map.Entry<String, Pool> pool : mPools.entrySet()) {
            if (pool.getValue().mHandles.stream().anyMatch(h -> h.mContentId.equals(pItem.mId))) {
                lists.add(mItems.get(pool.getKey()));
            }
        }
        return lists;
    }

    // ---------------------------------------------------------------- locks

    List<Lock> locks(String pId) {
        return mLocks.computeIfAbsent(pId, k -> new ArrayList<>());
    }

    private static boolean isResourceLock(Lock pLock) {
        return pLock.mFragment == null || "FULL".equals(pLock.mFragment);
    }

    Lock lock(Item pItem, String pFragment, String pComment, String pUser) {
        Lock lock = new Lock();
        lock.mFragment = StringUtils.trimToNull(pFragment);
        for (Lock held : locks(pItem.mId)) {
            boolean sameFragment = isResourceLock(held) ? isResourceLock(lock) : held.mFragment.equals(lock.mFragment);
            if (sameFragment || (isResourceLock(held) || isResourceLock(lock)) && !held.mOwner.equals(pUser)) {
                throw new CmsServer.HttpError(409, "Locked by " + held.mOwner);
            }
        }
        lock.mN = mNextLock++;
        lock.mSecret = UUID.randomUUID().toString();
        lock.mComment = pComment;
        lock.mOwner = pUser;
        lock.mCreated = Instant.now();
        locks(pItem.mId).add(lock);
        return lock;
    }

    // ---------------------------------------------------------------- tags

    Tag tag(String pTerm) {
        Tag tag = mTags.get(pTerm);
        if (tag == null) {
            throw new CmsServer.HttpError(404, "No tag " + pTerm);
        }
        return tag;
    }

    Scheme scheme(String pKey) {
        Scheme scheme = mSchemes.get(pKey);
        if (scheme == null) {
            throw new CmsServer.HttpError(404, "No tag structure " + pKey);
        }
        return scheme;
    }

    List<Tag> tagChildren(String pScheme, String pParent) {
        List<Tag> children = new ArrayList<>();
        for (Tag tag : mTags.values()) {
            if (tag.mScheme.equals(pScheme) && StringUtils.equals(tag.mParent, pParent)) {
                children.add(tag);
            }
        }
        return children;
    }

    Tag createTag(String pScheme, String pParent, String pTitle) {
        if (StringUtils.isBlank(pTitle)) {
            throw new CmsServer.HttpError(400, "A tag needs a title");
        }
        String base = StringUtils.defaultIfEmpty(pTitle.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"), "tag");
        String term = base;
        for (int i = 2; mTags.containsKey(term) || mSchemes.containsKey(term); i++) {
            term = base + "-" + i;
        }
        Tag tag = new Tag();
        tag.mTerm = term;
        tag.mScheme = pScheme;
        tag.mParent = pParent;
        tag.mTitle = pTitle.trim();
        mTags.put(term, tag);
        return tag;
    }

    void moveTag(Tag pTag, String pScheme, String pParent) {
        if (!pTag.mScheme.equals(pScheme)) {
            throw new CmsServer.HttpError(409, "A tag cannot move to another tag structure");
        }
        for (String ancestor = pParent; ancestor != null; ancestor = tag(ancestor).mParent) {
            if (ancestor.equals(pTag.mTerm)) {
                throw new CmsServer.HttpError(409, "A tag cannot move below itself");
            }
        }
        pTag.mParent = pParent;
    }

    void deleteTag(Tag pTag) {
        for (Tag child : tagChildren(pTag.mScheme, pTag.mTerm)) {
            deleteTag(child);
        }
        mTags.remove(pTag.mTerm);
    }

    /** Merges the tags into the target: children move, titles become aliases, content is retagged. */
    void mergeTags(List<Tag> pTags, Tag pInto) {
        for (Tag tag : pTags) {
            if (tag == pInto) {
                continue;
            }
            for (Tag child : tagChildren(tag.mScheme, tag.mTerm)) {
                child.mParent = pInto.mTerm;
            }
            for (String alias : concat(tag.mTitle, tag.mAliases)) {
                if (!pInto.mAliases.contains(alias) && !alias.equals(pInto.mTitle)) {
                    pInto.mAliases.add(alias);
                }
            }
            for (Item item : mItems.values()) {
                List<Element> categories = Xml.descendants(item.mPayload, ATOM, "category");
                boolean tagged = categories.stream().anyMatch(c -> pInto.mTerm.equals(c.getAttributeValue("term")));
                for (Element category : categories) {
                    if (tag.mTerm.equals(category.getAttributeValue("term")) && tagged) {
                        category.getParent().detach();
                    }
                    else if (tag.mTerm.equals(category.getAttributeValue("term"))) {
                        category.addAttribute(new Attribute("term", pInto.mTerm));
                        category.addAttribute(new Attribute("label", pInto.mTitle));
                        tagged = true;
                    }
                }
            }
            mTags.remove(tag.mTerm);
        }
    }

    private static List<String> concat(String pFirst, List<String> pRest) {
        List<String> all = new ArrayList<>();
        all.add(pFirst);
        all.addAll(pRest);
        return all;
    }

    List<Tag> searchTags(String pText, List<String> pSchemeIds) {
        String text = StringUtils.defaultString(pText).trim().toLowerCase(Locale.ROOT);
        List<Tag> hits = new ArrayList<>();
        for (Tag tag : mTags.values()) {
            boolean matches = concat(tag.mTitle, tag.mAliases).stream().anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(text));
            if (matches && (pSchemeIds.isEmpty() || pSchemeIds.contains(mSchemes.get(tag.mScheme).mId))) {
                hits.add(tag);
            }
        }
        return hits;
    }

    // ---------------------------------------------------------------- users

    User user(String pName) {
        return mUsers.get(pName);
    }

    String token(String pUser) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, pUser);
        return token;
    }

    static String json(Map<String, ?> pMap) {
        return new JSONObject(pMap).toString();
    }

    static void checkJsonObject(String pBody) {
        try {
            new JSONObject(pBody);
        }
        catch (JSONException e) {
            throw new CmsServer.HttpError(400, "Not a JSON object: " + e.getMessage());
        }
    }
}
