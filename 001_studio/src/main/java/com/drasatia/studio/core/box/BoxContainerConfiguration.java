/*
 * Holds the studio's box plugins in two lists, the defaults and the user's configured set, and
 * saves and restores both through roaming-map tasks under one resource key. Restoring builds
 * plugins from stored maps by matching each entry's provider class name against the providers
 * found by ServiceLoader. Each list replacement first strips listeners from the current configured
 * boxes, then fires one "boxes" property change that carries both lists. Listeners therefore
 * always see default and configured boxes together.
 */
package com.drasatia.studio.core.box;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.BoxPlugin;
import com.drasatia.studio.box.BoxPluginConfiguration;
import com.drasatia.studio.box.spi.BoxPluginSpi;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.roaming.GetDefaultRoamingMapTask;
import com.drasatia.studio.core.roaming.RestoreRoamingMapTask;
import com.drasatia.studio.core.roaming.RoamingProfileException;
import com.drasatia.studio.core.roaming.SaveRoamingMapTask;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;

import org.jdesktop.application.AbstractBean;

public class BoxContainerConfiguration extends AbstractBean {

    public static final String PROPERTY_BOXES = "boxes";
    private static final String PROVIDER_CLASS_NAME = "providerClassName";
    private static final String PLUGIN_ID = "pluginName";
    /**
     * Used as the resource key by save, GetDefaultBoxesTask and RestoreStateTask alike, so all
     * three read and write the same roaming entry.
     */
    private static final String CONFIGURATION_RESOURCE = BoxContainerConfiguration.class
            .getName();

    /**
     * ServiceLoader caches the providers it has created, so later iterations here and in
     * getBoxPlugins reuse the same provider instances.
     */
    private final ServiceLoader<BoxPluginSpi> mBoxPluginProviders = ServiceLoader
            .load(BoxPluginSpi.class);
    /**
     * The user's configured boxes; only this list is written by save.
     */
    private final List<BoxPlugin> mBoxes = new ArrayList<BoxPlugin>();
    private final List<BoxPlugin> mDefaultBoxes = new ArrayList<BoxPlugin>();
    private final StudioContext mContext;

    public BoxContainerConfiguration(StudioContext pContext) {
        mContext = pContext;
    }

    public StudioContext getStudioContext() {
        return mContext;
    }

    /**
     * Returns a list of providers of {@link BoxPlugin}s.
     * 
     * @see {@link BoxPluginSpi}.
     */
    public List<BoxPluginSpi> getProviders() {
        // Copies the providers into a fresh list so callers get a read-only snapshot rather than
        // the loader itself.
        final List<BoxPluginSpi> providers = new ArrayList<BoxPluginSpi>();
        for (final BoxPluginSpi provider : mBoxPluginProviders) {
            providers.add(provider);
        }

        return Collections.unmodifiableList(providers);
    }

    public List<BoxPlugin> getBoxes() {
        return Collections.unmodifiableList(mBoxes);
    }

    public List<BoxPlugin> getDefaultBoxes() {
        return Collections.unmodifiableList(mDefaultBoxes);
    }

    void setDefaultBoxes(List<BoxPlugin> pNewBoxes) {
        // Only the currently configured boxes (mBoxes) are detached here, even though this method
        // replaces the defaults.
        unregisterListeners();

        final BoxEventMetaContainer oldBoxes = new BoxEventMetaContainer(mDefaultBoxes,
                mBoxes);

        mDefaultBoxes.clear();
        mDefaultBoxes.addAll(pNewBoxes);

        final BoxEventMetaContainer newBoxes = new BoxEventMetaContainer(mDefaultBoxes,
                mBoxes);

        // The two containers are distinct instances and do not override equals, so this event is
        // fired on every call.
        firePropertyChange(BoxContainerConfiguration.PROPERTY_BOXES, oldBoxes, newBoxes);
    }

    public void setBoxes(List<BoxPlugin> pNewBoxes) {
        // Listeners are removed before the list is replaced, so the outgoing plugins no longer
        // notify anyone once they leave mBoxes.
        unregisterListeners();

        final BoxEventMetaContainer oldBoxes = new BoxEventMetaContainer(mDefaultBoxes,
                mBoxes);

        mBoxes.clear();
        mBoxes.addAll(pNewBoxes);

        final BoxEventMetaContainer newBoxes = new BoxEventMetaContainer(mDefaultBoxes,
                mBoxes);

        firePropertyChange(BoxContainerConfiguration.PROPERTY_BOXES, oldBoxes, newBoxes);
    }

    /**
     * Contains both the configured and default Boxes. Passed to property change listeners so that
     * they know which default boxes where used as basis and which ones that where modified/removed
     * by the user.
     * 
     */
    class BoxEventMetaContainer {

        private List<BoxPlugin> mDefaultBoxes;
        private List<BoxPlugin> mConfiguredBoxes;

        /**
         * Keeps the list references it is given; it does not copy them.
         */
        BoxEventMetaContainer(List<BoxPlugin> pDefaultBoxes, List<BoxPlugin> pConfiguredBoxes) {
            mDefaultBoxes = pDefaultBoxes;
            mConfiguredBoxes = pConfiguredBoxes;
        }

        public List<BoxPlugin> getDefaultBoxes() {
            return mDefaultBoxes;
        }

        public List<BoxPlugin> getConfiguredBoxes() {
            return mConfiguredBoxes;
        }
    }

    /**
     * Clears four listener sets on each box: the plugin's property listeners, its configuration's
     * property and configuration-change listeners, and its configuration UI's property listeners.
     */
    private void unregisterListeners() {
        for (final BoxPlugin boxPlugin : mBoxes) {
            // Plugin Listeners
            for (final PropertyChangeListener listener : boxPlugin.getPropertyChangeListeners()) {
                boxPlugin.removePropertyChangeListener(listener);
            }

            // BoxConfiguration Listeners
            for (final PropertyChangeListener listener : boxPlugin.getConfiguration()
                    .getPropertyChangeListeners()) {

                boxPlugin.getConfiguration().removePropertyChangeListener(listener);
            }

            // BoxConfiguration ConfigurationChangeListeners
            for (final BoxPluginConfiguration.ConfigurationChangeListener listener : boxPlugin
                    .getConfiguration().getConfigurationChangeListeners()) {
                boxPlugin.getConfiguration().removeConfigurationChangeListener(listener);
            }

            // BoxConfiguration.UI Listeners
            for (final PropertyChangeListener listener : boxPlugin.getConfigurationUI()
                    .getPropertyChangeListeners()) {
                boxPlugin.getConfigurationUI().removePropertyChangeListener(listener);
            }
        }
    }

    public void save() {
        // The stored map has one key, "boxes", holding a list of per-box configuration maps;
        // default boxes are not included.
        new SaveRoamingMapTask(CONFIGURATION_RESOURCE, new BoxesRoamingMapFactory(mBoxes).map())
                .execute();
    }

    public void restore() {
        // first fetch the default boxes
        new GetDefaultBoxesTask().execute();

        // Then fetch the actual boxes
        new RestoreStateTask().execute();
    }

    private class GetDefaultBoxesTask extends GetDefaultRoamingMapTask {

        private List<BoxPlugin> mDefaultBoxes;

        public GetDefaultBoxesTask() {
            super(CONFIGURATION_RESOURCE);
        }

        @Override
        protected Map<String, Object> doInBackGroundImpl() throws RoamingProfileException {
            // The superclass supplies the map with a wildcard value type; the unchecked cast
            // narrows it to the Object-valued map that succeeded expects.
            final Map<String, ?> map = super.doInBackGroundImpl();

            @SuppressWarnings("unchecked")
            final Map<String, Object> untypedMap = (Map<String, Object>) map;

            return untypedMap;
        }

        @Override
        protected void failed(Throwable pCause) {
            // A ClassCastException is reported under the "notFound" message key; every other
            // failure is reported under "failed".
            if (pCause instanceof ClassCastException) {
                /*
                 * Thrown in the case of malformed data.
                 */
                message("notFound", pCause.getMessage());
            } else {
                message("failed", pCause.getMessage());
            }
        }

        @Override
        protected void succeeded(Map<String, Object> pResult) {
            super.succeeded(pResult);

            // Stored entries whose provider is no longer loaded are dropped, so this list can be
            // shorter than what was saved.
            mDefaultBoxes = new BoxesRoamingMapFactory((Map) pResult).getBoxPlugins();

            // sync the boxes configuration userinterface from the configuration
            for (final BoxPlugin box : mDefaultBoxes) {
                // The UI is synced before setDefaultBoxes fires, so listeners receive boxes whose
                // UI already matches their configuration.
                box.getConfigurationUI().syncFromConfiguration();
            }

            // Replacing the defaults also fires a "boxes" event.
            setDefaultBoxes(mDefaultBoxes);
        }
    }

    private class RestoreStateTask extends RestoreRoamingMapTask {
        private List<BoxPlugin> mLoadedBoxes;

        public RestoreStateTask() {
            super(CONFIGURATION_RESOURCE);
        }

        @Override
        protected Map<String, Object> doInBackGroundImpl() throws RoamingProfileException {
            final Map<String, ?> map = super.doInBackGroundImpl();

            @SuppressWarnings("unchecked")
            final Map<String, Object> untypedMap = (Map<String, Object>) map;

            return untypedMap;
        }

        @Override
        protected void failed(Throwable pCause) {
            if (pCause instanceof ClassCastException) {
                /*
                 * Thrown in the case of malformed data.
                 */
                message("notFound", pCause.getMessage());
            } else {
                message("failed", pCause.getMessage());
            }
        }

        @Override
        protected void succeeded(Map<String, Object> pResult) {
            super.succeeded(pResult);

            // The raw Map cast matches the factory constructor's Map<String, List> parameter.
            mLoadedBoxes = new BoxesRoamingMapFactory((Map) pResult).getBoxPlugins();

            // sync the boxes configuration userinterface from the configuration
            for (final BoxPlugin box : mLoadedBoxes) {
                box.getConfigurationUI().syncFromConfiguration();
            }

            // Firing happens inside setBoxes, after the configured list holds the restored
            // plugins.
            setBoxes(mLoadedBoxes);
        }
    }

    @SuppressWarnings("unchecked")
    private class BoxesRoamingMapFactory {
        /**
         * Always keyed by PROPERTY_BOXES; the value is a list of configuration maps, one per box.
         */
        private final Map<String, List> mMap = new HashMap<String, List>();

        BoxesRoamingMapFactory(Map<String, List> pMap) {
            mMap.putAll(pMap);
        }

        /**
         * Builds the savable form from live plugins, keeping their order in the list.
         */
        BoxesRoamingMapFactory(List<BoxPlugin> pBoxes) {
            final List<Map<String, Serializable>> configs = new ArrayList<Map<String, Serializable>>(
                    pBoxes.size());

            for (final BoxPlugin box : pBoxes) {
                // copy the configuration into a HashMap
                final Map<String, Serializable> config = new HashMap<String, Serializable>(
                        box.getConfiguration());

                config.put(PROVIDER_CLASS_NAME, box.getProvider().getClass().getName());
                // For example, a box with id "b1", configuration {size=3} and provider class
                // com.example.P becomes {size=3, providerClassName=com.example.P, pluginName=b1}.
                config.put(PLUGIN_ID, box.getId());

                configs.add(config);
            }

            mMap.put(PROPERTY_BOXES, configs);
        }

        public List<BoxPlugin> getBoxPlugins() {
            final List<BoxPlugin> boxes = new ArrayList<BoxPlugin>();
            // The unchecked read assumes the stored value is a list of maps; a value of another
            // shape surfaces as a ClassCastException, which the tasks' failed methods report as
            // "notFound".
            final List<Map<String, Serializable>> configs = mMap.get(PROPERTY_BOXES);

            // A map without the "boxes" key yields an empty list rather than an error.
            if (configs != null) {
                for (final Map<String, Serializable> config : configs) {
                    final String spiClass = (String) config.get(PROVIDER_CLASS_NAME);

                    // needs to find the spi from the current providers,
                    // otherwise it has not been loaded
                    BoxPluginSpi found = null;
                    for (final BoxPluginSpi provider : mBoxPluginProviders) {
                        // Matching is by fully qualified class name only, against providers
                        // currently visible to ServiceLoader.
                        if (spiClass.equals(provider.getClass().getName())) {
                            found = provider;
                            break;
                        }
                    }

                    if (found != null) {
                        final String pluginName = (String) config.get(PLUGIN_ID);
                        final BoxPlugin plugin = (BoxPlugin) found.createStudioPlugin(pluginName,
                                mContext);

                        // The whole stored map, including the providerClassName and pluginName
                        // keys, becomes the new plugin's configuration.
                        plugin.setConfiguration(config);
                        boxes.add(plugin);
                    } else {
                        final String message = String
                                .format("No provider found for class \"%s\"", spiClass);

                        // Unmatched entries are logged and skipped rather than stopping the
                        // restore, so the remaining boxes keep their relative order.
                        ContentStudio.getInstance().getLogger().log(Level.WARNING, message);
                    }
                }

            }

            return boxes;
        }

        public Map<String, List> map() {
            // A read-only view of the internal map, handed to SaveRoamingMapTask.
            return Collections.unmodifiableMap(mMap);
        }

    };
}
