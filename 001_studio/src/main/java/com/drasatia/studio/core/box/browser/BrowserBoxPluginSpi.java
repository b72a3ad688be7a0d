/*
 * Describes the browser box plugin with the localized title and icon from BrowserBoxPlugin's
 * resources, and creates a new plugin bound to this provider for each requested id and context.
 */
package com.drasatia.studio.core.box.browser;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.spi.BoxPluginSpi;

public class BrowserBoxPluginSpi extends BoxPluginSpi {

    public BrowserBoxPluginSpi() {
        super(BrowserBoxPlugin.getResourceMap().getString("BrowserBoxPlugin.title"),
                "1.0",
                "Drasatia",
                BrowserBoxPlugin.getResourceMap().getIcon("BrowserBoxPlugin.icon"));
    }

    @Override
    public BrowserBoxPlugin createStudioPlugin(String pId, StudioContext pContext) {
        return new BrowserBoxPlugin(this, pContext, pId);
    }
}
