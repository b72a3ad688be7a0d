package com.drasatia.domain.collection;

import java.net.URI;

/**
 * The value picked for a collection property: the entry it was taken from, the value and the
 * entry's title.
 */
public class CollectionValue {

    private final URI mOrigin;
    private final String mValue;
    private final String mTitle;

    /**
     * All three fields are fixed at construction; another pick needs a new value.
     */
    public CollectionValue(URI pOrigin, String pValue, String pTitle) {
        mOrigin = pOrigin;
        mValue = pValue;
        mTitle = pTitle;
    }

    public URI getOrigin() {
        return mOrigin;
    }

    public String getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }
}
