/*
 * Holds a box's settings as a validated String-to-Serializable map with a set of keys declared at
 * construction. Mutating Map methods check values through the subclass's validate(String,
 * Serializable), recompute the overall valid flag, and notify ConfigurationChangeListeners when
 * contents differ. The valid flag and the refresh interval are reported as bean property changes
 * instead. entrySet and values are read-only views, so changes go through put, putAll, remove or
 * clear.
 */
package com.drasatia.studio.box;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.jdesktop.application.AbstractBean;

/**
 * Keeps information about a Box configuration. Can hold key/value pairs. Can work
 * together with various UIs that provide help to edit the configuration.
 * 
 */
public abstract class BoxPluginConfiguration extends AbstractBean implements Map<String, Serializable>, Serializable {
    public static final String PROPERTY_VALID = "valid";

    private static final String PROPERTY_REFRESH_INTERVAL = "refreshInterval";

    private final Map<String, Serializable> mConfiguration = new HashMap<String, Serializable>();

    /**
     * Keys declared at construction, kept in insertion order; validate() checks each of them, and
     * keySet exposes this set.
     */
    private final Set<String> mKeys = new LinkedHashSet<String>();

    /**
     * Cached result of validate(), updated only by revalidate, so setRefreshInterval leaves it as
     * it is.
     */
    private boolean mValid;

    private final EventListenerList mEventListeners = new EventListenerList();

    protected BoxPluginConfiguration(String... pKeys) {
        this(Arrays.asList(pKeys), null);
    }

    protected BoxPluginConfiguration(Collection<String> pKeys) {
        this(pKeys, null);
    }

    protected BoxPluginConfiguration(Collection<String> pKeys, Map<String, Serializable> pDefaultValues) {
        if (pKeys != null) {
            mKeys.addAll(pKeys);
        }

        if (pDefaultValues != null) {
            mConfiguration.putAll(pDefaultValues);
        }

        // This calls the subclass validate(String, Serializable) while this constructor runs,
        // before the subclass constructor body has set its own fields.
        mValid = validate();
    }

    /**
     * A declared key with no stored value is checked with null; stored keys that were never
     * declared are not checked here.
     */
    protected final boolean validate() {
        for (String key : mKeys) {
            if (!validate(key, get(key))) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean validate(String pKey, Serializable pValue);

    protected final void revalidate() {
        // The old flag is read as an argument before the assignment updates mValid, so listeners
        // get the previous and the new validity.
        firePropertyChange(PROPERTY_VALID, mValid, mValid = validate());
    }

    public final boolean isValid() {
        return mValid;
    }

    public int getRefreshInterval() {
        // Stays -1 when no interval is stored; a stored value must be an Integer for the cast.
        int interval = -1;
        Serializable value = mConfiguration.get(PROPERTY_REFRESH_INTERVAL);
        if (value != null) {
            interval = (Integer) value;
        }
        return interval;
    }

    public void setRefreshInterval(int pRefreshInterval) {
        Object old = mConfiguration.get(PROPERTY_REFRESH_INTERVAL);
        mConfiguration.put(PROPERTY_REFRESH_INTERVAL, pRefreshInterval);
        // Skips validation and revalidate, and fires a bean property change rather than a
        // configuration change event.
        firePropertyChange(PROPERTY_REFRESH_INTERVAL, old, pRefreshInterval);
    }

    public void clear() {
        // The copy is compared with the now empty map, so clearing an already empty configuration
        // notifies no ConfigurationChangeListener.
        Map<String, Serializable> old = new HashMap<String, Serializable>(mConfiguration);
        mConfiguration.clear();
        revalidate();
        fireConfigurationChange(old, mConfiguration);
    }

    public boolean containsKey(Object pKey) {
        return mConfiguration.containsKey(pKey);
    }

    public boolean containsValue(Object pValue) {
        return mConfiguration.containsValue(pValue);
    }

    public Set<Entry<String, Serializable>> entrySet() {
        return Collections.unmodifiableSet(mConfiguration.entrySet());
    }

    public Serializable get(Object pKey) {
        return mConfiguration.get(pKey);
    }

    public boolean isEmpty() {
        return mConfiguration.isEmpty();
    }

    public Set<String> keySet() {
        // Returns the declared keys, which may include keys with no stored value and omit stored
        // keys that were never declared.
        return Collections.unmodifiableSet(mKeys);
    }

    public Serializable put(String pKey, Serializable pValue) {
        // An invalid value throws before anything is stored; listeners are told only when the
        // value differs from the one it replaced, so putting "a" over "a" fires nothing.
        if (!validate(pKey, pValue)) {
            throw new IllegalArgumentException(String
                    .format("Invalid value (%s) for %s.", pValue, pKey));
        }

        Serializable old = mConfiguration.put(pKey, pValue);

        revalidate();

        fireConfigurationChange(old, pValue);

        return old;
    }

    public void putAll(Map<? extends String, ? extends Serializable> pMap) {

        for (Entry<? extends String, ? extends Serializable> entry : pMap.entrySet()) {
            // The refreshInterval key skips validation; every other entry must pass before any is
            // stored, so one bad entry leaves the map unchanged.
            if (!entry.getKey().equals(PROPERTY_REFRESH_INTERVAL) && !validate(entry.getKey(), entry.getValue())) {
                throw new IllegalArgumentException(String.format("Invalid value (%s) for %s.", entry.getValue(),
                        entry.getKey()));
            }
        }

        Map<String, Serializable> old = new HashMap<String, Serializable>(mConfiguration);
        mConfiguration.putAll(pMap);
        revalidate();
        fireConfigurationChange(old, mConfiguration);
    }

    public Serializable remove(Object pKey) {

        Serializable removed = mConfiguration.remove(pKey);

        revalidate();

        // Removing an absent key gives null and null, so nobody is notified, though validity is
        // still recomputed.
        fireConfigurationChange(removed, null);

        return removed;
    }

    public int size() {
        return mConfiguration.size();
    }

    public Collection<Serializable> values() {
        return Collections.unmodifiableCollection(mConfiguration.values());
    }

    @Override
    public String toString() {
        return mConfiguration.toString();
    }

    protected final void fireConfigurationChange(Object pOld, Object pNew) {
        // A null-to-value change or an unequal old value fires; value-to-null also fires because
        // equals(null) is false.
        if (pOld == null && pNew != null || pOld != null && !pOld.equals(pNew)) {
            ConfigurationChangedEvent event = new ConfigurationChangedEvent(this);
            for (ConfigurationChangeListener listener : mEventListeners
                    .getListeners(ConfigurationChangeListener.class)) {
                listener.configChanged(event);
            }
        }
    }

    public final void addConfigurationChangeListener(ConfigurationChangeListener pListener) {
        mEventListeners.add(ConfigurationChangeListener.class, pListener);
    }

    public final void removeConfigurationChangeListener(ConfigurationChangeListener pListener) {
        mEventListeners.remove(ConfigurationChangeListener.class, pListener);
    }

    public final ConfigurationChangeListener[] getConfigurationChangeListeners() {
        return mEventListeners.getListeners(ConfigurationChangeListener.class);
    }

    public interface ConfigurationChangeListener extends EventListener {
        void configChanged(ConfigurationChangedEvent pEvent);
    }

    public static class ConfigurationChangedEvent extends ActionEvent {
        public ConfigurationChangedEvent(BoxPluginConfiguration pConfiguration) {
            super(pConfiguration, -1, null);
        }

        public BoxPluginConfiguration getConfiguration() {
            return (BoxPluginConfiguration) getSource();
        }
    }
}
