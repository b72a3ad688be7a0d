/*
 * Tag node with a title, id, child count, leaf and tag-structure flags, and URI links.
 */
package com.drasatia.studio.core.tagging.admin;

import java.net.URI;

public interface TagEntity {
	URI getParentURI();
	URI getSelfURI();
	String getTitle();
	URI getId();
	boolean isLeaf();
	int getChildCount();
	URI getDownLink();
	boolean isTagStructure();
	URI getTagStructureURI();
}
