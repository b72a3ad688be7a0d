package com.drasatia.studio.core.search.sort;

import com.drasatia.domain.ContentReference;

/**
 * Comparator for sorting hits according to section name.
 * 
 */
public class SectionComparator extends AbstractSearchComparator {
	/**
	 * Default constructor
	 * @param pAscending True if order is ascending
	 */
	public SectionComparator(boolean pAscending) {
		super(pAscending);
	}
	
	/**
	 * @inheritDoc
	 */
	public int compareImp(ContentReference pContentReference1, ContentReference pContentReference2) {
		String section1 = pContentReference1.getHomeSectionName();
		String section2 = pContentReference2.getHomeSectionName();
		// Delegates to compareString, so blank or null section names sort last in both directions.
		return compareString(section1, section2);
	}
}
