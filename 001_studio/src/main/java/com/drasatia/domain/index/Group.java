package com.drasatia.domain.index;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A layout group of an index page: one area per area of its descriptor, a label and options. The
 * value of an index page is its root group.
 */
public class Group extends Element {

    private final GroupDescriptor mDescriptor;
    /**
     * One area per area descriptor, in the descriptor's order. The list is fixed once the group is
     * built.
     */
    private final List<Area> mAreas = new ArrayList<Area>();
    private final Map<String, String> mOptions;
    private String mLabel;
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    /**
     * Creates an empty group of the given layout.
     */
    public Group(GroupDescriptor pDescriptor) {
        mDescriptor = pDescriptor;
        mOptions = new LinkedHashMap<String, String>();
        for (AreaDescriptor areaDescriptor : pDescriptor.getAreaDescriptors()) {
            // Each new area has this group as its parent.
            mAreas.add(new Area(areaDescriptor, this));
        }
    }

    /**
     * Creates a deep copy of a group.
     */
    public Group(Group pGroup) {
        // The descriptor is shared as it is. Options and areas are copied, so edits to the copy
        // don't reach the original. The copy has no parent and no listeners.
        mDescriptor = pGroup.mDescriptor;
        mOptions = new LinkedHashMap<String, String>(pGroup.mOptions);
        mLabel = pGroup.mLabel;
        for (Area area : pGroup.mAreas) {
            mAreas.add(new Area(area, this));
        }
    }

    @Override
    public GroupDescriptor getDescriptor() {
        return mDescriptor;
    }

    public List<Area> getAreas() {
        return Collections.unmodifiableList(mAreas);
    }

    /**
     * Returns the first area with that name, or null when there is none.
     */
    public Area getArea(String pName) {
        for (Area area : mAreas) {
            if (area.getDescriptor().getName().equals(pName)) {
                return area;
            }
        }
        return null;
    }

    /**
     * Changes to this map fire no event.
     */
    public Map<String, String> getOptions() {
        return mOptions;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String pLabel) {
        String old = mLabel;
        mLabel = pLabel;
        // No event fires when the label is set to an equal non-null value.
        mChangeSupport.firePropertyChange("label", old, pLabel);
    }

    /**
     * @return whether the group has no label of its own (and is shown by what it holds).
     */
    public boolean isLabelDerived() {
        // A label of only whitespace counts as no label.
        return mLabel == null || mLabel.trim().isEmpty();
    }

    public void addPropertyChangeListener(String pName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pName, pListener);
    }

    public void removePropertyChangeListener(String pName, PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pName, pListener);
    }

    @Override
    Element copy() {
        return new Group(this);
    }

    @Override
    public String toString() {
        // A blank label that isn't null is still shown in quotes.
        return mDescriptor.getName() + (mLabel == null ? "" : " \"" + mLabel + "\"") + mAreas;
    }
}
