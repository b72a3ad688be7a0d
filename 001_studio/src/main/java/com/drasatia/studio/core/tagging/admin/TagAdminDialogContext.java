package com.drasatia.studio.core.tagging.admin;

import com.drasatia.client.webservice.Client;
import com.drasatia.common.util.Observable;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.TaskService;

/**
 * Shared state and callbacks for the tag administration UI: mode, selection, the move and merge
 * flows, and tasks.
 */
public interface TagAdminDialogContext extends Observable {
	/**
	 * Property fired on every mode change, carrying the old and new DialogMode.
	 */
	static final String MODE_PROPERTY = "mode";

	/**
	 * @return the tag structure endpoint.
	 */
	URI getEndpoint();

	/**
	 * @return the task service the tasks of this UI are run on.
	 */
	TaskService getTaskService();

	/**
	 * @return the resource-map for this UI.
	 */
	ResourceMap getResourceMap();

	/**
	 * @return the client instance to be used when invoking UWS.
	 */
	Client getClient();

	/**
	 * Initiates a Move operation. The target of the move will be the currently
	 * selected tag entity, if a tag entry.
	 */
	void initiateMove();

	/**
	 * Completes a Move operation. This method will complete an ongoing move
	 * operation. The tag structure or tag currently selected will be the
	 * target of the move operation.
	 */
	void completeMove();

	/**
	 * Initiates a Move operation with the provided tag to be moved.
	 * 
	 * @param pTagEntry
	 *            the tag to move.
	 */
	void initiateMove(final TagEntry pTagEntry);

	/**
	 * Completes a Move operation. This method will complete an ongoing move
	 * operation. The tag structure or tag currently selected will be the
	 * target of the move operation.
	 * 
	 * @param pTagEntry
	 *            the tag where to move to.
	 */
	void completeMove(final TagEntry pTagEntry);

	/**
	 * This method will cancel an ongoing move operation.
	 */
	void cancelMove();

	/**
	 * @return the current UI move mode state/flow.
	 */
	DialogMode getMode();

	/**
	 * Note, this method only has a proper return value during a 'move'
	 * operation.
	 * 
	 * @return if non-null then this is the TagEntity that will be moved, either
	 *         a tag structure or a tag.
	 */
	TagEntity getTarget();

	/**
	 * @return the current selected tag structure or a tag.
	 */
	TagEntry getSelected();

	/**
	 * @return the current selected tags (tag structures or tags).
	 */
	List<TagEntry> getSelectedTags();

	/**
	 * The data in pEntry might be stale, define a method to get the "latest"
	 * data.
	 * 
	 * @param pEntry
	 */
	void refresh(final TagEntry pEntry);

	/**
	 * Register a listener for TagSelectionEvents.
	 * 
	 * @param pTagSelectionListener
	 */
	void addSelectionListener(final TagSelectionListener pTagSelectionListener);

	/**
	 * This method will fire a TagSelectionEvent to all registered listeners.
	 * 
	 * @param pEvent
	 */
	void fireTagSelectionEvent(final TagSelectionEvent pEvent);

	/**
	 * This method will retrieve a list of the most recently selected move
	 * destinations.
	 * 
	 * @return the most recent list of most recently used destinations
	 */
	Collection<TagEntry> getRecentlyUsedTagMovedDestinations();

	/**
	 * Initiate a merge operation.
	 * 
	 * @param pSelectedTags
	 */
	void initiateMerge(List<TagEntry> pSelectedTags);

	/**
	 * Complete the merge operation.
	 * 
	 * @param pTag
	 */
	void completeMerge(final TagEntry pTag);

	/**
	 * Cancel the merge operation.
	 */
	void cancelMerge();

	/**
	 * Will be called back if a tag or tag-structure has been deleted.
	 * 
	 * This method allows for implementers to clear up memory in relation to the
	 * deleted tag.
	 * 
	 * @param pTag
	 */
	public void deleted(TagEntry pTag);

	/**
	 * Whether the given tag may be administered. The dialog answers false for null and for tags
	 * outside its tag structures.
	 */
	boolean hasTagAdminPermission(TagEntry pTag);

}
