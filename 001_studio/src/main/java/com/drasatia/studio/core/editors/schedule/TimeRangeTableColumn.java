/*
 * Exposes the start and end times of a WeeklyPattern as one editable TimeRange column. Reading
 * wraps the two times in a new TimeRange, and writing copies them back onto the pattern.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.swing.table.AbstractTableColumn;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.joda.time.LocalTime;

public final class TimeRangeTableColumn extends
		AbstractTableColumn<WeeklyPattern> {

	private final ResourceMap mResourceMap = Application.getInstance()
			.getContext().getResourceMap();

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return mResourceMap
				.getString("com.drasatia.studio.core.editors.schedule.TimeRangeTableColumn.text");
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getType() {
		// Declares TimeRange as the column type, matching what getValue returns and setValue
		// expects.
		return TimeRange.class;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(final WeeklyPattern pPattern) {
		final LocalTime startTime = pPattern.getStartTime();
		final LocalTime endTime = pPattern.getEndTime();
		// Builds a new TimeRange on each call, so editing the returned object does not touch the
		// pattern until setValue runs.
		return new TimeRange(startTime, endTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(final WeeklyPattern pPattern, final Object pValue) {
		// Null clears both times on the pattern; any non-null value that is not a TimeRange throws
		// ClassCastException.
		if (pValue != null) {
			final TimeRange timeRange = (TimeRange) pValue;
			pPattern.setStartTime(timeRange.getStartTime());
			pPattern.setEndTime(timeRange.getEndTime());
		} else {
			pPattern.setStartTime(null);
			pPattern.setEndTime(null);
		}
	}
}
