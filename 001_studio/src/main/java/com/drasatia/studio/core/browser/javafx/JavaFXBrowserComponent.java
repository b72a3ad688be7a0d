/*
 * Embeds a JavaFX WebView in a Swing component through a JFXPanel and exposes it as a navigation
 * browser. The view is built and the engine listeners are wired on the FX thread. Most engine
 * property changes are re-posted to the Swing EDT by a wrapper listener before a browser event
 * fires; load errors and document changes are handled on the FX thread. Every listener added is
 * recorded in a map so dispose can detach it. initComponents has to run before the other init
 * methods, since they use the engine and the panel it creates.
 */
package com.drasatia.studio.core.browser.javafx;

import com.drasatia.common.util.xml.W3CDOMSerializer;
import com.drasatia.studio.browser.BrowserComponentEvent;
import com.drasatia.studio.browser.NavigationBrowserComponent;
import com.drasatia.studio.browser.ScriptExecutor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.util.JavaFXHelper;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.JComponent;

import netscape.javascript.JSObject;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.w3c.dom.Document;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class JavaFXBrowserComponent extends NavigationBrowserComponent
{
    private JFXPanel mJFXPanel;
    private WebView mWebView;
    private WebEngine mEngine;
    private HBox mPane;
    private Scene mScene;
    // Maps each listener actually registered (the EDT wrapper, when one is used) to the observable
    // it is attached to, so removeAllListeners detaches exactly what was added.
    private final Map<ChangeListener, ObservableValue> mListeners = new HashMap<ChangeListener, ObservableValue>();

    public JavaFXBrowserComponent()
    {
        SwingHelper.initialize(this);
    }

    @Override
    public void setScriptExecutor(ScriptExecutor pScriptExecutor)
    {
        // A non-null executor is exposed to page scripts as window.scriptExecutor. It is set on
        // the page already loaded, if any, and again after each later successful load.
        Validate.notNull(pScriptExecutor, "ScriptExecutor should not be null");
        if (pScriptExecutor != null) {
            inject("scriptExecutor", pScriptExecutor);
        }
    }

    public void initModels() {}

    public void initCommands() {}

    public void initComponents()
    {
        // Creating the JFXPanel also starts the JavaFX runtime, which the FX-thread call below
        // depends on.
        mJFXPanel = new JFXPanel();
        // Blocks until the FX thread has built the view, so mEngine, mPane and the other fields
        // are set when this method returns.
        JavaFXHelper.runOnFXThreadAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                mWebView = new WebView();
                mWebView.setContextMenuEnabled(false);
                mEngine = mWebView.getEngine();
                mPane = new HBox();
                // Lets the WebView grow horizontally to fill the HBox.
                HBox.setHgrow(mWebView, Priority.ALWAYS);
                mScene = new Scene(mPane);
                mPane.getChildren().add(mWebView);
                mJFXPanel.setScene(mScene);
            }
        });
    }

    public void initListeners()
    {
        JavaFXHelper.runOnFXThreadAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                // Fires "location changing" as soon as the engine's location property changes,
                // before the page has loaded; the SUCCEEDED listener below fires the matching
                // "changed" event.
                addListener(mEngine.locationProperty(),
                        new ChangeListener<String>()
                        {
                            public void changed(ObservableValue<? extends String> pObservable,
                                                String pOldValue, String pNewValue)
                            {
                                fireLocationChanging(
                                        new BrowserComponentEvent(JavaFXBrowserComponent.this,
                                                                  pOldValue, pNewValue));
                            }
                        });
                addListener(mEngine.getLoadWorker().stateProperty(),
                        new ChangeListener<Worker.State>()
                        {
                            // Last location that finished loading; null until the first success.
                            // It is used as the old value, so loading a and then b fires (null, a)
                            // and then (a, b), and intermediate locations are skipped.
                            private String mLoadedLocation;

                            public void changed(ObservableValue<? extends Worker.State> pObservable,
                                                Worker.State pOldValue, Worker.State pNewValue)
                            {
                                if (pNewValue == Worker.State.SUCCEEDED) {
                                    String location = mEngine.getLocation();
                                    fireLocationChanged(
                                            new BrowserComponentEvent(JavaFXBrowserComponent.this,
                                                                      mLoadedLocation, location));
                                    mLoadedLocation = location;
                                }
                            }
                        });
                addListener(mEngine.titleProperty(),
                        new ChangeListener<String>()
                        {
                            public void changed(ObservableValue<? extends String> pObservable,
                                                String pOldValue, String pNewValue)
                            {
                                fireTitleChanged(new BrowserComponentEvent(JavaFXBrowserComponent.this,
                                                                           pOldValue, pNewValue));
                            }
                        });
                // A second listener on the same state property reports every transition as a
                // status change, for example SCHEDULED to RUNNING to SUCCEEDED.
                addListener(mEngine.getLoadWorker().stateProperty(),
                        new ChangeListener<Worker.State>()
                        {
                            public void changed(ObservableValue<? extends Worker.State> pObservable,
                                                Worker.State pOldValue,
                                                Worker.State pNewValue)
                            {
                                fireStatusChanged(
                                        new BrowserComponentEvent(JavaFXBrowserComponent.this,
                                                                  pOldValue, pNewValue));
                            }
                        });
                // Load-worker progress, which JavaFX reports from 0 to 1, or -1 while
                // indeterminate.
                addListener(mEngine.getLoadWorker().progressProperty(),
                        new ChangeListener<Number>()
                        {
                            public void changed(ObservableValue<? extends Number> pObservable,
                                                Number pOldValue,
                                                Number pNewValue)
                            {
                                fireProgressChanged(
                                        new BrowserComponentEvent(JavaFXBrowserComponent.this,
                                                                  pOldValue, pNewValue));
                            }
                        });
                addListener(mEngine.getLoadWorker().exceptionProperty(),
                        new ChangeListener<Throwable>()
                        {
                            public void changed(ObservableValue<? extends Throwable> pObservable,
                                                Throwable pOldValue,
                                                Throwable pNewValue)
                            {
                                // Reads the worker's current exception and logs only a non-null
                                // one, so a change back to null is ignored. Registered with false,
                                // so it runs on the FX thread without an EDT hop.
                                Throwable throwable = mEngine.getLoadWorker().getException();
                                if (throwable != null) {
                                    mLogger.log(Level.WARNING, String.format(
                                            "Error while browser was loading location: %s",
                                            mEngine.getLocation()), throwable);
                                }
                            }
                        }, false);
                // Registered with false, so document events reach their handlers on the JavaFX
                // thread, not the EDT.
                addListener(mEngine.documentProperty(),
                        new ChangeListener<Document>()
                        {
                            public void changed(ObservableValue<? extends Document> pObservableValue,
                                                Document pOldValue, Document pNewValue)
                            {
                                fireDocumentChanged(
                                        new BrowserComponentEvent(JavaFXBrowserComponent.this,
                                                                  pOldValue, pNewValue));
                            }
                        }, false);
                // A JavaScript confirm() blocks the FX thread while a Swing dialog is shown and
                // awaited on the EDT. The AtomicBoolean carries the answer back across threads,
                // and any result other than ACCEPT yields false.
                mEngine.setConfirmHandler(new Callback<String, Boolean>()
                {
                    public Boolean call(final String pMessage)
                    {
                        final AtomicBoolean accept = new AtomicBoolean();
                        SwingHelper.runOnEDTAndWait(new Runnable()
                        {
                            public void run()
                            {
                                // Dialog resources are looked up under this class name plus
                                // ".confirm", and the page's message is the only entry in the
                                // second array.
                                StandardDialogConfiguration configuration =
                                        new StandardDialogConfiguration(Application.getInstance().
                                                getContext().getResourceMap(),
                                                                        JavaFXBrowserComponent.class.getName() + ".confirm",
                                                                        new String[0],
                                                                        new String[]{pMessage},
                                                                        new String[0]);
                                StandardDialogs.Result result =
                                        StandardDialogs.showConfirmMessageDialog(getRootComponent(),
                                                                                 configuration);
                                accept.set(result == StandardDialogs.Result.ACCEPT);
                            }
                        });
                        return accept.get();
                    }
                });
            }
        });
    }

    // Defaults to re-posting change notifications onto the EDT.
    private <T> void addListener(ObservableValue<T> pObservable, ChangeListener<T> pChangeListener)
    {
        addListener(pObservable, pChangeListener, true);
    }

    @SuppressWarnings("unchecked")
    private <T> void addListener(ObservableValue<T> pObservable, ChangeListener<T> pChangeListener,
                                 boolean pRunOnEDT)
    {
        // With false, the raw listener is attached and runs on the thread that changes the
        // property. With true, a wrapper is attached, and the wrapper is what gets stored, because
        // removing the original would not detach it.
        if (!pRunOnEDT) {
            pObservable.addListener(pChangeListener);
            mListeners.put(pChangeListener, pObservable);
        } else {
            ChangeListener<T> edtDelegatingListener = new EDTDelegatingListener<T>(pChangeListener);
            pObservable.addListener(edtDelegatingListener);
            mListeners.put(edtDelegatingListener, pObservable);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeAllListeners()
    {
        for (Map.Entry<ChangeListener, ObservableValue> entry : mListeners.entrySet()) {
            entry.getValue().removeListener(entry.getKey());
        }
        // Clearing the map makes a repeated call a no-op.
        mListeners.clear();
    }

    public void initLayout()
    {
        setLayout(new BorderLayout());
        add(mJFXPanel, BorderLayout.CENTER);
    }

    public void initState()
    {
        // Page scripts can log through window.studioConsole, which writes to java.util.logging at
        // INFO level.
        inject("studioConsole", new Console());
    }

    @Override
    public JComponent getRootComponent()
    {
        return this;
    }

    public URI getResourceLocation()
    {
        // Reads the engine location directly on the calling thread. URI.create throws if the
        // location is null or not a valid URI.
        return URI.create(mEngine.getLocation());
    }

    public String getStatus()
    {
        // The Worker.State enum name, such as "READY" before any load or "SUCCEEDED" after one.
        return mEngine.getLoadWorker().getState().name();
    }

    @Override
    public Object executeJavaScriptWithResult(final String pScript)
    {
        try {
           // Blocks the caller until the script has run on the FX thread, and returns whatever
           // executeScript yields. Interruption returns null. A script failure is unwrapped from
           // the ExecutionException and rethrown as the cause of a RuntimeException.
           return JavaFXHelper.callOnFXThreadAndWait(new Callable<Object>()
           {
               public Object call() throws Exception
               {
                   return mEngine.executeScript(pScript);
               }
           });
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void executeJavaScript(final String pScript)
    {
        // Fire-and-forget: the caller neither waits nor sees any script error.
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                mEngine.executeScript(pScript);
            }
        });
    }

    public void navigateImpl(final URI pURI)
    {
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                if (pURI != null) {
                    URI uri = pURI;
                    // A relative URI is resolved by the ContentStudio application's client before
                    // loading.
                    if (!uri.isAbsolute()) {
                        uri = ((ContentStudio) Application.getInstance()).getClient().resolve(pURI);
                    }
                    mEngine.load(uri.toString());
                } else {
                    // A null URI is passed to the engine as null, as dispose also does.
                    mEngine.load(null);
                }
            }
        });
    }

    @Override
    public String getTitle()
    {
        return mEngine.getTitle();
    }

    @Override
    public String getContent()
    {
        // Serializes the engine's current DOM into a string, working on the calling thread.
        StringWriter output = new StringWriter();
        W3CDOMSerializer serializer = new W3CDOMSerializer(output);
        serializer.serialize(mEngine.getDocument());
        return output.toString();
    }

    @Override
    public void setContent(final String pHTML)
    {
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                mEngine.loadContent(pHTML);
            }
        });

    }

    @Override
    public void stopLoading()
    {
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                // Cancelling moves the worker to CANCELLED, which the status listener reports.
                mEngine.getLoadWorker().cancel();
            }
        });
    }

    @Override
    public void setEnabled(final boolean pEnabled)
    {
        // Swing's enabled flag does not carry into the FX scene, so the pane's disable flag is set
        // separately on the FX thread.
        super.setEnabled(pEnabled);
        mJFXPanel.setEnabled(pEnabled);
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                mPane.setDisable(!pEnabled);
            }
        });
    }

    private void inject(final String pName, final Object pValue)
    {
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                // Injects right away if a page has already loaded, then again on each state
                // change. Members set on one page's window do not survive navigation, so every
                // successful load needs them set again.
                ReadOnlyObjectProperty<Worker.State> stateProperty =
                        mEngine.getLoadWorker().stateProperty();
                inject(stateProperty.getValue(), pName, pValue);
                // This listener uses the default EDT delegation, so re-injection is triggered on
                // the EDT; that is why the overload below hops back to the FX thread.
                addListener(stateProperty,
                            new ChangeListener<Worker.State>()
                            {
                                public void changed(ObservableValue<? extends Worker.State> pObservableValue,
                                                    Worker.State pOldValue,
                                                    Worker.State pNewValue)
                                {
                                    inject(pNewValue, pName, pValue);
                                }
                            });
            }
        });
    }

    private void inject(final Worker.State pState, final String pName, final Object pValue)
    {
        // Only a SUCCEEDED state injects; every other state is ignored.
        if (pState == Worker.State.SUCCEEDED) {
            JavaFXHelper.runOnFXThread(new Runnable()
            {
                public void run()
                {
                    // "window" evaluates to the page's global object, returned as a JSObject.
                    JSObject window = (JSObject) mEngine.executeScript("window");
                    if (window != null) {
                        window.setMember(pName, pValue);
                    }
                }
            });
        }
    }

    public void reload()
    {
        JavaFXHelper.runOnFXThread(new Runnable()
        {
            public void run()
            {
                mEngine.reload();
            }
        });
    }

    @Override
    public void dispose()
    {
        // Acts only while the panel is still attached, so a second call finds no parent and does
        // nothing. The panel is detached on the calling thread, and the FX teardown runs later.
        Container parent = mJFXPanel.getParent();
        if (parent != null) {
            parent.remove(mJFXPanel);
            JavaFXHelper.runOnFXThread(new Runnable()
            {
                public void run()
                {
                    // Listeners are removed first, so the null load and teardown that follow
                    // trigger no new browser events.
                    removeAllListeners();
                    mEngine.load(null);
                    mPane.getChildren().clear();
                    mJFXPanel.setScene(null);
                }
            });
        }
    }

    // Re-posts each change from the FX thread onto the Swing EDT without waiting. The observable
    // and the old and new values are captured at the moment of the change.
    private class EDTDelegatingListener<T> implements ChangeListener<T>
    {
        private ChangeListener<T> mChangeListener;

        public EDTDelegatingListener(ChangeListener<T> pChangeListener)
        {
            mChangeListener = pChangeListener;
        }

        @Override
        public void changed(final ObservableValue<? extends T> pObservable,
                            final T pOldValue, final T pNewValue)
        {
            SwingHelper.runOnEDT(new Runnable()
            {
                public void run()
                {
                    mChangeListener.changed(pObservable, pOldValue, pNewValue);
                }
            });
        }
    }

    // Object exposed to page scripts. log writes the message at INFO level to a logger named after
    // this class.
    public static final class Console
    {
        protected final Logger mLogger = Logger.getLogger(getClass().getName());

        public void log(String pMessage)
        {
            mLogger.info(pMessage);
        }
    }
}
