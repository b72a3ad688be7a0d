/*
 * Holds the preview state of one editor and announces changes through property events. Setting the
 * content URI fires "previewContentUrl", setting the dimension fires "browserDimension", and every
 * parameter change fires "previewUrl" with copies of the parameters from before and after. The
 * preview URI is the one value that is set silently; it is written back by GetPreviewURITask,
 * which reads the content URI and a copy of the parameters when it is built. Listeners register
 * per property name, so they only hear the one property they asked for.
 */
package com.drasatia.studio.core.preview;

import com.drasatia.domain.Content;
import com.drasatia.swing.binding.CompositeBinding;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The preview of an editor's content: the content sent for preview, the URI the server answered
 * with ({@code previewContentUrl}), the parameters added to it ({@code previewUrl}), the page URI
 * made of both and the size of the browser ({@code browserDimension}).
 */
public class PreviewModel {

    /**
     * Shared by all three events. PropertyChangeSupport skips the event when the old and new
     * values are equal and non-null, so re-setting the same URI, dimension or parameter map
     * notifies no one.
     */
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    private final Parameters mParameters = new Parameters();

    private Content mContent;

    private CompositeBinding<Object> mRootBinding;

    private URI mContentURI;

    private URI mPreviewURI;

    private Dimension mDimension;

    public Content getContent() {
        return mContent;
    }

    public void setContent(Content pContent) {
        mContent = pContent;
    }

    public void setRootBinding(CompositeBinding<Object> pRootBinding) {
        mRootBinding = pRootBinding;
    }

    public URI getContentURI() {
        return mContentURI;
    }

    public void setContentURI(URI pContentURI) {
        URI old = mContentURI;
        mContentURI = pContentURI;
        mChangeSupport.firePropertyChange("previewContentUrl", old, pContentURI);
    }

    public URI getPreviewURI() {
        return mPreviewURI;
    }

    /**
     * Package-private and fires nothing, because it is only the write-back of the computed URI
     * from GetPreviewURITask.succeeded.
     */
    void setPreviewURI(URI pPreviewURI) {
        mPreviewURI = pPreviewURI;
    }

    public void setDimension(Dimension pDimension) {
        Dimension old = mDimension;
        mDimension = pDimension;
        mChangeSupport.firePropertyChange("browserDimension", old, pDimension);
    }

    public Parameters getParameters() {
        return mParameters;
    }

    public void setParameter(String pName, String pValue) {
        // The copy must be taken before the map changes, because the event compares the old and
        // new maps. For example, setParameter("device", "phone") when "device" is already "phone"
        // gives equal maps, so no event is fired.
        Map<String, String> old = mParameters.copy();
        mParameters.mValues.put(pName, pValue);
        fireParametersChanged(old);
    }

    public void setParameters(Map<String, String> pParameters) {
        Map<String, String> old = mParameters.copy();
        // Adds or overwrites entries but keeps any names absent from the argument, so this merges
        // rather than replaces.
        mParameters.mValues.putAll(pParameters);
        fireParametersChanged(old);
    }

    public void removeParameter(String pName) {
        Map<String, String> old = mParameters.copy();
        mParameters.mValues.remove(pName);
        fireParametersChanged(old);
    }

    private void fireParametersChanged(Map<String, String> pOld) {
        mChangeSupport.firePropertyChange("previewUrl", pOld, mParameters.copy());
    }

    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }

    /**
     * The parameters the preview URI carries as its query.
     */
    public static class Parameters {
        private final Map<String, String> mValues = new LinkedHashMap<String, String>();

        public Map<String, String> getParameters() {
            // A read-only live view, so it shows later changes too; GetPreviewURITask copies it to
            // get a stable snapshot.
            return Collections.unmodifiableMap(mValues);
        }

        /**
         * Gives a detached snapshot, so event values don't change after the event has been fired.
         */
        private Map<String, String> copy() {
            return new LinkedHashMap<String, String>(mValues);
        }
    }
}
