/*
 * Describes a read-only five-column table of content references: a one-based row number, the
 * reference itself, and three grouped columns each holding a list of values.
 */
package com.drasatia.studio.core.editors.list;

import com.drasatia.domain.ContentReference;
import com.drasatia.swing.table.TableColumnConfiguration;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class ListTableColumnConfiguration implements TableColumnConfiguration<ContentReference> {

	/**
	 * Column titles come from resource keys made of this prefix and the index, e.g. index 2 reads
	 * prefix plus "2".
	 */
	private static final String COLUMN_NAME_KEY_PREFIX = ListTableColumnConfiguration.class.getName() + ".column.";
	
	public int getColumnCount() {
		return 5;
	}

	public String getColumnName(int pColumnIndex) {
		ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
		return resourceMap.getString(COLUMN_NAME_KEY_PREFIX + pColumnIndex);
	}

	public Class<?> getColumnClass(int pColumnIndex) {
		switch (pColumnIndex) {
		case 0:
			return String.class;
		case 1:
			return ContentReference.class;
		case 2:
		case 3:
		case 4:
			return List.class;
		default:
			// Indices outside 0 to 4 throw, here and in getValue alike.
			throw new IndexOutOfBoundsException("column index = " + pColumnIndex);
		}
	}

	public boolean isEditable(ContentReference pContentReference, int pRowIndex, int pColumnIndex) {
		return false;
	}

	public Object getValue(ContentReference pContentReference, int pRowIndex, int pColumnIndex) {
		switch (pColumnIndex) {
		case 0:
			// Row index 0 is displayed as "1".
			return String.valueOf(pRowIndex + 1);
		case 1:
			return pContentReference;
		case 2:
			// The grouped columns hold type, state and home section; then byline and last editor;
			// then published and updated dates.
			return Arrays.asList(new String[]{pContentReference.getContentType(), pContentReference.getState(), pContentReference.getHomeSectionName()});
		case 3:
			return Arrays.asList(new String[]{pContentReference.getByline(), pContentReference.getLastEditedBy()});
		case 4:
			return Arrays.asList(new Date[]{pContentReference.getPublishedDate(), pContentReference.getUpdatedDate()});
		default:
			throw new IndexOutOfBoundsException("column index = " + pColumnIndex);
		}
	}

	public void setValue(ContentReference pContentReference, Object pValue, int pRowIndex, int pColumnIndex) {
		// Cells are never editable, since isEditable always returns false, so this call always
		// throws.
		throw new UnsupportedOperationException("setValue is not allowed");
	}

}
