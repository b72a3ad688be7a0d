/*
 * Fetches RSS or Atom feeds over HTTP for a feed box, along with a small icon for each feed.
 * fetchFeed reads the configured URL and serves a feed from a static cache when it can; otherwise
 * it downloads through authenticateAndExecute, which refreshes per-host credentials from the
 * configuration before each GET. If the server answers with HTML, executeAndGetFeed scans the
 * page's link tags for an alternate RSS or Atom feed, follows it, and writes the discovered URL
 * back into the configuration. fetchFeedIcon tries the site's favicon first and then the feed's
 * own image, caching each result by URL in a second static cache shared by every plugin instance.
 */
package com.drasatia.studio.core.box.feed;

import com.drasatia.client.webservice.HttpClientFactory;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.box.AbstractBoxPlugin;
import com.drasatia.studio.core.proxy.ProxyAuthenticationProvider;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndImage;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;
import com.twelvemonkeys.util.LRUHashMap;
import com.twelvemonkeys.util.TimeoutMap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class FeedBoxPlugin extends AbstractBoxPlugin {
    /**
     * Keys into the box configuration map; KEY_FEED_READ maps read entry URLs to Void, so the map
     * works as an ordered set.
     */
    public static final String KEY_FEED_URL = "feedURL";
    public static final String KEY_FEED_TITLE = "feedTitle";
    public static final String KEY_FEED_READ = "feedReadURLs";
    public static final String KEY_FEED_USERNAME = "feedUsername";
    public static final String KEY_FEED_PASSWORD = "feedPassword";
    
    // Matches <link> tags, capturing the href, rel and type attribute values
    static final String LINK_REGEX = 
    "<link(\\s+((href=[\"']([^\"']*)[\"'])|(rel=[\"']([^\"']*)[\"'])|(type=[\"']([^\"']*)[\"']))|([^>]))*.*?>";
    
    /**
     * DOTALL lets a tag span lines. Given <link rel="alternate" type="application/rss+xml"
     * href="/rss">, the rel, type and href groups yield alternate, application/rss+xml and /rss.
     */
    private final Pattern mFeedPattern = Pattern.compile(LINK_REGEX,
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    private FeedBoxPluginUI mUI = new FeedBoxPluginUI(this);
    private FeedBoxPluginConfigurationUI mConfigurationUI = new FeedBoxPluginConfigurationUI(this);
    /**
     * mClient was built with this provider, so refilling it in authenticate changes what the next
     * request sends.
     */
    private final BasicCredentialsProvider mCredentialsProvider = new BasicCredentialsProvider();
    private final ProxyAuthenticationProvider mProxyAuthProvider;
    private final HttpClient mClient;

    /**
     * Shared by all instances and keyed by feed URL: it holds at most 10 feeds, and entries expire
     * 180000 ms (three minutes) after insertion.
     */
    private static final Map<String, SyndFeed> mFeedCache = 
        Collections.synchronizedMap(new TimeoutMap<String, SyndFeed>(new LRUHashMap<String, Map.Entry<String, SyndFeed>>(10), null, 180000L));
    /**
     * Holds at most 10 icons with no expiry, keyed by favicon URL or feed image URL.
     */
    private static final Map<String, Icon> mFeedIconCache =         
        Collections.synchronizedMap(new LRUHashMap<String, Icon>(10));

    /**
     * Group numbers count opening parentheses in LINK_REGEX: group 4 is the href value, 6 the rel
     * value and 8 the type value. Any edit to the pattern must keep these in step.
     */
    private static final int CAPTURE_GROUP_HREF = 4;
    private static final int CAPTURE_GROUP_REL = 6;
    private static final int CAPTURE_GROUP_TYPE = 8;
    

    /**
     * Builds a proxy authentication provider from the application context and creates one HTTP
     * client wired to both credential sources.
     */
    public FeedBoxPlugin(FeedBoxPluginSpi pProvider, StudioContext pContext, String pId) {
        super(pProvider, pContext, new FeedBoxPluginConfiguration(), true, pId);

        mProxyAuthProvider = new ProxyAuthenticationProvider(
        
            pContext.getContentEditorContainer()
            .getApplication()
            .getContext());

        mClient = HttpClientFactory.createHttpClient(mCredentialsProvider, mProxyAuthProvider);
    }

    @Override
    public void setConfiguration(Map<String, Serializable> pConfiguration) {

        // Keep at most the 100 most recent read entries
        @SuppressWarnings("unchecked")
        Map<String, Void> readURLs = (Map<String, Void>) pConfiguration.get(KEY_FEED_READ);
        // Guarantees that getReadEntries never returns null after configuration is set.
        if (readURLs == null) {
            pConfiguration.put(KEY_FEED_READ, new LinkedHashMap<String, Void>());
        }
        else if (readURLs.size() > 100) {

            // Copying in iteration order lets the 100-entry LRU map evict the earliest keys; with
            // 130 entries, the first 30 are dropped. The survivors are then written back into the
            // same map object, so the configuration keeps its own map instance.
            Map<String, Void> map = new LRUHashMap<String, Void>(100);
            map.putAll(readURLs);
            readURLs.clear();
            readURLs.putAll(map);
        }

        super.setConfiguration(pConfiguration);
    }

    
    @Override
    public FeedBoxPluginConfigurationUI getConfigurationUI() {
        return mConfigurationUI;
    }

    @Override
    public FeedBoxPluginUI getUI() {
        return mUI;
    }

    /**
     * Returns the live map from the configuration, so callers that mark entries read change the
     * configuration directly.
     */
    Map<String, Void> getReadEntries() {
        return (Map<String, Void>) mConfiguration.get(KEY_FEED_READ);
    }

    public HttpClient getClient() {
        return mClient;
    }

    /**
     * Clearing first drops credentials left over from an earlier host. New ones are set only when
     * both username and password are non-blank, scoped to the URI's host and port; a URI with no
     * explicit port gives -1, which AuthScope treats as any port.
     */
    void authenticate(URI pURI) throws IOException {

        mCredentialsProvider.clear();

        String username = (String) mConfiguration.get(FeedBoxPlugin.KEY_FEED_USERNAME);
        String password = (String) mConfiguration.get(FeedBoxPlugin.KEY_FEED_PASSWORD);
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            mCredentialsProvider.setCredentials(
                new AuthScope(pURI.getHost(), pURI.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
                new UsernamePasswordCredentials(username, password));
        }
    }

    private HttpResponse executeAndGetFeed(String pURI) 
    throws IOException {
        HttpResponse response = authenticateAndExecute(pURI);

        // Treats any Content-Type that contains "html" as a web page, for example text/html;
        // charset=UTF-8.
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType != null &&
            contentType.getValue().toLowerCase().contains("html")) {

            // Parse the HTML
            String html = IOUtils.toString(response.getEntity().getContent());

            Matcher m = mFeedPattern.matcher(html);
            String href, rel, type;
            // Walks the link tags in document order until one has rel exactly "alternate" and a
            // type of exactly RSS or Atom. The values are compared case-sensitively even though
            // the pattern itself ignores case, and when no tag qualifies, the HTML response goes
            // back to the caller as is.
            do {
                if (!m.find()) {
                    return response;
                }

                href = m.group(CAPTURE_GROUP_HREF);
                rel = m.group(CAPTURE_GROUP_REL);
                type = m.group(CAPTURE_GROUP_TYPE);
            }
            while (!"alternate".equals(rel) ||
                !("application/rss+xml".equals(type) || "application/atom+xml".equals(type)));

            // Found a link
            href = deXML(href);

            // Resolves the href against the page URL: a relative value such as feed.xml lands in
            // the page's directory, and an absolute one replaces it.
            URL url = new URL(new URL(pURI), href);
            response = authenticateAndExecute(url.toString());

            // Remember the discovered feed URL
            mConfiguration.put(FeedBoxPlugin.KEY_FEED_URL, url.toString());
        }

        return response;
    }

    /**
     * Any status other than 200, redirects included, becomes an IOException carrying the status
     * line. The entity is consumed first so that the connection is released.
     */
    private HttpResponse authenticateAndExecute(String pURL) 
    throws IOException {
        URI uri = URI.create(pURL);
        authenticate(uri);

        HttpResponse response = mClient.execute(new HttpGet(uri));
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != 200) {
            EntityUtils.consume(response.getEntity());
            throw new IOException(statusLine.toString());
        }

        return response;
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private String deXML(String pHref) {
        return pHref.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    /* package */static String maybePrependProtocol(String pURL) {
        return pURL.indexOf(':') >= 0 ? pURL : "http://" + pURL;
    }

    /**
     * Returns null when no URL is configured. A forced fetch skips the cache, turns on proxy
     * authentication attempts and refetches; either way, a successful read replaces the cache
     * entry, and a failure propagates without touching the cache.
     */
    SyndFeed fetchFeed(boolean pForce)
    throws IOException, FeedException {

        String feedURL = (String) mConfiguration.get(KEY_FEED_URL);
        if (feedURL == null) {
            return null;
        }

        if (!pForce) {
            SyndFeed feed = mFeedCache.get(feedURL);
            if (feed != null) {
                return feed;
            }
        }

        if (pForce) {
            mProxyAuthProvider.setAttemptProxyAuthentication(true);
        }

        // The feed is cached under the URL read above, even if discovery has since replaced the
        // configured URL.
        SyndFeed feed = readFeed(feedURL);
        mFeedCache.put(feedURL, feed);

        return feed;
    }

    /**
     * XmlReader works out the character encoding from the stream; closing it in finally also
     * closes the response content, whether build succeeds or throws FeedException.
     */
    private SyndFeed readFeed(String pFeedURL)
    throws IOException, FeedException {

        SyndFeedInput input = new SyndFeedInput();

        XmlReader reader = null;
        try {
            HttpResponse response = executeAndGetFeed(maybePrependProtocol(pFeedURL));
            reader = new XmlReader(response.getEntity().getContent());
            return input.build(reader);
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    Icon fetchFeedIcon(SyndFeed pFeed, String pURL, int pIconSize)
    throws Throwable {

        InputStream contents = null;
        ImageInputStream iis = null;
        ImageReader irea = null;

        // "/favicon.ico" is an absolute path, so it replaces the whole path of pURL and points at
        // the site root.
        String url = new URL(new URL(pURL), "/favicon.ico").toString();
        Icon icon = mFeedIconCache.get(url);
        if (icon != null) {
            return icon;
        }
        try {
            HttpResponse response = mClient.execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() == 200) {
                contents = response.getEntity().getContent();
                iis = ImageIO
                        .createImageInputStream(contents);

                // Go thru all image readers
                Iterator<ImageReader> im = ImageIO.getImageReaders(iis);
                // Tries each reader in turn, disposing the previous one first so that only one
                // reader is held at a time.
                while (im.hasNext()) {
                    if (irea != null) {
                        irea.dispose();
                    }
                    irea = im.next();

                    // Skip WBMP readers
                    if (irea.getFormatName().equalsIgnoreCase("wbmp")) {
                      continue;
                    }

                    irea.setInput(iis);

                    final int count = irea.getNumImages(true);

                    // Go thru all images in the icon looking for the specified size
                    // Use the biggest one as a fallback
                    int toUse = -1;
                    int biggest = 0;
                    for (int j = 0; j < count; j++) {
                        if (irea.getWidth(j) == pIconSize) {
                            toUse = j;
                            break;
                        }
                        else if (irea.getWidth(j) > irea.getWidth(biggest)) {
                          biggest = j;
                        }
                    }

                    if (toUse == -1) {
                        toUse = biggest;
                    }

                    // If this reader returns no image, the loop moves on to the next reader.
                    BufferedImage image = irea.read(toUse);
                    if (image != null) {
                        Image img;
                        
                        // Only images larger than pIconSize are scaled; a height of -1 keeps the
                        // aspect ratio, and smaller images stay at their own size.
                        if (image.getWidth() > pIconSize ||
                            image.getHeight() > pIconSize) {
                            img = image.getScaledInstance(pIconSize, -1,
                                Image.SCALE_SMOOTH);
                        } else {
                            img = image;
                        }
                        
                        ImageIcon feedIcon = new ImageIcon(img);
                        mFeedIconCache.put(url, feedIcon);
                        return feedIcon;
                    }
                }
            }
            else {
                // On a non-200 status the body is discarded to free the connection, and control
                // falls through to the feed image.
                EntityUtils.consume(response.getEntity());
            }
        }
        finally {
            // Runs on every path, including the early return of a found icon, releasing the
            // reader, the image stream and the HTTP content.
            if (irea != null) {
                irea.dispose();
            }
            if (iis != null) {
                iis.close();
            }
            if (contents != null) {
                contents.close();
            }
        }

        // Fallback: the feed's own image, cached under its URL.
        SyndImage image = pFeed.getImage();
        if (image != null) {
            String imageURL = image.getUrl().trim();

            icon = mFeedIconCache.get(imageURL);
            if (icon != null) {
                return icon;
            }

            HttpResponse response = mClient.execute(new HttpGet(imageURL));
            if (response.getStatusLine().getStatusCode() == 200) {
                ImageIcon ii = new ImageIcon(IOUtils.toByteArray(response.getEntity().getContent()));

                // Only square images with a positive width are accepted; undecodable data leaves
                // the width at -1 and is rejected too. A rejected image is not cached, so a later
                // call tries it again.
                if (ii.getIconHeight() != ii.getIconWidth() ||
                    ii.getIconWidth() <= 0) {
                    return null;
                }

                // Unlike the favicon path, this image is always scaled to pIconSize, even when it
                // is smaller.
                ImageIcon feedIcon = new ImageIcon(
                    ii.getImage().getScaledInstance(pIconSize, -1, Image.SCALE_SMOOTH));
                mFeedIconCache.put(imageURL, feedIcon);                    
                return feedIcon;
            }
            else {
                EntityUtils.consume(response.getEntity());
            }
        }

        return null;
    }

    /**
     * Also used by FeedBoxPluginSpi for the plugin's title and icon.
     */
    static ResourceMap getResourceMap() {
      return Application.getInstance().getContext()
          .getResourceMap(FeedBoxPlugin.class);
    }    
}
