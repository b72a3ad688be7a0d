/*
 * Callback that receives the breadcrumb entry a user clicked.
 */
package com.drasatia.studio.core.tagging.admin;

public interface TagBreadcrumbListener {
	void clickedOn(TagEntry pModelObject);
}
