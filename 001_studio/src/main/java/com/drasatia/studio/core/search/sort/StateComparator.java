package com.drasatia.studio.core.search.sort;

import com.drasatia.domain.ContentReference;

/**
 * Comparator for sorting hits according to state name.
 * 
 */
public class StateComparator extends AbstractSearchComparator {
	/**
	 * Default constructor
	 * @param pAscending True if order is ascending
	 */
	public StateComparator(boolean pAscending) {
		super(pAscending);
	}
	
	/**
	 * @inheritDoc
	 */
	public int compareImp(ContentReference pContentReference1, ContentReference pContentReference2) {
		String state1 = pContentReference1.getState();
		String state2 = pContentReference2.getState();
		// Delegates to compareString, so blank or null states sort last in both directions.
		return compareString(state1, state2);
	}
}
