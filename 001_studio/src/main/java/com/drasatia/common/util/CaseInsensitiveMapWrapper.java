package com.drasatia.common.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map whose keys are compared without regard to case.
 */
public class CaseInsensitiveMapWrapper<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMapWrapper() {
        // Keys that differ only in case share one entry; a later put keeps the first key's
        // spelling.
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * @param pMap the entries to copy.
     */
    public CaseInsensitiveMapWrapper(Map<String, V> pMap) {
        this();
        putAll(pMap);
    }
}
