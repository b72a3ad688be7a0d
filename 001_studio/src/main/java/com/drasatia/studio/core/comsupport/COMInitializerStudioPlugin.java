/*
 * Hooks COM setup into the studio, but only on Windows: it creates a COMInitializer through
 * reflection and registers it as a lifecycle listener on the context. All the work happens in the
 * constructor; initialize adds nothing.
 */
package com.drasatia.studio.core.comsupport;

import com.drasatia.studio.StudioContext;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.studio.plugins.StudioPlugin;
import com.drasatia.swing.Platform;

import java.util.logging.Level;
import java.util.logging.Logger;

public class COMInitializerStudioPlugin
    extends StudioPlugin {

    public COMInitializerStudioPlugin(COMInitializerStudioPluginSpi pStudioPluginSpi,
                                      StudioContext pContext) {
        super(pStudioPluginSpi, pContext);

        if (Platform.get() == Platform.Windows) {
            try {
                // The class is loaded by name, so a missing class, a failed instantiation or a
                // failed cast ends in the catch below rather than stopping plugin construction.
                Class<?> clazz = Class.forName("com.drasatia.studio.core.comsupport.COMInitializer");
                if (clazz != null) {
                    StudioLifeCycleListener initializer = (StudioLifeCycleListener) clazz.newInstance();
                    pContext.addLifeCycleListener(initializer);
                }
            } catch (Exception e) {
                // Only a warning is logged; the plugin is still created, just without the COM
                // listener.
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                                           "Failed to initialize COM; ActiveX based plugins will not work properly",
                                                           e);
            }
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see com.drasatia.studio.plugins.StudioPlugin#initialize()
     */
    @Override
    public void initialize() {
        // do nothing
    }

}
