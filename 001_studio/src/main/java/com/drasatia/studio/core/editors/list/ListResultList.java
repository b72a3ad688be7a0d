/*
 * Result list for list editors, named after its class, with no thumbnail view.
 */
package com.drasatia.studio.core.editors.list;

import com.drasatia.studio.core.search.ResultList;

class ListResultList extends ResultList {

	public ListResultList() {
		super(ListResultList.class.getName());
	}
	
	@Override
	protected boolean hasThumbnailView() {
		return false;
	}
}
