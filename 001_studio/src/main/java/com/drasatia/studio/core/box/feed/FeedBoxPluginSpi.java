/*
 * Service provider for the feed box. It passes the title and icon from FeedBoxPlugin's resource
 * map, along with a fixed version and vendor, to its superclass, and creates a new FeedBoxPlugin
 * for each id and studio context requested.
 */
package com.drasatia.studio.core.box.feed;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.spi.BoxPluginSpi;

public class FeedBoxPluginSpi extends BoxPluginSpi {
    public FeedBoxPluginSpi() {
        super(FeedBoxPlugin.getResourceMap().getString("FeedBoxPlugin.title"),
            "1.0",
            "Drasatia",
            FeedBoxPlugin.getResourceMap().getIcon("FeedBoxPlugin.icon"));
    }

    @Override
    public FeedBoxPlugin createStudioPlugin(String pId,
                                            StudioContext pContext) {
        return new FeedBoxPlugin(this, pContext, pId);
    }
}
