package com.drasatia.studio.core.box.search;

import com.drasatia.model.search.Query;
import com.drasatia.studio.box.BoxPluginConfiguration;
import com.thoughtworks.xstream.XStream;

import java.io.Serializable;

/**
 * Configuration class for {@link SearchBoxPlugin}s. Each plugin is configured
 * with the following values:
 * <ul>
 *     <li>{@link #KEY_SEARCH_QUERY} The serialized search query.</li>
 *     <li>{@link #KEY_SEARCH_TITLE} The title for the {@link SearchBoxPlugin}.</li>
 * </ul>
 *
 */
class SearchBoxPluginConfiguration extends BoxPluginConfiguration {

    private static final XStream X_STREAM = createXStream();

    public static final String KEY_SEARCH_QUERY = "searchQuery";

    public static final String KEY_SEARCH_TITLE = "searchTitle";

    public SearchBoxPluginConfiguration() {
        super(new String[]{KEY_SEARCH_QUERY, KEY_SEARCH_TITLE});
    }

    private static XStream createXStream() {
        final XStream lXStream = new XStream();

        XStream.setupDefaultSecurity(lXStream);
        lXStream.allowTypesByWildcard(new String[]{"com.drasatia.**"});

        return lXStream;
    }

    /**
     * Accepts all.
     */
    public boolean validate(final String pKey,
                            final Serializable pValue) {
        return true;
    }

    /**
     * @return The {@link #KEY_SEARCH_QUERY}, deserialized.
     */
    Query getQuery() {
        final String lQuery = (String)get(KEY_SEARCH_QUERY);

        if (lQuery == null) {
            return null;
        } else {
            return ((Query)X_STREAM.fromXML(lQuery));
        }
    }

    /**
     * Serializes the query and {@link #put(String, Serializable) adds} it into the
     * configuration.
     *
     * @param pQuery The pQuery to serialize and put into the configuration
     */
    void setQuery(final Query pQuery) {
        final String lNewQuery = X_STREAM.toXML(pQuery);

        put(KEY_SEARCH_QUERY, lNewQuery);
    }

}
