package com.drasatia.studio.editors;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.Observable;
import com.drasatia.domain.Content;
import com.drasatia.swing.binding.Binding;

import java.net.URI;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * ContentEditor holds state for and provides the visual interface for a particular content being
 * edited in Content Studio. It is not directly responsible for loading, saving or other
 * interactions with the Drasatia system.
 * <p/>
 * The User Interface of this instance (provided via {@link #getEditorComponent()}) must not contain
 * disposable context: When a Content Editor is un-pinned, a new Editor for the same URI is opened,
 * and the data restored through {@link #restoreState()}.
 * <p/>
 * <i>When the <code>ContentEditor</code> is associated with an edit state, the method
 * {@link #getContent()} will return the persisted content instance, or <code>null</code> for a new
 * placeholder content. To get the edited instance, use {@link #getEditedContent()}.</i>
 * <p/>
 * Listeners registered to this interface will be notified about changes to properties, much like
 * <code>java.beans.PropertyChangeSupport</code>.
 * 
 */
public interface ContentEditor extends Observable {

	/**
	 * The property identifying changes to the content editor title.
	 */
	public static final String PROPERTY_TITLE = "title";

	/**
	 * The property identifying wether the editor is persisted or not. This indicates wether the
	 * {@link #getContent()} will return non-null or null.
	 */
	public static final String PROPERTY_PERSISTED = "persisted";

	/**
	 * The property identifying wether the editor has changes or not. This indicates wether the
	 * content has changed.
	 */
	public static final String PROPERTY_CHANGED = "changed";

	/**
	 * Changes made to the icon of this editor, for example warnings or error indications
	 */
	public static final String PROPERTY_ICON = "icon";

	/**
	 * An instance of defensively copied Content or <code>null</code> if the associated content
	 * doesn't (yet) exist. The returned Content is the persisted version, and doesn't reflect
	 * possible changes. Use {@link #getEditedContent()} for the changed version.
	 */
	Content getContent();

	/**
	 * An instance of defensively copied Content that reflects all changes. The same as
	 * {@link #getContent()}, except that is also returns a new instance if the content doesn't
	 * exist, i.e. a placeholder for a new content.
	 * 
	 * @return the edited instance of the Content bean
	 */

	Content getEditedContent();

	/**
	 * The parent for the ContentEditor.
	 * 
	 */
	ContentEditorContainer getContainer();

	/**
	 * True if the instance has modifications.
	 * 
	 * @return
	 */
	boolean isChanged();

	/**
	 * True if the instances was persisted. Use {@link #isChanged()} to query for changes.
	 * 
	 * @return
	 */
	boolean isPersisted();

	/**
	 * Returns a suggested title, i.e. it doesn't indicate if the document is persisted or not. A
	 * modified title can be indicated by {@link #isChanged()}.
	 * 
	 * @return the title or <code>null</code> if not initialized
	 */
	String getTitle();

	/**
	 * Returns the icon.
	 * 
	 * @return the icon
	 */
	Icon getIcon();

	/**
	 * Returns the editor component. The returned instance is stable, i.e.
	 * two identical calls will return the same Java object instance.
	 * <p/>
	 * Refer to related class-level JavaDoc for more details.
	 * 
	 * @return
	 */
	JComponent getEditorComponent();

	/**
	 * Returns <code>true</code> if the editor can be closed, possibly after prompting the user for
	 * actions.
	 * 
	 * @return
	 */
	boolean canClose();

	/**
	 * Called when the editor is closed.
	 * <p/>
	 * Notify the instance about the finalization of close.
	 * 
	 */
	void closed();

	/**
	 * Called when the editor is activated, i.e. the focus has been transferred to this instance.
	 * <p/>
	 * Callers must call {@link #deactivated()} before notifying another Content Editor that it has
	 * received focus,
	 */
	void activated();

	/**
	 * Called when the focus leaves the editor. This will be before the editor loses focus, so the
	 * returned focus transfers can be registered.
	 * <p/>
	 * Callers must ensure this method is called upon focus events; use {@link #activated()} for
	 * initialization.
	 */
	void deactivated();

	/**
	 * An external binding that should be attached to this instance.
	 * <p/>
	 * Must be invoked once for each {@link Binding} required.
	 * 
	 * @param pBinding
	 */
	void addExternalBinding(Binding<?> pBinding);

	/**
	 * Removes an external <code>Binding</code>.
	 * 
	 * @param pBinding
	 */
	void removeExternalBinding(Binding<?> pBinding);

	/**
	 * Returns the external bindings.
	 * 
	 * @return the external bindings
	 */
	List<Binding<?>> getExternalBindings();

	/**
	 * Returns the contents URI.
	 * 
	 * @return the URI
	 * @deprecated use {@link #getResourceHandle()} instead
	 */
	@Deprecated
	URI getContentURI();

	/**
	 * Returns the {@link ResourceHandle} that can be used to download this resource's representation.
	 * 
	 * @return the resource handle
	 * @see ResourceHandle
	 * @see #getContentURI()
	 */
	ResourceHandle getResourceHandle();

	/**
	 * Restores state from the editing resource. This is for a one-time initialization, so the only
	 * value returned to the ContentEditor.
	 */
	void restoreState();

	/**
	 * Refreshes the content so that the <code>ContentEditor</code> contains the latest data. Note
	 * that any local modifications may be thrown away.
	 */
	void refreshContent();

	/**
	 * Refresh submenites and property values that are potentially depending on changes to other
	 * Content instances, e.g. submenu items might need to be refreshed because a new Menu has been
	 * created elsewhere.
	 */
	void refreshRelatedContent();

	/**
	 * Signals the <code>ContentEditor</code> to refresh all locks related to the edited Content.
	 */
	void refreshLocks();

	/**
	 * Adds a <code>ContentEditorListener</code>.
	 * 
	 * @param pListener
	 *            the listener to be added
	 */
	void addContentEditorListener(ContentEditorListener pListener);

	/**
	 * Removes a <code>ContentEditorListener</code>.
	 * 
	 * @param pListener
	 *            the listener to be removed
	 */
	void removeContentEditorListener(ContentEditorListener pListener);

	/**
	 * Returns all <code>ContentEditorListeners</code>.
	 * 
	 * @return the content editor listeners
	 */
	List<ContentEditorListener> getContentEditorListeners();

}
