/*
 * Remembers up to twenty tag links, each stored as a map of title, href string, MIME type and
 * relation list. `decode` rebuilds a `Link` from those four values.
 */
package com.drasatia.studio.core.usage;

import com.drasatia.domain.Link;
import com.drasatia.studio.core.ContentStudio;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentlyUsedTags extends AbstractRecentlyUsedItems<com.drasatia.domain.Link> {
    private static final String TITLE = "title";
    private static final String HREF = "href";
    private static final String MIME_TYPE = "mimeType";
    private static final String RELATION = "relation";

    public RecentlyUsedTags(ContentStudio pContentStudio) {
        super("tag", 20, pContentStudio);
    }

    @Override
    protected Object encode(com.drasatia.domain.Link pItem) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(TITLE, pItem.getTitle());
        // The href is converted with `toString`, so a link with a null href throws here.
        map.put(HREF, pItem.getHref().toString());
        map.put(MIME_TYPE, pItem.getMimeType());
        map.put(RELATION, pItem.getRelation());

        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected com.drasatia.domain.Link decode(Object pObject) {
        // Non-map values, including null, decode to null.
        if (!(pObject instanceof Map<?, ?>)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) pObject;

        String title = (String) map.get(TITLE);
        // `URI.create` throws on a missing or malformed href, so such a stored value fails the
        // whole task instead of yielding null.
        URI uri = URI.create((String) map.get(HREF));
        String mimeType = (String) map.get(MIME_TYPE);

        // The relation is read back in the list form in which the map was stored.
        List<String> relations = (List<String>) map.get(RELATION);

        return new com.drasatia.domain.Link(uri, relations, mimeType, title);
    }
}
