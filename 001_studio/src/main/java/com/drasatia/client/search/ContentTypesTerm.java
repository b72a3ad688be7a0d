/*
 * A search term listing content types; OpenSearchQueryURIGenerator joins them with commas into the
 * template's types parameter.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import java.util.List;

/**
 * The content types the results may have.
 */
public class ContentTypesTerm implements Term {

    private final List<String> mContentTypes;

    public ContentTypesTerm(List<String> pContentTypes) {
        mContentTypes = pContentTypes;
    }

    public List<String> getContentTypes() {
        return mContentTypes;
    }
}
