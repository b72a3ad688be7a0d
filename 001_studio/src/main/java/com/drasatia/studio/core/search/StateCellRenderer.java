/*
 * Renders a table cell holding a state name as that state's icon, looked up in the application
 * metadata, with a tooltip giving its label and, when one is present, its description in
 * parentheses.
 */
package com.drasatia.studio.core.search;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.search.State;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class StateCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
			boolean pHasFocus, int pRow, int pColumn) {
		String currentState = (String) pValue;

		// Passes null as the value so the cell shows no text. Icon and tooltip are then cleared
		// because the same renderer component paints every cell and would otherwise keep the
		// previous cell's values; a null or unknown state therefore renders blank.
		super.getTableCellRendererComponent(pTable, null, pIsSelected, pHasFocus, pRow, pColumn);

		setVerticalAlignment(SwingConstants.CENTER);
		setHorizontalAlignment(SwingConstants.CENTER);
		setIcon(null);
		setToolTipText(null);

		if (currentState != null) {
			State state = ContentStudio.getInstance().getMetadata().getState(
					currentState);
			if (state != null) {
				setIcon(state.getIcon());

				if (state.getDescription() != null) {
					setToolTipText(state.getLabel() + " (" + state.getDescription() + ")");
				} else {
					setToolTipText(state.getLabel());
				}
			}
		}

		return this;
	}
}
