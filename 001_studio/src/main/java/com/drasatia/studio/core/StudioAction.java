package com.drasatia.studio.core;

import com.drasatia.swing.ConfiguredAction;

import java.util.List;

import org.jdesktop.application.Application;

/**
 * Base class for the Studio actions.
 * 
 */
public abstract class StudioAction extends ConfiguredAction {

    /**
     * Class constructor.
     * 
     * @param pBaseName
     *            the base resource name of the action.
     */
    protected StudioAction(String pBaseName) {
        // The action's texts are looked up under the base name in the application's resource map.
        super(pBaseName, Application.getInstance().getContext().getResourceMap());
    }

    /**
     * Check if the action has the permission to be executed.
     * 
     * @param pRoles
     *            a list of roles of the current user
     * @return true if the current user has the permission to execute the
     *         action.
     */
    protected boolean hasPermission(List<String> pRoles) {
        // No roles expected.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        // hasPermission is always called with null here, so overriding methods must accept a null
        // role list. The action is enabled only when both checks allow it.
        return super.isEnabled() && hasPermission(null);
    }
}
