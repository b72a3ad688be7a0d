package com.drasatia.studio.core;

import com.drasatia.studio.core.menu.ShortcutOverviewEntry;

import java.util.Collection;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

import org.jdesktop.application.Application;

/**
 * The table model for the shortcutKey dialog keeping track of the keys and describing them. This table model replaces the keyShortCut key description from
 * the MenuAction implementation.
 *
 */
public class ShortcutKeyTableColumnConfiguration extends AbstractTableModel {

	/**
	 * The data used by the table containing the keyboard shortcuts.
	 */
	private Collection<ShortcutOverviewEntry> mEntries = new TreeSet<ShortcutOverviewEntry>();

	/**
	 * Sets the entries shown in the table.
	 */
	public void setEntries(Collection<ShortcutOverviewEntry> pEntries) {
		// The given collection is stored as is, not copied; rows follow its iteration order. This
		// method fires no table event.
		this.mEntries = pEntries;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		return mEntries.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return 3;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(final int pColumnIndex) {
		// Header texts come from resource keys ending in the column index, 0 to 2.
		return Application
				.getInstance()
				.getContext()
				.getResourceMap()
				.getString(
						"com.drasatia.studio.core.ShortcutKeyTableColumnConfiguration.column."
								+ pColumnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Rows are found by position in the collection's iteration order; the collection is copied
		// to an array on every call.
		Object[] entryArray = mEntries.toArray();

		final ShortcutOverviewEntry shortcutEntry = (ShortcutOverviewEntry) entryArray[rowIndex];
		switch (columnIndex) {
		case 0:
			// Null texts are shown as empty strings; other texts are trimmed.
			return shortcutEntry.getContextDescription() == null ? ""
					: shortcutEntry.getContextDescription().trim();
		case 1:
			return shortcutEntry.getDescription() == null ? "" : shortcutEntry
					.getDescription().trim();
		case 2:
			return shortcutEntry.getShortcutDisplay() == null ? ""
					: shortcutEntry.getShortcutDisplay().trim();
		}
		// Any column index outside 0 to 2 yields null.
		return null;
	}
}
