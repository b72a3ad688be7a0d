/*
 * A property editor that renders a web page in a JavaFX browser component inside a Swing panel
 * sized by SizeHandler. It keeps the property binding in sync with a FieldEditor bridge object.
 * initListeners needs the browser and panel from initComponents and the bridge from initModels,
 * and initState navigates only once the URI is resolved. When a document loads, the helper scripts
 * are injected and the page's field-editor module is wired to the bridge; a successful load then
 * pushes the binding value to the page. Page edits flow back through a change listener to the
 * binding on the EDT, and mIgnoreEvents stops each direction from echoing the other.
 */
package com.drasatia.studio.core.editors.web;

import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.abdera.vdf.Model;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.browser.BrowserComponent;
import com.drasatia.studio.browser.BrowserComponentAdapter;
import com.drasatia.studio.browser.BrowserComponentEvent;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.browser.javafx.JavaFXBrowserComponentSpi;
import com.drasatia.studio.core.editors.AbstractPropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import neo.nursery.GlobalBus;

import netscape.javascript.JSObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

public class WebPropertyEditorUI extends AbstractPropertyEditorUI<Object> {
    /**
     * Maps short script names to classpath resources. executeScript ignores any name not in this
     * map.
     */
    private static Map<String, String> sJSFiles = new HashMap<String, String>(5) {
        {
            put("event-emitter", "/com/drasatia/studio/core/script/event-emitter.js");
            put("field-editor", "/com/drasatia/studio/core/editors/script/field-editor.js");
            put("popup-handle", "/com/drasatia/studio/core/editors/script/popup-handle.js");
            put("require", "/com/drasatia/studio/core/script/require.js");
        }
    };

    protected static final Logger mLogger = Logger.getLogger(WebPropertyEditorUI.class.getName());

    private BrowserComponent mBrowserComponent;
    private JPanel mRootPanel;
    private BrowserComponentAdapter mBrowserComponentListener;
    private ChangeListener<Object> mFieldEditorListener;
    private AncestorListener mAncestorListener;
    private FieldEditor mFieldEditor;

    // resolved editor URI, cached
    private URI mURI;
    /**
     * This flag is set while a value is pushed in either direction, so the update that results
     * does not bounce back.
     */
    private boolean mIgnoreEvents = false;

    public WebPropertyEditorUI(final AbstractPropertyBinding pBinding, final ResourceRecorder pResourceRecorder) {
        super(pBinding, pResourceRecorder, Object.class);

        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        // The URI is null when src is blank, and then initState never navigates.
        mURI = getResolvedURI();
        // The bridge starts from the binding's domain value. It gets a child recorder, so its
        // popups are disposed along with this editor.
        mFieldEditor = new FieldEditor(this, getModel(), mBinding.getDomainValue(), mURI, mResourceRecorder.createChild());
        mResourceRecorder.add(mFieldEditor);
    }

    /**
     * A relative src such as "editors/x.html" is resolved through the application's client when
     * the application is a ContentStudio. An absolute src is kept as it is.
     */
    private URI getResolvedURI() {
        final String uri = getEditorURI();
        URI srcUri = null;

        if (StringUtils.isNotBlank(uri)) {
            srcUri = URI.create(uri);

            if (!srcUri.isAbsolute() && Application.getInstance() instanceof ContentStudio) {
                srcUri = ((ContentStudio) Application.getInstance()).getClient().resolve(srcUri);
            }
        }

        return srcUri;
    }

    private Model getModel() {
        final ContentDescriptorConverter converter = (ContentDescriptorConverter) GlobalBus
                .lookupSafe("/com/drasatia/vdf/ContentDescriptorConverter");

        // Converts the binding's content descriptor into the model handed to the bridge.
        return converter.toModel(mBinding.getContentDescriptor());
    }

    protected String getEditorURI() {
        final Module module = getPropertyDescriptor().getModule(Module.UI_MODULE_NAMESPACE, WebPropertyEditorSpi.ELEMENT_EDITOR);

        // WebPropertyEditorSpi selects this editor only when this module exists with a non-blank
        // src.
        return module.getAttributes().get("src");
    }

    @Override
    public void initListeners() {
        super.initListeners();
        mBrowserComponentListener = new BrowserComponentAdapter() {
            @Override
            public void documentChanged(final BrowserComponentEvent pEvent) {
                if (null != pEvent.getNewValue()) {
                    mLogger.log(Level.FINE, "Valid document is loaded with title : " + pEvent.getBrowser().getTitle());

                    // Revalidating lets SizeHandler recompute the panel size for the new page.
                    mRootPanel.revalidate();

                    // The helper scripts run in this order before the field-editor module is
                    // requested.
                    executeScript("require");
                    executeScript("event-emitter");
                    executeScript("popup-handle");
                    executeScript("field-editor");

                    final Object jsEditor = mBrowserComponent.executeJavaScriptWithResult("require('field-editor')");
                    // Only a script object is wired. Any other result leaves the bridge with no
                    // script editor, so nothing is emitted.
                    if (jsEditor instanceof JSObject) {
                        mFieldEditor.setJSFieldEditor((JSObject) jsEditor);

                        ((JSObject) jsEditor).call("initEditor", mFieldEditor);
                    }

                }
            }

            @Override
            public void statusChanged(final BrowserComponentEvent pEvent) {
                // Once a load with content succeeds, the binding value goes into the bridge, which
                // now emits value-changed to the page.
                if (Worker.State.SUCCEEDED.equals(pEvent.getNewValue()) && StringUtils.isNotBlank(pEvent.getBrowser().getContent())) {
                    setValueFromBinding();
                    mLogger.log(Level.FINE, "Setting binding value to UI when worker state is : " + pEvent.getNewValue());
                }
            }
        };
        mBrowserComponent.addBrowserComponentListener(mBrowserComponentListener);

        mFieldEditorListener = new ChangeListener<Object>() {
            @Override
            public void changed(final ObservableValue<?> pProperty, final Object pOldValue, final Object pNewValue) {
                // The binding is written only on the EDT, whatever thread changed the bridge
                // value.
                SwingHelper.runOnEDT(new Runnable() {
                    @Override
                    public void run() {
                        // This skips write-back while setValueToUI is pushing a binding value into
                        // the bridge.
                        if (!mIgnoreEvents) {
                            mIgnoreEvents = true;
                            setValueToBinding();
                            mIgnoreEvents = false;
                        }
                    }
                });
            }
        };

        mFieldEditor.addListener(mFieldEditorListener);
        
        // The bridge's showing flag mirrors whether the root panel is showing each time it gains
        // or loses an ancestor.
        mAncestorListener = new AncestorListener() {
            
            @Override
            public void ancestorRemoved(final AncestorEvent pEvent) {
                mFieldEditor.setShowing(mRootPanel.isShowing());                
            }
            
            @Override
            public void ancestorMoved(final AncestorEvent pEvent) {
                // no need to implement this
            }
            
            @Override
            public void ancestorAdded(final AncestorEvent pEvent) {
                mFieldEditor.setShowing(mRootPanel.isShowing());
            }
        };
        mRootPanel.addAncestorListener(mAncestorListener);
    }

    private void executeScript(final String pName) {
        executeScript(pName, mBrowserComponent);
    }

    /**
     * An unknown name or a missing resource does nothing. A read error is logged as a warning, and
     * no script runs.
     */
    public static void executeScript(final String pName, final BrowserComponent pBrowserComponent) {
        final String resourceName = sJSFiles.get(pName);

        if (resourceName == null) {
            return;
        }

        try (InputStream inputStream = WebPropertyEditorUI.class.getResourceAsStream(resourceName)) {
            if (inputStream != null) {
                final String script = IOUtils.toString(inputStream);
                if (script != null) {
                    pBrowserComponent.executeJavaScript(script);
                }
            }
        } catch (IOException e) {
            mLogger.log(Level.WARNING, String.format("Error while loading script file: %s", resourceName), e);
        }
    }

    @Override
    public void initComponents() {
        super.initComponents();

        // The browser is recorded so that disposing the recorder releases it.
        mBrowserComponent = JavaFXBrowserComponentSpi.createSpiBrowserComponent();
        mResourceRecorder.add(mBrowserComponent);
        // Width -1 follows the container's width. Height starts at 30 until the page's viewport
        // element reports its own.
        mRootPanel = SizeHandler.wrap(mBrowserComponent, "viewport", new Dimension(-1, 30));
    }

    @Override
    public void initState() {
        super.initState();

        if (mURI != null) {
            mBrowserComponent.navigate(mURI);
        }
    }

    @Override
    public void dispose() {
        // Clearing the script editor last makes any emits still queued on the FX thread skip the
        // page.
        mBrowserComponent.removeBrowserComponentListener(mBrowserComponentListener);
        mFieldEditor.removeListener(mFieldEditorListener);
        mRootPanel.removeAncestorListener(mAncestorListener);
        mFieldEditor.setJSFieldEditor(null);
        super.dispose();
    }

    @Override
    protected void setValueToUI(final Object pValue) {
        if (!mIgnoreEvents) {
            mIgnoreEvents = true;

            // The value pushed is read from the binding's domain value, not from the argument.
            mFieldEditor.setValue(mBinding.getDomainValue());

            mIgnoreEvents = false;
        }
    }

    @Override
    protected Object getValueFromUI() {
        return mFieldEditor.getValue();
    }

    @Override
    protected void setUIEnabled(boolean pEnabled) {
        // Both the panel and the browser are toggled together.
        mRootPanel.setEnabled(pEnabled);
        mBrowserComponent.setEnabled(pEnabled);
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

}
