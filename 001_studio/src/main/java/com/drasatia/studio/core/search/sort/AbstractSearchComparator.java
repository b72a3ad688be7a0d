package com.drasatia.studio.core.search.sort;

import com.drasatia.domain.ContentReference;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract class for sort operations on the client.
 * 
 */
public abstract class AbstractSearchComparator implements Comparator<ContentReference> {
	/** whether or not order will be ascending */
	protected boolean mAscending = true;
	
	/**
	 * Default constructor
	 * @param pAscending True if order is ascending
	 */
	public AbstractSearchComparator(boolean pAscending) {
		// Only direction is stored here; subclasses read it to flip their own result.
		mAscending = pAscending;
	}
	
	/**
	 * @inheritDoc
	 */
	public final int compare(ContentReference pContentReference1, ContentReference pContentReference2) {
		return compareImp(pContentReference1, pContentReference2);
	}
	
	/**
	 * Implementation
	 * @param pContentReference1 content 1
	 * @param pContentReference2 content 2
	 * @return -1, 0, 1
	 */
	public abstract int compareImp(ContentReference pContentReference1, ContentReference pContentReference2);
		
	
	/**
	 * Compare the strings contained in the parameters
	 * @param pString1 String 1
	 * @param pString2 String 2
	 * @return -1, 0, 1
	 */
	protected int compareString(String pString1, String pString2) {
		int ret = 0;
		
		// Blank or null values always sort after non-blank ones. These early returns skip the
		// direction flip below, so blanks stay last in descending order too.
		if (StringUtils.isBlank(pString1) && StringUtils.isNotBlank(pString2)) { return 1; }
		if (StringUtils.isNotBlank(pString1) && StringUtils.isBlank(pString2)) { return -1; }
		// Two blank values compare equal. String.compareTo is case-sensitive, so "Zebra" sorts
		// before "apple".
		if (StringUtils.isNotBlank(pString1) && StringUtils.isNotBlank(pString2)) { ret = pString1.compareTo(pString2); }
		
		return mAscending ? ret : ret * -1;
	}
}
