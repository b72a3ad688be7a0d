package com.drasatia.studio.core.editors.tab;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.net.URI;
import java.util.Objects;

import javax.swing.JComponent;

/**
 * Tab showing the page at a URI in a browser component.
 */
public class HTMLTabUI implements UIInitSequence, Disposable {

    /**
     * The URI this tab represents.
     */
    private final URI mURI;

    /**
     * Browser component.
     */
    private BrowserComponent mBrowserComponent;

    /**
     * Create a new HTML tab.
     * @param pURI a nonnull URI.
     */
    public HTMLTabUI(URI pURI) {
        // Set before initialization, because initState navigates to this URI through refresh().
        mURI = Objects.requireNonNull(pURI, "URI is null");
        SwingHelper.initialize(this);
    }

    public void initModels() {
        // Do nothing
    }

    public void initCommands() {
        // Do nothing
    }

    public void initComponents() {
        // Null until this runs, so getRootComponent() and refresh() depend on it.
        mBrowserComponent = BrowserComponentSpi.createSpiBrowserComponent();
    }

    public void initListeners() {
        // Do nothing
    }

    public void initLayout() {
        // Do nothing
    }

    public void initState() {
        refresh();
    }

    @Override
    public JComponent getRootComponent() {
        return mBrowserComponent.getRootComponent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Do nothing
    }

    /**
     * Refresh.
     */
    public void refresh() {
        // Navigates again on every call, so each call reloads the page rather than repainting it.
        mBrowserComponent.navigate(mURI);
    }

    /**
     * Get tab URI.
     * @return tab URI.
     */
    public URI getURI() {
        return mURI;
    }
}
