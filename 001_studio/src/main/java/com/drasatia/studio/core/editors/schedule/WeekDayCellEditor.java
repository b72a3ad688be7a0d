/*
 * Renders and edits Boolean table cells as toggle buttons, with one button reused for painting and
 * a separate button for the cell being edited. A click on the editing button flips its selection
 * and runs ToggleAction, which ends editing, so each click commits at once. The table then reads
 * the button's selected state through getCellEditorValue. dispose releases whatever is registered
 * with the given recorder.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public final class WeekDayCellEditor extends AbstractCellEditor implements
		TableCellRenderer, TableCellEditor, Disposable {

	private final ResourceRecorder mResourceRecorder;

	private final ResourceMap mResourceMap = Application.getInstance()
			.getContext().getResourceMap();

	private final JToggleButton mRendererButton;

	private final JToggleButton mEditorButton;

	/**
	 * Create a new <code>WeekDayCellEditor</code> instance.
	 * 
	 * @param pResourceRecorder
	 *            a <code>ResourceRecorder</code> value.
	 * @throws IllegalArgumentException
	 *             if one of the arguments is <code>null</code>.
	 */
	public WeekDayCellEditor(final ResourceRecorder pResourceRecorder) {
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		mResourceRecorder = pResourceRecorder;
		mRendererButton = createToggleButton();
		mEditorButton = createToggleButton();
	}

	private JToggleButton createToggleButton() {
		final ComponentFactory factory = ComponentFactory.getInstance();
		// Each button gets its own ToggleAction instance; the action looks at the event source to
		// tell the two buttons apart.
		final JToggleButton button = factory.createToggleButton(new ToggleAction());
		// The selected state is shown by a dedicated icon taken from the resource map.
		button.setSelectedIcon(mResourceMap
				.getIcon("com.drasatia.studio.core.editors.schedule.WeekDayCellEditor.ToggleAction.Action.selectedIcon"));
		// Draws black lines on the left and bottom edges only, as TimeRangeCellEditor does.
		button.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Color.BLACK));
		button.setOpaque(false);
		// Not focusable, so a click does not take focus from the table; with no filled content
		// area and no opacity, the cell background shows through.
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		return button;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		mResourceRecorder.disposeAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getCellEditorValue() {
		// A JToggleButton flips its selection before its action fires, so after a click this
		// returns the new state. For example, a cell that showed false returns true.
		return mEditorButton.isSelected();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable pTable,
			final Object pValue, final boolean pSelected,
			final boolean pHasFocus, final int pRow, final int pColumn) {
		final Boolean value = (Boolean) pValue;
		// Null and false both draw an unselected button.
		mRendererButton.setSelected(value != null && value);
		mRendererButton.setEnabled(pTable.isEnabled());
		return mRendererButton;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellEditorComponent(final JTable pTable,
			final Object pValue, final boolean pSelected, final int pRow,
			final int pColumn) {
		final Boolean value = (Boolean) pValue;
		// Loads the current cell state so that the next click flips from it.
		mEditorButton.setSelected(value != null && value);
		mEditorButton.setEnabled(pTable.isEnabled());
		return mEditorButton;
	}
	
	private class ToggleAction extends StudioAction {
		
		public ToggleAction() {
			super("com.drasatia.studio.core.editors.schedule.WeekDayCellEditor.ToggleAction");
		}

		@Override
		public void actionPerformed(final ActionEvent pEvent) {
			// Ignores events from the renderer button, so only a click on the editing button stops
			// editing.
			if (pEvent.getSource() == mEditorButton) {
				stopCellEditing();
			}
		}
	}
}
