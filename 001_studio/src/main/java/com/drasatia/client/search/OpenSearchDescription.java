package com.drasatia.client.search;

import java.util.HashMap;
import java.util.Map;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParentNode;

/**
 * An OpenSearch description document: its URL templates by the media type of their results.
 */
public class OpenSearchDescription {

    static final String NAMESPACE = "http://a9.com/-/spec/opensearch/1.1/";

    private final Map<String, OpenSearchUrl> mUrls = new HashMap<String, OpenSearchUrl>();

    public OpenSearchDescription(Document pDocument) {
        Elements urls = pDocument.getRootElement().getChildElements("Url", NAMESPACE);
        // Walks backwards, so when two Url elements share a type, the first one is put last and
        // wins.
        for (int i = urls.size() - 1; i >= 0; i--) {
            Element url = urls.get(i);
            Map<String, String> prefixes = new HashMap<String, String>();
            // Collects the prefixes in scope, nearest element first; putIfAbsent keeps the nearest
            // prefix when an ancestor binds the same namespace again.
            for (ParentNode node = url; node instanceof Element; node = node.getParent()) {
                Element element = (Element) node;
                for (int j = 0; j < element.getNamespaceDeclarationCount(); j++) {
                    String prefix = element.getNamespacePrefix(j);
                    prefixes.putIfAbsent(element.getNamespaceURI(prefix), prefix);
                }
            }
            // A Url element without a type attribute is stored under the null key.
            mUrls.put(url.getAttributeValue("type"), new OpenSearchUrl(url.getAttributeValue("template"), prefixes));
        }
    }

    /**
     * @return the (first) URL whose results have the media type, or null.
     */
    public OpenSearchUrl getURI(String pMimeType) {
        return mUrls.get(pMimeType);
    }

    /**
     * @return the template of {@link #getURI(String)}, or null.
     */
    public String getURITemplate(String pMimeType) {
        OpenSearchUrl url = getURI(pMimeType);
        return url == null ? null : url.getTemplate();
    }
}
