/*
 * Shows a page in a modal dialog over the application's main frame. The dialog is backed by its
 * own JavaFX browser component and gives a script-side handle object to that page. The first show
 * builds the dialog and browser on the EDT and starts navigation; later shows just make the same
 * dialog visible again. The dialog first appears when the wrapper's size property changes for the
 * first time, which happens once SizeHandler has computed a size. It is repacked when a load with
 * content succeeds. On each new document the helper scripts are injected and the handle is
 * published to the page.
 */
package com.drasatia.studio.core.editors.web;

import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.BrowserComponentAdapter;
import com.drasatia.studio.browser.BrowserComponentEvent;
import com.drasatia.studio.browser.BrowserComponentListener;
import com.drasatia.studio.core.browser.javafx.JavaFXBrowserComponentSpi;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Objects;

import javafx.concurrent.Worker;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public final class PopupHandler implements Disposable {
    private final URI mURI;
    private final JSObject mJSPopupHandler;
    private final ResourceRecorder mResourceRecorder;
    private final WebPropertyEditorUI mWebPropertyEditorUI;
    private JDialog mDialog;
    private BrowserComponent mBrowserComponent;
    private BrowserComponentListener mBrowserListener;

    public PopupHandler(final WebPropertyEditorUI pWebPropertyEditorUI, final URI pURI, final JSObject pJSPopupHandler,
            final ResourceRecorder pResourceRecorder) {
        mWebPropertyEditorUI = Objects.requireNonNull(pWebPropertyEditorUI, "WebPropertyEditorUI is null");
        mURI = Objects.requireNonNull(pURI, "URI is null");
        // Only the script handle is checked here. It is set into each loaded document as the
        // global handle.
        mJSPopupHandler = Objects.requireNonNull(pJSPopupHandler, "Handle is null");
        mResourceRecorder = Objects.requireNonNull(pResourceRecorder, "ResourceRecorder is null");
    }

    public void show() {
        SwingHelper.runOnEDT(new Runnable() {
            @Override
            public void run() {
                // An existing dialog is reused, so the page is loaded only once per handler and
                // later show calls never reload it.
                if (mDialog != null) {
                    mDialog.setVisible(true);
                    return;
                }

                mBrowserComponent = JavaFXBrowserComponentSpi.createSpiBrowserComponent();
                // The browser is recorded so that disposing the recorder releases it.
                mResourceRecorder.add(mBrowserComponent);

                // A 400 x 300 default applies until the page's element with id viewport reports
                // its own inline style width and height.
                final JPanel wrapperPanel = SizeHandler.wrap(mBrowserComponent, "viewport", new Dimension(400, 300));
                // no size yet: the first size calculated, the default one too, is a change and shows the dialogue
                wrapperPanel.putClientProperty(SizeHandler.SIZE_PROPERTY, null);

                mDialog = new JDialog(((SingleFrameApplication) Application.getInstance(SingleFrameApplication.class)).getMainFrame(), true);
                // Closing only hides the dialog, so it can be reopened later by show.
                mDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                mDialog.getContentPane().add(wrapperPanel, BorderLayout.CENTER);

                wrapperPanel.addPropertyChangeListener(SizeHandler.SIZE_PROPERTY, new PropertyChangeListener() {

                    @Override
                    public void propertyChange(final PropertyChangeEvent pEvent) {
                        // The listener removes itself, so it runs once; later size changes do not
                        // re-center or re-show the dialog.
                        wrapperPanel.removePropertyChangeListener(SizeHandler.SIZE_PROPERTY, this);
                        mDialog.pack();
                        mDialog.setLocationRelativeTo(mWebPropertyEditorUI.getRootComponent());
                        // The dialog is modal, so this call returns only after the dialog is
                        // hidden.
                        mDialog.setVisible(true);
                    }

                });

                // in order to be able to resize the dialogue once the content is
                // loaded
                mBrowserListener = new BrowserComponentAdapter() {
                    @Override
                    public void documentChanged(final BrowserComponentEvent pEvent) {
                        // A null new document means the page was cleared, and nothing is injected
                        // into it.
                        if (null != pEvent.getNewValue()) {
                            executeScript("require");
                            executeScript("event-emitter");
                            // The handle becomes a global of the page and is then stored under the
                            // key handle in the global Require object.
                            final JSObject window = (JSObject) mBrowserComponent.executeJavaScriptWithResult("window");
                            window.setMember("handle", mJSPopupHandler);
                            mBrowserComponent.executeJavaScript("Require['handle'] = handle");

                        }
                    }

                    @Override
                    public void statusChanged(final BrowserComponentEvent pEvent) {
                        // A repack happens only after a successful load with non-blank content.
                        // The dialog then takes the size the wrapper panel now prefers.
                        if (Worker.State.SUCCEEDED.equals(pEvent.getNewValue()) && StringUtils.isNotBlank(pEvent.getBrowser().getContent())) {
                            mDialog.pack();
                        }
                    }
                };
                mBrowserComponent.addBrowserComponentListener(mBrowserListener);

                // Navigation runs asynchronously; the listeners above inject the scripts and show
                // the dialog.
                mBrowserComponent.navigate(mURI);
            }
        });
    }

    public void hide() {
        SwingHelper.runOnEDT(new Runnable() {
            @Override
            public void run() {
                mDialog.setVisible(false);
            }
        });
    }

    /**
     * Popup pages use the same script loader and resource map as the main editor page.
     */
    private void executeScript(final String pName) {
        WebPropertyEditorUI.executeScript(pName, mBrowserComponent);
    }

    @Override
    public void dispose() {
        // The recorder resources go first, then the listener is detached and the dialog disposed.
        // The null checks cover a handler whose show never ran.
        mResourceRecorder.disposeAll();
        
        if (mBrowserComponent != null) {
            mBrowserComponent.removeBrowserComponentListener(mBrowserListener);
        }

        if (mDialog != null) {
            mDialog.dispose();
        }
    }
}
