/*
 * Creates actions configured from a resource base name that always report themselves as disabled.
 */
package com.drasatia.studio.core.action;

import com.drasatia.swing.ConfiguredAction;

import javax.swing.Action;

public class Actions {

    public static Action createDisabledAction(final String pBaseName) {
        return new DisabledAction(pBaseName);
    }

    private static class DisabledAction extends ConfiguredAction.NoAction {

        public DisabledAction(String pBaseName) {
            super(pBaseName);
        }

        /**
         * Overriding isEnabled means the action reads as disabled whatever enabled state the
         * superclass holds.
         */
        @Override
        public boolean isEnabled() {
            return false;
        }
        
    }

}
