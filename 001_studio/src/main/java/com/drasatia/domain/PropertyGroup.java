/*
 * Groups property descriptors under one name and label, as the tab of an editor, and may split
 * them further into labelled property sets. Both lists are copied at construction and cannot
 * change later. Nothing here checks that a set's descriptors belong to the group.
 */
package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group (an editor tab) of property descriptors, possibly split into property sets.
 */
public class PropertyGroup {

    private final String mName;
    private final String mLabel;
    private final List<PropertyDescriptor> mPropertyDescriptors;
    private final List<PropertySet> mPropertySets;

    public PropertyGroup(String pName, List<? extends PropertyDescriptor> pPropertyDescriptors) {
        // The name doubles as the label, and the group has no property sets.
        this(pName, pName, pPropertyDescriptors, Collections.<PropertySet>emptyList());
    }

    public PropertyGroup(String pName, String pLabel, List<? extends PropertyDescriptor> pPropertyDescriptors,
                         List<PropertySet> pPropertySets) {
        mName = pName;
        mLabel = pLabel;
        // Both lists are copied and wrapped, so later changes to the caller's lists do not show; a
        // null list throws NullPointerException.
        mPropertyDescriptors = Collections.unmodifiableList(new ArrayList<PropertyDescriptor>(pPropertyDescriptors));
        mPropertySets = Collections.unmodifiableList(new ArrayList<PropertySet>(pPropertySets));
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return mPropertyDescriptors;
    }

    public List<PropertySet> getPropertySets() {
        return mPropertySets;
    }
}
