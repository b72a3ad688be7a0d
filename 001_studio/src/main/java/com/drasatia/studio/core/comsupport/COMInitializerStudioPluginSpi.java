/*
 * Describes the COM initializer plugin to the plugin framework under the name COMInitializer and
 * builds that plugin on request.
 */
package com.drasatia.studio.core.comsupport;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.plugins.StudioPlugin;
import com.drasatia.studio.plugins.spi.StudioPluginSpi;

public class COMInitializerStudioPluginSpi
    extends StudioPluginSpi {

    public COMInitializerStudioPluginSpi() {
        super("COMInitializer", "${project.version}", "Drasatia");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.drasatia.studio.plugins.spi.StudioPluginSpi#createStudioPlugin(java.lang.String,
     *      com.drasatia.studio.StudioContext)
     */
    @Override
    public StudioPlugin createStudioPlugin(String pId, StudioContext pContext) {
        // The requested id is not used; each call creates a new plugin bound to this descriptor
        // and the given context.
        return new COMInitializerStudioPlugin(this, pContext);
    }

}
