/*
 * Starts and stops the Windows OLE/COM runtime around the studio's lifetime. launched initializes
 * it and exiting uninitializes it, and the mInitialized flag links the two so uninitialization
 * happens only after a successful initialization. On other platforms both callbacks do nothing.
 */
package com.drasatia.studio.core.comsupport;

import com.drasatia.studio.LifeCycleEvent;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.swing.Platform;
import com.jniwrapper.win32.ole.OleFunctions;

/**
 * Used for initializing and uninitializing of COM support. As of now COM support is not
 * run/initialized on non-Windows systems.
 */
public class COMInitializer
    extends StudioLifeCycleListener.Stub {

    public static void main(String[] pArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Set only when oleInitialize returned without throwing, and cleared after a successful
     * uninitialize, so a failed start or a repeated exiting call never reaches oleUninitialize.
     */
    private boolean mInitialized = false;

    /**
     * {@inheritDoc}
     * 
     * @see com.drasatia.studio.StudioLifeCycleListener.Stub#launched(com.drasatia.studio.LifeCycleEvent)
     */
    @Override
    public void launched(LifeCycleEvent pEvent) {
        if (Platform.get() == Platform.Windows) {
            try {
                OleFunctions.oleInitialize();
                mInitialized = true;
            } catch (Exception e) {
                // The failure is only reported; the flag stays false, so exiting later skips the
                // uninitialize step.
                System.err.println("FAILED TO LOAD COM SUPPORT!");
                e.printStackTrace();
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.drasatia.studio.StudioLifeCycleListener.Stub#exiting(com.drasatia.studio.LifeCycleEvent)
     */
    @Override
    public void exiting(LifeCycleEvent pEvent) {
        if (Platform.get() == Platform.Windows && mInitialized) {
            try {
                OleFunctions.oleUninitialize();
                mInitialized = false;
            } catch (Exception e) {
                System.err.println("FAILED TO UNLOAD COM SUPPORT!");
                e.printStackTrace();
            }
        }
    }

}
