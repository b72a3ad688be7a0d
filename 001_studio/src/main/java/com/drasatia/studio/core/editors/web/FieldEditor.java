/*
 * Bridges a property editor's Java state to the JavaScript field editor running in its web page.
 * It holds the current value and a showing flag. Each real change to either one is pushed to the
 * page by calling the script object's emit method on the JavaFX thread. Change listeners on the
 * value let WebPropertyEditorUI write page edits back to its binding. Until setJSFieldEditor
 * supplies the script object, and again after it is cleared with null, changes only update the
 * Java state. Popups created here are recorded, so disposing this editor disposes them too.
 */
package com.drasatia.studio.core.editors.web;

import com.drasatia.abdera.vdf.Model;
import com.drasatia.studio.core.util.JavaFXHelper;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;

import java.net.URI;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import netscape.javascript.JSObject;

public final class FieldEditor implements Disposable, ObservableValue<Object> {
    private final WebPropertyEditorUI mWebPropertyEditorUI;
    private final Model mModel;
    private final SimpleObjectProperty<Object> mValue;
    private final SimpleObjectProperty<Boolean> mShowing;
    private final URI mURI;
    private final ResourceRecorder mResourceRecorder;
    private final Logger mLogger = Logger.getLogger(FieldEditor.class.getName());
    /**
     * Stays null until the page's field-editor module has loaded, and is set to null again when
     * the owning UI is disposed; every emit is skipped while it is null.
     */
    private JSObject mJSFieldEditor;

    public FieldEditor(final WebPropertyEditorUI pWebPropertyEditorUI, final Model pModel,
            final Object pValue, final URI pURI, final ResourceRecorder pResourceRecorder) {
        mWebPropertyEditorUI = Objects.requireNonNull(pWebPropertyEditorUI, "WebPropertyEditorUI is null");
        mModel = Objects.requireNonNull(pModel, "Model is null");
        mValue = new SimpleObjectProperty<Object>(pValue);
        mShowing = new SimpleObjectProperty<Boolean>(false);
        mURI = Objects.requireNonNull(pURI, "URI is null");
        mResourceRecorder = Objects.requireNonNull(pResourceRecorder, "ResourceRecorder is null");
    }

    /**
     * Returns the model's string form rather than the model object.
     */
    public String getModel() {
        return mModel.toString();
    }

    public Object getValue() {
        return mValue.getValue();
    }

    /**
     * Changes are detected with Objects.equals, so setting "a" over "a", or null over null, does
     * nothing. A real change notifies the ChangeListeners through the property first and then
     * schedules the emit.
     */
    public void setValue(final Object pValue) {
        if (!Objects.equals(mValue.getValue(), pValue)) {
            mValue.setValue(pValue);
            emitValueChangedEvent();
        }
    }

    public boolean isShowing() {
        return mShowing.get();
    }

    /**
     * The same rule applies as for the value: only a real flip of the flag is stored and emitted.
     */
    public void setShowing(boolean pShowing) {
        if (isShowing() != pShowing) {
            mShowing.set(pShowing);
            emitShowingChangedEvent();
        }
    }

    public void setJSFieldEditor(final JSObject pJSFieldEditor) {
        mJSFieldEditor = pJSFieldEditor;
    }

    public PopupHandler createPopup(final String pURI, final JSObject pJSPopupHandler) {
        final URI popupUri = mURI.resolve(Objects.requireNonNull(pURI, "URI is null"));
        final PopupHandler popupHandler = new PopupHandler(mWebPropertyEditorUI, popupUri, pJSPopupHandler, mResourceRecorder.createChild());
        mResourceRecorder.add(popupHandler);

        return popupHandler;
    }

    @Override
    public void addListener(InvalidationListener pListener) {
    }

    @Override
    public void removeListener(InvalidationListener pListener) {
    }

    /**
     * Listeners go straight to the value property, so they hear value changes only, never showing
     * changes.
     */
    @Override
    public void addListener(ChangeListener<? super Object> pListener) {
        mValue.addListener(pListener);
    }

    @Override
    public void removeListener(ChangeListener<? super Object> pListener) {
        mValue.removeListener(pListener);
    }

    /**
     * Hiding first sends a last showing-changed false to the page while a script editor is still
     * attached; then every recorded resource, popups included, is disposed.
     */
    @Override
    public void dispose() {
        if (isShowing()) {
            setShowing(false);
        }

        mResourceRecorder.disposeAll();
    }

    /**
     * The value is read when the runnable runs, so the page gets the latest value, which may be
     * newer than the one that triggered this emit.
     */
    private void emitValueChangedEvent() {
        if (mJSFieldEditor != null) {
            JavaFXHelper.runOnFXThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the FX thread because the script object can be cleared
                    // between scheduling and running.
                    if (mJSFieldEditor != null) {
                        mLogger.log(Level.FINE, "Emitting value changed event with value :  " + getValue());
                        if (mJSFieldEditor != null) {
                            mJSFieldEditor.call("emit", "value-changed", getValue());
                        }
                    }
                }
            });
        }
    }

    /**
     * This works like the value emit, but sends the current showing flag under the event name
     * showing-changed.
     */
    private void emitShowingChangedEvent() {
        if (mJSFieldEditor != null) {
            JavaFXHelper.runOnFXThread(new Runnable() {
                @Override
                public void run() {
                    if (mJSFieldEditor != null) {
                        mLogger.log(Level.FINE, "Emitting showing event with value : " + isShowing());
                        if (mJSFieldEditor != null) {
                            mJSFieldEditor.call("emit", "showing-changed", isShowing());
                        }
                    }
                }
            });
        }
    }
}
