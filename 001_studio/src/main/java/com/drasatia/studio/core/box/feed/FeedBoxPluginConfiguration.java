/*
 * Feed box configuration, built by passing an empty list of strings to its superclass.
 */
package com.drasatia.studio.core.box.feed;

import java.util.Collections;

@SuppressWarnings("serial")
class FeedBoxPluginConfiguration extends WebResourceBoxPluginConfiguration {
    public FeedBoxPluginConfiguration() {
        super(Collections.<String>emptyList());

    }

    
}
