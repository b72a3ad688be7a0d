package com.drasatia.studio.core.search.sort;

import com.drasatia.client.search.DateTerm;
import com.drasatia.domain.ContentReference;

import java.util.Comparator;

/**
 * Creates Comparators given column names found in SearchResultsTable.
 * 
 */
public class SearchComparatorFactory {
	/**
	 * Create a Comparator 
	 * @param pOrderType Column type (from SearchResultsTable)
	 * @param pIsAscending Whether or not sorting is ascending
	 * @return Comparator
	 */
	public static Comparator<ContentReference> getComparator(String pOrderType, boolean pIsAscending) {
        // Calling equals on the constant keeps a null order type safe. Any unrecognised type, null
        // included, falls through to title sorting.
        if (DateTerm.DATE_FIELD.equals(pOrderType)) { return new DateComparator(pIsAscending); }
        if ("contenttype".equals(pOrderType)) { return new TypeComparator(pIsAscending); }
        if ("title_string".equals(pOrderType)) { return new TitleComparator(pIsAscending); }
        if ("home_section_name".equals(pOrderType)) { return new SectionComparator(pIsAscending); }
        if ("state".equals(pOrderType)) { return new StateComparator(pIsAscending); }
        return new TitleComparator(pIsAscending);
	}
}
