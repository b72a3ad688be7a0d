/*
 * Displays the browser box content in an embedded browser component, choosing between the URL
 * stored in the configuration and the link-header URI held by the plugin. Refresh and reset post
 * their work to the Swing event thread, so callers such as the plugin's background task can call
 * them from any thread. A null URI leaves the current page unchanged, while reset clears the
 * content.
 */
package com.drasatia.studio.core.box.browser;

import com.drasatia.studio.box.BoxPluginUI;
import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;
import com.drasatia.swing.SwingHelper;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

public class BrowserBoxPluginUI
        extends BoxPluginUI<BrowserBoxPlugin> {
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    private BrowserComponent mBrowserComponent;
    /**
     * Read from the configuration UI's resource map, the map that UI passes to its panel; a stored
     * link header equal to it means the user-defined URL is in use.
     */
    private final String CUSTOM_URI_SELECTED = Application.getInstance().
            getContext().getResourceMap(BrowserBoxPluginConfigurationUI.class).getString(BrowserBoxPlugin.USER_DEFINED_URI);

    protected BrowserBoxPluginUI(BrowserBoxPlugin pBox) {
        super(pBox);

        mBrowserComponent = BrowserComponentSpi.createSpiBrowserComponent();
    }


    @Override
    protected void syncFromConfiguration() {
        super.syncFromConfiguration();
        refresh();
    }

    @Action
    public void clear() {
        // Must be called on the event thread, unlike reset and refresh, which post themselves
        // there.
        SwingHelper.assertEDT();
        mBrowserComponent.stopLoading();
    }

    public void reset() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mBrowserComponent.setContent("");
            }
        });

    }

    @Action
    public void refresh(ActionEvent pEvent) {
        // Only the action command "refresh" sets the force flag.
        refresh("refresh".equals(pEvent.getActionCommand()));
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    private void refresh(boolean pForce) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The choice is made when the runnable executes, so configuration and URI changes
                // made before then are seen.
                if (isCustomURI())
                    show(readURIFromConfig());
                else
                    show(mBox.getCurrentLinkHeaderURI());
            }
        });
    }

    private boolean isCustomURI() {
        String linkHeader = (String) mBox.getConfiguration().get(BrowserBoxPlugin.KEY_LINKHEADER);
        // A missing link header also counts as custom, so a box with no relation chosen shows the
        // configured URL.
        return linkHeader == null || linkHeader.equals(CUSTOM_URI_SELECTED);
    }

    private URI readURIFromConfig() {
        String uriString = (String) mBox.getConfiguration().get(
                "feedURL");
        // A blank or missing URL yields null, which show ignores; a malformed URL makes URI.create
        // throw IllegalArgumentException.
        return StringUtils.isBlank(uriString) ? null : URI.create(uriString);
    }
    
    @Override
    public JComponent getRootComponent() {
        return mBrowserComponent.getRootComponent();
    }

    private void show(URI pURI) {
        if (pURI != null)
            mBrowserComponent.navigate(pURI);
    }
}
