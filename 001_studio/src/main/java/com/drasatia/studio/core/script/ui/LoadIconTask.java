package com.drasatia.studio.core.script.ui;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.MIMEType;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads an icon (any image type) through the web-service client; its result is null when the
 * resource holds no image.
 */
public class LoadIconTask extends StudioTask<Icon, Void> {

    private static final List<String> CONTENT_TYPES = Collections.singletonList(MIMEType.IMAGE_ALL.toString());

    private final Client mClient;

    private ResourceHandle mResourceHandle;

    public LoadIconTask(final String pIconUri) {
        this(ContentStudio.getInstance().getClient(), new ResourceHandle(URI.create(pIconUri)));
    }

    public LoadIconTask(final Client pClient, final ResourceHandle pResourceHandle) {
        super("com.drasatia.studio.core.IconManager.LoadIconTask", false);
        mClient = pClient;
        mResourceHandle = pResourceHandle;
    }

    /**
     * @return the handle of the icon, the one the server answered with once loaded.
     */
    protected ResourceHandle getResourceHandle() {
        return mResourceHandle;
    }

    @Override
    protected Icon doInBackground() throws Exception {

        final Resource resource = mClient.read(mResourceHandle, CONTENT_TYPES);

        mResourceHandle = resource.getHandle();

        final BufferedImage bufferedImage = (BufferedImage) resource.getData();
        return bufferedImage == null ? null : new ImageIcon(bufferedImage);
    }
}
