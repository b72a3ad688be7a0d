/*
 * Area keeps its elements as an unmodifiable snapshot that is never changed in place. Every edit
 * (add, addAll, remove, removeAll, clear) copies the snapshot, edits the copy and passes it to
 * setElements. setElements is the single point that swaps the list, fixes each element's parent
 * link and fires the change event, so there is one event per call.
 */
package com.drasatia.domain.index;

import com.drasatia.domain.Property;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An area of a group of an index page: an ordered list of elements with their options. Every
 * change of the list is reported as a change of the property {@code elements}, with the lists
 * before and after; an element added to the area has the area as its parent.
 */
public class Area implements Iterable<Property<Element>> {

    private static final String ELEMENTS = "elements";

    private final AreaDescriptor mDescriptor;
    private final Group mParent;
    private final Map<String, String> mOptions;
    /**
     * Starts as the shared empty list, so the first setElements reports a change from an empty
     * list; a list handed out earlier by getElements never changes afterwards.
     */
    private List<Property<Element>> mElements = Collections.emptyList();
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    public Area(AreaDescriptor pDescriptor, Group pParent) {
        mDescriptor = pDescriptor;
        mParent = pParent;
        mOptions = new LinkedHashMap<String, String>();
    }

    /**
     * Creates a deep copy of an area for the given group.
     */
    public Area(Area pArea, Group pParent) {
        mDescriptor = pArea.mDescriptor;
        mParent = pParent;
        mOptions = new LinkedHashMap<String, String>(pArea.mOptions);
        List<Property<Element>> elements = new ArrayList<Property<Element>>();
        for (Property<Element> property : pArea.mElements) {
            // Each element is copied through Element.copy and its options map is copied too, so
            // editing the new area leaves the source untouched; setElements then makes this area
            // the copies' parent.
            elements.add(new Property<Element>(property.getValue().copy(),
                                               new LinkedHashMap<String, String>(property.getOptions())));
        }
        setElements(elements);
    }

    public AreaDescriptor getDescriptor() {
        return mDescriptor;
    }

    public Group getParent() {
        return mParent;
    }

    public Map<String, String> getOptions() {
        return mOptions;
    }

    /**
     * @return the elements as they are now; later changes don't show in the list.
     */
    public List<Property<Element>> getElements() {
        return mElements;
    }

    public void setElements(List<Property<Element>> pElements) {
        List<Property<Element>> old = mElements;
        // Copying before wrapping keeps later changes to the caller's list from reaching the area.
        mElements = Collections.unmodifiableList(new ArrayList<Property<Element>>(pElements));
        for (Property<Element> property : old) {
            // A dropped element loses its parent only while it still points here; an element
            // already moved into another area keeps that new parent.
            if (!mElements.contains(property) && property.getValue().getParent() == this) {
                property.getValue().setParent(null);
            }
        }
        // An element taken from another area is reparented here, but that area's own list still
        // holds it.
        for (Property<Element> property : mElements) {
            property.getValue().setParent(this);
        }
        // PropertyChangeSupport fires nothing when the old and new lists are equal, meaning the
        // same elements in the same order, so removing an absent property sends no event.
        mChangeSupport.firePropertyChange(ELEMENTS, old, mElements);
    }

    public Property<Element> get(int pIndex) {
        return mElements.get(pIndex);
    }

    public int indexOf(Property<Element> pProperty) {
        return mElements.indexOf(pProperty);
    }

    public int size() {
        return mElements.size();
    }

    public boolean isEmpty() {
        return mElements.isEmpty();
    }

    public Iterator<Property<Element>> iterator() {
        return mElements.iterator();
    }

    public void add(Property<Element> pProperty) {
        // Appends at index size, going through addAll like every other insertion.
        add(mElements.size(), pProperty);
    }

    public void add(int pIndex, Property<Element> pProperty) {
        // Routed through addAll so that a single insertion also fires exactly one event.
        addAll(Collections.singletonList(pProperty), pIndex);
    }

    public void addAll(List<Property<Element>> pProperties, int pIndex) {
        List<Property<Element>> elements = new ArrayList<Property<Element>>(mElements);
        // pIndex must lie between 0 and size inclusive, or ArrayList throws
        // IndexOutOfBoundsException; duplicates are not rejected.
        elements.addAll(pIndex, pProperties);
        setElements(elements);
    }

    public void remove(Property<?> pProperty) {
        List<Property<Element>> elements = new ArrayList<Property<Element>>(mElements);
        // Only the first equal occurrence is removed.
        elements.remove(pProperty);
        setElements(elements);
    }

    public void removeAll(List<Property<Element>> pProperties) {
        List<Property<Element>> elements = new ArrayList<Property<Element>>(mElements);
        // Unlike remove, every occurrence of each given property is removed.
        elements.removeAll(pProperties);
        setElements(elements);
    }

    public void clear() {
        // Detaches every element that still has this area as its parent.
        setElements(Collections.<Property<Element>>emptyList());
    }

    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pListener);
    }

    public void addPropertyChangeListener(String pName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pName, pListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pListener);
    }

    public void removePropertyChangeListener(String pName, PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pName, pListener);
    }

    @Override
    public String toString() {
        // Prints the descriptor name directly followed by the list, e.g. a name and two elements
        // give name[e1, e2].
        return mDescriptor.getName() + mElements;
    }
}
