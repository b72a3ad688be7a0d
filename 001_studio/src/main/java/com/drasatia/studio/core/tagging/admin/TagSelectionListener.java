package com.drasatia.studio.core.tagging.admin;

/**
 * A listener for tag selection changes in the tag tree.
 * 
 */
public interface TagSelectionListener {

	/**
	 * The event's tag list is never null but may be empty.
	 */
	void tagSelectionChanged(TagSelectionEvent pEvent);

}
