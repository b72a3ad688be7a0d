package com.drasatia.client.search;

import java.util.Map;

/**
 * One URL template of an OpenSearch description, with the namespace prefixes its parameters may use.
 */
public class OpenSearchUrl {

    private final String mTemplate;
    private final Map<String, String> mPrefixes;

    /**
     * Maps namespace URI to prefix, the nearest declaration winning; the map is kept, not copied.
     */
    OpenSearchUrl(String pTemplate, Map<String, String> pPrefixesByNamespace) {
        mTemplate = pTemplate;
        mPrefixes = pPrefixesByNamespace;
    }

    public String getTemplate() {
        return mTemplate;
    }

    /**
     * @return the prefix bound to the namespace where the URL is, or null.
     */
    public String getNamespacePrefix(String pNamespaceURI) {
        // Also null for a namespace declared nowhere above the Url element.
        return mPrefixes.get(pNamespaceURI);
    }
}
