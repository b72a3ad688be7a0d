/*
 * Converts the wall-clock times of schedule recurrences from a source time zone to a target time
 * zone, building new Recurrence, ExceptionalRecurrence and WeeklyPattern objects through their
 * copy constructors. convertRecurrences walks the list, and each recurrence's start and end times,
 * weekly patterns and exceptions pass through convertTime. Weekly patterns also shift their
 * weekdays when the converted start time lands on another date. Each conversion pins the time to
 * today's date, so offsets follow the zone rules in force today.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalTime;

final class TimeZoneConverter {

	private final DateTimeZone mSourceTimeZone;

	private final DateTimeZone mTargetTimeZone;

	/**
	 * Create a new <code>TimeZoneConverter</code> instance.
	 * 
	 * @param pSourceTimeZone
	 *            a <code>DateTimeZone</code> value.
	 * @param pTargetTimeZone
	 *            a <code>DateTimeZone</code> value.
	 * @throws IllegalArgumentException
	 *             if one of the arguments is <code>null</code>.
	 */
	public TimeZoneConverter(final DateTimeZone pSourceTimeZone,
			final DateTimeZone pTargetTimeZone) {
		Validate.notNull(pSourceTimeZone, "SourceTimeZone may not be null");
		Validate.notNull(pTargetTimeZone, "TargetTimeZone may not be null");
		mSourceTimeZone = pSourceTimeZone;
		mTargetTimeZone = pTargetTimeZone;
	}

	/**
	 * Convert the start and end times in a list of recurrences to the target
	 * time zone that was passed into the class constructor.
	 * 
	 * @param pRecurrences
	 *            a <code>List</code> with <code>Recurrence</code> objects.
	 * @return a <code>List</code> with <code>Recurrence</code> objects.
	 * @throws IllegalArgumentException
	 *             if the argument is <code>null</code>.
	 */
	public List<Recurrence> convertRecurrences(final List<Recurrence> pRecurrences) {
		Validate.notNull(pRecurrences, "Recurrences may not be null");

		// In these cases the caller's own list instance is returned, not a new list.
		if (pRecurrences.isEmpty() || mSourceTimeZone.equals(mTargetTimeZone)) {
			return pRecurrences;
		} else {
			final List<Recurrence> recurrences = new ArrayList<Recurrence>(
					pRecurrences.size());
			for (final Recurrence recurrence : pRecurrences) {
				recurrences.add(convertRecurrence(recurrence));
			}
			return recurrences;
		}
	}

	private Recurrence convertRecurrence(final Recurrence pRecurrence) {
		// Converted values are set on this copy, so the passed-in recurrence is left with its old
		// times.
		final Recurrence recurrence = new Recurrence(pRecurrence);

		recurrence.setStartTime(convertTime(recurrence.getStartTime()));
		recurrence.setEndTime(convertTime(recurrence.getEndTime()));

		if (recurrence.getRecurrenceType() == RecurrenceType.WEEKLY) {
			// The attribute value is cast unchecked; a null value comes back unchanged from
			// convertWeeklyPatterns and is stored as null.
			List<WeeklyPattern> weeklyPatterns = (List<WeeklyPattern>) recurrence
					.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS);
			weeklyPatterns = convertWeeklyPatterns(weeklyPatterns);
			recurrence.setAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS,
					weeklyPatterns);
		}

		// convertExceptions calls isEmpty on this list, so it must not be null.
		recurrence.setExceptions(convertExceptions(recurrence.getExceptions()));

		return recurrence;
	}

	private List<ExceptionalRecurrence> convertExceptions(
			final List<ExceptionalRecurrence> pExceptions) {
		if (pExceptions.isEmpty()) {
			return pExceptions;
		} else {
			final List<ExceptionalRecurrence> exceptions = new ArrayList<ExceptionalRecurrence>(
					pExceptions.size());
			for (final ExceptionalRecurrence exception : pExceptions) {
				exceptions.add(convertException(exception));
			}
			return exceptions;
		}
	}

	private ExceptionalRecurrence convertException(
			final ExceptionalRecurrence pException) {
		final ExceptionalRecurrence exception = new ExceptionalRecurrence(
				pException);

		exception.setStartTime(convertTime(exception.getStartTime()));
		exception.setEndTime(convertTime(exception.getEndTime()));

		// Same weekly-pattern step as convertRecurrence, but exceptions carry no nested exceptions
		// to convert.
		if (exception.getRecurrenceType() == RecurrenceType.WEEKLY) {
			List<WeeklyPattern> weeklyPatterns = (List<WeeklyPattern>) exception
					.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS);
			weeklyPatterns = convertWeeklyPatterns(weeklyPatterns);
			exception.setAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS,
					weeklyPatterns);
		}

		return exception;
	}

	private List<WeeklyPattern> convertWeeklyPatterns(
			final List<WeeklyPattern> pPatterns) {
		if (pPatterns == null || pPatterns.isEmpty()) {
			return pPatterns;
		} else {
			final List<WeeklyPattern> patterns = new ArrayList<WeeklyPattern>(
					pPatterns.size());
			for (final WeeklyPattern pattern : pPatterns) {
				patterns.add(convertWeeklyPattern(pattern));
			}
			return patterns;
		}
	}

	private WeeklyPattern convertWeeklyPattern(final WeeklyPattern pPattern) {
		final WeeklyPattern pattern = new WeeklyPattern(pPattern);
		pattern.setStartTime(convertTime(pattern.getStartTime()));
		pattern.setEndTime(convertTime(pattern.getEndTime()));
		// a start time moved past midnight moves the pattern's days with it
		if (pPattern.getStartTime() != null) {
			// Reads the original pattern, because the copy's start time was already converted
			// above and would give the wrong day offset.
			final DateTime start = pPattern.getStartTime().toDateTimeToday(mSourceTimeZone);
			// The day offset is the date difference between the source and target zones at that
			// instant. For example, 23:00 at UTC+0 converted to UTC+2 is 01:00 on the next date,
			// so days is 1.
			final int days = Days.daysBetween(start.toLocalDate(),
					start.withZone(mTargetTimeZone).toLocalDate()).getDays();
			final List<WeekDay> weekDays = new ArrayList<WeekDay>();
			for (final WeekDay weekDay : pPattern.getWeekDays()) {
				// Adding 7 keeps the index non-negative when days is -1, and the modulo wraps at
				// either end: an ordinal of 6 with days 1 gives (6+1+7)%7 = 0.
				weekDays.add(WeekDay.values()[(weekDay.ordinal() + days + 7) % 7]);
			}
			pattern.setWeekDays(weekDays);
		}
		return pattern;
	}

	private LocalTime convertTime(final LocalTime pTime) {
		if (pTime == null) {
			return null;
		} else {
			// A date change is dropped by toLocalTime. For example, 09:00 at UTC+1 to UTC-5 gives
			// 03:00.
			final DateTime dateTime = pTime.toDateTimeToday(mSourceTimeZone)
					.withZone(mTargetTimeZone);
			return dateTime.toLocalTime();
		}
	}
}
