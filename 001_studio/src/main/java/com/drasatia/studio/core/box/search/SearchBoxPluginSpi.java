package com.drasatia.studio.core.box.search;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.spi.BoxPluginSpi;

/**
 * SPI implementation for the {@link SearchBoxPlugin}.
 *
 */
public class SearchBoxPluginSpi extends BoxPluginSpi {


    /**
     * Creates an SPI for search boxes.
     */
    public SearchBoxPluginSpi() {
        super(SearchBoxPlugin.getResourceMap().getString("SearchBoxPlugin.title", new Object[0]),
                "1.0", "Drasatia", SearchBoxPlugin.getResourceMap().getIcon("SearchBoxPlugin.icon"));
    }

    /**
     * Create a box for the given identifier.
     *
     * @param pId      Identifier of the box to be created.
     * @param pContext Context to be used.
     */
    @Override
    public SearchBoxPlugin createStudioPlugin(final String pId, final StudioContext pContext) {
        return new SearchBoxPlugin(this, pContext, pId);
    }

}
