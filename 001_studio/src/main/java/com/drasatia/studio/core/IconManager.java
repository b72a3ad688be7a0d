/*
 * Returns an icon for a URI at once and keeps a shared LRU cache of up to 200 entries. Local jar
 * and file URIs load synchronously. Other URIs, and local ones that fail, get a LoadingIcon
 * placeholder while a LoadIconTask reads the image through the client on the task service. When
 * the task finishes, the entry is replaced by a DefaultCachedIcon holding the loaded image, the
 * previous image, or the broken icon. Expired entries for remote URIs start a background reload
 * and keep showing the old image meanwhile.
 */
package com.drasatia.studio.core;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.MIMEType;
import com.twelvemonkeys.util.LRUHashMap;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskService;

/**
 * Used for managing Icons.
 * <p>
 * The IconManager has the following responsibilities:
 * <ol>
 * <li>For a given URI, the IconManager will return an Icon immediately.</li>
 * <li>If the URI matches anything in its cache, then the Icon in the cache will
 * be returned.</li>
 * <li>Otherwise, an Icon will be loaded from the given URI by calling the
 * {@link com.drasatia.client.webservice.Client}.</li>
 * <li>In the latter case, an {@link com.drasatia.studio.core.StudioTask} will be
 * created which loads the Icon. When the StudioTask has finished successfully,
 * the loaded Icon overwrites the {@link #mLoadingIcon} in the cache for this
 * particular {@link java.net.URL}.</li>
 * </ol>
 * </p>
 *
 */
public final class IconManager {

    /**
     * The accept list sent with every client read, asking for any image type.
     */
    static final List<String> CONTENT_TYPES = Collections.singletonList(MIMEType.IMAGE_ALL.toString());

    final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Static, so every IconManager instance shares one cache bounded to 200 entries by the LRU
     * map.
     */
    static final Map<URI, CachedIcon> CACHE = new LRUHashMap<URI, CachedIcon>(200);

    private final Client mClient;

    private final TaskService mTaskService;

    private final Icon mLoadingIcon;

    private final Icon mBrokenOrMissingIcon;

    /**
     * Only the client and task service are checked; the two icons may be null.
     */
    IconManager(final Client pClient, final TaskService pTaskService, final Icon pLoadingIcon,
            final Icon pBrokenOrMissingIcon) {

        Validate.notNull(pClient, "client may not be null");
        Validate.notNull(pTaskService, "TaskService may not be null");

        mClient = pClient;
        mTaskService = pTaskService;
        mLoadingIcon = pLoadingIcon;
        mBrokenOrMissingIcon = pBrokenOrMissingIcon;
    }

    /**
     * Both placeholder icons come from the application resource map, under keys prefixed with this
     * class name.
     */
    public IconManager(final Client pClient, final TaskService pTaskService) {

        this(pClient, pTaskService, Application.getInstance().getContext().getResourceMap().getIcon(
                IconManager.class.getName() + ".loadingIcon"), Application.getInstance().getContext().getResourceMap()
                .getIcon(IconManager.class.getName() + ".missingIcon"));

    }

    public final Icon getLoadingIcon() {
        return mLoadingIcon;
    }

    public final Icon getBrokenOrMissingIcon() {
        return mBrokenOrMissingIcon;
    }

    public final Icon getIcon(final URI pURI) {
        Validate.notNull(pURI, "URL may not be null");

        // Looked up once so both the local and the remote path can reuse the entry.
        CachedIcon localIcon = CACHE.get(pURI);

        if (pURI.toString().startsWith("jar") || pURI.toString().startsWith("file")) {
            try {

                // For local URIs a cached entry is returned even when it has expired, so the file
                // is read again only after the LRU map evicts it.
                if (localIcon != null) {
                    return localIcon.getIcon();
                }
                // If the URL cannot be built, the catch logs a warning and the method falls
                // through to the remote path with localIcon still null.
                final Icon icon = new ImageIcon(new URL(pURI.toString()));
                CACHE.put(pURI, new DefaultCachedIcon(new ResourceHandle(pURI), icon));
                return icon;
            } catch (final Exception e) {

                // If there is an error loading the path then fall back to loading it remotely.
                mLogger.warning("Error occurred while loading icon from path: " + pURI.toString());

            }
        }

        // if icon not loaded from the Jar
        if (null == localIcon || localIcon.isExpired()) {
            final ResourceHandle resourceHandle;
            // A first request shows the loading icon. Refreshing an expired entry reuses its
            // handle and keeps its old image on screen; for example, an image cached 6 s ago stays
            // visible while it reloads.
            if (localIcon == null) {
                resourceHandle = new ResourceHandle(pURI);
                localIcon = new LoadingIcon(null);
            } else {
                resourceHandle = localIcon.getResourceHandle();
                localIcon = new LoadingIcon(localIcon.getIcon());
            }

            // A LoadingIcon never expires, so repeated calls during the load do not start a second
            // task.
            CACHE.put(pURI, localIcon);

            new LoadIconTask(resourceHandle).execute(mTaskService);
        }

        return localIcon.getIcon();
    }

    interface CachedIcon {

        ResourceHandle getResourceHandle();

        Icon getIcon();

        boolean isExpired();

    }

    private static class DefaultCachedIcon implements CachedIcon {

        /**
         * Entries expire 5000 ms after they are created.
         */
        private static final long TTL = TimeUnit.SECONDS.toMillis(5);

        private final ResourceHandle mResourceHandle;

        private final Icon mIcon;

        private final long mExpireTime;

        public DefaultCachedIcon(final ResourceHandle pResourceHandle, final Icon pIcon) {
            Validate.notNull(pResourceHandle, "ResourceHandle may not be null");
            Validate.notNull(pIcon, "Icon may not be null");

            mResourceHandle = pResourceHandle;
            mIcon = pIcon;

            mExpireTime = System.currentTimeMillis() + TTL;
        }

        @Override
        public ResourceHandle getResourceHandle() {
            return mResourceHandle;
        }

        @Override
        public Icon getIcon() {
            return mIcon;
        }

        @Override
        public boolean isExpired() {
            // Setting the property to "false" turns expiry off. Any other value, or no value, lets
            // entries expire once TTL has passed.
            return !"false".equals(System.getProperty("com.drasatia.studio.core.thumbnail.sync"))
                    && System.currentTimeMillis() >= mExpireTime;
        }
    }

    private class LoadingIcon implements CachedIcon {

        private final Icon mIcon;

        public LoadingIcon(final Icon pIcon) {
            mIcon = pIcon;
        }

        @Override
        public ResourceHandle getResourceHandle() {
            return null;
        }

        @Override
        public Icon getIcon() {
            // Uses the manager's loading icon when there is no previous image to show.
            return mIcon == null ? getLoadingIcon() : mIcon;
        }

        @Override
        public boolean isExpired() {
            return false;
        }
    }

    public class LoadIconTask extends StudioTask<Icon, Void> {
        private ResourceHandle mResourceHandle;

        public LoadIconTask(final ResourceHandle pResourceHandle) {
            super(IconManager.class.getName() + ".LoadIconTask", false);
            mResourceHandle = pResourceHandle;
        }

        @Override
        protected Icon doInBackground() throws Exception {

            // The handle returned by the client replaces the requested one. The cache key on
            // completion comes from it, so it matches the requested URI only if the client returns
            // the same URI.
            final Resource resource = mClient.read(mResourceHandle, CONTENT_TYPES);

            mResourceHandle = resource.getHandle();

            // A payload that is not a BufferedImage throws here, which leads to failed() and the
            // broken icon. Null data gives a null icon.
            final BufferedImage bufferedImage = (BufferedImage) resource.getData();
            return bufferedImage == null ? null : new ImageIcon(bufferedImage);
        }

        @Override
        protected void succeeded(final Icon pIcon) {
            super.succeeded(pIcon);
            // With no image, the current entry's icon is cached again as a fixed entry. For
            // example, a LoadingIcon(null) becomes a DefaultCachedIcon that shows the loading icon
            // for another 5 s.
            if (pIcon != null) {
                addToCache(pIcon);
            } else {
                final CachedIcon cachedIcon = CACHE.get(mResourceHandle.getURI());
                if (cachedIcon != null) {
                    addToCache(cachedIcon.getIcon());
                }
            }
        }

        /**
         * If the read threw, mResourceHandle is still the requested handle, so the broken icon is
         * cached under the original URI.
         */
        @Override
        protected void failed(final Throwable pCause) {
            // Add the broken image icon
            addToCache(getBrokenOrMissingIcon());
        }

        /**
         * Each result becomes a new DefaultCachedIcon, which restarts the 5 s TTL.
         */
        private void addToCache(final Icon pIcon) {
            CACHE.put(mResourceHandle.getURI(), new DefaultCachedIcon(mResourceHandle, pIcon));
        }
    }

}
