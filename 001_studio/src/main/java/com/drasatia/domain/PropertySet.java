/*
 * A labelled, described subset of a group's property descriptors, fixed once built.
 */
package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A labelled set of some of the property descriptors of a group (a fieldset).
 */
public class PropertySet {

    private final String mLabel;
    private final String mDescription;
    private final List<PropertyDescriptor> mPropertyDescriptors;

    public PropertySet(String pLabel, String pDescription, List<PropertyDescriptor> pPropertyDescriptors) {
        mLabel = pLabel;
        mDescription = pDescription;
        // The list is copied and wrapped, so it cannot change later; a null list throws
        // NullPointerException.
        mPropertyDescriptors = Collections.unmodifiableList(new ArrayList<PropertyDescriptor>(pPropertyDescriptors));
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return mPropertyDescriptors;
    }
}
