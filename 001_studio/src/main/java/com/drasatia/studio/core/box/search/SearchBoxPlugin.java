/*
 * Ties one search box together by passing a fresh SearchBoxPluginConfiguration to the superclass
 * and creating one settings dialogue and one result view, each given this instance. All classes of
 * the box read their texts and icons from the application resource map keyed on this class.
 */
package com.drasatia.studio.core.box.search;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.AbstractBoxPlugin;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Model class for the Content Search Box Plugin. The {@link Query} is
 * persisted together with the other {@link #getConfiguration() configuration}.
 *
 */
public class SearchBoxPlugin extends AbstractBoxPlugin {

    static final int MAX_PAGE_SIZE = 20;

    static final int MAX_PAGES = 1;

    /**
     * Field initializers run after the superclass constructor returns, so the dialogue and the
     * view are created against a plugin whose configuration already exists.
     */
    private SearchBoxPluginConfigurationUI mConfigurationUI = new SearchBoxPluginConfigurationUI(this);

    private SearchBoxPluginUI mUI = new SearchBoxPluginUI(this);

    public SearchBoxPlugin(final SearchBoxPluginSpi pProvider,
                           final StudioContext pContext,
                           final String pId) {

        super(pProvider, pContext, new SearchBoxPluginConfiguration(), true, pId);
    }

    public SearchBoxPluginConfigurationUI getConfigurationUI() {
        return mConfigurationUI;
    }

    public SearchBoxPluginUI getUI() {
        return mUI;
    }

    static ResourceMap getResourceMap() {
        return Application.getInstance().getContext().getResourceMap(SearchBoxPlugin.class);
    }

    /**
     * @return The current configuration.
     * @see SearchBoxPluginConfiguration
     */
    @Override
    public SearchBoxPluginConfiguration getConfiguration() {
        // The cast holds because the constructor hands the superclass a
        // SearchBoxPluginConfiguration.
        return (SearchBoxPluginConfiguration)super.getConfiguration();
    }

}
