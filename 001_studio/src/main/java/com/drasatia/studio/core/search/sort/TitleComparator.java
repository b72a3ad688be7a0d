package com.drasatia.studio.core.search.sort;

import com.drasatia.domain.ContentReference;

/**
 * Comparator for sorting hits according to title.
 * 
 */
public class TitleComparator extends AbstractSearchComparator {
	/**
	 * Default constructor
	 * @param pAscending True if order is ascending
	 */
	public TitleComparator(boolean pAscending) {
		super(pAscending);
	}
	
	/**
	 * @inheritDoc
	 */
	public int compareImp(ContentReference pContentReference1, ContentReference pContentReference2) {
		String title1 = pContentReference1.getDisplayName();
		String title2 = pContentReference2.getDisplayName();
		// Delegates to compareString, so blank or null display names sort last in both directions.
		return compareString(title1, title2);
	}
}
