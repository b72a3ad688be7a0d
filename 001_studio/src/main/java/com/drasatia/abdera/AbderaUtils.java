package com.drasatia.abdera;

import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;

import java.net.URI;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Text;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Atom helpers.
 */
public class AbderaUtils {

    /** The media type of a VDF payload, as the Atom content of an entry or as a document. */
    public static final MIMEType PAYLOAD_MIMETYPE = MIMEType.valueOf("application/vnd.vizrt.payload+xml");

    /** The alignment ({@code left}, {@code right}) a text construct asks to be shown with. */
    public static final QName UI_ALIGN = new QName("http://xmlns.drasatia.com/2008/interface-hints", "align", "ui");

    private AbderaUtils() {
    }

    /**
     * @return the title as plain text: the markup of an HTML or XHTML title left out, or
     *         {@code null} if the entry has no title.
     */
    public static String getPlainTextTitle(Entry pEntry) {
        Text title = pEntry.getTitleElement();
        if (title == null || title.getValue() == null) {
            return null;
        }
        if (title.getTextType() == Text.Type.TEXT) {
            return title.getValue();
        }
        // The tags are stripped before unescaping, so escaped markup stays as literal text and is
        // not removed. For example "&lt;b&gt;A &amp;amp; B" gives "<b>A &amp; B", and "<b>A &amp;
        // B</b>" gives "A & B".
        return StringEscapeUtils.unescapeHtml(title.getValue().replaceAll("<[^>]*>", ""));
    }

    public static URI toURI(IRI pIRI) {
        // Goes through the ASCII form because java.net.URI rejects the non-ASCII characters an IRI
        // may hold. A null IRI gives null.
        return pIRI == null ? null : URI.create(pIRI.toASCIIString());
    }

    /**
     * @return an entry whose id is the href and that links to it with the relation.
     */
    public static Entry createEntry(String pHref, String pRelation, String pTitle) {
        Entry entry = Abdera.getInstance().newEntry();
        entry.setId(pHref);
        entry.setTitle(pTitle);
        // The id and the link carry the same href, so the entry both is and points at the
        // resource.
        entry.addLink(pHref, pRelation);
        return entry;
    }

    /**
     * @return the link as an Atom link with the given relation.
     */
    public static org.apache.abdera.model.Link convertLink(Link pLink, String pRelation) {
        org.apache.abdera.model.Link link = Abdera.getInstance().getFactory().newLink();
        link.setHref(pLink.getHref().toString());
        link.setRel(pRelation);
        if (pLink.getMimeType() != null) {
            link.setMimeType(pLink.getMimeType());
        }
        // An empty title is left off, the same as a null one.
        if (StringUtils.isNotEmpty(pLink.getTitle())) {
            link.setTitle(pLink.getTitle());
        }
        return link;
    }
}
