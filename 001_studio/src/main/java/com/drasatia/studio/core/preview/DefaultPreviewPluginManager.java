package com.drasatia.studio.core.preview;

import com.drasatia.domain.Content;
import com.drasatia.nursery.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * The preview plug-ins configured in the nursery ({@code plugins}: paths of the plug-in components).
 */
public class DefaultPreviewPluginManager {

    /**
     * Stays empty when nothing is configured, and then no content gets a plug-in.
     */
    @Inject
    private List<PreviewPlugin> mPlugins = new ArrayList<PreviewPlugin>();

    /**
     * @return the plug-ins that support the content, in the configured order.
     */
    public Iterable<PreviewPlugin> createPlugin(Content pContent) {
        // A new list on every call, so callers may change it without touching the configured
        // plug-ins. It is empty when no plug-in supports the content.
        List<PreviewPlugin> plugins = new ArrayList<PreviewPlugin>();
        for (PreviewPlugin plugin : mPlugins) {
            if (plugin.supports(pContent)) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }
}
