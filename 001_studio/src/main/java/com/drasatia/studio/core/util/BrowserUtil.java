/*
 * Opens a URI in the user's browser. When the system property com.drasatia.studio.preview.jnlp is
 * exactly "true", the JNLP BasicService shows it. Otherwise AWT Desktop browses it, and any
 * IOException is rethrown wrapped with a message.
 */
package com.drasatia.studio.core.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class BrowserUtil {

    public static void browse(URI pUri) throws MalformedURLException, UnavailableServiceException, IOException {
        if ("true".equals(System.getProperty("com.drasatia.studio.preview.jnlp"))) {
            // The lookup throws UnavailableServiceException when no JNLP runtime provides this
            // service.
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            basicService.showDocument(pUri.toURL());
        } else {
            try {
                Desktop.getDesktop().browse(pUri);
            } catch (IOException e) {
                throw new IOException("Could not open URI: ", e);
            }
        }
    }
}
