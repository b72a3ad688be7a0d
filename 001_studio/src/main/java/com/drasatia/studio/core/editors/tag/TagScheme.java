package com.drasatia.studio.core.editors.tag;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.net.URI;

import org.apache.abdera.model.Entry;

/**
 * Tag scheme abstraction.
 */
public final class TagScheme {

    /**
     * Id.
     */
    private final String mId;

    /**
     * URI.
     */
    private final URI mURI;

    /**
     * Can create.
     */
    private final boolean mCreate;

    /**
     * Atom entry.
     */
    private final Entry mEntry;

    /**
     * Create a new tag scheme.
     * @param pId scheme id.
     * @param pURI scheme URI.
     * @param pEntry a nonnull atom entry.
     */
    public TagScheme(String pId, URI pURI, boolean pCreate, Entry pEntry) {
        // No null checks are made; all fields are stored as given, and the object is immutable.
        mId = pId;
        mURI = pURI;
        mCreate = pCreate;
        mEntry = pEntry;
    }

    /**
     * Get scheme id.
     * @return scheme id.
     */
    public String getId() {
        return mId;
    }

    /**
     * Get scheme URI.
     * @return scheme URI.
     */
    public URI getURI() {
        return mURI;
    }

    /**
     * Can create?
     * @return {@code true} if creation is allowed.
     */
    public boolean canCreate() {
        return mCreate;
    }

    /**
     * Get Atom entry.
     * @return atom entry.
     */
    public Entry getEntry() {
        return mEntry;
    }

    /**
     * ID function.
     */
    public static final Function<TagScheme, String> FUNCTION_ID = new Function<TagScheme, String>() {

        @Override
        public String apply(TagScheme pTagScheme) {
            // The function helpers map a null scheme to null instead of throwing.
            return pTagScheme == null ? null : pTagScheme.getId();
        }
    };

    /**
     * URI function.
     */
    public static final Function<TagScheme, URI> FUNCTION_URI = new Function<TagScheme, URI>() {

        @Override
        public URI apply(TagScheme pTagScheme) {
            return pTagScheme == null ? null : pTagScheme.getURI();
        }
    };

    /**
     * URI string function.
     */
    public static final Function<TagScheme, String> FUNCTION_URI_STRING = new Function<TagScheme, String>() {

        @Override
        public String apply(TagScheme pTagScheme) {
            // A null scheme yields null, but a scheme whose URI is null throws
            // NullPointerException.
            return pTagScheme == null ? null : pTagScheme.getURI().toString();
        }
    };

    /**
     * Atom entry function.
     */
    public static final Function<TagScheme, Entry> FUNCTION_ENTRY = new Function<TagScheme, Entry>() {

        @Override
        public Entry apply(TagScheme pTagScheme) {
            return pTagScheme == null ? null : pTagScheme.getEntry();
        }
    };

    /**
     * Create predicate.
     */
    public static final Predicate<TagScheme> PREDICATE_CREATE = new Predicate<TagScheme>() {

        @Override
        public boolean apply(TagScheme pTagScheme) {
            // A null scheme counts as not creatable.
            return pTagScheme != null && pTagScheme.canCreate();
        }
    };

}
