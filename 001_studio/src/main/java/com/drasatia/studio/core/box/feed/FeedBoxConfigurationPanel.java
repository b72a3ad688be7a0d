/*
 * Feed configuration panel that adds nothing of its own: it only hands the action map and resource
 * map to its superclass.
 */
package com.drasatia.studio.core.box.feed;

import javax.swing.ActionMap;

import org.jdesktop.application.ResourceMap;

@SuppressWarnings("serial")
public class FeedBoxConfigurationPanel extends WebResourceConfigurationPanel {
    public FeedBoxConfigurationPanel(ActionMap pActionMap, ResourceMap pResourceMap) {
        super(pActionMap, pResourceMap);

    }

    
}
