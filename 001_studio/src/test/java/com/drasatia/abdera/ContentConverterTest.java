/*
 * Tests the Atom converters against a CmsServer that is started once for the class. It covers
 * model documents turned into content descriptors, entries turned into content and back, an edited
 * item saved with PUT, a lock, and a change log. Every request goes through open, which fails the
 * test on any status of 300 or more, and parse, which returns the root element of the response.
 * The descriptors of all models the server lists are built before any test, and RESOLVER hands
 * them to each content conversion. Round trips are compared field by field through fields and
 * normalize, so namespace prefixes and attribute order do not count.
 */
package com.drasatia.abdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.abdera.dcterms.Created;
import com.drasatia.abdera.dcterms.DCTermsConstants;
import com.drasatia.abdera.deleted.DeletedEntry;
import com.drasatia.abdera.metadata.LastEditedBy;
import com.drasatia.abdera.metadata.MetadataConstants;
import com.drasatia.abdera.metadata.StateConverter;
import com.drasatia.abdera.vaext.State;
import com.drasatia.abdera.vdf.Model;
import com.drasatia.abdera.vdf.Payload;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.TagRelation;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.studio.core.RunningStudio;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import nu.xom.Builder;
import nu.xom.Node;
import nu.xom.ParsingException;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cmsstub.CmsServer;

public class ContentConverterTest {

    /**
     * A single converter is used by every test in the class.
     */
    private static final ContentConverter CONVERTER = new ContentConverter();
    /**
     * Filled by startServer before any test runs, keyed by each model URI as the server lists it;
     * RESOLVER answers null for a model that is not listed.
     */
    private static final Map<URI, ContentDescriptor> DESCRIPTORS = new HashMap<URI, ContentDescriptor>();
    private static final Function<URI, ContentDescriptor> RESOLVER = new Function<URI, ContentDescriptor>() {
        public ContentDescriptor apply(URI pModel) {
            return DESCRIPTORS.get(pModel);
        }
    };
    /**
     * Stopped in stopServer once all tests of the class are done.
     */
    private static CmsServer sServer;
    /**
     * Every relative path in the tests is resolved against this base, so a path given without a
     * leading slash keeps the base's own path.
     */
    private static URI sBase;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = CmsServer.start(0);
        sBase = sServer.getBaseURI();
        // The listing is split on whitespace; each string is used both as the map key and as the
        // path to fetch, and resolve in open leaves an absolute one as it is.
        for (String model : IOUtils.toString(open("GET", "drasatia/model", null), StandardCharsets.UTF_8).split("\\s+")) {
            DESCRIPTORS.put(URI.create(model), new ContentDescriptorConverter().toContentDescriptor(URI.create(model),
                                                                                                  (Model) parse("GET", model, null)));
        }
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void aModelDocumentBecomesTheDescriptorOfItsContentTypeAndBack() {
        ContentDescriptor story = DESCRIPTORS.get(sBase.resolve("drasatia/model/com.drasatia.article"));
        assertEquals("Story", story.getLabel());
        assertEquals("title", story.getTitleProperty().getName());
        assertEquals(sBase.resolve("drasatia/content/demo"), story.getPublication().getHref());
        // Property descriptors print with a suffix in parentheses; the regex drops each " (...)",
        // so only the names are compared.
        assertEquals("[title, lead]", story.getSummaryDescriptor().getPropertyDescriptors().toString().replaceAll(" \\([^)]*\\)", ""));
        assertEquals("Presentation", story.getPropertyGroup("COM.DRASATIA.DEFAULT").getPropertySets().get(0).getLabel());
        assertTrue(story.hasProperty(ContentDescriptorArchetypes.CONTENT_STATE));
        assertTrue(story.hasProperty(ContentDescriptorArchetypes.SECTIONS));
        assertEquals(State.class, story.getPropertyDescriptor("com.drasatia.state").getType());
        // The module is looked up by its namespace URI and local name, and its default attribute
        // must read left.
        assertEquals("left", story.getPropertyDescriptor("com.drasatia.text").getModule(
            URI.create("http://xmlns.drasatia.com/2008/interface-hints"), "inline").getAttributes().get("default"));
        assertTrue(story.getPropertyDescriptor("com.drasatia.text").getConstraints().get(0)
                   instanceof com.drasatia.domain.constraint.MaximumCharacterXHTMLConstraint);

        ContentDescriptor page = DESCRIPTORS.get(sBase.resolve("drasatia/model/com.drasatia.index-page"));
        // The index page's layout is the default value of its index-page property: a group
        // descriptor whose first area's first allowed element must be the one-column group.
        Object layout = page.getPropertyDescriptor(ContentDescriptorArchetypes.INDEX_PAGE_DESCRIPTOR.getName()).getDefaultValue();
        assertEquals("two-columns", ((com.drasatia.domain.index.GroupDescriptor) layout).getName());
        assertEquals("one-column", ((com.drasatia.domain.index.GroupDescriptor) layout).getAreaDescriptors().get(0)
            .getAllowedElements().get(0).getName());

        // For every descriptor, the model written from it is parsed again, converted back and
        // written out once more, and it must give the same text.
        for (ContentDescriptor descriptor : DESCRIPTORS.values()) {
            ContentDescriptorConverter converter = new ContentDescriptorConverter();
            String model = converter.toModel(descriptor).toString();
            assertEquals(model, converter.toModel(converter.toContentDescriptor(descriptor.getId(),
                (Model) Abdera.getInstance().getParser().parse(IOUtils.toInputStream(model, StandardCharsets.UTF_8)).getRoot()))
                .toString());
        }
    }

    @Test
    public void anEntryWithEveryKindOfFieldConvertsToContentAndBackUnchanged() throws Exception {
        // Extra fields are appended to the fetched story's payload, so the conversion also meets a
        // number, JSON text, an attachment link, a value with an origin, a schedule and a list of
        // inline relations with a nested payload.
        Entry story = (Entry) parse("GET", "drasatia/content/story-1", null);
        Payload payload = (Payload) story.getContentElement().getValueElement();
        Element extra = Abdera.getInstance().getParser().parse(IOUtils.toInputStream(
            "<p xmlns='http://www.vizrt.com/types' xmlns:a='http://www.w3.org/2005/Atom'>"
            + "<field name='rating'><value>4.5</value></field>"
            + "<field name='embed'><value>{\"autoplay\": true}</value></field>"
            + "<field name='attachment'><value><a:link href='" + sBase + "files/a.pdf' type='application/pdf'/></value></field>"
            + "<field name='desk'><value>News</value><origin href='" + sBase + "drasatia/content/news' title='News'/></field>"
            + "<field name='opening-hours'><value><schedule time-zone='Europe/Oslo'>"
            + "<recurrence type='WEEKLY' start-date='2024-01-01' end-date='2024-12-31' interval='2'>"
            + "<weekly days='MONDAY FRIDAY' start-time='09:00:00.000' end-time='17:00:00.000'/>"
            + "<exception type='NONE' date='2024-05-17' closed='true'/></recurrence></schedule></value></field>"
            + "<field name='com.drasatia.inline-relations'><list><value><a:link href='" + sBase + "drasatia/content/picture-1'/>"
            + "<a:link rel='edit-media' href='" + sBase + "drasatia/content/picture-1/binary/harbour.png' type='image/png'/>"
            + "<payload model='" + sBase + "drasatia/model/com.drasatia.picture'><field name='caption'><value>Dusk</value></field>"
            + "</payload></value></list></field></p>", StandardCharsets.UTF_8)).getRoot();
        // Each field is cloned, so the payload gets its own copy and the parsed extra document is
        // left as it was.
        for (Element field : extra.getElements()) {
            payload.addExtension((Element) field.clone());
        }

        Content content = CONVERTER.toContent(story, RESOLVER);
        // The rating text 4.5 must come back as the Double 4.5, not as a string.
        assertEquals(Double.valueOf(4.5), content.getProperty("rating"));
        assertTrue(content.getProperty(ContentDescriptorArchetypes.CREATE_DATE) instanceof Date);
        assertEquals(sBase.resolve("drasatia/state/published"), ((State) content.getProperty("com.drasatia.state")).getStateURI());
        assertEquals("politics", ((TagRelation) ((List<?>) content.getProperty(ContentDescriptorArchetypes.TAGS)).get(0)).getTerm());
        assertEquals("Harbour at dusk", ((ContentSummary) content.getProperty("image")).getProperty("title"));
        // Sections are a map from a publication URI to its list of links, and the first link under
        // the demo publication must carry the title News.
        assertEquals("News", ((Link) ((List<?>) ((Map<?, ?>) content.getProperty(ContentDescriptorArchetypes.SECTIONS))
            .get(sBase.resolve("drasatia/content/demo"))).get(0)).getTitle());
        // The interval written as the attribute text 2 must be read back as the number 2.
        assertEquals(2, ((Schedule) content.getProperty("opening-hours")).getRecurrences().get(0).getAttributeValue(
            com.drasatia.domain.schedule.RecurrenceAttribute.INTERVAL));
        assertTrue(((String) content.getProperty(ContentDescriptorArchetypes.TEXT)).startsWith("<p>Parliament agreed"));
        // The payload's fields, extras included, must equal those of the entry written back from
        // the content, compared as normalized text by field name.
        assertEquals(fields(payload), fields(CONVERTER.toEntry(content).getContentElement().getValueElement()));

        // A group with a style option and one live teaser is added at the first child of the first
        // child of the index-page value; the checks below expect the item at index 2 of the main
        // area to carry the style boxed.
        Entry page = (Entry) parse("GET", "drasatia/content/page-frontpage", null);
        Payload pagePayload = (Payload) page.getContentElement().getValueElement();
        ((ExtensibleElement) pagePayload.getFieldsAsMap().get(ContentDescriptorArchetypes.INDEX_PAGE.getName()).getValue()
            .getFirstChild().getFirstChild()).addExtension((Element) Abdera.getInstance().getParser().parse(IOUtils.toInputStream(
            "<group name='one-column' xmlns='http://www.vizrt.com/types' xmlns:a='http://www.w3.org/2005/Atom'>"
            + "<element-option name='style'>boxed</element-option><area name='main'><teaser live='true'>"
            + "<a:link href='" + sBase + "drasatia/content/story-2'/><a:link rel='thumbnail' href='" + sBase + "t.png'/>"
            + "<payload model='" + sBase + "drasatia/model/com.drasatia.article'/><option name='x'>y</option></teaser></area></group>",
            StandardCharsets.UTF_8)).getRoot().clone());
        Group group = (Group) CONVERTER.toContent(page, RESOLVER).getProperty(ContentDescriptorArchetypes.INDEX_PAGE);
        assertTrue(group.getArea("main").get(0).getValue() instanceof Teaser);
        assertTrue(group.getArea("main").get(1).getValue() instanceof ListTeaser);
        assertEquals("boxed", group.getArea("main").get(2).getOptions().get("style"));
        // The front page is converted again from its entry, which now holds the added group, and
        // must write back the same fields.
        assertEquals(fields(pagePayload), fields(CONVERTER.toEntry(CONVERTER.toContent(page, RESOLVER)).getContentElement().getValueElement()));
        // These entries must survive the round trip field for field without any extras.
        for (String item : new String[] { "page-news", "picture-1", "frontpage" }) {
            Entry entry = (Entry) parse("GET", "drasatia/content/" + item, null);
            assertEquals(fields(entry.getContentElement().getValueElement()),
                         fields(CONVERTER.toEntry(CONVERTER.toContent(entry, RESOLVER)).getContentElement().getValueElement()));
        }
        Content publication = CONVERTER.toContent((Entry) parse("GET", "drasatia/content/demo", null), RESOLVER);
        // The publication's features come back as Properties, and a round trip through toEntry
        // must yield an equal set.
        Properties features = (Properties) publication.getProperty(ContentDescriptorArchetypes.FEATURES);
        assertEquals("16:9", features.getProperty("studio.crop.wide"));
        assertEquals(features, CONVERTER.toContent(CONVERTER.toEntry(publication), RESOLVER).getProperty(ContentDescriptorArchetypes.FEATURES));
    }

    @Test
    public void theServiceTakesTheEntryOfAnEditedItemAndItsNewState() throws Exception {
        // Edits a story's title and state, saves it with PUT and converts the server's answer,
        // which must show the new title and the state's full URI.
        Content story = CONVERTER.toContent((Entry) parse("GET", "drasatia/content/story-3", null), RESOLVER);
        story.setProperty("title", "Parties publish their lists");
        // The state is given by name only; the saved content must report it as the state URI under
        // the server base.
        story.setProperty("com.drasatia.state", com.drasatia.abdera.vaext.VizAtomExtensionFactory.newState("published"));
        Content saved = CONVERTER.toContent((Entry) parse("PUT", "drasatia/content/story-3", CONVERTER.toEntry(story)), RESOLVER);
        assertEquals("Parties publish their lists", saved.getProperty("title"));
        assertEquals(sBase.resolve("drasatia/state/published"), ((State) saved.getProperty("com.drasatia.state")).getStateURI());
        // The related field is not touched by the edit, so it must write out the same before and
        // after the save.
        assertEquals(fields(CONVERTER.toEntry(story).getContentElement().getValueElement()).get("related"),
                     fields(CONVERTER.toEntry(saved).getContentElement().getValueElement()).get("related"));
    }

    @Test
    public void aLockRequestedThroughTheConverterIsReadBackAsTheLockFeedShowsIt() throws Exception {
        // A lock on the title fragment is posted to the story's locks feed and then read back from
        // the feed; both must share the public URI, and the listed lock also carries the fragment,
        // the description and the owner the server records.
        LockConverter converter = new LockConverter();
        com.drasatia.domain.lock.Lock requested = new com.drasatia.domain.lock.ResourceLock("title", "Lock created by: test");
        com.drasatia.domain.lock.Lock created = converter.toLock((Entry) parse("POST", "drasatia/content/story-2/locks",
                                                                               converter.toEntry(requested)));
        // Only the first entry of the feed is read, so the new lock must be listed first.
        Entry listed = ((org.apache.abdera.model.Feed) parse("GET", "drasatia/content/story-2/locks", null)).getEntries().get(0);
        com.drasatia.domain.lock.ResourceLock lock = (com.drasatia.domain.lock.ResourceLock) converter.toLock(listed);
        assertEquals(created.getPublicURI(), lock.getPublicURI());
        assertEquals("title", lock.getFragment());
        assertEquals("Lock created by: test", lock.getDescription());
        assertEquals("Jane Doe", lock.getOwnerName());
    }

    @Test
    public void theEntriesAndTombstonesOfAChangeLogReadAsTheirExtensions() throws Exception {
        // The response stream is closed at once, since only the status matters and open has
        // already checked it. The deletion is expected to leave a tombstone as the log's last
        // element, after the picture entry.
        open("DELETE", "drasatia/content/story-4", null).close();
        List<Element> changes = parse("GET", "drasatia/content/inbox-frontpage/changelog", null).getElements();
        Entry picture = (Entry) changes.get(changes.size() - 2);
        // The picture entry's extensions must read as the published state, a creation date and a
        // last editor.
        assertEquals("published", new StateConverter().toValue(picture));
        assertTrue(((Created) picture.getExtension(DCTermsConstants.CREATED)).getDate() != null);
        assertEquals("Site Administrator", ((LastEditedBy) picture.getExtension(MetadataConstants.LAST_EDITED_BY)).getName());
        assertEquals(sBase.resolve("drasatia/content/story-4").toString(),
                     ((DeletedEntry) changes.get(changes.size() - 1)).getAttributeValue("ref"));
    }

    /**
     * @return the fields of a payload by name, each written out with its namespaces and the order
     *         of its attributes left aside.
     */
    private static Map<String, String> fields(Element pPayload) throws ParsingException, IOException {
        // A TreeMap keys the fields by name, so two payloads compare equal whatever the order of
        // their fields; when a name repeats, only the last field of that name is kept.
        Map<String, String> fields = new TreeMap<String, String>();
        for (Element field : pPayload.getElements()) {
            // Each field's text is parsed again with XOM and no base URI, so normalize works on a
            // plain XOM tree.
            fields.put(field.getAttributeValue("name"), normalize(new Builder().build(field.toString(), null).getRootElement()));
        }
        return fields;
    }

    private static String normalize(Node pNode) {
        // Text and other non-element nodes count only by their trimmed value, so whitespace
        // between tags becomes empty.
        if (!(pNode instanceof nu.xom.Element)) {
            return pNode.getValue().trim();
        }
        nu.xom.Element element = (nu.xom.Element) pNode;
        // An element prints as {namespace}local, so the prefix in use does not matter: a:link and
        // link in the same namespace print alike.
        StringBuilder text = new StringBuilder("{" + element.getNamespaceURI() + "}" + element.getLocalName());
        // Attributes go into a sorted set as namespace, name, = and value, which makes their order
        // irrelevant; the set prints in brackets, e.g. [href=x, type=y].
        TreeSet<String> attributes = new TreeSet<String>();
        for (int i = 0; i < element.getAttributeCount(); i++) {
            attributes.add(element.getAttribute(i).getNamespaceURI() + element.getAttribute(i).getLocalName() + "="
                           + element.getAttribute(i).getValue());
        }
        text.append(attributes).append("(");
        // Children keep their order, each normalized in turn inside the parentheses.
        for (int i = 0; i < element.getChildCount(); i++) {
            text.append(normalize(element.getChild(i)));
        }
        return text.append(")").toString();
    }

    private static Element parse(String pMethod, String pPath, Element pBody) throws IOException {
        // Works for any response (an entry, a feed or a model) and returns its root for the caller
        // to cast.
        return Abdera.getInstance().getParser().parse(open(pMethod, pPath, pBody)).getRoot();
    }

    private static InputStream open(String pMethod, String pPath, Element pBody) throws IOException {
        // Every request goes as the same user with an Atom entry content type, and sends the
        // element's text as the body if there is one.
        HttpURLConnection connection = RunningStudio.request(sBase.resolve(pPath), pMethod, "jane",
                                                             "application/atom+xml; type=entry",
                                                             pBody == null ? null : pBody.toString());
        // Any status of 300 or more fails the test, so redirects count as failures; the message
        // gives the method, the path and the status.
        assertTrue(pMethod + " " + pPath + ": " + connection.getResponseCode(), connection.getResponseCode() < 300);
        return connection.getInputStream();
    }
}
