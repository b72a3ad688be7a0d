/*
 * Shows whether a WeeklyPattern includes one fixed WeekDay, as an editable Boolean column, with
 * each instance bound to a single day. Reading tests that day's membership in the pattern's
 * week-day set. Writing adds or removes the day and then hands the set back to the pattern.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.swing.table.AbstractTableColumn;

import java.util.Set;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public final class WeekDayTableColumn extends AbstractTableColumn<WeeklyPattern> {

	private final ResourceMap mResourceMap = Application.getInstance()
			.getContext().getResourceMap();

	private final WeekDay mWeekDay;

	/**
	 * Create a new <code>WeekDayTableColumn</code> instance.
	 * 
	 * @param pWeekDay
	 *            a <code>WeekDay</code> value.
	 * @throws IllegalArgumentException
	 *             if the argument is <code>null</code>.
	 */
	public WeekDayTableColumn(final WeekDay pWeekDay) {
		Validate.notNull(pWeekDay, "WeekDay may not be null");
		mWeekDay = pWeekDay;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		// The resource key is the fixed prefix plus the lowercased constant name, so a constant
		// named MONDAY would read the key ending in ".monday".
		return mResourceMap
				.getString("com.drasatia.studio.core.editors.schedule.WeekDayTableColumn."
						+ mWeekDay.name().toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getType() {
		return Boolean.class;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(final WeeklyPattern pPattern) {
		// A Boolean is returned, matching getType, for WeekDayCellEditor to draw.
		return pPattern.getWeekDays().contains(mWeekDay);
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
		// Null or any non-Boolean value counts as false and removes the day.
		final boolean value = pValue != null && pValue instanceof Boolean
				&& (Boolean) pValue;
		final Set<WeekDay> weekDays = pPattern.getWeekDays();
		// Adding a day already present, or removing one that is absent, leaves the set unchanged.
		if (value) {
			weekDays.add(mWeekDay);
		} else {
			weekDays.remove(mWeekDay);
		}
		// Passes the set back so the change reaches the pattern even if getWeekDays returned a
		// copy.
		pPattern.setWeekDays(weekDays);
	}
}
