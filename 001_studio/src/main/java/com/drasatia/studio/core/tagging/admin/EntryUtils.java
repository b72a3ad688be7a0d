/*
 * Static helpers that read tag metadata out of Abdera Atom entries and feeds: links by relation,
 * ids, child counts, payload fields such as description and aliases, and the OpenSearch search
 * template. The tag model classes call them from their constructors. Link lookups go through
 * toURI, which turns a missing link into null and a malformed href into a RuntimeException. One
 * rule runs throughout: a node with no top relation link is a tag structure. canMove and the link
 * comparison helpers build on these values.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.abdera.vdf.Field;
import com.drasatia.abdera.vdf.Payload;
import com.drasatia.abdera.vdf.VList;
import com.drasatia.abdera.vdf.Value;
import com.drasatia.domain.MIMEType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;

public class EntryUtils {

    /**
     * Relation naming a tag's parent; findParentURI prefers it over the top relation.
     */
    public static final String PARENT_RELATION = "http://www.vizrt.com/types/relation/parent";
    /**
     * Relation read by getMergeUri.
     */
    public static final String MERGE_RELATION = "http://www.vizrt.com/types/relation/merge";

    /**
     * Namespace of the extension elements scanned by getSearchTemplate.
     */
    public static final String OPENSEARCH_NS = "http://a9.com/-/spec/opensearch/1.1/";

    /**
     * Media type an OpenSearch Url element must declare for its template to be returned.
     */
    public static final MIMEType ATOM = MIMEType.valueOf("application/atom+xml");

    /**
     * Get the {@link URI} associated to the link (if link is null, this method will return null).
     *
     * @return the uri or null
     */
    public static URI toURI(Link pLink) {
        if (pLink != null) {
            try {
                return pLink.getHref().toURI();
            } catch (URISyntaxException e) {
                throw new RuntimeException(String.format("invalid link URI: %s",
                                                         pLink.getHref().toString()),
                                           e);
            }
        }
        return null;
    }

    public static boolean isTagStructure(Entry pEntry) {
        // An entry with no top relation link is the root of a tag structure.
        return pEntry.getLink("http://www.vizrt.com/types/relation/top") == null;
    }

    public static boolean isTagStructure(Feed pFeed) {
        return pFeed.getLink("http://www.vizrt.com/types/relation/top") == null;
    }

    public static URI getTagStructureURI(Entry pEntry) {
        final Link tagStructureLink = pEntry.getLink("http://www.vizrt.com/types/relation/top");
        if (tagStructureLink != null) {
            return toURI(tagStructureLink);
        }
        //if this is a top level tag probably the top link doesn't exist and the top link is the self link otherwise
        return getSelfUri(pEntry);
    }

    public static URI getTagStructureURI(Feed pFeed) {
        final Link tagStructureLink = pFeed.getLink("http://www.vizrt.com/types/relation/top");
        if (tagStructureLink != null) {
            return toURI(tagStructureLink);
        }
        //if this is a top level tag probably the top link doesn't exist and the top link is the self link otherwise
        return getSelfUri(pFeed);
    }

    /**
     * Reads the thread count attribute on the down link. For example, a count of "3" gives 3. No
     * down link, a missing attribute or a non-numeric value each give 0, since parseInt throws
     * NumberFormatException on null too.
     */
    public static int getChildCount(Entry pEntry) {
        Link downLink = pEntry.getLink("down");
        if (downLink == null) {
            return 0;
        }
        try {
            return Integer.parseInt(downLink.getAttributeValue(
                    new QName("http://purl.org/syndication/thread/1.0",
                            "count",
                            "thr")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * For a feed, children are the entries it holds, not a count attribute.
     */
    public static int getChildCount(Feed pFeed) {
        return pFeed.getEntries().size();
    }

    /**
     * A malformed id is rethrown unchecked, so the object being built fails to construct.
     */
    public static URI getId(Entry pEntry) {
        try {
            return pEntry.getId().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static URI getId(Feed pRoot) {
        try {
            return pRoot.getId().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getDescription(Entry pEntry) {
        // A tag structure keeps its description as plain entry content. Other tags carry it in the
        // payload's description field, and null is returned when that field or its value is
        // absent.
        if (isTagStructure(pEntry)) {
            return pEntry.getContent();
        } else {
            Content content = pEntry.getContentElement();
            // Only content whose MIME type includes the payload type is cast to Payload; any other
            // content falls through to null.
            if (MIMEType.valueOf(content.getMimeType().toString()).
                    includes(AbderaUtils.PAYLOAD_MIMETYPE)) {
                Payload payload = (Payload) content.getValueElement();
                Field description = (Field) payload.getFieldsAsMap().get("description");
                if (description != null && description.getValue() != null) {
                    return description.getValue().getText();
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of each value in the payload's aliases list, in order, into a new
     * modifiable list. The list is empty when the content is not a payload or when the field or
     * list is absent.
     */
    public static List<String> getAliases(Entry pEntry) {
        List<String> aliases = new ArrayList<String>();
        Content content = pEntry.getContentElement();
        // A content element without a MIME type yields no aliases instead of being parsed.
        if (content.getMimeType() != null && MIMEType.valueOf(content.getMimeType().toString()).
                includes(AbderaUtils.PAYLOAD_MIMETYPE)) {
            Payload payload = (Payload) content.getValueElement();
            Field aliasesField = (Field) payload.getFieldsAsMap().get("aliases");
            if (aliasesField != null) {
                VList aliasesList = aliasesField.getList();
                if (aliasesList != null) {
                    for (Value value : aliasesList.getValues()) {
                        aliases.add(value.getText());
                    }
                }
            }
        }
        return aliases;
    }

    /**
     * The parent is the parent relation link when present, else the top relation link, else null.
     */
    static URI findParentURI(Feed pFeed) {
        if (pFeed.getLink(PARENT_RELATION) != null) {
            return toURI(pFeed.getLink(PARENT_RELATION));
        } else {
            return toURI(pFeed.getLink("http://www.vizrt.com/types/relation/top"));
        }
    }

    static URI findParentURI(Entry pEntry) {
        if (pEntry.getLink(PARENT_RELATION) != null) {
            return toURI(pEntry.getLink(PARENT_RELATION));
        } else {
            return toURI(pEntry.getLink("http://www.vizrt.com/types/relation/top"));
        }
    }

    /**
     * Wraps each entry in an AbderaTagEntry, keeping input order; a null entry throws
     * IllegalArgumentException in that constructor.
     */
    public static List<TagEntry> toTagEntries(List<Entry> pEntries) {
        List<TagEntry> result = new ArrayList<TagEntry>();
        for (Entry e : pEntries) {
            result.add(new AbderaTagEntry(e));
        }
        return result;
    }

    public static List<TagEntity> toTagEntity(List<Entry> pEntries) {
        List<TagEntity> result = new ArrayList<TagEntity>();
        for (Entry e : pEntries) {
            result.add(new AbderaTagEntity(e));
        }
        return result;
    }

    /**
     * A tag structure feed (no top link) points down to itself through its self link; any other
     * feed uses its down link, or null if it has none.
     */
    static URI getDownLink(Feed pFeed) {
        if (pFeed.getLink("http://www.vizrt.com/types/relation/top") == null) {
            return toURI(pFeed.getSelfLink());
        } else {
            return toURI(pFeed.getLink("down"));
        }
    }

    static URI getSelfUri(Entry pEntry) {
        return toURI(pEntry.getLink("self"));
    }

    static URI getMergeUri(Entry pEntry) {
        return toURI(pEntry.getLink(MERGE_RELATION));
    }

    public static URI getDownLink(Entry pEntry) {
        return toURI(pEntry.getLink("down"));
    }

    public static URI getSelfUri(Feed pRoot) {
        return toURI(pRoot.getLink("self"));
    }

    /**
     * A move is allowed only when both tags are given; the target is neither the tag itself nor
     * its current parent; the tag is not the target's direct parent; and both share a non-null tag
     * structure URI. Example: tag A in structure S, moved to B in S whose parent is not A, gives
     * true.
     */
    public static boolean canMove(TagEntity pTag, TagEntity pParent) {
        if (pTag == null || pParent == null) {
            return false;
        } else {
            //cant move tag to itself
            URI parentURI = pParent.getSelfURI();
            URI tagURI = pTag.getSelfURI();
            if (parentURI.equals(tagURI)) {
                return false;
            }
            //tag is already under this parent
            if (parentURI.equals(pTag.getParentURI())) {
                return false;
            }
            //cant move tag to its own child
            if (tagURI.equals(pParent.getParentURI())) {
                return false;
            }
            URI tagStructureURI = pTag.getTagStructureURI();
            URI parentTagStructureURI = pParent.getTagStructureURI();
            //cant move parent from tag structure to another tag structure
            return tagStructureURI != null && tagStructureURI.equals(parentTagStructureURI);
        }
    }

    /**
     * Returns the template of the first OpenSearch Url element that has an Atom type, rel "parent"
     * and a template attribute; returns null if no element qualifies.
     */
    public static String getSearchTemplate(ExtensibleElement pElement) {
        List<Element> openSearchElements = pElement.getExtensions(OPENSEARCH_NS);
        for (Element openSearchElement : openSearchElements) {
            if (openSearchElement.getQName().getLocalPart().equals("Url") && ATOM.
                    equals(MIMEType.valueOf(openSearchElement.getAttributeValue("type")), false)) {
                if ("parent".equals(openSearchElement.getAttributeValue("rel"))) {
                    String searchTemplate = openSearchElement.getAttributeValue("template");
                    if (searchTemplate != null) {
                        return searchTemplate;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isTagStructureEntry(Entry pEntry) {
        return pEntry != null && pEntry.getLink(
                "http://www.vizrt.com/types/relation/top") == null;
    }

    /**
     * Returns the down link for a tag structure entry, otherwise its top relation link; a null
     * entry gives null.
     */
    public static Link getTagStructureLink(Entry pEntry) {
        if (pEntry != null) {
            return pEntry.getLink("http://www.vizrt.com/types/relation/top") == null ? pEntry.
                    getLink("down") : pEntry.
                    getLink("http://www.vizrt.com/types/relation/top");
        }
        return null;
    }

    /**
     * True only when both links exist, the first has an href, and the two hrefs are equal.
     */
    public static boolean isSameTagStructure(Link pTagStructure, Link pParentTagStructure) {
        return pTagStructure != null && pParentTagStructure != null && pTagStructure.getHref() !=
                null && pTagStructure.getHref().equals(pParentTagStructure.getHref());
    }

    /**
     * A null structure link matches any entry. Otherwise the entry must exist and have a top
     * relation link whose href equals the given link's href, so a structure root (no top link)
     * never matches.
     */
    public static boolean entryHasSameTagStructure(Entry pOtherEntry, Link pTagStructure) {
        return pTagStructure == null || pOtherEntry != null && pOtherEntry.getLink(
                "http://www.vizrt.com/types/relation/top") != null && pTagStructure.getHref().
                equals(pOtherEntry.getLink("http://www.vizrt.com/types/relation/top").getHref());
    }
}
