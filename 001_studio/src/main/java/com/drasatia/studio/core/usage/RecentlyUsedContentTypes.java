/*
 * Remembers up to five pairs of content type and publication URI, each stored as a map of two
 * strings. `decode` accepts that map form and also a bare content-type string, which it pairs with
 * the owner publication's href from the studio metadata. Anything it cannot read becomes null.
 */
package com.drasatia.studio.core.usage;

import com.drasatia.common.util.Pair;
import com.drasatia.studio.core.ContentStudio;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class RecentlyUsedContentTypes extends
        AbstractRecentlyUsedItems<Entry<String, URI>> {
    private static final String CONTENT_TYPE = "content-type";
    private static final String PUBLICATION_URI = "publicationURI";

    public RecentlyUsedContentTypes(ContentStudio pContentStudio) {
        this(CONTENT_TYPE, pContentStudio);
    }

    public RecentlyUsedContentTypes(String pKey, ContentStudio pContentStudio) {
        // The limit of 5 applies to every key this class is built with.
        super(pKey, 5, pContentStudio);
    }

    @Override
    protected Object encode(Entry<String, URI> pEntry) {
        if (pEntry == null) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        String contentType = pEntry.getKey();
        URI publicationURI = pEntry.getValue();

        if (StringUtils.isNotBlank(contentType)) {
            map.put(CONTENT_TYPE, contentType);
        }
        if (publicationURI != null) {
            map.put(PUBLICATION_URI, publicationURI.toString());
        }
        // Equal type and URI give equal maps, which lets the task find and remove an earlier copy
        // of the same pair.
        return Collections.unmodifiableMap(map);
    }

    @Override
    protected Entry<String, URI> decode(Object pObject) {
        if (pObject instanceof String) {
            String contentType = (String) pObject;
            if (StringUtils.isNotBlank(contentType)) {
                // A bare string has no stored publication, so the current owner publication is
                // used for it.
                return Pair.of(contentType, mContentStudio.getMetadata().getOwnerPublication().getHref());
            } else {
                return null;
            }
        } else if (pObject instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) pObject;
            String contentType = (String) map.get(CONTENT_TYPE);
            URI publicationURI = toURI((String) map.get(PUBLICATION_URI));

            // Both parts are required; a map missing either one, or holding an unparsable URI,
            // decodes to null.
            if (!StringUtils.isBlank(contentType) && publicationURI != null) {
                return Pair.of(contentType, publicationURI);
            }
            return null;
        }
        return null;
    }

    /**
     * Returns null for a blank string or for one that `URI` cannot parse, never throwing.
     */
    private URI toURI(String pURIString) {
        if (StringUtils.isBlank(pURIString)) {
            return null;
        }

        try {
            return new URI(pURIString);
        } catch (URISyntaxException ignore) {
            return null;
        }
    }
}
