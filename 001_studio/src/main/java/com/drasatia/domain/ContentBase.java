/*
 * Keeps the property values of a content item or summary in a map keyed by property name, and
 * reports every set through a PropertyChangeSupport to listeners of the whole object or of one
 * name. Subclasses write values through setProperty. syncProperties together with copyValue lets
 * one item take over another's values without sharing lists, maps, nested summaries, groups,
 * schedules or tag relations.
 */
package com.drasatia.domain;

import com.drasatia.common.util.Observable;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.schedule.Schedule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The property values of a content item (or of its summary), by property name, as its content
 * descriptor describes them. Every change of a value is reported to the listeners of that
 * property.
 */
public abstract class ContentBase implements Observable {

    private final ContentDescriptor mDescriptor;
    /**
     * An absent name and a name set to null both read back as null.
     */
    private final Map<String, Object> mProperties = new HashMap<String, Object>();
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    protected ContentBase(ContentDescriptor pDescriptor) {
        mDescriptor = pDescriptor;
    }

    public ContentDescriptor getDescriptor() {
        return mDescriptor;
    }

    /**
     * Looks up by name only; the descriptor's value type is not checked.
     */
    public Object getProperty(PropertyDescriptor pPropertyDescriptor) {
        return getProperty(pPropertyDescriptor.getName());
    }

    public Object getProperty(String pName) {
        return mProperties.get(pName);
    }

    public void setProperty(PropertyDescriptor pPropertyDescriptor, Object pValue) {
        setProperty(pPropertyDescriptor.getName(), pValue);
    }

    public void setProperty(String pName, Object pValue) {
        Object old = mProperties.put(pName, pValue);
        // PropertyChangeSupport skips the event when old and new are equal and non-null. Setting
        // "x" over "x" notifies no one, while setting null over null still fires.
        mChangeSupport.firePropertyChange(pName, old, pValue);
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

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mChangeSupport.getPropertyChangeListeners();
    }

    protected void firePropertyChange(String pName, Object pOld, Object pNew) {
        mChangeSupport.firePropertyChange(pName, pOld, pNew);
    }

    /**
     * Takes over a copy of every property value of the other item, including its empty ones.
     */
    protected void syncProperties(ContentBase pOther) {
        // Names come from both items. A name only this item has gets copyValue(null), which is
        // null, so its value is cleared rather than kept. A name both items have appears twice in
        // the list and is set twice.
        List<String> names = new ArrayList<String>(mProperties.keySet());
        names.addAll(pOther.mProperties.keySet());
        for (String name : names) {
            setProperty(name, copyValue(pOther.mProperties.get(name)));
        }
    }

    /**
     * @return a copy of a property value that shares nothing that editing changes in place.
     */
    @SuppressWarnings("unchecked")
    protected static Object copyValue(Object pValue) {
        if (pValue instanceof ContentSummary) {
            return new ContentSummary((ContentSummary) pValue);
        }
        if (pValue instanceof Group) {
            return new Group((Group) pValue);
        }
        if (pValue instanceof Schedule) {
            return new Schedule((Schedule) pValue);
        }
        if (pValue instanceof TagRelation) {
            return new TagRelation((TagRelation) pValue);
        }
        // Any list becomes an ArrayList whose elements are each copied by this method, so a list
        // of summaries yields new summaries.
        if (pValue instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object element : (List<Object>) pValue) {
                copy.add(copyValue(element));
            }
            return copy;
        }
        // Properties is a Map, so this test must come before the Map case, which would otherwise
        // turn it into a plain LinkedHashMap.
        if (pValue instanceof Properties) {
            // Hashtable's clone is shallow: keys and values are shared, only the table is new.
            return ((Properties) pValue).clone();
        }
        if (pValue instanceof Map) {
            // Keys are kept as they are and only values are copied; the LinkedHashMap keeps the
            // source's iteration order.
            Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) pValue).entrySet()) {
                copy.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return copy;
        }
        // null and every other type, such as strings, dates, URIs and links, come back as the same
        // object.
        return pValue;
    }
}
