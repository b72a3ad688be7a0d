package com.drasatia.studio.core.search.sort;

import com.drasatia.domain.ContentReference;

/**
 * Comparator for sorting hits according to type.
 * 
 */
public class TypeComparator extends AbstractSearchComparator {
	/**
	 * Default constructor
	 * @param pAscending True if order is ascending
	 */
	public TypeComparator(boolean pAscending) {
		super(pAscending);
	}
	
	/**
	 * @inheritDoc
	 */
	public int compareImp(ContentReference pContentReference1, ContentReference pContentReference2) {
		String type1 = pContentReference1.getContentType();
		String type2 = pContentReference2.getContentType();
		// Delegates to compareString, so blank or null content types sort last in both directions.
		return compareString(type1, type2);
	}
}
