/*
 * Registers the JavaFX browser as a browser component provider, creating a new
 * JavaFXBrowserComponent on each request.
 */
package com.drasatia.studio.core.browser.javafx;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.spi.BrowserComponentSpi;

public class JavaFXBrowserComponentSpi extends BrowserComponentSpi
{
    public JavaFXBrowserComponentSpi()
    {
        super("JavaFXBrowserComponentSpi", "1.0", "Example Vendor");
    }

    public BrowserComponent createBrowserComponent()
    {
        return new JavaFXBrowserComponent();
    }
}
