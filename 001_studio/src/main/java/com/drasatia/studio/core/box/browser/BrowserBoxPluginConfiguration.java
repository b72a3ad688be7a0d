/*
 * Web resource box configuration built with a one-element key list holding the link header key.
 */
package com.drasatia.studio.core.box.browser;

import com.drasatia.studio.core.box.feed.WebResourceBoxPluginConfiguration;

import java.util.Arrays;

public class BrowserBoxPluginConfiguration extends WebResourceBoxPluginConfiguration {


    public BrowserBoxPluginConfiguration() {
        super(Arrays.asList(BrowserBoxPlugin.KEY_LINKHEADER));
    }
}
