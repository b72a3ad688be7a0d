// Stand-in for the CMS web service that Content Studio is the client of (the product's server cannot be had).
package cmsstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.ParsingException;
import nu.xom.Serializer;

/**
 * Stand-in for the CMS web service (part of {@link CmsServer}): namespaces and small XOM helpers
 * shared by the stand-in's documents.
 */
final class Xml {
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String APP = "http://www.w3.org/2007/app";
    static final String VDF = "http://www.vizrt.com/types";
    static final String VAEXT = "http://www.vizrt.com/atom-ext";
    static final String META = "http://xmlns.drasatia.com/2010/atom-metadata";
    static final String DCTERMS = "http://purl.org/dc/terms/";
    static final String AT = "http://purl.org/atompub/tombstones/1.0";
    static final String THR = "http://purl.org/syndication/thread/1.0";
    static final String OS = "http://a9.com/-/spec/opensearch/1.1/";
    static final String XHTML = "http://www.w3.org/1999/xhtml";
    static final String CS = "http://xmlns.drasatia.com/2013/content-state";
    static final String UI = "http://xmlns.drasatia.com/2008/interface-hints";
    /** The content-groups document has no namespace. */
    static final String CG = "";
    static final String REL = "http://www.vizrt.com/types/relation/";

    private static final Map<String, String> PREFIXES = Map.of(APP, "app", VDF, "vdf", VAEXT, "vaext",
            META, "metadata", DCTERMS, "dcterms", AT, "at", THR, "thr", OS, "opensearch");

    private Xml() {
    }

    /** An element in the namespace; Atom and XHTML elements get no prefix. */
    static Element el(String pNs, String pName) {
        String prefix = PREFIXES.get(pNs);
        return new Element(prefix == null ? pName : prefix + ":" + pName, pNs);
    }

    static Element add(Element pParent, String pNs, String pName, String pText) {
        Element element = el(pNs, pName);
        if (pText != null) {
            element.appendChild(pText);
        }
        pParent.appendChild(element);
        return element;
    }

    static Element add(Element pParent, String pName, String pText) {
        return add(pParent, ATOM, pName, pText);
    }

    static Element attr(Element pElement, String pName, String pValue) {
        if (pValue != null) {
            pElement.addAttribute(new Attribute(pName, pValue));
        }
        return pElement;
    }

    /** An atom:link (prefixed when it sits in a foreign document). */
    static Element link(String pRel, String pHref, String pType, String pTitle) {
        Element link = new Element("atom:link", ATOM);
        attr(link, "rel", pRel);
        attr(link, "href", pHref);
        attr(link, "type", pType);
        attr(link, "title", pTitle);
        return link;
    }

    static Element addLink(Element pParent, String pRel, String pHref, String pType, String pTitle) {
        Element link = link(pRel, pHref, pType, pTitle);
        link.setNamespacePrefix("");
        pParent.appendChild(link);
        return link;
    }

    static Element child(Element pParent, String pNs, String pName) {
        return pParent == null ? null : pParent.getFirstChildElement(pName, pNs);
    }

    static List<Element> children(Element pParent, String pNs, String pName) {
        List<Element> list = new ArrayList<>();
        if (pParent != null) {
            Elements elements = pParent.getChildElements(pName, pNs);
            for (int i = 0; i < elements.size(); i++) {
                list.add(elements.get(i));
            }
        }
        return list;
    }

    /** All descendant elements (and the element itself) with the name. */
    static List<Element> descendants(Element pRoot, String pNs, String pName) {
        List<Element> list = new ArrayList<>();
        if (pRoot != null) {
            if (pRoot.getLocalName().equals(pName) && pRoot.getNamespaceURI().equals(pNs)) {
                list.add(pRoot);
            }
            Elements elements = pRoot.getChildElements();
            for (int i = 0; i < elements.size(); i++) {
                list.addAll(descendants(elements.get(i), pNs, pName));
            }
        }
        return list;
    }

    static String text(Element pElement) {
        return pElement == null ? null : pElement.getValue().trim();
    }

    static Document parse(byte[] pBytes) throws IOException {
        try {
            return new Builder().build(new ByteArrayInputStream(pBytes));
        }
        catch (ParsingException e) {
            throw new IOException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    static byte[] bytes(Node pRoot) {
        Document document = pRoot instanceof Document ? (Document) pRoot : new Document((Element) pRoot.copy());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new Serializer(out, "UTF-8").write(document);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
