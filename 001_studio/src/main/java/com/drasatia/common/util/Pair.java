/*
 * Built only through of. Equality and hash follow Map.Entry, so a Pair equals any entry with an
 * equal key and value.
 */
package com.drasatia.common.util;

import java.util.AbstractMap;

/**
 * Two values as an unmodifiable map entry.
 */
public final class Pair<A, B> extends AbstractMap.SimpleImmutableEntry<A, B> {

    private static final long serialVersionUID = 1L;

    private Pair(A pKey, B pValue) {
        super(pKey, pValue);
    }

    public static <A, B> Pair<A, B> of(A pKey, B pValue) {
        return new Pair<A, B>(pKey, pValue);
    }
}
