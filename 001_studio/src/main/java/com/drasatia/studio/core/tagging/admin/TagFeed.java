/*
 * Tag node that also carries its child entries and a search template.
 */
package com.drasatia.studio.core.tagging.admin;

import java.util.Collection;

public interface TagFeed extends TagEntity {
	Collection<TagEntry> getEntries();
	String getSearchTemplate();
}
