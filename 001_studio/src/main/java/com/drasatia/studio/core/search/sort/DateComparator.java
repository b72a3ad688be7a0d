/*
 * Sorts content references by creation or last-modified date, chosen through DateTerm.DATE_FIELD,
 * and negates the result when the order is descending.
 */
package com.drasatia.studio.core.search.sort;

import com.drasatia.client.search.DateTerm;
import com.drasatia.domain.ContentReference;

import java.util.Date;

/**
 * Comparator for sorting hits according to date.
 * 
 */
public class DateComparator extends AbstractSearchComparator {
	/**
	 * Default constructor
	 * @param pAscending True if order is ascending
	 */
	public DateComparator(boolean pAscending) {
		super(pAscending);
	}
	
	/**
	 * @inheritDoc
	 */
	public int compareImp(ContentReference pContentReference1, ContentReference pContentReference2) {
		Date date1 = pContentReference1.getCreationDate();
		Date date2 = pContentReference2.getCreationDate();
		int ret = 0;
		
		// Any DATE_FIELD value other than creationDate switches both dates to the last-modified
		// date.
		if (!DateTerm.DATE_FIELD.equals("creationDate")) {
			date1 = pContentReference1.getLastModifiedDate();
			date2 = pContentReference2.getLastModifiedDate();
		}
		
		// Null ranks after non-null and two nulls tie; the negation below then puts nulls first
		// when descending.
		if (date1 != null && date2 != null) { ret = date1.compareTo(date2); }
		else if (date1 == null && date2 != null) { ret = 1; }
		else if (date2 == null && date1 != null) { ret = -1; }
		
		return mAscending ? ret : ret * -1;
	}	
}
