package com.drasatia.studio;

import com.drasatia.client.content.ContentService;
import com.drasatia.common.util.Observable;
import com.drasatia.domain.Content;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.plugins.PluginTask;

import java.net.URI;

/**
 * Studio context.
 */
public interface StudioContext extends Observable {
    public static final String PROPERTY_USER = "user";

    ContentEditorContainer getContentEditorContainer();

    Content getUser();

    <T> T getService(Class<T> pServiceClass);


    /**
     * Adds the specified life cycle listener.
     *
     * @param pListener The life cycle listener.
     */
    void addLifeCycleListener(StudioLifeCycleListener pListener);

    /**
     * Removes the specified life cycle listener.
     *
     * @param pListener The life cycle listener.
     */
    void removeLifeCycleListener(StudioLifeCycleListener pListener);

    /**
     * Returns the life cycle listeners.
     *
     * @return The life cycle listeners.
     */
    StudioLifeCycleListener[] getLifeCycleListeners();

    <T> void execute(PluginTask<T> pTask);

    ContentService getContentService();

    /**
     * Returns this package's ResourceMap wrapper around the framework map.
     */
    ResourceMap createResourceMap(final Class pClass);

    /**
     * Credentials.getPassword returns a copy, so callers may clear the array they get without
     * changing the stored password.
     */
    public Credentials getCredentials();

    /**
     * Looks up by name and returns a URI rather than a service instance, unlike getService(Class).
     */
    public URI getService(final String pServiceName)throws IllegalArgumentException;
}
