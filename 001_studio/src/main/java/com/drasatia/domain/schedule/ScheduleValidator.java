/*
 * Checks a recurrence before it is used. isValid returns false at the first rule that fails. It
 * asks hasAttributes for the attributes the recurrence type needs, isOrdered for hours that start
 * before they end, and isBetween for integer ranges, and for a Recurrence it calls itself on each
 * exception. The class keeps no state and cannot be instantiated.
 */
package com.drasatia.domain.schedule;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Tells whether a recurrence is complete and consistent: its type has the attributes it needs
 * (see {@link RecurrenceAttribute}), its hours start before they end (a closed exception has
 * none), a repeating recurrence has a date range that ends no earlier than it starts, and its
 * exceptions are valid too.
 */
public class ScheduleValidator {

    private ScheduleValidator() {
    }

    public static boolean isValid(AbstractRecurrence pRecurrence) {
        if (pRecurrence == null) {
            return false;
        }
        // Only a closed exception counts as closed; the flag skips the hour checks both here and
        // inside weekly patterns.
        boolean closed = pRecurrence instanceof ExceptionalRecurrence && ((ExceptionalRecurrence) pRecurrence).isClosed();
        if (!hasAttributes(pRecurrence, closed)) {
            return false;
        }
        // A weekly recurrence has no top-level hours to check, because each WeeklyPattern carries
        // its own hours, which hasAttributes checks.
        if (pRecurrence.getRecurrenceType() != RecurrenceType.WEEKLY && !closed
            && !isOrdered(pRecurrence.getStartTime(), pRecurrence.getEndTime())) {
            return false;
        }
        if (pRecurrence instanceof Recurrence) {
            Recurrence recurrence = (Recurrence) pRecurrence;
            RecurrenceRange range = recurrence.getRecurrenceRange();
            // A NONE recurrence needs no range; any other type needs both dates. Equal dates pass,
            // because only isBefore fails the check, so a range starting and ending on the same
            // day is valid.
            if (recurrence.getRecurrenceType() != RecurrenceType.NONE
                && (range == null || range.getStartDate() == null || range.getEndDate() == null
                    || range.getEndDate().isBefore(range.getStartDate()))) {
                return false;
            }
            // Exceptions go through the same isValid, so a closed exception is accepted without
            // hours.
            for (ExceptionalRecurrence exception : recurrence.getExceptions()) {
                if (!isValid(exception)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean hasAttributes(AbstractRecurrence pRecurrence, boolean pClosed) {
        switch (pRecurrence.getRecurrenceType()) {
            case NONE:
                return pRecurrence.getAttributeValue(RecurrenceAttribute.DATE) instanceof LocalDate;
            case WEEKLY:
                Object interval = pRecurrence.getAttributeValue(RecurrenceAttribute.INTERVAL);
                // A missing interval is accepted; a present one must be at least 1.
                if (interval != null && (Integer) interval < 1) {
                    return false;
                }
                List<?> patterns = (List<?>) pRecurrence.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS);
                if (patterns == null || patterns.isEmpty()) {
                    return false;
                }
                for (Object element : patterns) {
                    WeeklyPattern pattern = (WeeklyPattern) element;
                    // Every pattern needs at least one day, and its hours are checked unless the
                    // recurrence is a closed exception.
                    if (pattern.getWeekDays().isEmpty()
                        || !pClosed && !isOrdered(pattern.getStartTime(), pattern.getEndTime())) {
                        return false;
                    }
                }
                return true;
            case MONTHLY_DATE:
                // The bounds are inclusive and the same for every month: 31 passes, while 0 or 32
                // fails.
                return isBetween(pRecurrence.getAttributeValue(RecurrenceAttribute.DATE_OF_MONTH), 1, 31);
            case MONTHLY_WEEK_DAY:
                return isBetween(pRecurrence.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH), 1, 5)
                       && pRecurrence.getAttributeValue(RecurrenceAttribute.WEEK_DAY) instanceof WeekDay;
            default:
                return true;
        }
    }

    private static boolean isOrdered(LocalTime pStart, LocalTime pEnd) {
        // The check is strict, so equal hours such as 09:00 to 09:00 fail, and so does a missing
        // start or end.
        return pStart != null && pEnd != null && pStart.isBefore(pEnd);
    }

    private static boolean isBetween(Object pValue, int pMin, int pMax) {
        // A null value or a value that is not an Integer fails.
        return pValue instanceof Integer && (Integer) pValue >= pMin && (Integer) pValue <= pMax;
    }
}
