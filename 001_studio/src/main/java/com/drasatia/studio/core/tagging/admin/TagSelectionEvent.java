package com.drasatia.studio.core.tagging.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * An event for clients interested in on-the-fly tracking of tag selection
 * changes.<br/>
 * The event is immutable.
 * 
 */
public final class TagSelectionEvent {

	private final List<TagEntry> mSelectedTags;
	private final boolean mExpandChildren;

	/**
	 * Creates a new instance.
	 * 
	 * @param pSelectedTags
	 *            the currently selected tags. Possibly empty if no tag is
	 *            selected.
	 * @param pExpandChildren
	 *            whether the change implies a "subexpansion" from the
	 *            originating <code>TagListUI</code> and further down in the
	 *            tag tree.
	 */
	public TagSelectionEvent(List<TagEntry> pSelectedTags,
			boolean pExpandChildren) {
		// A null list is rejected with an IllegalArgumentException; an empty one is allowed.
		Validate.notNull(pSelectedTags, "Selected tags may not be null");
		// Copied so that later changes to the caller's list do not show, and wrapped so that
		// receivers cannot modify it.
		mSelectedTags = Collections.unmodifiableList(new ArrayList<TagEntry>(
				pSelectedTags));
		mExpandChildren = pExpandChildren;
	}

	/**
	 * The currently selected tag entries. Possibly empty if no tag is selected.
	 */
	public List<TagEntry> getSelectedTags() {
		return mSelectedTags;
	}

	/**
	 * Whether the change implies a "subexpansion" from the originating
	 * <code>TagListUI</code> and further down in the tag tree.
	 */
	public boolean isExpandChildren() {
		return mExpandChildren;
	}

}
