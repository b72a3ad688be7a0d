/*
 * Stands in for a content editor when only the resource URI is known, with no Content loaded. It
 * reports no content, no changes and no persisted state, and shows the URI string as its title.
 * Registering bindings, property listeners or editor listeners throws
 * UnsupportedOperationException, while the matching getters return null, except the
 * editor-listener getter, which throws. Equality and hash code depend only on the URI, so two
 * placeholders for the same URI are equal. Its one component is an empty panel, which callers may
 * lay out and fill.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.studio.editors.ContentEditorListener;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.Binding;

import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Content editor placeholder that only knows the URI of its
 * content item and holds no content.
 *
 */
public class ContentEditorPlaceHolder implements ContentEditor, UIInitSequence {
    /**
     * Sole identity of the placeholder; it must not be null, since getTitle, equals and hashCode
     * dereference it.
     */
    private final URI mUri;
    /**
     * Package-private, so classes in this package can read the hosting container directly.
     */
    final ContentEditorContainer mContainer;
    private JPanel mRootPanel;

    /**
     * <code>ContentEditorPlaceHolder</code> constructor.
     * 
     * @param pUri
     *            the uri to the resource that shall show up in this
     *            editor.
     * @param pContainer
     *            the container that will host this editor.
     */
    public ContentEditorPlaceHolder(URI pUri, ContentEditorContainer pContainer) {
        mUri = pUri;
        mContainer = pContainer;
        // Creates mRootPanel through the init sequence; setLayout and add need it to have run
        // first.
        SwingHelper.initialize(this);
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getContent()
     */
    public Content getContent() {
        // No content has been loaded, so callers must handle null content from a placeholder.
        return null;
    }

    /**
     * Null for the same reason: nothing is being edited.
     */
    public Content getEditedContent() {
        return null;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getContainer()
     */
    public ContentEditorContainer getContainer() {
        return mContainer;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#isChanged()
     */
    public boolean isChanged() {
        // Nothing can be edited, so there is never a change to save.
        return false;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#isPersisted()
     */
    public boolean isPersisted() {
        // Always false, since no content has been fetched or stored.
        return false;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getTitle()
     */
    public String getTitle() {
        // The full URI string, for example the complete resource address, is the only title
        // available.
        return mUri.toString();
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getIcon()
     */
    public Icon getIcon() {
        // No icon; callers showing a tab or list entry must accept null.
        return null;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getEditorComponent()
     */
    public JComponent getEditorComponent() {
        // Same panel as getRootComponent, created in initComponents.
        return mRootPanel;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#canClose()
     */
    public boolean canClose() {
        // Closing never needs confirmation, since nothing can be unsaved.
        return true;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#closed()
     */
    public void closed() {
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#activated()
     */
    public void activated() {
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#deactivated()
     */
    public void deactivated() {
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#refreshContent()
     */
    public void refreshContent() {
    }

    /**
     * No related content to reload.
     */
    public void refreshRelatedContent() {
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#refreshLocks()
     */
    public void refreshLocks() {
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#addExternalBinding(com.drasatia.swing.binding.Binding)
     */
    public void addExternalBinding(Binding<?> pBinding) {
        // External bindings cannot be attached to a placeholder; callers must check the editor
        // type before binding.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#removeExternalBinding(com.drasatia.swing.binding.Binding)
     */
    public void removeExternalBinding(Binding<?> pBinding) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getExternalBindings()
     */
    public List<Binding<?>> getExternalBindings() {
        // Null rather than an empty list, so callers must not iterate the result without a check.
        return null;
    }

    public URI getContentURI() {
        return mUri;
    }

    public ResourceHandle getResourceHandle() {
        // Builds a fresh handle from the stored URI on every call.
        return new ResourceHandle(mUri);
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        // Property listeners are not accepted; this and the overloads below all throw.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getPropertyChangeListeners()
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        // Null rather than an empty array, matching the unsupported registration methods.
        return null;
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getPropertyChangeListeners(java.lang.String)
     */
    public PropertyChangeListener[] getPropertyChangeListeners(String pPropertyName) {
        return null;
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initModels()
     */
    public void initModels() {
        // No-op
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initCommands()
     */
    public void initCommands() {
        // No-op
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initComponents()
     */
    public void initComponents() {
        // The only component built; every other init step does nothing.
        mRootPanel = new JPanel();
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initListeners()
     */
    public void initListeners() {
        // No-op
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initLayout()
     */
    public void initLayout() {
        // No-op
    }

    /**
     * @see com.drasatia.swing.UIInitSequence#initState()
     */
    public void initState() {
        // No-op
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#restoreState()
     */
    public void restoreState() {
    }

    /**
     * @see com.drasatia.studio.editors.ContentEditor#getRootComponent()
     */
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    /**
     * @param pLayoutManager
     *            the layout to use for the root panel.
     */
    public void setLayout(LayoutManager pLayoutManager) {
        // Applies to the panel made during construction, so it is safe to call right after the
        // constructor.
        mRootPanel.setLayout(pLayoutManager);
    }

    /**
     * Adds straight to the root panel using whatever layout setLayout installed.
     */
    public void add(JComponent pComponent) {
        mRootPanel.add(pComponent);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentEditorPlaceHolder)) {
            return false;
        }

        final ContentEditorPlaceHolder that = (ContentEditorPlaceHolder) o;

        // Only the URI is compared; the container and panel play no part in equality.
        if (!mUri.equals(that.mUri)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        // Hashes the same single field that equals compares, keeping the two consistent.
        result = mUri.hashCode();
        return result;
    }

    public void addContentEditorListener(ContentEditorListener pContentEditorListener) {
        // Editor listeners are not supported; registering, removing and listing all throw.
        throw new UnsupportedOperationException();
    }

    public void removeContentEditorListener(ContentEditorListener pContentEditorListener) {
        throw new UnsupportedOperationException();
    }

    public List<ContentEditorListener> getContentEditorListeners() {
        throw new UnsupportedOperationException();
    }
}
