/*
 * Reads the fields of a content reference out of an OpenSearch result entry parsed by ROME,
 * leaving the rest of ContentReference to subclasses. Links are found by their rel value and the
 * first match is taken, extension values are JDOM elements found by namespace and local name among
 * the entry's foreign markup, and date texts are parsed as ISO 8601 with Joda-Time. Nothing is
 * cached: each getter reads the entry again, and a missing link or element gives null.
 */
package com.drasatia.domain;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndLink;
import com.sun.syndication.feed.synd.SyndPerson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A content reference read from an entry of an OpenSearch result feed. The entries of the CMS are
 * shaped like its Atom entries: links, authors, and the {@code metadata:content-type},
 * {@code dcterms:created}, {@code app:edited}, {@code metadata:last-edited-by} and
 * {@code app:control/vaext:state} elements.
 */
public abstract class OpenSearchSyndEntryReference implements ContentReference {

    /**
     * The first four are namespaces matched exactly against the namespace URI of foreign markup
     * elements; HOME_SECTION is a link relation, not a namespace.
     */
    private static final String METADATA = "http://xmlns.drasatia.com/2010/atom-metadata";
    private static final String APP = "http://www.w3.org/2007/app";
    private static final String DCTERMS = "http://purl.org/dc/terms/";
    private static final String VAEXT = "http://www.vizrt.com/atom-ext";
    private static final String HOME_SECTION = "http://www.vizrt.com/types/relation/home-section";

    private final SyndEntry mEntry;

    protected OpenSearchSyndEntryReference(SyndEntry pEntry) {
        mEntry = pEntry;
    }

    /**
     * @return whether the entry is a content item of the CMS (and not of another search provider).
     */
    public boolean isECEContent() {
        // Only entries carrying a content-type element in the metadata namespace count as content
        // items; results from other providers lack it.
        return getContentType() != null;
    }

    public String getURI() {
        return mEntry.getUri();
    }

    public String getViewURI() {
        return getHref("self");
    }

    public String getEditURI() {
        return getHref("edit");
    }

    public String getDisplayName() {
        return mEntry.getTitle();
    }

    public String getContentType() {
        Element element = getForeignElement(METADATA, "content-type");
        return element == null ? null : element.getTextTrim();
    }

    public String getState() {
        Element control = getForeignElement(APP, "control");
        // The state is a vaext child of app:control; a missing control or missing state element
        // both give null.
        Element state = control == null ? null : control.getChild("state", org.jdom.Namespace.getNamespace(VAEXT));
        if (state == null) {
            return null;
        }
        // Trimmed text wins, and when it is blank the name attribute is used, which may itself be
        // null; an empty state element with name="draft" yields "draft".
        return StringUtils.isNotBlank(state.getTextTrim()) ? state.getTextTrim() : state.getAttributeValue("name");
    }

    public String getByline() {
        List<String> names = new ArrayList<String>();
        // ROME hands back a raw list, hence the cast; two authors A and B give "A, B", and no
        // authors give an empty string.
        for (Object author : mEntry.getAuthors()) {
            names.add(((SyndPerson) author).getName());
        }
        return StringUtils.join(names, ", ");
    }

    public String getSummary() {
        SyndContent description = mEntry.getDescription();
        return description == null ? null : description.getValue();
    }

    public String getThumbnailURI() {
        return getHref("thumbnail");
    }

    public List<String> getThumbnailURIs() {
        List<String> result = new ArrayList<String>();
        // Uses the plural "thumbnails" relation and keeps every matching href in link order,
        // unlike getThumbnailURI, which takes only the first "thumbnail" link.
        for (SyndLink link : getLinks("thumbnails")) {
            result.add(link.getHref());
        }
        return result;
    }

    public String getOverlay() {
        return null;
    }

    public String getHomeSectionURI() {
        return getHref(HOME_SECTION);
    }

    public String getHomeSectionName() {
        List<SyndLink> links = getLinks(HOME_SECTION);
        return links.isEmpty() ? null : links.get(0).getTitle();
    }

    public String getLastEditedBy() {
        Element lastEditedBy = getForeignElement(METADATA, "last-edited-by");
        if (lastEditedBy == null) {
            return null;
        }
        // A child whose local name is "name", in any namespace, wins; otherwise the element's own
        // trimmed text is the editor.
        for (Object child : lastEditedBy.getChildren()) {
            if ("name".equals(((Element) child).getName())) {
                return ((Element) child).getTextTrim();
            }
        }
        return lastEditedBy.getTextTrim();
    }

    public Date getCreatedDate() {
        return getCreationDate();
    }

    public Date getCreationDate() {
        return getDate(getForeignElement(DCTERMS, "created"));
    }

    public Date getPublishedDate() {
        // The published date is the entry's Atom updated date, while the last-modified date comes
        // from app:edited.
        return mEntry.getUpdatedDate();
    }

    public Date getPublishDate() {
        return getPublishedDate();
    }

    public Date getUpdatedDate() {
        return getLastModifiedDate();
    }

    public Date getLastModifiedDate() {
        return getDate(getForeignElement(APP, "edited"));
    }

    public boolean isImage() {
        List<SyndLink> links = getLinks("edit-media");
        // Only the first edit-media link is checked; a link without a type counts as not an image.
        return !links.isEmpty() && links.get(0).getType() != null && links.get(0).getType().startsWith("image/");
    }

    private List<SyndLink> getLinks(String pRelation) {
        List<SyndLink> result = new ArrayList<SyndLink>();
        for (Object link : mEntry.getLinks()) {
            // The relation is compared with equals, so links without rel never match and the
            // argument must not be null.
            if (pRelation.equals(((SyndLink) link).getRel())) {
                result.add((SyndLink) link);
            }
        }
        return result;
    }

    private String getHref(String pRelation) {
        List<SyndLink> links = getLinks(pRelation);
        return links.isEmpty() ? null : links.get(0).getHref();
    }

    private Element getForeignElement(String pNamespace, String pName) {
        Object markup = mEntry.getForeignMarkup();
        // ROME keeps unknown extension elements as a list; only top-level elements are searched
        // and the first match is returned.
        if (markup instanceof List) {
            for (Object element : (List<?>) markup) {
                if (element instanceof Element && pName.equals(((Element) element).getName())
                    && pNamespace.equals(((Element) element).getNamespaceURI())) {
                    return (Element) element;
                }
            }
        }
        return null;
    }

    private static Date getDate(Element pElement) {
        // Joda's dateTimeParser accepts a date alone or a date with time and offset; text it
        // cannot parse makes it throw IllegalArgumentException.
        return pElement == null ? null : ISODateTimeFormat.dateTimeParser().parseDateTime(pElement.getTextTrim()).toDate();
    }
}
