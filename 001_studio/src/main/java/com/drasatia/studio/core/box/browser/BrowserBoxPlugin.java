/*
 * Shows in a browser box either a configured URL or the target of a link, with a configured
 * relation, on the content in the active editor. Editor activation, editor opening and an editor
 * becoming persisted all lead to handleEditorChanged. It looks up links off the event thread,
 * stores the first link's href in mCurrentLinkHeaderURI and then asks the UI to refresh. An
 * unpersisted or missing editor, an empty result, a failed lookup or a closed editor clears the
 * browser, but only when a link header is configured. The UI object reads the shared URI and the
 * configuration when it refreshes.
 */
package com.drasatia.studio.core.box.browser;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Link;
import com.drasatia.studio.SessionEvent;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.studio.box.AbstractBoxPlugin;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.EditorEvent;
import com.drasatia.studio.editors.EditorListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.net.URI;
import java.util.List;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

public class BrowserBoxPlugin extends AbstractBoxPlugin {

    /**
     * Configuration key holding the chosen link relation; it is the key
     * BrowserBoxPluginConfiguration passes to its superclass.
     */
    public static final String KEY_LINKHEADER = "linkheader";
    /**
     * Field initializers run after the super constructor returns and before registerEventListener,
     * so the listeners can use mUI.
     */
    private BrowserBoxPluginUI mUI = new BrowserBoxPluginUI(this);
    private BrowserBoxPluginConfigurationUI mConfigurationUI = new BrowserBoxPluginConfigurationUI(
            this);

    public BrowserBoxPlugin(BrowserBoxPluginSpi pProvider, StudioContext pContext,
                            String pId) {

        super(pProvider, pContext, new BrowserBoxPluginConfiguration(), true,
                pId);
        // Listeners are registered before initEditor, so an editor that is already active is
        // handled now and later changes reach the listeners.
        registerEventListener();
        initEditor();
    }

    @Override
    public BrowserBoxPluginUI getUI() {
        return mUI;
    }

    @Override
    public BrowserBoxPluginConfigurationUI getConfigurationUI() {
        return mConfigurationUI;
    }

    /**
     * The SPI reads its title and icon from this map before any plugin instance exists.
     */
    static ResourceMap getResourceMap() {
        ApplicationContext context = Application.getInstance().getContext();
        return context.getResourceMap(BrowserBoxPlugin.class);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    private void registerEventListener() {

        PropertyChangeListener editorChanged = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the "activeEditor" property triggers a lookup; all other container
                // properties are ignored.
                if ("activeEditor".equals(evt.getPropertyName()))
                    handleEditorChanged((ContentEditor) evt.getNewValue());
            }
        };

        getContext().addLifeCycleListener(new StudioLifeCycleListener.Stub() {
            @Override
            public void userSessionStarted(SessionEvent pEvent) {
                // Open and close listeners are added only when a user session starts, not when the
                // plugin is constructed.
                getContext().getContentEditorContainer().addEditorListener(
                        new EditorListener.Stub() {
                            @Override
                            public void editorOpened(EditorEvent pEvent) {
                                final ContentEditor editor = pEvent.getEditor();

                                // Unsaved content has no links yet; wait until it is persisted
                                if (!editor.isPersisted()) {
                                    // One-shot listener: on the first property change after which
                                    // the editor reports persisted, it starts the lookup and
                                    // removes itself, so later changes do not repeat it.
                                    PropertyChangeListener changeListener = new PropertyChangeListener() {
                                        @Override
                                        public void propertyChange(PropertyChangeEvent evt) {
                                            ContentEditor current = (ContentEditor) evt.getSource();
                                            if (current.isPersisted()) {
                                                handleEditorChanged(current);
                                                current.removePropertyChangeListener(this);
                                            }
                                        }
                                    };
                                    editor.addPropertyChangeListener(changeListener);
                                }

                                // Also runs for unpersisted editors, in which case
                                // handleEditorChanged only clears the browser if a link header is
                                // configured.
                                handleEditorChanged(pEvent.getEditor());
                            }

                            @Override
                            public void editorClosed(EditorEvent pEvent) {
                                // Clears the browser on any editor close, whichever editor remains
                                // active.
                                if (isConfiguredToUseLinkHeader())
                                    mUI.reset();
                            }
                        });

            }

            @Override
            public void userSessionEnded(SessionEvent pEvent) {
                // The listener removes itself when the session ends, so a later session start no
                // longer adds editor listeners from it.
                getContext().removeLifeCycleListener(this);
            }
        });

        // Registered at once, independent of the session listener.
        getContext().getContentEditorContainer().addPropertyChangeListener(editorChanged);
    }

    private void initEditor() {
        // May be null when no editor is open, which sends handleEditorChanged down the reset path.
        ContentEditor editor = getContext().getContentEditorContainer().getActiveEditor();
        handleEditorChanged(editor);
    }


    private void handleEditorChanged(final ContentEditor pEditor) {
        // Links are looked up only for persisted content; a null or unsaved editor falls through
        // to the reset branch.
        if (pEditor != null && pEditor.isPersisted()) {
            final StudioContext context = getContext();

            StudioTask<List<Link>, Void> editorChangedTask = new StudioTask<List<Link>, Void>("com.drasatia.studio.core.box.BoxPluginScheduleHelper.BoxRefreshTask", false) {

                @Override
                protected List<Link> doInBackground() throws Exception {
                    ResourceHandle handle = pEditor.getResourceHandle();
                    // The configured relation is read when the background work runs, not when the
                    // task is created.
                    Serializable linkheader = getConfiguration().get(KEY_LINKHEADER);
                    List<Link> relation = context.getContentService().getLinksWithRelation(handle, String.valueOf(linkheader));
                    return relation;
                }

                @Override
                protected void succeeded(List<Link> pRelation) {
                    // Only the first returned link is used; if two links come back, the second is
                    // ignored.
                    if (pRelation.size() > 0) {
                        Link link = pRelation.get(0);
                        mCurrentLinkHeaderURI = link.getHref();
                        mUI.refresh();
                    } else if (isConfiguredToUseLinkHeader())
                        mUI.reset();
                }

                @Override
                protected void failed(Throwable pThrowable) {
                    if (isConfiguredToUseLinkHeader())
                        mUI.reset();
                }
            };
            // Each call starts a new task, so rapid editor changes can have several lookups
            // running.
            editorChangedTask.execute();
        } else if (isConfiguredToUseLinkHeader())
            mUI.reset();
    }

    /**
     * Written by the lookup task and read by the UI when no custom URI is configured.
     */
    private URI mCurrentLinkHeaderURI;
    public static final String USER_DEFINED_URI = "userDefinedURI";

    public URI getCurrentLinkHeaderURI() {
        return mCurrentLinkHeaderURI;
    }

    private boolean isConfiguredToUseLinkHeader() {
        // Any non-null stored value counts, including the user-defined label.
        return getConfiguration().get(KEY_LINKHEADER) != null;
    }
}
