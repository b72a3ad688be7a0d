/*
 * Builds the view a script asks its panel to show, chosen by type; the only type is a browser,
 * whose page is loaded from options.uri and whose script executor gets the panel's URI and scope.
 * The returned view hands out the browser's component as its root and the browser itself as its
 * model. An unknown type ends in an IllegalArgumentException.
 */
package com.drasatia.studio.core.script.ui;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.script.EventEmitter;
import com.drasatia.studio.core.script.PanelControl;
import com.drasatia.studio.core.script.RhinoScriptExecutor;

import java.net.URI;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.lang.Validate;

/**
 * Makes the views scripts show in their panels ({@code panel.show(type, options)}).
 */
public final class ScriptUIfactory {

    public enum ScriptUIType {
        /**
         * The page at {@code options.uri} in a browser whose page runs scripts in the panel's
         * scope ({@code scriptExecutor.executeScript(...)}); the model is the browser component.
         */
        BROWSER
    }

    private ScriptUIfactory() {
    }

    public static ScriptUI createScriptUI(ScriptUIType pType, Map<String, Object> pOptions, EventEmitter pEmitter,
            PanelControl pPanelControl) {
        switch (pType) {
            case BROWSER:
                return createBrowserUI(pOptions, pPanelControl);
            default:
                throw new IllegalArgumentException("Unknown view: " + pType);
        }
    }

    private static ScriptUI createBrowserUI(Map<String, Object> pOptions, PanelControl pPanelControl) {
        // Null options or a missing uri make Validate throw IllegalArgumentException before any
        // browser is made.
        Validate.isTrue(pOptions != null && pOptions.get("uri") != null, "The browser needs the option uri");

        final BrowserComponent browser = BrowserComponentSpi.createSpiBrowserComponent();
        // The executor gets the studio's engine, the panel's URI as a string and the panel's
        // scope.
        browser.setScriptExecutor(new RhinoScriptExecutor(ContentStudio.getInstance().getScriptEngineManager()
                .getEngine(), pPanelControl.getUri().toString(), pPanelControl.getScope()));
        // The option is read through toString, so any object is accepted; URI.create throws
        // IllegalArgumentException when the resulting text is not a valid URI.
        browser.navigate(URI.create(pOptions.get("uri").toString()));
        return new ScriptUI() {
            public JComponent getRootComponent() {
                return browser.getRootComponent();
            }

            public Object getModel() {
                return browser;
            }
        };
    }
}
