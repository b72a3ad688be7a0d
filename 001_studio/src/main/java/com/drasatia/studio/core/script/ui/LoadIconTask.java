package com.drasatia.studio.core.script.ui;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;

import java.net.URI;

/**
 * The icon manager's task that loads an icon, for the icon URI a script gives: the icon is cached
 * like every icon the studio loads; the result is null when the URI holds no image.
 */
public class LoadIconTask extends IconManager.LoadIconTask {

    public LoadIconTask(final String pIconUri) {
        // The superclass is an inner class of IconManager, so it needs an enclosing instance; a
        // new one is made for each task from the studio's client and secondary task service.
        new IconManager(ContentStudio.getInstance().getClient(), ContentStudio.getInstance().getSecondaryTaskService())
                .super(new ResourceHandle(URI.create(pIconUri)));
    }
}
