/*
 * Describes a group layout with final fields and an unmodifiable area list. Identity rests on the
 * name alone, so two descriptors with the same name but different areas count as equal;
 * AreaDescriptor.canContain relies on this when it matches a group's descriptor against its
 * allowed list.
 */
package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes a layout group of an index page: its areas and the options a group of it has. Group
 * descriptors are equal when their names are.
 */
public class GroupDescriptor implements ElementDescriptor {

    private final String mName;
    private final String mLabel;
    private final MapPropertyDescriptor mOptionsDescriptor;
    private final List<AreaDescriptor> mAreaDescriptors;

    public GroupDescriptor(String pName, String pLabel, MapPropertyDescriptor pOptionsDescriptor,
                           List<AreaDescriptor> pAreaDescriptors) {
        mName = pName;
        mLabel = pLabel;
        mOptionsDescriptor = pOptionsDescriptor;
        // Copied so that later changes to the caller's list don't alter the areas a new Group
        // builds from this descriptor.
        mAreaDescriptors = Collections.unmodifiableList(new ArrayList<AreaDescriptor>(pAreaDescriptors));
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public MapPropertyDescriptor getOptionsDescriptor() {
        return mOptionsDescriptor;
    }

    public List<AreaDescriptor> getAreaDescriptors() {
        return mAreaDescriptors;
    }

    @Override
    public boolean equals(Object pOther) {
        // mName must be non-null, or equals and hashCode throw NullPointerException.
        return pOther instanceof GroupDescriptor && mName.equals(((GroupDescriptor) pOther).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
