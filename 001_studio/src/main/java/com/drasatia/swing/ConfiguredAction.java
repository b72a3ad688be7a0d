package com.drasatia.swing;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * An action whose name, mnemonic, short description, accelerator and icon come from resources
 * under a base name (see {@link ConfigurationUtil}); an empty base name configures nothing.
 */
public abstract class ConfiguredAction extends AbstractAction {

    public static final String SWING_SELECTED_KEY = Action.SELECTED_KEY;

    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    private final String mBaseName;

    /**
     * Creates an action configured from the resources of the application.
     */
    public ConfiguredAction(String pBaseName) {
        // The application's resource map is looked up only for a non-empty base name; with an
        // empty one nothing is configured.
        this(pBaseName, StringUtils.isEmpty(pBaseName) ? null
                : Application.getInstance().getContext().getResourceMap());
    }

    public ConfiguredAction(String pBaseName, ResourceMap pResourceMap) {
        mBaseName = pBaseName;
        // Runs before any subclass constructor body, so subclasses find the resource values
        // already set and may overwrite them.
        ConfigurationUtil.configureAction(this, pBaseName, pResourceMap);
    }

    public String getBaseName() {
        return mBaseName;
    }

    /**
     * An action that does nothing: a holder of a configured name, icon or selected state.
     */
    public static class NoAction extends ConfiguredAction {

        public NoAction(String pBaseName) {
            super(pBaseName);
        }

        /**
         * Performing has no effect; only the configured values are used.
         */
        public void actionPerformed(ActionEvent pEvent) {
        }
    }
}
