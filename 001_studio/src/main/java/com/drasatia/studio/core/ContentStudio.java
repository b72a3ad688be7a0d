/*
 * The class is the desktop application that runs the studio session, from startup to login to
 * logout. initialize installs local storage, task services, plugins, MIME types and background
 * checkers, and startup then shows the login screen. userLoggedIn builds the per-user UI, the HTTP
 * authenticator, the script engine and the restored session, and userLoggedOut saves that session
 * and tears all of it down again. createClientAndLogin builds the web client that the content
 * service and roaming profile use. Many fields live only between userLoggedIn and userLoggedOut
 * and are null outside a session, so callers must respect that window.
 */
package com.drasatia.studio.core;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.client.BackgroundTask;
import com.drasatia.client.content.ClientContentService;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.client.webservice.AbderaAtomHandler;
import com.drasatia.client.webservice.BinaryServiceHandler;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ClientStorage;
import com.drasatia.client.webservice.ConnectionConfiguration;
import com.drasatia.client.webservice.FeedServiceHandler;
import com.drasatia.client.webservice.ImageServiceHandler;
import com.drasatia.client.webservice.JSONServiceHandler;
import com.drasatia.client.webservice.LoginAndPassword;
import com.drasatia.client.webservice.OAuthWebClient;
import com.drasatia.client.webservice.OpenSearchServiceHandler;
import com.drasatia.client.webservice.URIListServiceHandler;
import com.drasatia.client.webservice.WebClient;
import com.drasatia.client.webservice.XMLDocumentServiceHandler;
import com.drasatia.client.webservice.XStreamServiceHandler;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.core.auth.OAuthURLStreamHandlerFactory;
import com.drasatia.studio.core.auth.OpenIDProvider;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.dnd.CompositeDropHandler;
import com.drasatia.studio.core.dnd.JsContextDropHandler;
import com.drasatia.studio.core.editors.DefaultPropertyEditorFactory;
import com.drasatia.studio.core.editors.spellcheck.SpellCheckManager;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.core.menu.MenuBuilder;
import com.drasatia.studio.core.notification.NotificationListUI;
import com.drasatia.studio.core.performance.TaskServiceFactory;
import com.drasatia.studio.core.performance.ui.PerformanceSummaryUI;
import com.drasatia.studio.core.proxy.ProxyAuthenticationProvider;
import com.drasatia.studio.core.roaming.DefaultRoamingProfile;
import com.drasatia.studio.core.roaming.RoamingProfile;
import com.drasatia.studio.core.script.JsPluginManager;
import com.drasatia.studio.core.script.JsStudioContext;
import com.drasatia.studio.core.script.JsStudioContextImpl;
import com.drasatia.studio.core.script.ScriptEngineManager;
import com.drasatia.studio.core.script.ui.MultiDockPanelContainer;
import com.drasatia.studio.core.search.SearchDialog;
import com.drasatia.studio.core.search.field.FieldSearchUI;
import com.drasatia.studio.core.service.AuthenticationService;
import com.drasatia.studio.core.tasks.AbstractContentTask;
import com.drasatia.studio.core.tasks.BrowseTask;
import com.drasatia.studio.core.tasks.LocalStorageCleanupTask;
import com.drasatia.studio.core.tasks.ScriptDownloadTask;
import com.drasatia.studio.core.usage.RecentlyUsedContentTypes;
import com.drasatia.studio.core.usage.RecentlyUsedItems;
import com.drasatia.studio.core.usage.RecentlyUsedSections;
import com.drasatia.studio.core.usage.RecentlyUsedTags;
import com.drasatia.studio.core.util.ObservableUtil;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.DelegatingAction;
import com.drasatia.swing.LoginAwareApplication;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TaskServiceMonitor;
import com.drasatia.swing.application.NonJnlpLocalStorage;
import com.drasatia.swing.application.OSXApplicationMenuHandler;
import com.drasatia.swing.dock.DockPanel;
import com.drasatia.swing.dock.MultiDock;
import com.drasatia.swing.logging.ClickStatisticsLogger;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.activation.FileTypeMap;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import neo.nursery.GlobalBus;
import neo.util.NameThreadFactory;
import neo.util.stats.CompositeStatusSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.httpcache4j.cache.CacheStorage;
import org.codehaus.httpcache4j.cache.PersistentCacheStorage;
import org.jdesktop.application.Application;
import org.jdesktop.application.LocalStorage;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskService;
import org.json.JSONObject;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * The application is a LoginAwareApplication typed on User, so its per-session work runs in the
 * userLoggedIn and userLoggedOut hooks, while initialize, startup and ready run once per launch.
 */
public class ContentStudio extends LoginAwareApplication<User> {

    /**
     * Global bus path of the drop handler that userLoggedIn installs on the root UI.
     */
    private static final String DROP_HANDLER_PATH = "/com/drasatia/studio/dnd/CompositeDropHandler";

    /**
     * Global bus path of the factory that builds both the default and the secondary task service;
     * initialize fails through Validate when nothing is registered here.
     */
    private static final String TASK_SERVICE_FACTORY_PATH = "/com/drasatia/studio/service/TaskServiceFactory";

    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000), the threshold
     * HumanReadableDateFormat uses to choose between absolute and relative output.
     */
    private static final long MIN_30_IN_MILLIS = 30 * 60 * 1000;

    /**
     * Name under which initialize registers the second task service; getSecondaryTaskService and
     * the static browse methods look it up by this name.
     */
    private static final String SECONDARY_TASK_SERVICE = "secondary";

    /**
     * Session file names are read from the resource map in initialize and used by
     * restoreUserSessionData and saveUserSessionData to pair each saved block with its restore.
     */
    private String mRootUiSessionFilename;

    private String mDefaultSessionFilename;

    private String mWindowsSessionFilename;

    /**
     * System property keys read by setLocale; both must be set for the default locale to change.
     */
    private final String LOCALE_LANGUAGE = "jnlp.language";

    private final String LOCALE_COUNTRY = "jnlp.country";

    /**
     * Assigned in createClientAndLogin and then, when the debug property is set, replaced in
     * setUpClient by a proxy that wraps the real client.
     */
    private Client mClient;

    /**
     * Created only after the client login call returns, so it stays unchanged if that login
     * throws.
     */
    private DrasatiaContentService mContentService;

    /**
     * Backed by a ClientStorage over the client, so it is rebuilt each time createClientAndLogin
     * runs.
     */
    private RoamingProfile mRoamingProfile;

    /**
     * Replaced outright only while empty; later non-null values are merged into it by setMetadata.
     */
    private Metadata mMetadata;

    private Action mLogOutAndQuitAction;

    private Action mQuitAction;

    /**
     * Created in userLoggedIn and disposed and nulled in userLoggedOut; methods that reach through
     * it work only during a session.
     */
    private ContentStudioRootUI mContentStudioRootUI;

    private JMenuBar mMenuBar;

    private JComponent mStatusBar;

    private NotificationListUI mNotificationListUI;

    /**
     * Keyed by editor action name and filled by createDelegatingActions on every login; put
     * overwrites same-named entries, so repeated logins keep the same 22 keys.
     */
    private final Map<String, Action> mDelegatingActions = new HashMap<>();

    /**
     * Starts selected in initialize; its selected state is saved and restored with the session
     * data, and its enabled state follows the related dock panel's visibility.
     */
    private ConfiguredAction.NoAction mToggleRelationsPanelAction;

    private Action mAboutAction;

    private SpellCheckManager mSpellCheckManager;

    /**
     * Created in initialize before plugins are instantiated, and it carries the launched, session
     * and exiting events to them.
     */
    private StudioContextImpl mStudioContext;

    /**
     * The recently used lists are created fresh at each login and are null before the first login.
     */
    private RecentlyUsedItems<Map.Entry<String, URI>> mRecentlyUsedContentTypes;

    private RecentlyUsedItems<Link> mRecentlyUsedTags;

    private RecentlyUsedItems<Map.Entry<String, URI>> mRecentlyUsedDuplicateTypes;

    private RecentlyUsedSections mRecentlyUsedSections;

    private MenuBuilder mMenuBuilder;

    private JsStudioContext mJsStudioContext;

    private ScriptEngineManager mScriptEngineManager;

    private JsPluginManager mJsPluginManager;

    /**
     * A single-thread scheduler shared by the EDT checker and the daily local storage cleanup, so
     * both tasks run in turn on one thread.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    /**
     * Taken from the first program argument; it also feeds the storage directory hash and the
     * status bar host label, and createClientAndLogin rejects it when null.
     */
    private URI mWebServiceUrl;

    private FieldSearchUI mFieldSearchUI;

    private DockPanel mRelatedDockPanel;

    private DockPanel mPreviewDockPanel;

    /**
     * Created in createClientAndLogin and consulted by the default Authenticator that userLoggedIn
     * installs for proxy prompts.
     */
    private ProxyAuthenticationProvider mProxyAuthenticationProvider;

    /**
     * Returns the means to interact with the UI through a safe, exposed API.
     * @return an instance of the studio context.
     */
    public StudioContext getStudioContext() {
        return mStudioContext;
    }

    /**
     * Returns the means to interact with the UI through a Javascript plugin.
     * @return an instance of the Javascript studio context.
     */
    public JsStudioContext getJsStudioContext() {
        return mJsStudioContext;
    }


    /**
     * The message and title are looked up under the resource key with ".message" and ".title"
     * appended, and null argument arrays are replaced by empty ones. When a lookup yields nothing,
     * the raw key is shown instead, so key "err.save" without resources gives the title
     * "err.save.title".
     */
    public static void showError(String pResourceKey, final Object[] pTitleVarArgs,
            final Object[] pMessageVarArgs) {
        String message = getInstance().getContext().getResourceMap().getString(
                pResourceKey + ".message", pMessageVarArgs == null ? new Object[0]
                        : pMessageVarArgs);
        String title =
                getInstance().getContext().getResourceMap().getString(pResourceKey + ".title",
                        pTitleVarArgs == null ? new Object[0] : pTitleVarArgs);

        // A missing or empty resource falls back to the key text, so the dialog never shows a
        // blank message.
        if (message == null || message.isEmpty()) {
            message = pResourceKey + ".message";
        }
        if (title == null || title.isEmpty()) {
            title = pResourceKey + ".title";
        }
        // The dialog is parented to the main frame's root pane, so it needs the singleton
        // application and its main frame to exist.
        JOptionPane.showMessageDialog(getInstance().getMainFrame().getRootPane(), message, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The keys are resolved exactly as in showError. The result is true only when the user picks
     * OK; Cancel or closing the dialog both give false.
     */
    public static boolean showConfirm(String pResourceKey, final Object[] pTitleVarArgs,
            final Object[] pMessageVarArgs) {
        String message = getInstance().getContext().getResourceMap().getString(
                pResourceKey + ".message", pMessageVarArgs == null ? new Object[0]
                        : pMessageVarArgs);
        String title =
                getInstance().getContext().getResourceMap().getString(pResourceKey + ".title",
                        pTitleVarArgs == null ? new Object[0] : pTitleVarArgs);

        if (message == null || message.isEmpty()) {
            message = pResourceKey + ".message";
        }
        if (title == null || title.isEmpty()) {
            title = pResourceKey + ".title";
        }

        return JOptionPane.showConfirmDialog(getInstance().getMainFrame().getRootPane(), message,
                title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /**
     * Same key resolution as showError, but the caller picks the icon through pMessageType, one of
     * the JOptionPane message type constants.
     */
    public static void showMessage(String pResourceKey, final Object[] pTitleVarArgs,
            final Object[] pMessageVarArgs, int pMessageType) {
        String message = getInstance().getContext().getResourceMap().getString(
                pResourceKey + ".message", pMessageVarArgs == null ? new Object[0]
                        : pMessageVarArgs);
        String title =
                getInstance().getContext().getResourceMap().getString(pResourceKey + ".title",
                        pTitleVarArgs == null ? new Object[0] : pTitleVarArgs);

        if (message == null || message.isEmpty()) {
            message = pResourceKey + ".message";
        }
        if (title == null || title.isEmpty()) {
            title = pResourceKey + ".title";
        }

        JOptionPane.showMessageDialog(getInstance().getMainFrame().getRootPane(), message, title,
                pMessageType);
    }

    /**
     * Returns a {@link DateFormat} that displays dates and times in a human
     * readable format.
     */
    public static DateFormat getDateDisplayFormat() {
        // Each call builds a new instance, so callers never share the mutable state that
        // DateFormat objects carry.
        return new HumanReadableDateFormat();
    }

    @Deprecated
    public static ContentStudio getInstance() {
        // Fetches the single instance registered with the Application framework; every static
        // helper in this class depends on it.
        return Application.getInstance(ContentStudio.class);
    }

    public Client getClient() {
        return mClient;
    }

    public DrasatiaContentService getContentService() {
        return mContentService;
    }

    public RoamingProfile getRoamingProfile() {
        return mRoamingProfile;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public SpellCheckManager getSpellCheckManager() {
        return mSpellCheckManager;
    }

    public ContentStudioRootUI getContentStudioRootUI() {
        return mContentStudioRootUI;
    }

    /**
     * Convenience method for getting the content editor area, also known as "center".
     */
    public ContentEditorContainer getContentEditorContainer() {
        // Works only while a user is logged in, because the root UI is null before login and after
        // logout.
        return mContentStudioRootUI.getEditorsAreaUI();
    }

    public NotificationListUI getNotificationListUI() {
        return mNotificationListUI;
    }

    public TaskService getSecondaryTaskService() {
        // Resolves by name against the service that initialize registers under
        // SECONDARY_TASK_SERVICE.
        return getContext().getTaskService(SECONDARY_TASK_SERVICE);
    }

    /**
     * The first non-null value is stored as is, and later non-null values are synced into the
     * existing object so references handed out earlier stay current. Passing null always clears
     * the field.
     */
    public void setMetadata(Metadata pMetadata) {
        if (mMetadata != null && pMetadata != null) {
            mMetadata.sync(pMetadata);
        } else {
            mMetadata = pMetadata;
        }
    }

    protected Action getLogOutAndQuitAction() {
        return mLogOutAndQuitAction;
    }

    protected Action getQuitAction() {
        return mQuitAction;
    }

    protected Action getAboutAction() {
        return mAboutAction;
    }

    public Map<String, Action> getDelegatingActions() {
        // The wrapper blocks writes through this view, but it still reflects later puts made by
        // createDelegatingActions.
        return Collections.unmodifiableMap(mDelegatingActions);
    }

    @Override
    protected void initialize(String[] pArgs) {
        // Without arguments the URL stays null; createClientAndLogin later refuses to run in that
        // case.
        if (pArgs.length == 0) {
            mWebServiceUrl = null;
        } else {
            mWebServiceUrl = URI.create(pArgs[0]);
        }
        // Validate throws when the bus has no factory, which aborts initialization before anything
        // else is set up.
        final TaskServiceFactory taskServiceFactory =
                (TaskServiceFactory) GlobalBus.lookupSafe(TASK_SERVICE_FACTORY_PATH);
        Validate.notNull(taskServiceFactory, "TaskServiceFactory is null");

        // Registers image reader and writer plugins found on the classpath so later image loading
        // can use them.
        ImageIO.scanForPlugins();

        // Local storage is swapped before super.initialize and before anything reads or writes
        // storage, so all later storage goes to the replacement.
        initLocalStorage();
        // The framework's default task service is removed and a factory-built one is registered
        // under the name "default", so code asking for the default service gets the factory's
        // version.
        getContext().removeTaskService(getContext().getTaskService());
        getContext().addTaskService(taskServiceFactory.createTaskService("default"));

        super.initialize(pArgs);

        // The JVM accepts this factory only once and throws an Error on a second call, so
        // initialize must run only once per process.
        URL.setURLStreamHandlerFactory(new OAuthURLStreamHandlerFactory());

        mRootUiSessionFilename = getContext().getResourceMap().getString("com.drasatia.studio.core.session.file.root.ui");
        mDefaultSessionFilename = getContext().getResourceMap().getString("com.drasatia.studio.core.session.file.default");
        mWindowsSessionFilename = getContext().getResourceMap().getString("com.drasatia.studio.core.session.file.windows");

        // Plugins are instantiated right after the context exists, before menus and the exit
        // listener, so they can register services that later steps use.
        mStudioContext = new StudioContextImpl(this);
        mStudioContext.getService(StudioPluginManager.class).instantiatePlugins(mStudioContext);

        // The listener never vetoes exit; it only tells plugins through fireExiting that the
        // application is shutting down.
        addExitListener(new Application.ExitListener() {
            @Override
            public boolean canExit(EventObject pEvent) {
                return true;
            }

            @Override
            public void willExit(EventObject pEvent) {
                mStudioContext.fireExiting();
            }
        });

        getContext().addTaskService(taskServiceFactory.createTaskService(SECONDARY_TASK_SERVICE));
        installClickStatsListener();

        // The menu builder owns the quit, log-out-and-quit and about actions, which are fetched
        // here so the macOS application menu can reuse the same instances.
        mMenuBuilder = new MenuBuilder(this, mStudioContext);
        mLogOutAndQuitAction = mMenuBuilder.getLogOutAndQuitAction();
        mQuitAction = mMenuBuilder.getQuitAction();
        mAboutAction = mMenuBuilder.getAboutAction();

        if (Platform.get() == Platform.Mac) {
            OSXApplicationMenuHandler.install(getQuitAction(), getAboutAction(), null);
        }

        // The action starts selected; restoreUserSessionData later overwrites that with the saved
        // value.
        mToggleRelationsPanelAction =
                new ConfiguredAction.NoAction(
                        "com.drasatia.studio.core.ContentStudio.togglerelationspanel");
        mToggleRelationsPanelAction.putValue(Action.SELECTED_KEY, true);

        // The optional system property holds a JSON object, and each key whose value is a string
        // is passed with that value to addMIMEType. Keys are visited in sorted order, and
        // non-string values are skipped. Any parse failure is logged and the map is still
        // installed with whatever it held.
        MIMETypeMap mimeTypeMap = new MIMETypeMap();
        String externalMimeTypes = System.getProperty("com.drasatia.external-mimetypes");
        if (!StringUtils.isBlank(externalMimeTypes)) {
            try {
                JSONObject jsonMimeTypes = new JSONObject(externalMimeTypes);
                Iterator<String> iterator = jsonMimeTypes.sortedKeys();

                while (iterator.hasNext()) {
                    String entry = iterator.next();
                    Object value = jsonMimeTypes.get(entry);

                    if (value instanceof String) {
                        mimeTypeMap.addMIMEType(entry, (String) value);
                    }
                }
            } catch (Exception pEx) {
                getLogger().log(Level.WARNING,
                        "Unable to load mime-types from system property", pEx);
            }
        }
        // The map becomes the JVM-wide default FileTypeMap, so it applies to every later
        // activation framework lookup, not just this class.
        FileTypeMap.setDefaultFileTypeMap(mimeTypeMap);

        mSpellCheckManager = new SpellCheckManager(this);

        // Three throwaway editors are built up front so their setup cost is paid at launch rather
        // than when the first real editor opens.
        preloadXHTMLEditors(3);

        // The thread gets its name from NameThreadFactory with the "EDTChecker" label, which makes
        // it easy to spot in thread dumps.
        mScheduledExecutorService =
                Executors
                        .newSingleThreadScheduledExecutor(new NameThreadFactory(this.getClass(),
                                "EDTChecker"));
        installEDTCheckerTask();

        // The cleanup runs at once and then every 24 hours on the same thread as the EDT checker.
        mScheduledExecutorService.scheduleAtFixedRate(new LocalStorageCleanupTask(this), 0, 1,
                TimeUnit.DAYS);

        if (Platform.get() == Platform.Mac) {
            enableOSXFullscreen();
        }
    }

    /**
     * Replaces the default {@link LocalStorage} of the application context
     * with a {@link NonJnlpLocalStorage}.
     */
    private void initLocalStorage() {
        // Reflection is used because the context's setLocalStorage is not public; any failure
        // leaves the framework's default storage in place and only logs a warning.
        try {
            final NonJnlpLocalStorage nonJnlpLocalStorage =
                    new NonJnlpLocalStorage(getContext());

            final Method setLocalStorage =
                    getContext().getClass().getDeclaredMethod("setLocalStorage",
                            LocalStorage.class);
            // setLocalStorage is not public, so it has to be made accessible.
            setLocalStorage.setAccessible(true);

            setLocalStorage.invoke(getContext(), nonJnlpLocalStorage);
        } catch (Exception pE) {
            getLogger().log(Level.WARNING,
                    "Unable to set NonJnlpLocalStorage; will use the default LocalStorage",
                    pE);
        }
    }

    /**
     * To namespace the local storage, we have to dynamically alter the
     * directory down which the local storage is located. This method facilitates
     * that.
     *
     * @param pUser
     *        the current user
     * @param pLoggedIn
     *        {@code true} if we just logged in, {@code false} for when we've
     *        just logged out.
     */
    private void updateLocalStorage(final User pUser, final boolean pLoggedIn) {
        // The storage directory is nested per user on login and popped back to its parent on
        // logout. For a user "ann" the child is named like "ann-xyz" (the name followed by a
        // hash). Comparing the current directory name first keeps a repeated login from nesting
        // twice and a repeated logout from climbing twice.
        final LocalStorage localStorage = getContext().getLocalStorage();
        final File directory = localStorage.getDirectory();
        // The name excludes the version, so the per-user storage survives an application version
        // change, unlike the cache directory.
        final String directoryName = getStorageDirectoryName(pUser, false);
        if (pLoggedIn && !directory.getName().equals(directoryName)) {
            localStorage.setDirectory(new File(directory, directoryName));
        } else if (!pLoggedIn && directory.getName().equals(directoryName)) {
            localStorage.setDirectory(directory.getParentFile());
        }
    }

    /**
     * Enables full screen mode for the main frame on OS X.
     * This is done by reflection, as the OS X classes may not be available.
     */
    private void enableOSXFullscreen() {
        try {
            // The class is loaded by name so the code still runs on platforms without it; each
            // failure is logged and the frame keeps its normal behaviour.
            final Class fullScreenUtil = Class.forName("com.apple.eawt.FullScreenUtilities");
            final Method setWindowCanFullScreen =
                    fullScreenUtil.getMethod("setWindowCanFullScreen", new Class[] { Window.class, boolean.class });

            // The target is a static method, so invoke ignores the class object passed as its
            // receiver.
            setWindowCanFullScreen.invoke(fullScreenUtil, getMainFrame(), true);
        } catch (ClassNotFoundException cnfe) {
            getLogger().log(Level.WARNING, "Error enabling os x fullscreen support", cnfe);
        } catch (NoSuchMethodException nsme) {
            getLogger().log(Level.WARNING, "Error enabling os x fullscreen support", nsme);
        } catch (InvocationTargetException ite) {
            getLogger().log(Level.WARNING, "Error enabling os x fullscreen support", ite);
        } catch (IllegalAccessException iae) {
            getLogger().log(Level.WARNING, "Error enabling os x fullscreen support", iae);
        }
    }

    private void installEDTCheckerTask() {
        // Both properties are optional; the defaults are a 15 second period and a threshold of 40
        // passed to EDTCheckerTask. A non-numeric value makes Integer.valueOf throw, and that
        // exception leaves initialize.
        String interval = System.getProperty("com.drasatia.studio.thread.dump.interval");
        String notification = System.getProperty("com.drasatia.studio.thread.dump.notification");

        int period = 15, maxElapsed = 40;

        if (null != interval) {
            period = Integer.valueOf(interval);
        }
        if (null != notification) {
            maxElapsed = Integer.valueOf(notification);
        }

        // A period of zero or less turns the checker off entirely, for example when the interval
        // property is set to "0".
        if (0 >= period) {
            return;
        }

        mScheduledExecutorService.scheduleAtFixedRate(new EDTCheckerTask(maxElapsed), 0, period,
                TimeUnit.SECONDS);
    }

    private void preloadXHTMLEditors(int pEditors) {
        // The start time lets the log line report how long the warm-up took in milliseconds.
        final long start = System.currentTimeMillis();

        final DefaultPropertyEditorFactory propertyEditorFactory =
                new DefaultPropertyEditorFactory();
        // A single recorder collects resources from all preloaded editors, and disposeAll releases
        // them once after the loop.
        final ResourceRecorder resourceRecorder = new ResourceRecorder();
        for (int i = 0; i < pEditors; i++) {
            preloadXHTMLEditor(propertyEditorFactory, resourceRecorder);
        }

        resourceRecorder.disposeAll();

        getLogger().log(
                Level.INFO,
                "Preloaded {0} XHTML editor(s) in {1} ms",
                new Object[] { pEditors,
                        Long.valueOf(System.currentTimeMillis() - start) });
    }

    private void preloadXHTMLEditor(
            final DefaultPropertyEditorFactory pPropertyEditorFactory,
            final ResourceRecorder pResourceRecorder) {
        // The editor is built on the event dispatch thread, and the call waits for it, so
        // initialize does not continue until each warm-up editor is gone.
        SwingHelper.runOnEDTAndWait(new Runnable() {
            public void run() {
                // A descriptor with one group holding the TEXT and INLINE_RELATIONS archetypes is
                // enough to drive a complete XHTML editor.
                final ContentDescriptor contentDescriptor =
                        new ContentDescriptorBuilder("com.drasatia.dummy")
                                .setLabel("Dummy").setDescription("")
                                .addPropertyGroup(
                                        new PropertyGroup("group", Arrays
                                                .asList(new PropertyDescriptor[] {
                                                        ContentDescriptorArchetypes.TEXT,
                                                        ContentDescriptorArchetypes.INLINE_RELATIONS })))
                                .toContentDescriptor();

                final XHTMLPropertyBinding xhtmlPropertyBinding =
                        new XHTMLPropertyBinding(contentDescriptor, contentDescriptor
                                .getPropertyDescriptor(ContentDescriptorArchetypes.TEXT.getName()),
                                new Object());

                final XHTMLPropertyEditorUI xhtmlPropertyEditorUI =
                        new XHTMLPropertyEditorUI(xhtmlPropertyBinding,
                                pResourceRecorder, pPropertyEditorFactory);

                // The sample body holds a paragraph with an image loaded from the classpath, so
                // the warm-up also runs the image loading path.
                final Content content = new Content(contentDescriptor);
                final String imageUri = getClass().getResource(
                        "/org/tango-project/tango-icon-theme/16x16/emotes/face-monkey.png")
                        .toString();
                final StringBuilder html = new StringBuilder();
                html.append("  <body>\n");
                html.append("    <p>\n");
                html.append("      Quadratisch. Praktisch. Gut.\n");
                html.append("      <img src=\"").append(imageUri).append("\" /> ");
                html.append("    </p>\n");
                html.append("  </body>");
                content.setProperty(ContentDescriptorArchetypes.TEXT, html.toString());

                xhtmlPropertyBinding.bind(content);

                // Giving the editor a 1000 x 1000 size and repainting it forces layout and
                // rendering work even though it is never shown.
                xhtmlPropertyEditorUI.setBounds(0, 0, 1000, 1000);
                xhtmlPropertyEditorUI.repaint();

                // The editor UI is closed and disposed, and its listeners are then stripped, so
                // the throwaway binding and editor hold no listeners afterwards.
                xhtmlPropertyEditorUI.getXHTMLEditorUI().close();
                xhtmlPropertyEditorUI.dispose();

                ObservableUtil.removeAllPropertyChangeListeners(xhtmlPropertyEditorUI
                        .getXHTMLEditorUI());
                ObservableUtil.removeAllPropertyChangeListeners(xhtmlPropertyBinding);
            }
        });
    }

    private void installClickStatsListener() {
        final ClickStatisticsLogger clickStatisticsLogger =
                new ClickStatisticsLogger();
        clickStatisticsLogger.installClickStatisticsLogger(this);
    }

    @Override
    protected void startup() {
        // The locale is set first so that the login screen and UI defaults built below see the
        // chosen default.
        setLocale();

        getMainFrame().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        initUIDefaults();

        // customized application/window icons
        getMainView().getFrame().setIconImages(Arrays.asList(
                getContext().getResourceMap().getImageIcon(
                        "Application.smallIcon").getImage(),
                getContext().getResourceMap()
                        .getImageIcon("Application.normalIcon").getImage()));

        // The frame prefers 1024 x 768 and is centred on screen because no relative component is
        // given.
        getMainFrame().setPreferredSize(new Dimension(1024, 768));

        getMainFrame().setLocationRelativeTo(null);

        boolean oAuthEnabled = isOAuthEnabled();

        // The login UI is told whether to act on its own; with single sign-on on, it gets false
        // and OpenIDLogin drives the login.
        getMainView().setComponent(new LoginUI(this, !oAuthEnabled).getRootComponent());

        if (oAuthEnabled) {
            // The sign-on provider is looked up on the global bus by a name taken from a property,
            // with a default name when the property is absent.
            String provider =
                    System.getProperty("com.drasatia.sso.provider", "Google");
            OpenIDProvider openIDProvider =
                    (OpenIDProvider) GlobalBus.lookupSafe(String.format(
                            "/com/drasatia/studio/auth/%s", provider));

            // create and show the OpenID login
            new OpenIDLogin(this, openIDProvider, mWebServiceUrl.resolve(URI
                    .create(System.getProperty("com.drasatia.sso.base.url"))));

        } else {
            // Only the non-SSO branch shows the main view here; in the SSO branch, OpenIDLogin
            // runs the login from this point.
            show(getMainView());
        }
    }

    private boolean isOAuthEnabled() {
        // Only the exact, case-sensitive string "true" enables single sign-on; "TRUE" or "yes"
        // leave it off.
        return System.getProperty("com.drasatia.sso.enabled", "false")
                .matches("true");
    }

    /**
     * Sets the {@link Locale} of the Java Runtime according to system property
     * "jnlp.language" and "jnlp.country"
     */
    private void setLocale() {
        String language = System.getProperty(LOCALE_LANGUAGE);
        String country = System.getProperty(LOCALE_COUNTRY);
        try {
            // Locale's constructor throws NullPointerException for a null argument, so both
            // properties must be present. The default changes only when the language is not blank;
            // any exception is swallowed and the system locale stays.
            Locale locale = new Locale(language, country);
            if (!StringUtils.isBlank(language)) {
                Locale.setDefault(locale);
            }
        } catch (Exception pEx) {
            // assume it's ok to use the systems default.
        }
    }

    @Override
    protected void ready() {
        super.ready();
        // Plugins are told about launch only after the framework's ready step has finished.
        mStudioContext.fireLaunched();
    }

    private void initUIDefaults() {
        selectAndSetSuitableFont();

        // On Linux, text areas, text fields and trees get white backgrounds through the shared UI
        // defaults.
        if (Platform.get() == Platform.Linux) {
            UIManager.getDefaults().put("TextArea.background", Color.WHITE);
            UIManager.getDefaults().put("TextField.background", Color.WHITE);
            UIManager.getDefaults().put("Tree.background", Color.WHITE);
        }

        // Use Aqua for all square-looking group boxes
        final Border aquaTitledBorder =
                (Border) UIManager.getBorder("TitledBorder.aquaVariant");
        if (aquaTitledBorder != null) {
            UIManager.put("TitledBorder.border", aquaTitledBorder);
        }

        // These keys are custom colours read elsewhere by name, for example to tint required (pale
        // yellow) or invalid (pale red) fields.
        UIManager.getDefaults().put("TextField.requiredBackground",
                new Color(0xFFFFCE));
        UIManager.getDefaults().put("TextField.invalidBackground",
                new Color(0xFFC0C0));
        UIManager.getDefaults().put("List.alternateBackground",
                new Color(0xEFEFEF));
        UIManager.getDefaults().put("List.hoverBackground",
                new Color(0xF1F4F6));
        UIManager.getDefaults().put("PropertyEditorUI.labelForeground",
                new Color(0x444444));
    }

    private void selectAndSetSuitableFont() {
        Font uiDefaultsFont = (Font) UIManager.getDefaults().get(
                "TextField.font");
        final String FONT_PROPERTY = "com.drasatia.studio.font.";
        // The OS name is lower-cased and stripped of every non-alphanumeric character, so "Windows
        // 10" yields the property "com.drasatia.studio.font.windows10".
        String OS_NAME =
                System.getProperty("os.name").toLowerCase()
                        .replaceAll("[^0-9a-z]+", "");
        String specifiedFont = System.getProperty(FONT_PROPERTY + OS_NAME);

        Font font = null;
        if (!StringUtils.isBlank(specifiedFont)) {
            // The requested family is created with the default text field font's style and size.
            font =
                    new Font(specifiedFont, uiDefaultsFont.getStyle(),
                            uiDefaultsFont.getSize());
            getLogger().log(Level.INFO, "Font specified: {0}", specifiedFont);
            getLogger().log(Level.INFO, "Font created: {0}", font.getFontName());
            getLogger()
                    .log(Level.INFO, "Font family name: {0}", font.getFamily());
        }
        // Java maps unknown font names to the logical "Dialog" family, so a "Dialog" result is
        // treated as the named font not being found.
        if (font == null || font.getFamily().equalsIgnoreCase("Dialog")) {
            if (!StringUtils.isBlank(specifiedFont)) {
                getLogger()
                        .log(Level.INFO,
                                "Specified font could not be loaded. Trying to load some different font.");
            }
            font = uiDefaultsFont;

            // For a Bengali default locale, a font that can show both a Bengali letter and the
            // Latin 'A' is searched for; if none is found, the default font stays.
            if (Locale.getDefault().getLanguage().equals("bn")) {
                Font candidateFont = findCapableFont(uiDefaultsFont, 'ব', 'A');
                if (candidateFont != null) {
                    font = candidateFont;
                }
                getLogger().log(Level.INFO,
                        "Font for displaying Bengali characters: {0}",
                        font.getFontName());
            }
        }

        // The replacement applies only when a different font was chosen, to every font key except
        // the password field, in both the user and the look-and-feel defaults tables.
        if (font != uiDefaultsFont) {
            getLogger().log(Level.INFO,
                    "Going to change system wide font to: {0}",
                    font.getFontName());
            List<Object> excludeKeys =
                    Arrays.<Object> asList("PasswordField.font");
            setUIDefaultsFontKeys(excludeKeys, UIManager.getDefaults(), font);
            setUIDefaultsFontKeys(excludeKeys,
                    UIManager.getLookAndFeelDefaults(), font);
        }
        getLogger().log(Level.INFO,
                "Font Loaded: Font currently in use is {0}", font.getFontName());

        // Override looks if necessary
        UIManager.getDefaults().put("TextArea.font", font);
        UIManager.getDefaults().put("IndexPage.titleFont",
                font.deriveFont(font.getSize() * 1.25f));
        UIManager.getDefaults().put("IndexPage.rootAreaTitleFont",
                font.deriveFont(Font.BOLD, font.getSize() * 1.25f));
    }

    /**
     * The default font is returned as is when it can already show every character. Otherwise all
     * installed fonts are scanned, and the match is derived with the default's style and size;
     * null means no font qualified.
     */
    private Font findCapableFont(Font pUiDefaultsFont, char... pChars) {
        Font resultingFont = null;
        if (!canDisplayCharacters(pUiDefaultsFont, pChars)) {
            for (Font font : GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getAllFonts()) {
                if (canDisplayCharacters(font, pChars)) {
                    resultingFont =
                            font.deriveFont(pUiDefaultsFont.getStyle(),
                                    pUiDefaultsFont.getSize2D());

                    // On Windows keep looking until "Arial Unicode MS" is found;
                    // elsewhere the first capable font is used.
                    if (Platform.get() != Platform.Windows
                            || "Arial Unicode MS".equals(font.getFamily())) {
                        break;
                    }
                }
            }
        } else {
            resultingFont = pUiDefaultsFont;
        }
        return resultingFont;
    }

    private boolean canDisplayCharacters(Font pFont, char... pChars) {
        // An empty character array passes, because the loop has nothing to reject.
        for (char pChar : pChars) {
            if (!pFont.canDisplay(pChar)) {
                return false;
            }
        }
        return true;
    }

    private void setUIDefaultsFontKeys(List<Object> pExcludeKeys,
            UIDefaults pDefaults, Font pFont) {
        // Each key that holds a font gets the new family with its own old style and size, so bold
        // or small fonts stay bold or small; getFont yields null for non-font keys, which are
        // skipped.
        Enumeration<Object> allKey = pDefaults.keys();
        while (allKey.hasMoreElements()) {
            Object key = allKey.nextElement();
            Font oldFont = pDefaults.getFont(key);

            if (!pExcludeKeys.contains(key) && oldFont != null) {
                pDefaults.put(key, pFont.deriveFont(oldFont.getStyle(),
                        oldFont.getSize2D()));
            }
        }
    }

    @Override
    protected void userLoggedIn(final User pUser) {
        final AuthenticationService authenticationService =
                (AuthenticationService)
                        GlobalBus.lookupSafe("/com/drasatia/studio/service/AuthenticationService");

        // A fresh authentication cache is installed so credentials cached in an earlier session
        // are not reused for this user.
        AuthCacheValue.setAuthCache(new AuthCacheImpl());
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Server prompts get the user's credentials only for URLs the authentication
                // service accepts. Proxy prompts are looked up by a "host:port" token such as
                // "gateway:8080". Every other case returns null, which gives no credentials.
                final RequestorType requestorType = getRequestorType();
                if (requestorType == RequestorType.SERVER) {
                    if (authenticationService.isAuthenticated(getRequestingURL())) {
                        return new PasswordAuthentication(pUser.getUserName(),
                                pUser.getPassword());
                    }
                } else if (requestorType == RequestorType.PROXY) {
                    // host:port
                    final String token =
                            getRequestingHost() + ":" + getRequestingPort();
                    final LoginAndPassword loginAndPassword =
                            mProxyAuthenticationProvider
                                    .provideLoginAndPassword(token);
                    if (loginAndPassword != null) {
                        return new PasswordAuthentication(
                                loginAndPassword.getLogin(), loginAndPassword
                                        .getPassword());
                    }
                }
                return null;
            };
        });

        // The delegating actions are created before the menu bar is built below.
        createDelegatingActions();

        mRecentlyUsedContentTypes = new RecentlyUsedContentTypes(this);
        mRecentlyUsedDuplicateTypes =
                new RecentlyUsedContentTypes("duplicate-types", this);
        mRecentlyUsedTags = new RecentlyUsedTags(this);
        mRecentlyUsedSections = new RecentlyUsedSections(this);

        // The status bar is created before the root UI, and it starts its own background task to
        // fill in user details.
        mStatusBar = createStatusBar();
        mContentStudioRootUI = new ContentStudioRootUI(this, mStudioContext);

        CompositeDropHandler dropHandler =
                (CompositeDropHandler) GlobalBus
                        .lookupSafe(ContentStudio.DROP_HANDLER_PATH);

        mContentStudioRootUI.setDropHandler(dropHandler);

        mRelatedDockPanel = new DockPanel(getMainFrame(),
                "com.drasatia.studio.core.editors.related.RelatedContentUI");
        // While the related dock panel is visible, the toggle action is disabled, and it is
        // enabled again when the panel hides.
        mRelatedDockPanel.addPropertyChangeListener(
                "com.drasatia.swing.dock.DockPanel.visible", new PropertyChangeListener() {
                    public void propertyChange(
                            PropertyChangeEvent pEvt) {
                        boolean visible =
                                Boolean.TRUE.equals(pEvt.getNewValue());
                        mToggleRelationsPanelAction.setEnabled(!visible);
                    }
                });

        // Unlike the related dock panel, the preview panel gets no owner frame.
        mPreviewDockPanel = new DockPanel(null, "com.drasatia.studio.core.editors.preview.PreviewUI");

        mMenuBar = mMenuBuilder.createMenuBar();
        // The JS context needs the root UI's left panel and editor area, so it must be created
        // after mContentStudioRootUI.
        mJsStudioContext = createJsStudioContext();

        mScriptEngineManager = new ScriptEngineManager(mJsStudioContext);

        // Once the script engine reports its initial script loaded, a download task runs on the
        // secondary service unless auto-install is disabled. When that task signals
        // "downloadScriptExecuted", open editors are restored and the inner listener removes
        // itself, so each task restores them once.
        PropertyChangeListener listener = new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent pEvt) {
                if(!isJsPluginAutoInstallDisable()) {
                    final ScriptDownloadTask scriptDownloadTask = new ScriptDownloadTask(mScriptEngineManager);
                    PropertyChangeListener downloadListener =
                        new PropertyChangeListener() {
                            public void propertyChange(PropertyChangeEvent pEvt) {
                                if (pEvt.getPropertyName().equals("downloadScriptExecuted")){
                                    mContentStudioRootUI.getEditorsAreaUI()
                                            .restoreOpenEditors();
                                    scriptDownloadTask.
                                        removePropertyChangeListener("downloadScriptExecuted", this);
                                }
                            }
                    };
                    scriptDownloadTask.addPropertyChangeListener("downloadScriptExecuted", downloadListener);
                    scriptDownloadTask.execute(getSecondaryTaskService());
                }
            }
        };

        mScriptEngineManager.addPropertyChangeListener("initialScriptLoaded", listener);


        mJsPluginManager = new JsPluginManager(mScriptEngineManager.getEngine());

        // Returning false from contains keeps every mouse event falling through to the components
        // below, so notifications on the glass pane never block clicks.
        JPanel glassPane = new JPanel() {
            @Override
            public boolean contains(int pX, int pY) {
                // This will make sure that none of the component added in this Panel receive any mouse event
                return false;
            }
        };
        glassPane.setOpaque(false);
        glassPane.setLayout(null); //Allows to use setLocation() method to do layout free
        getMainFrame().setGlassPane(glassPane);

        // Notifications are drawn on the glass pane, and the script engine's polling feeds them
        // until userLoggedOut stops it.
        mNotificationListUI = new NotificationListUI(glassPane);
        mScriptEngineManager.addNotificationListener(mNotificationListUI);
        mScriptEngineManager.startNotificationPollTask();

        mFieldSearchUI = new FieldSearchUI(this);

        getMainView().setComponent(mContentStudioRootUI.getRootComponent());
        getMainView().setMenuBar(mMenuBar);
        getMainView().setStatusBar(mStatusBar);

        getMainView().getComponent().revalidate();
        getMainView().getComponent().transferFocus();

        if (Platform.get() == Platform.Mac) {
            mStatusBar.addMouseListener(new DebugPopupMenuMouseListener(mMenuBuilder));

            for (int i = 0; i < mMenuBar.getMenuCount(); i++) {
                mMenuBar.getMenu(i).setMnemonic('\uffff');
            }
        }

        // Storage is switched to the user's directory before the session is restored, so the saved
        // files are read from that user's folder.
        updateLocalStorage(pUser, true);
        restoreUserSessionData();

        getLogger().log(Level.INFO,
                String.format("User \"%s\" logged in at %s",
                        pUser.getUserName(), new Date()));

        // Index 3 picks the fourth top-level menu that MenuBuilder created as the spell checker's
        // root.
        initializeSpellCheckingSystem(mMenuBar.getMenu(3));

        // Fetching the user's content runs off the event thread, and the studio session starts
        // with it only when the fetch succeeds.
        StudioTask<Content, Void> fireUserLoggedInTask =
                new StudioTask<Content, Void>(this, "broken.window", false) {
                    @Override
                    protected Content doInBackground() throws Exception {
                        return mContentService.getUser();
                    }

                    @Override
                    protected void succeeded(Content pResult) {
                        super.succeeded(pResult);
                        mStudioContext.startSession(pResult);
                    }
                };
        fireUserLoggedInTask.execute();
    }

    private boolean isJsPluginAutoInstallDisable() {
        String disablePlugins = System.getProperty("com.drasatia.studio.extension.disable");
        // Only the value "*" (surrounding spaces ignored) disables auto-install; any other value
        // returns false here.
        if (StringUtils.isNotBlank(disablePlugins) && "*".equals(disablePlugins.trim())) {
            return true;
        }
        return false;
    }

    private void initializeSpellCheckingSystem(JMenu pSpellCheckerRootMenu) {
        mSpellCheckManager.initialize(pSpellCheckerRootMenu);
    }

    @Override
    protected void userLoggedOut(final User pUser, boolean pIsShuttingDown) {
        // The notification polling is stopped first, so nothing posts to the notification list
        // that is disposed below.
        mScriptEngineManager.stopNotificationPollTask();
        mJsPluginManager.removePlugin();

        // The session is saved before storage leaves the user directory, so the files land in that
        // user's folder.
        saveUserSessionData();

        updateLocalStorage(pUser, false);

        mContentStudioRootUI.dispose();
        mContentStudioRootUI = null;

        mMenuBar = null;
        mStatusBar = null;

        mNotificationListUI.dispose();
        mNotificationListUI = null;

        mFieldSearchUI.dispose();
        mFieldSearchUI = null;

        mRelatedDockPanel.dispose();
        mRelatedDockPanel = null;

        mPreviewDockPanel.dispose();
        mPreviewDockPanel = null;

        // Removing the default Authenticator stops the logged-out user's credentials from
        // answering later HTTP prompts.
        Authenticator.setDefault(null);

        // The fresh login screen is built with false, unlike the one built in startup when single
        // sign-on is off.
        getMainView().setComponent(
                new LoginUI(this, false).getRootComponent());
        getMainView().setMenuBar(null);
        getMainView().setStatusBar(null);

        getMainView().getComponent().revalidate();
        getMainView().getComponent().transferFocus();

        getLogger().log(Level.INFO,
                String.format("User \"%s\" logged out at %s",
                        pUser.getUserName(), new Date()));

        // Plugins are told the session ended only after the UI is torn down and the login screen
        // is back.
        mStudioContext.endSession();
    }

    /**
     * This could be useful when debugging. It checks that methods annotated
     * with @BackgroundTask are not called on the EDT.
     *
     * @param dummyClient
     *        the client to wrap.
     * @return a proxy around the client that reports such calls on the EDT,
     *         or the unchanged client if checking is turned off (which it is,
     *         by default).
     */
    private Client createProxy(final Client dummyClient) {
        // Any value of the debug property, even an empty string, turns the check on; without it
        // the client is returned unwrapped.
        if (System.getProperty("com.drasatia.studio.core.debug") == null) {
            return dummyClient;
        }

        return (Client) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { Client.class }, new InvocationHandler() {
                    public Object invoke(
                            Object pProxy, Method pMethod, Object[] pArgs)
                            throws Throwable {
                        // Calls to methods marked @BackgroundTask made on the event thread are
                        // reported on stderr with a stack dump but still run.
                        if (SwingUtilities.isEventDispatchThread()) {
                            final BackgroundTask backgroundTask =
                                    pMethod.getAnnotation(BackgroundTask.class);
                            if (backgroundTask != null) {
                                System.err
                                        .println("Should _NOT_ be executed in the EDT thread");
                                Thread.dumpStack();
                            }
                        }
                        try {
                            return pMethod.invoke(dummyClient, pArgs);
                        } catch (InvocationTargetException e) {
                            // The reflection wrapper is removed so callers see the client's own
                            // exception rather than an InvocationTargetException.
                            throw e.getTargetException();
                        }
                    }
                });
    }

    private String getStorageDirectoryName(final User pUser,
            final boolean pIncludeVersion) {
        // The name combines the user name, password, optional version and service URL in a
        // HashCodeBuilder, so a new password or server gives a new directory. The int hash is
        // printed in base 36, so "ann" with a hash of -1234 gives "ann--ya".
        Objects.requireNonNull(pUser, "User is null");
        HashCodeBuilder hashCodeBuilder =
                new HashCodeBuilder(37, 47).append(pUser.getUserName()).
                        append(pUser.getPassword());
        if (pIncludeVersion) {
            hashCodeBuilder.append(getContext().getResourceMap()
                    .getString("com.drasatia.studio.core.version"));
        }
        hashCodeBuilder.append(this.mWebServiceUrl);

        return String.format("%s-%s", pUser.getUserName(), Long
                .toString(hashCodeBuilder.hashCode(), Character.MAX_RADIX));
    }

    File getCacheDirectory(final User pUser) {
        // The OS name is normalised as in selectAndSetSuitableFont, so one property per OS family
        // selects the cache base.
        String OS_NAME =
                System.getProperty("os.name").toLowerCase()
                        .replaceAll("[^0-9a-z]+", "");
        String specifiedCacheDirectory =
                System.getProperty("com.drasatia.studio.cache.directory."
                        + OS_NAME);
        File baseCacheDirectory = null;
        // "user.home" places the cache under the home folder, "user.profile" under the current
        // local storage directory, and any other value is taken as a path.
        if (!StringUtils.isBlank(specifiedCacheDirectory)) {
            if (specifiedCacheDirectory.equals("user.home")) {
                baseCacheDirectory =
                        new File(System.getProperty("user.home")
                                + File.separator + "com.drasatia.studio");
            } else if (specifiedCacheDirectory.equals("user.profile")) {
                baseCacheDirectory =
                        getContext().getLocalStorage().getDirectory();
            } else { // let it be the specified path in property
                baseCacheDirectory =
                        new File(specifiedCacheDirectory + File.separator
                                + "com.drasatia.studio");
            }
        }
        // A missing or relative base falls back to the system temp directory, so the cache is
        // always an absolute path.
        if (baseCacheDirectory == null || !baseCacheDirectory.isAbsolute()) {
            // returns the systems default if none of the above could be used.
            baseCacheDirectory =
                    new File(System.getProperty("java.io.tmpdir")
                            + File.separator + "com.drasatia.studio");
        }
        File cacheDirectory = new File(baseCacheDirectory, "cache");
        // The directory name includes the version, so every new version starts with an empty
        // cache.
        return new File(cacheDirectory, getStorageDirectoryName(pUser, true));
    }

    void setUpClient() {
        if (mClient != null) {
            mClient.addServiceHandler("application/opensearchdescription+xml",
                    new OpenSearchServiceHandler());

            mClient.addServiceHandler("application/rss+xml",
                    new FeedServiceHandler());

            mClient.addServiceHandler("application/atom+xml",
                    new AbderaAtomHandler());

            mClient.addServiceHandler("application/vnd.vizrt.model+xml",
                    new AbderaAtomHandler());

            mClient.addServiceHandler("application/vnd.vizrt.payload+xml",
                    new AbderaAtomHandler());

            mClient.addServiceHandler("application/vnd.drasatia.content+xml",
                    new XStreamServiceHandler());

            mClient.addServiceHandler("application/xml",
                    new XMLDocumentServiceHandler());

            mClient.addServiceHandler("application/xhtml+xml",
                    new XMLDocumentServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.content-state+xml",
                    new XMLDocumentServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.content-groups+xml",
                    new XStreamServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.content-description",
                    new XStreamServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.content-descriptions",
                    new XStreamServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.lock-list",
                    new XStreamServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.lock",
                    new XStreamServiceHandler());

            mClient.addServiceHandler(
                    "application/vnd.drasatia.roaming-storage",
                    new XStreamServiceHandler());

            mClient.addServiceHandler("application/octet-stream",
                    new BinaryServiceHandler());

            mClient.addServiceHandler("application/x-javascript",
                    new BinaryServiceHandler());

            mClient.addServiceHandler("application/json",
                    new JSONServiceHandler());

            mClient.addServiceHandler(null, new BinaryServiceHandler());

            mClient.addServiceHandler("text/uri-list",
                    new URIListServiceHandler());

            mClient.addServiceHandler("image/*", new ImageServiceHandler());

            // Only wrapped when the debug system property is set.
            mClient = createProxy(mClient);
        }
    }

    void createClientAndLogin(final User pUser, final boolean pIsOAuthEnabled)
            throws IOException {
        // The check fails fast with a message naming the property when no service URL was
        // supplied.
        Validate.notNull(this.mWebServiceUrl,
                "System property \"com.drasatia.client.webservice.url\" " +
                        "is undefined");

        // Each user gets a persistent HTTP cache in the directory from getCacheDirectory.
        CacheStorage cacheStorage =
                new PersistentCacheStorage(getCacheDirectory(pUser));
        CompositeStatusSource statusSource =
                (CompositeStatusSource)
                        GlobalBus.lookupSafe("/com/drasatia/studio/collectors/Client");
        Validate.notNull(statusSource, "WebClient HitCollector is null");
        mProxyAuthenticationProvider = new ProxyAuthenticationProvider(getContext());

        // With single sign-on, the OAuth client gets no proxy credential provider; the plain web
        // client gets the one created above.
        if (pIsOAuthEnabled) {
            mClient =
                    new OAuthWebClient(this.mWebServiceUrl
                            .toString(), cacheStorage,
                            null, /* no proxy */
                            new ConnectionConfiguration(), statusSource);
        } else {
            mClient =
                    new WebClient(this.mWebServiceUrl
                            .toString(), cacheStorage,
                            mProxyAuthenticationProvider, new ConnectionConfiguration(), statusSource);
        }

        setUpClient();

        final ContentConverter contentConverter =
                (ContentConverter) GlobalBus.lookupSafe(
                        "/com/drasatia/vdf/ContentConverter");
        final ContentDescriptorConverter contentDescriptorConverter =
                (ContentDescriptorConverter) GlobalBus.lookupSafe(
                        "/com/drasatia/vdf/ContentDescriptorConverter");
        ClientStorage clientStorage =
                new com.drasatia.client.webservice.ClientStorage(mClient);
        mRoamingProfile = new DefaultRoamingProfile(clientStorage);

        // Login runs after the handlers and roaming profile are set up; if it throws, mClient
        // still refers to the new client but mContentService keeps its earlier value.
        mClient.login(pUser.getUserName(), new String(pUser.getPassword()));

        mContentService =
                new ClientContentService(mClient, contentConverter,
                        contentDescriptorConverter);
    }

    private JComponent createStatusBar() {
        final CellConstraints cc = new CellConstraints();
        // Column 1 grows, and every odd column from 3 to 19 takes a component at its preferred
        // size, with 5 dlu gaps between. The task monitor fills column 1, a separator fills 3, and
        // the eight components added later take columns 5 through 19.
        final JPanel statusBar = new JPanel(new FormLayout(
                                                "f:0:g,5dlu,p,5dlu,p,5dlu,p,5dlu,p,5dlu,p,5dlu,p,5dlu,p,5dlu,p,5dlu,p",
                                                "f:p"));
        statusBar.setName("mainFrame.statusBar");

        statusBar.add(new TaskServiceMonitor(getContext().getTaskService()), cc
                .xy(1, 1));

        // Add a separator
        statusBar.add(new JSeparator(JSeparator.VERTICAL), cc.xy(3, 1));

        // The user's name and publication are fetched off the event thread, and the labels are
        // added only when the fetch succeeds, so the bar first shows just the task monitor.
        new AbstractContentTask<Void, Void>("") {

            private String mUserName;

            private String mUserRealName;

            private String mPublicationName;

            @Override
            protected Void doInBackground() throws Exception {
                final Content user = getContentService().getUser();
                // The publication is fetched by following the href of the user's PUBLICATION link.
                final Content publication =
                        getContentService().getContent(((Link) user.getProperty(
                                ContentDescriptorArchetypes.PUBLICATION))
                                .getHref());

                // The real name is the first name plus a space plus the surname; with a first name
                // "Ann" and no surname it becomes "Ann ". When both are missing, the user name is
                // used.
                StringBuilder temp = new StringBuilder();
                if (user.getProperty(ContentDescriptorArchetypes.FIRST_NAME) != null) {
                    temp.append((Object) user.getProperty(ContentDescriptorArchetypes.FIRST_NAME))
                            .append(" ");
                }
                if (user.getProperty(ContentDescriptorArchetypes.SUR_NAME) != null) {
                    temp.append((Object) user.getProperty(ContentDescriptorArchetypes.SUR_NAME));
                }

                if (temp.length() <= 0) {
                    temp.append((Object) user.getProperty(ContentDescriptorArchetypes.USERNAME));
                }
                this.mUserRealName = temp.toString();
                this.mUserName = String.valueOf((Object) user.getProperty(ContentDescriptorArchetypes.USERNAME));
                this.mPublicationName =
                        publication.getProperty(ContentDescriptorArchetypes.DISPLAY_NAME).toString();

                return null;
            }

            @Override
            protected void succeeded(Void pResult) {
                super.succeeded(pResult);

                final LinkedList<JComponent> statusBarComponents =
                    createStatusBarComponents();

                // Components go into columns 5, 7, 9 and so on, which matches the eight
                // preferred-size columns left in the layout.
                int column = 5;
                for (JComponent c : statusBarComponents) {
                    statusBar.add(c, cc.xy(column, 1));
                    column += 2;
                }
            }

            private LinkedList<JComponent> createStatusBarComponents() {
                LinkedList<JComponent> components =
                        new LinkedList<JComponent>();

                // The display order is time zone, host with performance summary, publication and
                // user, with separators between groups.
                components.add(createTimeZoneLabel());
                components.add(new JSeparator(SwingConstants.VERTICAL));
                components.add(createHostLabel());
                components.add(createPerformanceSummaryUI());
                components.add(new JSeparator(SwingConstants.VERTICAL));
                components.add(createPublicationLabel());
                components.add(new JSeparator(SwingConstants.VERTICAL));
                components.add(createUserLabel());

                return components;
            }

            private JComponent createPerformanceSummaryUI() {
                return new PerformanceSummaryUI().getRootComponent();
            }

            private JLabel createUserLabel() {
                final JLabel userLabel = new JLabel(getResourceMap().getString(
                        "com.drasatia.studio.core.ContentStudio.statusbar.loggedInUserText",
                        mUserRealName, mUserName), getResourceMap().getIcon(
                        "com.drasatia.studio.core.ContentStudio.statusbar.loggedInUserIcon"),
                        SwingConstants.LEADING);
                userLabel.setToolTipText(getResourceMap().getString(
                        "com.drasatia.studio.core.ContentStudio.statusbar.loggedInUserDescription",
                        mUserRealName, mUserName, mPublicationName));
                return userLabel;
            }

            private JLabel createPublicationLabel() {
                final JLabel publicationLabel =
                        new JLabel(getResourceMap().getString(
                                "com.drasatia.studio.core.ContentStudio.statusbar.publicationText",
                                mPublicationName), getResourceMap()
                                .getIcon(
                                        "com.drasatia.studio.core.ContentStudio.statusbar.publicationIcon"),
                                SwingConstants.LEADING);
                publicationLabel.setToolTipText(getResourceMap().getString(
                        "com.drasatia.studio.core.ContentStudio.statusbar.publicationDescription",
                        mPublicationName));
                return publicationLabel;
            }

            private JLabel createTimeZoneLabel() {
                final Date currentDate = new Date();
                final TimeZone timeZone =
                        TimeZone.getDefault();
                // Whether daylight time is in effect now decides between the standard and daylight
                // short names, and the tooltip adds the long name and the numeric offset, such as
                // "+0100".
                final boolean dayLight = timeZone.inDaylightTime(currentDate);
                final JLabel timeZoneLabel =
                        new JLabel(timeZone.getDisplayName(dayLight,
                                TimeZone.SHORT));
                timeZoneLabel.setToolTipText(getResourceMap().getString(
                        "com.drasatia.studio.core.ContentStudio.statusBar.timezone.tooltip",
                        timeZone.getDisplayName(dayLight,
                                TimeZone.LONG), new SimpleDateFormat("Z")
                                .format(currentDate)));
                return timeZoneLabel;
            }

            private JLabel createHostLabel() {
                final URI hostURI = mWebServiceUrl;
                String host = getResourceMap().getString(
                        "com.drasatia.studio.core.ContentStudio.statusbar.hostUnknownText");

                if (hostURI != null && hostURI.getHost() != null) {
                    if (hostURI.getPort() != -1) {
                        host =
                                hostURI.getHost() + ":" + hostURI.getPort();
                    } else {
                        host =
                                hostURI.getHost();
                    }
                }
                final JLabel hostLabel =
                        new JLabel(getResourceMap().getString(
                                "com.drasatia.studio.core.ContentStudio.statusbar.hostText", host),
                                getResourceMap()
                                        .getIcon(
                                                "com.drasatia.studio.core.ContentStudio.statusbar.hostIcon"),
                                SwingConstants.LEADING);
                hostLabel
                        .setToolTipText(getResourceMap()
                                .getString(
                                        "com.drasatia.studio.core.ContentStudio.statusbar.hostDescription",
                                        host));
                return hostLabel;
            }
        }.execute();

        statusBar.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(
                1, 0, 0, 0, Color.LIGHT_GRAY), Borders.DLU4_BORDER));
        // A preferred width of zero stops the bar's contents from forcing the frame wider; only
        // its height counts.
        statusBar.setPreferredSize(new Dimension(0, statusBar
                .getPreferredSize().height));
        return statusBar;
    }

    /**
     * Creates and stores all actions that are delegated from this
     * {@link ContentStudio} instance to the actual action within the current
     * window. This allows delegation to other classes. Called when a user
     * logs in.
     */
    private void createDelegatingActions() {
        createDelegatingAction("actions.save", "save");
        createDelegatingAction("actions.openSelected", "openSelected");
        createDelegatingAction("actions.close", "close");
        createDelegatingAction("actions.delete", "deleteContent");
        createDelegatingAction("actions.duplicate", "duplicateContent");
        createDelegatingAction("actions.duplicateAs", "duplicateAsContent");
        createDelegatingAction("actions.undo", "undo");
        createDelegatingAction("actions.redo", "redo");
        createDelegatingAction("actions.cut", "cut");
        createDelegatingAction("actions.copy", "copy");
        createDelegatingAction("actions.paste", "paste");
        createDelegatingAction("actions.pasteHtml", "pasteHtml");
        createDelegatingAction("actions.clearFormatting", "clearFormatting");
        createDelegatingAction("actions.reload", "reload");
        createDelegatingAction("actions.remove", "remove");
        createDelegatingAction("actions.rename", "rename");
        createDelegatingAction("actions.resize", "resize");
        createDelegatingAction("actions.selectAll", "select-all");
        createDelegatingAction("actions.changeLayout", "changeLayout");
        createDelegatingAction("actions.publish", "publish");
        createDelegatingAction("actions.find", "find");
        createDelegatingAction("actions.replace", "replace");
    }

    /**
     * The action is keyed by the editor action name, so a later call with the same name replaces
     * the earlier action.
     */
    private DelegatingAction createDelegatingAction(String pResourceKey,
            String pEditorWaveletActionName) {
        DelegatingAction action =
                new DelegatingAction(pResourceKey, pEditorWaveletActionName,
                        getMainFrame());
        mDelegatingActions.put(pEditorWaveletActionName, action);
        return action;
    }

    private void restoreUserSessionData() {
        // Each restore step has its own try block, so one corrupt file does not stop the others
        // from loading.
        try {
            getContext().getSessionStorage().restore(mContentStudioRootUI,
                    mRootUiSessionFilename);
        } catch (Exception pEx) {
            getLogger().log(Level.WARNING,
                    "Problem restoring root UI session data", pEx);
        }

        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> values =
                    (Map<String, Object>) getContext()
                            .getLocalStorage().load(
                            mDefaultSessionFilename);
            if (values != null) {
                // Missing or non-boolean values become false, so a saved map lacking a key
                // unselects that toggle.
                mToggleRelationsPanelAction.putValue(
                        Action.SELECTED_KEY,
                        Boolean.TRUE.equals(values
                                .get("toggleRelationsPanelAction")));
                mRelatedDockPanel.getToggleAction().putValue(
                        Action.SELECTED_KEY,
                        Boolean.TRUE.equals(values
                                .get("toggleDockAction")));
                mPreviewDockPanel.getToggleAction().putValue(
                        Action.SELECTED_KEY,
                        Boolean.TRUE.equals(values
                                .get("togglePreviewDockAction")));
            }
        } catch (Exception pEx) {
            getLogger().log(Level.WARNING,
                    "Problem restoring general session data", pEx);
        }

        // A fresh search runs only when the search UI did not restore a query of its own.
        if (!mContentStudioRootUI.getLeftUI().getSearchUI().isRestoredQuery()) {
            mContentStudioRootUI.getLeftUI().getSearchUI().doSearch();
        }

        try {
            @SuppressWarnings("unchecked")
            List<String> searchWindowNames =
                    (List<String>) getContext().getLocalStorage().load(
                            mWindowsSessionFilename);
            if (searchWindowNames != null) {
                // Saved names are either one of the two dock panels, which are shown again, or a
                // search dialog name, which gets a new dialog under that name.
                for (String searchWindowName : searchWindowNames) {
                    if (searchWindowName
                            .equals("com.drasatia.studio.core.editors.related.RelatedContentUI")) { // TODO use constant
                        show(mRelatedDockPanel);
                    } else if (searchWindowName
                            .equals("com.drasatia.studio.core.editors.preview.PreviewUI")) { // TODO use constant
                        show(mPreviewDockPanel);
                    } else {
                        final SearchDialog searchDialog =
                                new SearchDialog(null, searchWindowName);
                        show(searchDialog);
                    }
                }
            }
        } catch (Exception pEx) {
            getLogger()
                    .log(Level.WARNING,
                            "Problem restoring session windows", pEx);
        }

        // When auto-install is disabled, no download task runs to restore editors, so they are
        // restored here instead; the two paths never both run in one session.
        if (isJsPluginAutoInstallDisable()) {
            mContentStudioRootUI.getEditorsAreaUI().restoreOpenEditors();
        }

    }

    private void saveUserSessionData() {
        try {
            getContext().getSessionStorage().save(mContentStudioRootUI,
                    mRootUiSessionFilename);
        } catch (Exception pEx) {
            getLogger().log(Level.WARNING,
                    "Problem storing root UI session data", pEx);
        }

        try {
            // The three toggle states are saved under fixed keys that restoreUserSessionData reads
            // back.
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("toggleRelationsPanelAction",
                    mToggleRelationsPanelAction
                            .getValue(Action.SELECTED_KEY));
            values.put("toggleDockAction",
                    mRelatedDockPanel.getToggleAction()
                            .getValue(Action.SELECTED_KEY));
            values.put("togglePreviewDockAction",
                    mPreviewDockPanel.getToggleAction()
                            .getValue(Action.SELECTED_KEY));
            getContext().getLocalStorage().save(values,
                    mDefaultSessionFilename);
        } catch (Exception pEx) {
            getLogger().log(Level.WARNING,
                    "Problem storing general session data", pEx);
        }

        try {
            List<String> openSearchWindowNames =
                    new ArrayList<String>();

            // Every window other than the main frame is visited. Visible search dialogs and dock
            // panels get their session saved as "<name>.session.xml" and their name recorded,
            // hidden ones get their old file deleted, and every visited window is then disposed.
            for (Window window : Frame.getWindows()) {
                if (window == getMainFrame()) {
                    continue;
                }

                if (window instanceof SearchDialog
                        || window instanceof DockPanel) {
                    String sessionFileName =
                            window.getName() + ".session.xml";
                    if (window.isVisible()) {
                        getContext().getSessionStorage().save(window,
                                sessionFileName);
                        openSearchWindowNames.add(window.getName());
                    } else {
                        try {//TODO refactor/remove
                            getContext().getLocalStorage().deleteFile(
                                    sessionFileName);
                        } catch (IOException pEx) {
                            getLogger()
                                    .log(Level.WARNING,
                                            "Unable to delete session file for "
                                                    + window.getName()
                                                    + " window: "
                                                    + sessionFileName,
                                            pEx);
                        }
                    }
                }

                if (window != getMainFrame()) { // Never close the main frame manually
                    window.dispose();
                }
            }

            // The recorded names decide which windows restoreUserSessionData reopens at the next
            // login.
            getContext().getLocalStorage().save(
                    openSearchWindowNames, mWindowsSessionFilename);
        } catch (Exception pEx) {
            getLogger().log(Level.WARNING,
                    "Problem storing session windows", pEx);
        }
    }

    private Window getWindow(Component pComponent) {
        return pComponent instanceof Window ? (Window) pComponent
                : SwingUtilities.getWindowAncestor(pComponent);
    }

    public Action getToggleRelationsPanelAction() {
        return mToggleRelationsPanelAction;
    }

    /**
     * Browses to the given <code>pURI</code>. This simply creates a new task
     * that does the heavy work of instantiating a web browser - the call to
     * this method returns immediately.
     *
     * @param pURI
     *        a String that represents a URI. If this string is not a URI, do
     *        not use this method; if <code>null</code>, nothing is done.
     *
     * @throws IOException
     *         if we couldn't open the URI (most likely due to a lack of
     *         association with a browser).
     */
    public static void browse(String pURI) throws IOException {
        // A null string is ignored; surrounding spaces are trimmed, and a malformed string makes
        // URI.create throw IllegalArgumentException.
        if (pURI == null) {
            return;
        }

        browse(URI.create(pURI.trim()));
    }

    /**
     * Browses to the given <code>pURI</code>. This simply creates a new task
     * that does the heavy work of instantiating a web browser - the call to
     * this method returns immediately.
     *
     * @param pURI
     *        a URI (which may be <code>null</code>). If <code>null</code>,
     *        nothing happens.
     *
     * @throws IOException
     *         if we couldn't open the URI (most likely due to a lack of
     *         association with a browser).
     */
    public static void browse(URI pURI) throws IOException {
        if (pURI == null || !pURI.isAbsolute()) {
            return;
        }

        StudioTask browseTask = new BrowseTask(pURI);
        browseTask.execute(getInstance().getSecondaryTaskService());
    }

    /**
     * Each constant returns a new formatter in the default locale's medium or short style.
     */
    public enum DateTimeDisplay {
        Date {
            @Override
            DateFormat getDateFormat() {
                return DateFormat.getDateInstance(DateFormat.MEDIUM);
            }
        },
        Time {
            @Override
            DateFormat getDateFormat() {
                return DateFormat.getTimeInstance(DateFormat.MEDIUM);
            }
        },
        DateTime {
            @Override
            DateFormat getDateFormat() {
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            }
        };

        abstract DateFormat getDateFormat();
    }

    private static class HumanReadableDateFormat extends DateFormat {
        /** For dates in the future or more than 30 minutes ago. */
        private final DateFormat mDelegateFormat;

        private final ResourceMap mResourceMap;

        public HumanReadableDateFormat() {
            mDelegateFormat = DateTimeDisplay.DateTime.getDateFormat();
            mResourceMap = ContentStudio.getInstance().getContext().getResourceMap();
        }

        /**
         * A null buffer is replaced by a new one, so the method always returns a buffer holding
         * the text.
         */
        public StringBuffer format(
                Date pDate, StringBuffer pAppendTo, FieldPosition pPosition) {
            StringBuffer retVal = pAppendTo;
            if (pAppendTo == null) {
                retVal = new StringBuffer();
            }
            return formatRelativeDate(pDate, retVal, pPosition);
        }

        public Date parse(String pSource, ParsePosition pPosition) {
            throw new UnsupportedOperationException(
                    "We don't support parsing of the human readable format.");
        }

        private StringBuffer formatRelativeDate(
                Date pDate, StringBuffer pAppendTo, FieldPosition pPosition) {
            Calendar dateToShow = new GregorianCalendar();
            dateToShow.setTime(pDate);
            Calendar now = new GregorianCalendar();

            // Future dates and dates for which isLessThan30MIN returns true get the absolute short
            // date-time; all other dates get a minute count.
            if (isInFuture(dateToShow, now) || isLessThan30MIN(dateToShow, now)) {
                return mDelegateFormat
                        .format(pDate, pAppendTo, pPosition);
            } else {
                // Minutes are truncated by integer division, so 10 minutes 50 seconds gives 10 and
                // 40 seconds gives 0.
                int minutes = (int) Math.abs((now.getTimeInMillis()
                                - dateToShow.getTimeInMillis()) / 60000L);


                return pAppendTo.append(mResourceMap.getString(
                        getDateResourceKey(minutes),
                        minutes));
            }
        }

        private boolean isLessThan30MIN(Calendar pDateToShow, Calendar pNow) {
            // This returns true when the date lies more than 1,800,000 ms before now. A date 45
            // minutes back (2,700,000 ms) gives true and is shown absolute; one 10 minutes back
            // gives false and is shown as 10 minutes.
            long differnceInMillis = pNow.getTimeInMillis() - pDateToShow.getTimeInMillis();

            if (differnceInMillis > MIN_30_IN_MILLIS) {
                return true;
            }
            return false;
        }

        private boolean isInFuture(Calendar pDateToShow, Calendar pNow) {
            return pDateToShow.after(pNow);
        }

        private String getDateResourceKey(int pMinutes) {
            // Zero minutes picks the "less than a minute" text; every other count uses the minutes
            // text with the number filled in.
            if (pMinutes == 0) {
                return "HumanReadableDateFormat.lessThanMinute";
            }
            return "HumanReadableDateFormat.minutes";
        }
    }

    public RecentlyUsedItems<Map.Entry<String, URI>> getRecentlyUsedContentTypes() {
        return mRecentlyUsedContentTypes;
    }

    public RecentlyUsedItems<Link> getRecentlyUsedTags() {
        return mRecentlyUsedTags;
    }

    public RecentlyUsedItems<Map.Entry<String, URI>> getRecentlyUsedDuplicateTypes() {
        return mRecentlyUsedDuplicateTypes;
    }

    public RecentlyUsedSections getRecentlyUsedSections() {
        return mRecentlyUsedSections;
    }

    public ScriptEngineManager getScriptEngineManager() {
        return mScriptEngineManager;
    }

    public JsPluginManager getJsPluginManager() {
        return mJsPluginManager;
    }

    private class DebugPopupMenuMouseListener extends MouseAdapter {
        private final MenuBuilder mMenuBuilder;

        public DebugPopupMenuMouseListener(final MenuBuilder pMenuBuilder) {
            this.mMenuBuilder = pMenuBuilder;
        }

        @Override
        public void mousePressed(final MouseEvent pEvent) {
            // The debug menu opens only when Ctrl is held during the press, at the point where the
            // mouse was pressed.
            if ((pEvent.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                mMenuBuilder.createPopupDebugMenu().show(
                        pEvent.getComponent(), pEvent.getX(), pEvent.getY());
            }
        }
    }

    /**
     * The JS context gets menu handling from StudioMenuItemHandler, the editor area and the JS
     * drop handler, and its panels are hosted in the left UI's MultiDock.
     */
    private JsStudioContext createJsStudioContext() {
        //TODO define javascript bindTo constant
        JsContextDropHandler dropHandlerForJsContext = (JsContextDropHandler)
                GlobalBus.lookupSafe("/com/drasatia/studio/dnd/JsContextDropHandler");
        JsStudioContextImpl jsStudioContextImpl = new JsStudioContextImpl(new StudioMenuItemHandler(), getContentEditorContainer(), dropHandlerForJsContext);
        final MultiDock multiDoc = mContentStudioRootUI.getLeftUI().getRootComponent();

        MultiDockPanelContainer multiDockPanelContainer = new MultiDockPanelContainer(multiDoc, this); //Dependent on Swing UI, Can it be refactored?
        jsStudioContextImpl.setJsPanelHandler(multiDockPanelContainer);
        return jsStudioContextImpl;
    }

    /**
     * Plugin menu items are placed into top-level menus found by name, and accelerators are
     * tracked so that a second item cannot take a key stroke already in use.
     */
    private class StudioMenuItemHandler implements JsStudioContextImpl.MenuItemHandler {
        //This set stores the keystroke that are already registered in different items.
        private final Set<KeyStroke> registeredAccelerator = new HashSet<KeyStroke>();

        /**
         * A conflicting accelerator is cleared on the new item, which is still added without a
         * shortcut. The menu is found as the prefix plus the placement, so "file" matches the menu
         * named "com.drasatia.studio.core.ContentStudio.menus.file"; an unknown placement only
         * logs a warning.
         */
        public void addMenuItem(final String pMenuPlacement, final JMenuItem pMenuItem) {
            loadKeyStroke();
            KeyStroke keyStroke = pMenuItem.getAccelerator();
            if (keyStroke != null) {
                if (!registeredAccelerator.contains(keyStroke)) {
                    registeredAccelerator.add(keyStroke);
                } else {
                    getLogger().log(Level.WARNING, String.format("Shortcut conflicts with : %s", keyStroke));
                    pMenuItem.setAccelerator(null); // Remove the conflicted shortcut from
                    //the new item, so nothing is triggered if the keystroke is pressed.
                }
            }

            String menuName = "com.drasatia.studio.core.ContentStudio.menus." + pMenuPlacement;

            for (int i = 0; i < mMenuBar.getMenuCount(); i++) {
                JMenu menu = mMenuBar.getMenu(i);
                if (StringUtils.equals(menu.getName(), menuName)) {
                    menu.add(pMenuItem);
                    getLogger().log(Level.INFO, String.format("Menu item: %s is added to the menu: %s", pMenuItem.getText(), pMenuPlacement));
                    return;
                }
            }

            getLogger().log(Level.WARNING, String.format("Menu '%s' is not found. '%s' can not be added", pMenuPlacement, pMenuItem.getName()));
        }

        /**
         * A blank menu name removes the action's items from every top-level menu; otherwise only
         * the named menu is searched.
         */
        public void removeMenuItem(final String pMenuName, final Action pAction) {
            if (StringUtils.isBlank(pMenuName)) {
                removeFromAll(pAction);
            } else {
                String menuName = "com.drasatia.studio.core.ContentStudio.menus." + pMenuName;

                removeFromSingleMenu(pAction, menuName);
            }
        }

        /**
         * The set is filled from the menu bar only while it is empty, so the first call scans
         * every existing accelerator and later calls rely on what was added since.
         */
        private void loadKeyStroke() {
            if (registeredAccelerator.isEmpty()) { //save computing power by loading the key stroke if required
                for (int i = 0; i < mMenuBar.getMenuCount(); i++) {
                    JMenu menu = mMenuBar.getMenu(i);
                    registerKeyStroke(menu);
                }
            }
        }

        /**
         * Submenus are walked recursively so that shortcuts at any depth count as registered.
         */
        private void registerKeyStroke(final JMenu pMenu) {
            for (Component menu : pMenu.getMenuComponents()) {
                if (menu instanceof JMenu) {
                    registerKeyStroke((JMenu) menu);
                } else if (menu instanceof JMenuItem) {
                    KeyStroke accelerator = ((JMenuItem) menu).getAccelerator();
                    registeredAccelerator.add(accelerator);
                }
            }
        }
    }


    /**
     * Only the first menu with a matching name is changed; no match logs a warning with the
     * action's "Name" value.
     */
    private void removeFromSingleMenu(final Action pAction, final String pMenuName) {
        for (int i = 0; i < mMenuBar.getMenuCount(); i++) {
            JMenu menu = mMenuBar.getMenu(i);

            if (StringUtils.equals(menu.getName(), pMenuName)) {
                List<JMenuItem> items = getMenuItem(pAction, menu);
                removeItems(items, menu);
                return;
            }
        }

        // The menu name may be wrong, so only a warning is logged.
        getLogger().log(Level.WARNING, String.format("MenuItem '%s' is not found in %s Menu", pAction.getValue("Name"), pMenuName));
    }

    private void removeFromAll(final Action pAction) {
        for (int i = 0; i < mMenuBar.getMenuCount(); i++) {
            JMenu menu = mMenuBar.getMenu(i);
            List<JMenuItem> items = getMenuItem(pAction, menu);
            removeItems(items, menu);
        }
    }

    private void removeItems(final List<JMenuItem> pMenuItems, final JMenu pMenu) {
        for (JMenuItem menuItem : pMenuItems) {
            pMenu.remove(menuItem);
            getLogger().log(Level.INFO, String.format("Menu item: '%s' is removed from %s menu.", menuItem.getText(), pMenu.getText()));
        }
    }

    /**
     * Only direct items are checked, not submenus, and an item matches when its Action equals the
     * given one. JMenu.getItem yields null for separators, which are skipped.
     */
    private List<JMenuItem> getMenuItem(final Action pAction, final JMenu pMenu) {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        for (int count = 0; count < pMenu.getItemCount(); count++) {
            JMenuItem item = pMenu.getItem(count);
            if (item != null) {
                Action action = item.getAction();
                if (action != null && action.equals(pAction)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public FieldSearchUI getFieldSearchUI() {
        return mFieldSearchUI;
    }

    public DockPanel getRelatedDockPanel() {
        return mRelatedDockPanel;
    }

    public DockPanel getPreviewDockPanel() {
        return mPreviewDockPanel;
    }
}
