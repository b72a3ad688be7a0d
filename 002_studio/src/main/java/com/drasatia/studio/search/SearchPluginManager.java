package com.drasatia.studio.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manager of the various {@link SearchPlugin} implementations registered. It is simply a holder
 * of each of them, together with a default plugin (fallback). Therefore, it is possible to add plugins
 * at runtime by simply calling {@link #setPlugins(Map)} or by adding individual
 * plugins. For returning a plugin, either the plugin key can be used, in which case a straightforward
 * lookup will be performed, or by passing a List of OpenSearchSyndEntryReference which can be used to
 * filter out all the plugins that are not supporting the given contents. In the case where no plugin
 * are supporting the given contents, the default plugin is returned.
 */
public class SearchPluginManager {
    //All the plugins registered for this manager
    private final Map<String, SearchPlugin> mPlugins = new HashMap<String, SearchPlugin>();
    //The plugin returned as default
    private SearchPlugin mDefaultSearchPlugin;
    
    /**
     * Returns the {@link SearchPlugin} for the given key.
     * @param pPluginName the key
     * @return SearchPlugin
     */
    public SearchPlugin getPlugin(String pPluginName) {
        // Any unknown key, including null, falls back to the default plugin. The default is null
        // until setDefaultSearchPlugin is called.
        SearchPlugin plugin = mPlugins.get(pPluginName);
        if(plugin == null) {
            return mDefaultSearchPlugin;
        }
        return plugin;
    }
    
    /**
     * Returns the first {@link SearchPlugin} supporting the given {@link OpenSearchSyndEntryReference}s.
     * @param pContentReferences the content references
     * @return SearchPlugin
     */
    public SearchPlugin getPlugin(List<OpenSearchSyndEntryReference> pContentReferences) {
        // The values come from a HashMap, whose iteration order is unspecified. When several
        // plugins support the same list, which one is returned is not fixed.
        Iterator<SearchPlugin> iterator = mPlugins.values().iterator();
        while(iterator.hasNext()) {
            // Filtering out the plugins for returning a list of plugins which support the List of OpenSearchSyndEntryReference
            SearchPlugin swingSearchPlugin = iterator.next();
            // supports() receives the whole list at once, so the decision covers the selection as
            // a unit.
            if(swingSearchPlugin.supports(pContentReferences)) {
                return swingSearchPlugin;
            }
        }        
        // Reached when no plugin supports the list, including when none are registered. The result
        // may be null if no default was set.
        return mDefaultSearchPlugin;
    }
    
    /**
     * Returns the first {@link SearchPlugin} supporting the given {@link OpenSearchSyndEntryReference}.
     * @param pContentReference the content reference
     * @return SearchPlugin
     */
    public SearchPlugin getPlugin(OpenSearchSyndEntryReference pContentReference) {
        // Wraps the single reference in a one-element list so the same first-match and fallback
        // rules apply.
        return getPlugin(Collections.singletonList(pContentReference));
    }
    
    /**
     * Returns all the {@link SearchPlugin} supported by this manager.
     * @return Map<String, SearchPlugin>
     */
    public Map<String, SearchPlugin> getPlugins() {
        // This is a read-only view, so plugins added later appear through it.
        return Collections.unmodifiableMap(mPlugins);
    }
    
    /**
     * Adds all the given {@link SearchPlugin}s to this manager. Existing plugins
     * with the same keys are replaced.
     * @param pPluginMap the plugins by key
     */
    public void setPlugins(Map<String, SearchPlugin> pPluginMap) {
        // This merges rather than replaces. Plugins whose keys are absent from the argument stay
        // registered.
        mPlugins.putAll(pPluginMap);
    }
    
    /**
     * Adds a {@link SearchPlugin} supported by this manager.
     * @param pKey the key
     * @param pSearchPlugin the plugin
     */
    public void addPlugin(String pKey, SearchPlugin pSearchPlugin) {
        mPlugins.put(pKey, pSearchPlugin);
    }
    
    /**
     * Sets the default {@link SearchPlugin}.
     * @param pDefaultSearchPlugin the default plugin
     */
    public void setDefaultSearchPlugin(SearchPlugin pDefaultSearchPlugin) {
        mDefaultSearchPlugin = pDefaultSearchPlugin;
    }
    
}
