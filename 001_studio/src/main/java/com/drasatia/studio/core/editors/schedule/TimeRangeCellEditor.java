/*
 * Renders and edits TimeRange table cells with two separate TimeRangeEditorUI instances. One is
 * reused to paint every cell and the other serves only the cell being edited, so painting other
 * rows never overwrites the value being typed. A value change in the editing UI ends editing at
 * once through stopCellEditing, after which the table reads the result from getCellEditorValue.
 * The shared mIgnoreEvent flag keeps these two paths from triggering each other, and dispose
 * releases both UIs through the recorder they were registered with.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.Validate;

public final class TimeRangeCellEditor extends AbstractCellEditor implements
		TableCellRenderer, TableCellEditor, Disposable {

	private final ResourceRecorder mResourceRecorder;

	private final TimeRangeEditorUI mRendererUI;

	private final TimeRangeEditorUI mEditorUI;

	/**
	 * True while one of the two guarded paths runs. The value listener then skips stopCellEditing
	 * and getCellEditorValue skips commitEdit, so a commit that fires a value change cannot
	 * re-enter the stop of editing, and the reverse.
	 */
	private boolean mIgnoreEvent = false;

	/**
	 * Create a new <code>TimeRangeCellEditor</code> instance.
	 * 
	 * @param pResourceRecorder
	 *            a <code>ResourceRecorder</code> value.
	 * @throws IllegalArgumentException
	 *             if one of the arguments is <code>null</code>.
	 */
	public TimeRangeCellEditor(final ResourceRecorder pResourceRecorder) {
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		mResourceRecorder = pResourceRecorder;
		mRendererUI = createTimeRangeEditorUI();
		mEditorUI = createTimeRangeEditorUI();
		// Only the editing UI is listened to, because the renderer UI changes its value on every
		// paint and must not stop editing.
		mEditorUI.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {
				if (!mIgnoreEvent) {
					mIgnoreEvent = true;
					try {
						// Ends editing as soon as either time field yields a new range; if the
						// table reads getCellEditorValue during this call, the flag is still set
						// and no second commit happens.
						stopCellEditing();
					} finally {
						mIgnoreEvent = false;
					}
				}
			}
		});
	}

	private TimeRangeEditorUI createTimeRangeEditorUI() {
		// Each UI gets its own child recorder and is also registered with this editor's recorder,
		// so disposeAll in dispose reaches both.
		final TimeRangeEditorUI timeRangeEditorUI = new TimeRangeEditorUI(
				mResourceRecorder.createChild());
		mResourceRecorder.add(timeRangeEditorUI);
		// Draws black lines on the left and bottom edges only (top 0, left 1, bottom 1, right 0),
		// with 2 pixels of padding inside.
		timeRangeEditorUI.getEditor().setBorder(
				BorderFactory.createCompoundBorder(BorderFactory
						.createMatteBorder(0, 1, 1, 0, Color.BLACK),
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		// On Mac and Linux only, both time fields get a preferred size of width 0 and height 22
		// pixels; other platforms keep the fields' own preferred sizes.
		if (Platform.get() == Platform.Mac || Platform.get() == Platform.Linux) {
			timeRangeEditorUI.getStartTimeEditorComponent().setPreferredSize(
					new Dimension(0, 22));
			timeRangeEditorUI.getEndTimeEditorComponent().setPreferredSize(
					new Dimension(0, 22));
		}

		return timeRangeEditorUI;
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
		// When reached from the value listener the flag is already set, so the commit is skipped
		// because the editor value has just changed.
		if (!mIgnoreEvent) {
			mIgnoreEvent = true;
			try {
				// Pushes any pending input in the start and end fields into the range before it is
				// read.
				mEditorUI.commitEdit();
			} finally {
				mIgnoreEvent = false;
			}
		}
		return mEditorUI.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable pTable,
			final Object pValue, final boolean pSelected,
			final boolean pHasFocus, final int pRow, final int pColumn) {
		// A value that is not a TimeRange throws ClassCastException; null is passed on, and the UI
		// replaces it with its default range.
		final TimeRange timeRange = (TimeRange) pValue;
		mRendererUI.setValue(timeRange);
		// Follows the table's enabled state, so a disabled table draws disabled time fields.
		mRendererUI.setEnabled(pTable.isEnabled());
		return mRendererUI.getEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellEditorComponent(final JTable pTable,
			final Object pValue, final boolean pSelected, final int pRow,
			final int pColumn) {
		final TimeRange timeRange = (TimeRange) pValue;
		mEditorUI.setValue(timeRange);
		mEditorUI.setEnabled(pTable.isEnabled());
		// Returns the panel without the caption label, which is only part of the UI's root panel.
		return mEditorUI.getEditor();
	}

	public TimeRangeEditorUI getEditorUI() {
		return mEditorUI;
	}
}
