/*
 * Observable model of a named image representation, backed by a JSON map. The map may hold an
 * "output" sub-map with width and height and a "crop" sub-map with x, y, width and height, while
 * label and description are kept in separate fields. Each setter fires a property change named
 * "outputWidth", "outputHeight", "crop", "label" or "description". Equality compares name and map,
 * while the hash uses the name alone, so label and description play no part in either.
 */
package com.drasatia.studio.core.editors.softcrop;

import com.drasatia.common.util.JSONMap;
import com.drasatia.common.util.Observable;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.Validate;

public final class Representation implements Observable {
        
    // IMPL NOTE: The name normally identifies the image representation uniquely within a given
    //publication
    private final String mName;
    private final JSONMap mMap;
    private String mLabel, mDescription;
    private final PropertyChangeSupport mChangeSupport;

    /**
     * Constructs a new representation.
     * 
     * @param pName the representation name, may not be null.
     * @param pValue a map holding the representation model.
     */
    public Representation(String pName, Map<String, Object> pValue) {
        Validate.notNull(pName, "Name may not be null");
        
        mChangeSupport = new PropertyChangeSupport(this);
        mMap = new JSONMap();
        mName = pName;
        if(pValue != null) {
            mMap.putAll(pValue);
        }
    }
    
    public String getName() {
        return mName;
    }
    
    /**
     * Returns null when the output map is missing or empty, when the key is absent, or when the
     * value is Integer.MAX_VALUE, which is treated as no limit. For example, an output of width
     * 2147483647 gives a null width, and a crop UI then gets no fixed aspect.
     */
    private Integer getOutputDimension(String pParamName) {
        final JSONMap size = mMap.getAsMap("output");
        Integer outDim = null;
        if(size != null && !size.isEmpty()) {
            Integer paramValue = size.getAsInteger(pParamName);
            if(paramValue != null && paramValue.intValue() != Integer.MAX_VALUE) {
                outDim = paramValue;
            }
        }
        return outDim;
    }
    
    public Integer getOutputWidth() {
        return getOutputDimension("width");
    }
    
    public Integer getOutputHeight() {
        return getOutputDimension("height");
    }
    
    /**
     * When there is no output map and the width is null, nothing is stored and no event fires.
     * Otherwise a new output map replaces the old one, so both keys are present afterwards and the
     * height carries over, possibly as null.
     */
    public void setOutputWidth(Integer pWidth) {
        JSONMap outputMap = mMap.getAsMap("output");
        if(outputMap == null) {
            if(pWidth == null) {
                return;
            }
            outputMap = new JSONMap();
        }
        final Integer oldWidth = outputMap.containsKey("width") ? outputMap.getAsInteger("width") : null;
        final JSONMap size = new JSONMap();
        size.put("width", pWidth);
        size.put("height", outputMap.getAsInteger("height"));
        mMap.put("output", size);
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
        firePropertyChange("outputWidth", oldWidth, pWidth);
    }

    /**
     * Mirrors setOutputWidth: a new output map carries over the current width and stores the new
     * height.
     */
    public void setOutputHeight(Integer pHeight) {
        JSONMap outputMap = mMap.getAsMap("output");
        if(outputMap == null) {
            if(pHeight == null) {
                return;
            }
            outputMap = new JSONMap();
        }
        final Integer oldHeight = outputMap.getAsInteger("height");
        final JSONMap size = new JSONMap();
        size.put("width", outputMap.getAsInteger("width"));
        size.put("height", pHeight);
        mMap.put("output", size);
        firePropertyChange("outputHeight", oldHeight, pHeight);
    }

    public Rectangle getCrop() {
        JSONMap crop = mMap.getAsMap("crop");
        // A rectangle is built only when width and height are both present; in that case x and y
        // are read as ints as well.
        if(crop != null && !crop.isEmpty() && crop.getAsInteger("width") != null && crop.getAsInteger("height") != null) {
            final Rectangle rectangle = new Rectangle();
            rectangle.setLocation(crop.getAsInteger("x").intValue(), crop.getAsInteger("y").intValue());
            rectangle.setSize(crop.getAsInteger("width").intValue(), crop.getAsInteger("height").intValue());
            return rectangle;
        }
        return null;
    }
    
    public void setCrop(Rectangle pCrop) {
        Rectangle oldCrop = getCrop();
        // A null crop stores an empty map, which getCrop reads back as null, so a cleared crop and
        // a crop never set look the same.
        JSONMap crop = new JSONMap();
        if(pCrop != null) {
            crop.put("x", pCrop.x);
            crop.put("y", pCrop.y);
            crop.put("width", pCrop.width);
            crop.put("height", pCrop.height);
        }
        mMap.put("crop", crop);
        // The old crop was read before the map entry was replaced, so listeners get the real
        // previous rectangle or null.
        firePropertyChange("crop", oldCrop, pCrop);
    }

    public void setLabel(String pLabel) {
        final String oldLabel = mLabel;
        mLabel = pLabel;
        firePropertyChange("label", oldLabel, pLabel);
    }
    
    public String getLabel() {
        return mLabel;
    }

    public void setDescription(final String pDescription) {
        final String oldDescription = mDescription;
        mDescription = pDescription;
        firePropertyChange("description", oldDescription, pDescription);
    }
    
    public String getDescription() {
        return mDescription;
    }

    /**
     * Provides an unmodifiable view of this representation.
     * 
     * @return an immutable view of this representation.
     */
    public Map<String, Object> asMap() {
        // This is a read-only view, not a copy, so later setter calls show through it.
        return Collections.unmodifiableMap(mMap);
    }
    
    /**
     * Syncs this representation's values with those specified by <code>pNewValues</code>.
     * 
     * @param pNewValues the new values.
     */
    public void sync(Representation pNewValues) {
        // Copies height, then width, then crop, and each step fires its own event. For example,
        // syncing from a representation with no output size still writes an output map holding
        // null for both keys when this one had an output map.
        setOutputHeight(pNewValues.getOutputHeight());
        setOutputWidth(pNewValues.getOutputWidth());
        setCrop(pNewValues.getCrop());
    }
   
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mChangeSupport.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mChangeSupport.getPropertyChangeListeners();
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        mChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        mChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return mChangeSupport.getPropertyChangeListeners(propertyName);
    }

    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        mChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public boolean equals(Object pOther) {
        if(pOther == this) {
            return true;
        }
        if(pOther == null) {
            return false;
        }
        // The class is final, so the exact class check accepts every Representation and nothing
        // else.
        if(pOther.getClass() == Representation.class) {
            Representation that = (Representation)pOther;
            // Two representations with the same name but different crops are unequal, yet they
            // share a hash code.
            return this.mName.equals(that.getName()) && this.mMap.equals(that.mMap);
        }
        
        return false;
    }
    
    @Override
    public String toString() {
        // Prints the simple class name and the representation name only, for example
        // "Representation{name: thumb}".
        return String.format("%s{name: %s}", getClass().getSimpleName(), mName);
    }
}
