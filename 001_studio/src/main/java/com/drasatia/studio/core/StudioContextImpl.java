package com.drasatia.studio.core;

import com.drasatia.client.content.ContentService;
import com.drasatia.client.content.DrasatiaContentService;
import com.drasatia.domain.Content;
import com.drasatia.studio.Credentials;
import com.drasatia.studio.LifeCycleEvent;
import com.drasatia.studio.ResourceMap;
import com.drasatia.studio.SessionEvent;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.studio.core.roaming.RoamingProfile;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.plugins.PluginTask;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.ApplicationContext;

/**
 * Implementation of the {@link StudioContext} interface.
 * 
 */
final class StudioContextImpl implements StudioContext {

    private static final String SLASH= "/";

    /**
     * Property support for service listeners.
     */
    private final PropertyChangeSupport mBeansSupport = new PropertyChangeSupport(
            this);

    /**
     * List of available live cycle listeners in the event that content studio's
     * live cycle(s) are changed.
     */
    private final List<StudioLifeCycleListener> mLifeCycleListeners = new CopyOnWriteArrayList<StudioLifeCycleListener>();

    private final ContentStudio mContentStudio;
    private final StudioPluginManager mPluginManager;

    /**
     * Current user of this context. {@code null} indicates that no user has
     * registered.
     */
    private Content mUser;

    /**
     * Class constructor.
     * 
     * @param pContentStudio
     *            the content studio that created this studio context.
     */
    StudioContextImpl(ContentStudio pContentStudio) {
        super();

        Validate.notNull(pContentStudio);

        mContentStudio = pContentStudio;
        mPluginManager = new StudioPluginManager();
    }

    /**
     * @return Get the content editor container
     */
    public ContentEditorContainer getContentEditorContainer() {
    	return mContentStudio.getContentEditorContainer();
    }
    

    /**
     * Starts a new user session and notifies all life cycle listeners.
     * 
     * @param pUser
     *            the user for the session.
     */
    final void startSession(Content pUser) {
        // A null user throws before any state changes. The user is stored before the listeners
        // run, so they can already read it through getUser.
        Validate.notNull(pUser, "No user for user session");

        setUser(pUser);

        // Inform all registered listeners of the user login.
        fireUserLoggedIn();
    }

    /**
     * Ends a previous user session and notifies all life cycle listeners.
     */
    final void endSession() {
        // Listeners are told of the logout while the user is still set; only afterwards is it
        // cleared, so they can still read the departing user.
        if (mUser == null) {
            throw new IllegalStateException("No current user sesssion");
        }

        fireUserLoggedOut();
        setUser(null);
    }

    /**
     * Register a new user for the user session of this context.
     * 
     * @param pUser
     *            the current user to register for this context.
     */
    private void setUser(Content pUser) {
        // Keeps the previous user for the change event. PropertyChangeSupport sends nothing when
        // old and new users are equal and non-null.
        Content mUser = this.mUser;
        this.mUser = pUser;
        firePropertyChange("user", mUser, pUser);
    }

    /**
     * Get the current user of this context
     * 
     * @return the user that has been authenticated in this context.
     */
    public Content getUser() {
        return mUser;
    }

    /**
     * {@inheritDoc}
     */
    public <T> T getService(Class<T> pServiceType) {
        Validate.notNull(pServiceType);
        // Types not known to getStudioService give null rather than an exception.
        return pServiceType.cast(getStudioService(pServiceType));
    }

    /**
     * Wraps the plugin task in a StudioTask and starts it; exceptions thrown while starting are
     * printed to standard error and not passed to the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> void execute(PluginTask<T> pTask) {

        try {
            PluginTaskWrapper<T> task = new PluginTaskWrapper<T>(pTask);

            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ContentService getContentService() {
        return mContentStudio.getContentService();
    }

    public ResourceMap createResourceMap(Class clazz) {
        /*
         * Creates a resourceMap that always falls back to the default content
         * studio resources.
         */
        return new ResourceMap(mContentStudio.getContext().getResourceMap(
                clazz, clazz)) {
        };
    }

    /**
     * Matching is by exact class, so asking for a supertype or interface of a service returns
     * null, as does any type not listed here.
     */
    private Object getStudioService(Class<?> pServiceType) {
        if (ApplicationContext.class.equals(pServiceType)) {
            return mContentStudio.getContext();
        }

        if (RoamingProfile.class.equals(pServiceType)) {
            return mContentStudio.getRoamingProfile();
        }

        if (DrasatiaContentService.class.equals(pServiceType)) {
            return mContentStudio.getContentService();
        }

        if (Metadata.class.equals(pServiceType)) {
            return mContentStudio.getMetadata();
        }

        if (StudioPluginManager.class.equals(pServiceType)) {
            return mPluginManager;
        }

        return null;
    }

    public void addLifeCycleListener(StudioLifeCycleListener pListener) {
        // Null and already registered listeners are ignored, so each listener is notified at most
        // once per event.
        if (pListener != null && !mLifeCycleListeners.contains(pListener)) {
            mLifeCycleListeners.add(pListener);
        }
    }

    public void removeLifeCycleListener(StudioLifeCycleListener pListener) {
        mLifeCycleListeners.remove(pListener);
    }

    public StudioLifeCycleListener[] getLifeCycleListeners() {
        // Returns a snapshot array; later registrations do not change it.
        return mLifeCycleListeners
                .toArray(new StudioLifeCycleListener[mLifeCycleListeners.size()]);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mBeansSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mBeansSupport.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mBeansSupport.getPropertyChangeListeners();
    }

    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        mBeansSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        mBeansSupport.removePropertyChangeListener(propertyName, listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners(
            String propertyName) {
        return mBeansSupport.getPropertyChangeListeners(propertyName);
    }

    protected void firePropertyChange(String pPropertyName, Object pOldValue,
            Object pNewValue) {
        mBeansSupport.firePropertyChange(pPropertyName, pOldValue, pNewValue);
    }

    /**
     * Notifies all life cycle listeners that Studio has been launched for a
     * user.
     */
    protected void fireLaunched() {
        LifeCycleEvent event = null;

        // The event is created only when at least one listener exists, and that one event is
        // shared by all listeners. The copy-on-write list means listeners added or removed during
        // a notification do not affect the current pass.
        for (StudioLifeCycleListener listener : mLifeCycleListeners) {
            if (event == null) {
                event = new LifeCycleEvent(this);
            }
            listener.launched(event);
        }
    }

    /**
     * Notifies all life cycle listeners that a user has logged in to Studio.
     */
    protected void fireUserLoggedIn() {
        SessionEvent event = null;
        for (StudioLifeCycleListener listener : mLifeCycleListeners) {
            if (event == null) {
                event = new SessionEvent(this);
            }
            listener.userSessionStarted(event);
        }
    }

    /**
     * Notifies all life cycle listeners that a user has logged out of Studio.
     */
    protected void fireUserLoggedOut() {
        SessionEvent event = null;
        for (StudioLifeCycleListener listener : mLifeCycleListeners) {
            if (event == null) {
                event = new SessionEvent(this);
            }
            listener.userSessionEnded(event);
        }
    }

    /**
     * Notifies all life cycle listeners that Studio is about to exit.
     */
    protected void fireExiting() {
        LifeCycleEvent event = null;
        for (StudioLifeCycleListener listener : mLifeCycleListeners) {
            if (event == null) {
                event = new LifeCycleEvent(this);
            }
            listener.exiting(event);
        }
    }

    /**
     * Adapts a plugin task to the Studio task framework; each callback runs the Studio behaviour
     * first, then forwards to the plugin task.
     */
    private static class PluginTaskWrapper<T> extends
            StudioTask<T, Void> {

        private final PluginTask<T> mTask;

        public PluginTaskWrapper(final PluginTask<T> pTask) {
            super(
                    "com.drasatia.studio.core.StudioContextImpl.PluginTaskWrapper",
                    false);
            Validate.notNull(pTask, "Task may not be null");

            mTask = pTask;

            // The plugin task's title replaces the title set up by the base task.
            setTitle(mTask.getTitle());
        }

        protected T doInBackground() throws Exception {
            return mTask.doInBackground();
        }

        protected void cancelled() {
            super.cancelled();
            mTask.cancelled();
        }

        protected void succeeded(T result) {
            super.succeeded(result);
            mTask.succeeded(result);
        }

        protected void failed(Throwable pCause) {
            super.failed(pCause);
            mTask.failed(pCause);
        }
    }

    public Credentials getCredentials() {
        // The current user must be a User; another type throws ClassCastException and no user
        // throws NullPointerException.
        return new Credentials(((User) mContentStudio.getUser())
                .getUserName(), ((User) mContentStudio.getUser())
                .getPassword());
    }

    public URI getService(String pServiceName) throws IllegalArgumentException {
        URI proxyURI = mContentStudio.getClient().getServiceURI(
                pServiceName);
        // An unknown service name throws IllegalArgumentException that names the service.
        Validate.notNull(proxyURI,
                "The service with the name '" + pServiceName + "' does not exist");

        // A trailing slash makes relative paths resolve below the service: "items" against
        // ".../svc" replaces "svc", against ".../svc/" gives ".../svc/items".
        proxyURI = appendSlashIfNotExists(proxyURI);

        return proxyURI;
    }

    private URI appendSlashIfNotExists(URI pProxyURI) {
        String proxyURIString = pProxyURI.toString();
        if (proxyURIString.endsWith(SLASH)) {
            return pProxyURI;
        } else {
            return URI.create(proxyURIString + SLASH);
        }
    }
}
