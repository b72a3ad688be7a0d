/*
 * Tag node backed by an Abdera Entry, adding a merge link and an editable title, description and
 * aliases.
 */
package com.drasatia.studio.core.tagging.admin;

import java.net.URI;
import java.util.List;

import org.apache.abdera.model.Entry;

public interface TagEntry extends TagEntity {

	String getDescription();
	URI getMergeURI();
	List<String> getAliases();

	@Override
	boolean isLeaf();

	Entry getEntry();
	void setDescription(String pDescription);
	void setTitle(String pTitle);
	void addAlias(String pAlias);
	void removeAlias(String pAlias);
}
