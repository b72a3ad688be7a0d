package com.drasatia.studio.editors;

import com.drasatia.common.util.Observable;
import com.drasatia.domain.Content;
import com.drasatia.swing.LoginAwareApplication;
import com.drasatia.swing.application.SingleThreadTaskService;

import java.net.URI;
import java.util.List;

import javax.swing.Icon;

/**
 * ContentEditorContainer
 */
public interface ContentEditorContainer extends Observable {

	/**
	 * The currently active {@link ContentEditor} has changed.
	 */
	public static final String ACTIVE_EDITOR = "activeEditor";

	/**
	 * An internal notification about a new initialized tab.
	 */
	public static final String TAB_INIT = "tab-init";

	/**
	 * An internal notification about a removed tab.
	 */
	public static final String TAB_REMOVE = "tab-remove";

	/**
	 * Adds a tab to the {@link ContentEditorContainer}. This will happen when a tab was stored and
	 * subsequently retrieved.
	 * 
	 * @param pUri
	 *            the URI of the pinned tab
	 * @param pTitle
	 *            the title of the tab
	 * @param pIcon
	 *            the icon of the tab
	 */
	public void addPinnedTab(URI pUri, String pTitle, Icon pIcon);

	/**
	 * Shows a pinned tab for a specified <code>URI</code>
	 * 
	 * @param pUri
	 *            the URI of the tab to be shown
	 * 
	 */
	public void showPinnedTab(URI pUri);

	/**
	 * Removes a pinned tab with the specified <code>URI</code>. This should be called when the tab
	 * is removed from the state of being pinned.
	 * 
	 * @param pUri
	 */
	public void removePinnedTab(URI pUri);

	/**
	 * Open a new <code>ContentEditor</code> displaying the given URI.
	 * 
	 * @param pURI
	 *            the URI identifying the resource to edit
	 * @param pEditorTitle
	 *            the title for the new tab. If none, the name of the content is used
	 */
	public void open(URI pURI, String pEditorTitle);

	/**
	 * Activates an editor for the provied content. If the Content represents an instance that is
	 * already open in an editor, this will be activated. Otherwise a new ContentEditor will be
	 * opened.
	 * 
	 * @param pContent
	 *            the Content to edit
	 * @return the content editor
	 * @pre pContent != null
	 */
	public ContentEditor open(Content pContent);

	/**
	 * Closes a <code>ContentEditor</code>.
	 * 
	 * @param pEditor
	 *            the associated editor to be closed
	 * 
	 * @return the value {@code true} if the editor is successfully closed
	 */
	public boolean close(ContentEditor pEditor);

	/**
	 * Closes the editor for the given URI, or does nothing if the URI has not been opened.
	 * 
	 * @param pName
	 *            the a URI
	 * @return <code>true</code> if the editor was closed or not open, and <code>false</code>
	 *         otherwise
	 */
	public boolean close(URI pName);

	/**
	 * Returns the ContentEditor for the given name if the editor for this name is open
	 * 
	 * @param pName
	 *            a URI
	 * @return a {@link ContentEditor} instance or <code>null</code> if no instance is found
	 */
	public ContentEditor getContentEditorFor(URI pName);

	/**
	 * Returns a <code>Collection</code> containing all {@link ContentEditor}s.
	 * 
	 * @return all <code>ContentEditors</code>
	 */
	public List<ContentEditor> getContentEditors();

	/**
	 * Returns the active editor.
	 * 
	 * @return
	 */
	public ContentEditor getActiveEditor();

	/**
	 * Register a listener to be notified about new editors.
	 * 
	 * @param pListener
	 *            the listener to be registered
	 */

	public void addEditorListener(EditorListener pListener);

	/**
	 * Remove a listener to be notified about new editors.
	 * 
	 * @param pListener
	 *            the listener to be removed
	 */

	public void removeEditorListener(EditorListener pListener);

	/**
	 * Returns the editor listeners.
	 * 
	 * @return the editor listeners
	 */
	public EditorListener[] getEditorListeners();

	/**
	 * Returns the editor task service.
	 * 
	 * @return the task service.
	 */
	public SingleThreadTaskService getEditorTaskService();

	/**
	 * Returns the property editor factory.
	 * 
	 * @return the factory
	 */
	public PropertyEditorFactory getPropertyEditorFactory();
	
	/**
	 * Returns the Studio application
	 * 
	 * @return LoginAwareApplication
	 */
	public LoginAwareApplication getApplication(); 
}
