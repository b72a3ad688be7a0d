package com.drasatia.studio.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

import javax.swing.Icon;

/**
 * Open search plugin should be intantiating how to get the content state and which icon to display
 */
public abstract class SearchResultEntryModel extends OpenSearchSyndEntryReference {
	/**
	 * The feed entry goes to the base reference. Subclasses supply only the state and the type
	 * icon.
	 */
	public SearchResultEntryModel(SyndEntry pEntry) {
		super(pEntry);
	}

	/**
	 * Get the state of that entry
	 */
	public abstract State getContentItemState();

	/**
	 * Get the icon that will be displayed
	 */
	public abstract Icon getTypeIcon();
}
