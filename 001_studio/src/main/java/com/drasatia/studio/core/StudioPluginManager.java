/*
 * Finds plugin providers on the classpath through ServiceLoader, asks each one to create a plugin
 * bound to the given studio context, initializes it and keeps it in a list. instantiatePlugins
 * must run before the lookup methods return anything; they then read that shared list, either
 * whole as a read-only view or filtered by vendor, version and name or by provider class. A
 * provider whose creation or initialization throws is reported through ContentStudio.showError and
 * left out, while the rest still load.
 */
package com.drasatia.studio.core;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.plugins.StudioPlugin;
import com.drasatia.studio.plugins.spi.StudioPluginSpi;
import com.twelvemonkeys.util.FilterIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * This is a plugin service that lists all the currently loaded Studio plugins.
 * 
 */
public class StudioPluginManager {

    private final List<StudioPlugin> mPlugins;

    public StudioPluginManager() {
        super();
        mPlugins = new ArrayList<StudioPlugin>();
    }

    /**
     * Loads StudioPlugins.
     * 
     * @param pStudioContext
     *            the current instance of the studio context.
     */
    void instantiatePlugins(StudioContext pStudioContext) {
        // Loading runs only while the list is empty, so a second call after any plugin loaded does
        // nothing; if every provider failed or none exist, a later call tries all of them again.
        if (mPlugins.isEmpty()) {
            final Iterable<StudioPluginSpi> serviceLoader = loadPlugins();

            // Notify all loaded plug-ins that they should completely initialize
            // themselves now.
            for (StudioPluginSpi studioPluginSpi : serviceLoader) {
                try {
                    // Each plugin gets a fresh random UUID string as its id, so ids differ on
                    // every load.
                    final StudioPlugin plugin = studioPluginSpi
                            .createStudioPlugin(
                                    UUID.randomUUID().toString(),
                                    pStudioContext);
                    // A provider that returns null is skipped without any error.
                    if (plugin != null) {
                        // Plugins are expected to add all their listeners,
                        // etc.
                        plugin.initialize();

                        // All is good, store the plugin.
                        mPlugins.add(plugin);
                    }
                } catch (Exception e) {
                    // Reached when creation or initialize throws; the plugin is not stored because
                    // add follows initialize, and the loop moves on to the next provider.
                    ContentStudio
                            .showError(
                                    "com.drasatia.studio.core.StudioPluginManager.pluginFailed",
                                    new Object[] {},
                                    new Object[] {
                                            studioPluginSpi.getPluginName(),
                                            studioPluginSpi.getPluginVersion(),
                                            studioPluginSpi.getPluginVendor(),
                                            e.getMessage(),
                                            ExceptionUtils.getFullStackTrace(e) });
                }
            }
        }
    }

    Iterable<StudioPluginSpi> loadPlugins() {
        return ServiceLoader.load(StudioPluginSpi.class);
    }

    public List<StudioPlugin> getPlugins() {
        return Collections.unmodifiableList(mPlugins);
    }

    public List<StudioPlugin> getPlugins(final String pVendor,
            final String pVersion, final String pName) {
        Validate.notNull(pVendor, "Vendor may not be null");
        Validate.notNull(pVersion, "Version may not be null");
        Validate.notNull(pName, "Name may not be null");

        final List<StudioPlugin> list = new ArrayList<StudioPlugin>();

        for (final StudioPlugin plugin : mPlugins) {
            // All three fields must match exactly and case-sensitively via equals.
            if (pVendor.equals(plugin.getProvider().getPluginVendor())
                    && pVersion.equals(plugin.getProvider().getPluginVersion())
                    && pName.equals(plugin.getProvider().getPluginName())) {
                list.add(plugin);
            }
        }

        return Collections.unmodifiableList(list);
    }

    public <T extends StudioPluginSpi> Iterator<StudioPlugin> getPlugins(
            final Class<T> pClazz) {
        return new FilterIterator(mPlugins.iterator(),
                new FilterIterator.Filter<StudioPlugin>() {
                    @Override
                    public boolean accept(StudioPlugin pElement) {
                        // Exact class comparison, so a provider whose class is a subclass of
                        // pClazz does not match; the filter runs lazily over the live list.
                        return pElement.getProvider().getClass() == pClazz;
                    }
                });
    }
}
