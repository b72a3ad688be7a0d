/*
 * Describes a property whose value is a Map whose fixed set of child descriptors gives the entries
 * it may hold, with an optional label and a read-only flag.
 */
package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Describes a structured property: a map from the names of its child properties to their values.
 */
public class MapPropertyDescriptor extends PropertyDescriptor {

    private final List<PropertyDescriptor> mChildPropertyDescriptors;

    public MapPropertyDescriptor(String pName, String pLabel, List<PropertyDescriptor> pChildPropertyDescriptors,
                                 boolean pReadOnly) {
        super(pName, Map.class);
        // A null label keeps the default the superclass set, which is the property's name.
        if (pLabel != null) {
            setLabel(pLabel);
        }
        setReadOnly(pReadOnly);
        // The child list is copied and wrapped, so it cannot change afterwards; a null list throws
        // NullPointerException here.
        mChildPropertyDescriptors = Collections.unmodifiableList(new ArrayList<PropertyDescriptor>(pChildPropertyDescriptors));
    }

    public List<PropertyDescriptor> getChildPropertyDescriptors() {
        return mChildPropertyDescriptors;
    }
}
