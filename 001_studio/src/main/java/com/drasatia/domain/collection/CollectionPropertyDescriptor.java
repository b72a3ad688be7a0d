package com.drasatia.domain.collection;

import com.drasatia.abdera.vdf.Select;
import com.drasatia.domain.PropertyDescriptor;

import java.net.URI;

/**
 * Describes a property whose value is picked among the entries of a feed: the feed's URI, the
 * part of the chosen entry that becomes the value and, for {@link Select#LINK}, the relation of
 * the link to take.
 */
public class CollectionPropertyDescriptor extends PropertyDescriptor {

    private final URI mSource;
    private final Select mSelect;
    private final String mLinkRelation;

    /**
     * No argument is checked; source, select and link relation are kept as given, null included.
     */
    public CollectionPropertyDescriptor(String pName, Class<?> pType, URI pSource, Select pSelect, String pLinkRelation) {
        super(pName, pType);
        mSource = pSource;
        mSelect = pSelect;
        // Kept even when the select is not LINK.
        mLinkRelation = pLinkRelation;
    }

    public URI getSource() {
        return mSource;
    }

    public Select getSelect() {
        return mSelect;
    }

    public String getLinkRelation() {
        return mLinkRelation;
    }
}
