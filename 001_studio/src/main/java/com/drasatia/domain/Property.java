package com.drasatia.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value with options, as an element sits in an area of an index page: the element and the
 * options the area gives it.
 *
 * @param <T> the type of the value.
 */
public class Property<T> {

    private T mValue;
    private final Map<String, String> mOptions;

    public Property() {
        this(null);
    }

    public Property(T pValue) {
        this(pValue, null);
    }

    public Property(T pValue, Map<String, String> pOptions) {
        mValue = pValue;
        // Without options a fresh insertion-ordered map is made; a given map is kept, not copied,
        // so changes on either side show on both.
        mOptions = pOptions == null ? new LinkedHashMap<String, String>() : pOptions;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T pValue) {
        mValue = pValue;
    }

    public Map<String, String> getOptions() {
        return mOptions;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue) + mOptions;
    }
}
