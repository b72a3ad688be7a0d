/*
 * A search term holding a content group and a list of publication names;
 * OpenSearchQueryURIGenerator puts the group's name into the template's group parameter.
 */
package com.drasatia.client.search;

import com.drasatia.domain.ContentGroup;
import com.drasatia.model.search.Term;

import java.util.List;

/**
 * The content group (of the publications named) the results belong to.
 */
public class ContentGroupTerm implements Term {

    private final ContentGroup mContentGroup;
    private final List<String> mPublications;

    public ContentGroupTerm(ContentGroup pContentGroup, List<String> pPublications) {
        mContentGroup = pContentGroup;
        mPublications = pPublications;
    }

    public ContentGroup getContentGroup() {
        return mContentGroup;
    }
}
