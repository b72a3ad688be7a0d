/*
 * Tests ScheduleValidator.isValid on recurrences and exceptional recurrences, and
 * SchedulePropertyDescriptor.isValid on a schedule that holds them. A public static helper builds
 * a weekly recurrence over a fixed 2024 date range, and TimeZoneConverterTest reuses it. Each test
 * changes one object step by step and checks validity after each change, so the order of the
 * assertions matters.
 */
package com.drasatia.domain.schedule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.SchedulePropertyDescriptor;

import java.util.Collections;
import java.util.EnumSet;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

public class ScheduleValidatorTest {

    private static final LocalTime NINE = new LocalTime(9, 0);
    private static final LocalTime FIVE = new LocalTime(17, 0);

    /**
     * Builds a weekly recurrence with one pattern holding the days and hours, the given interval,
     * and a range from 2024-01-01 to 2024-12-31, so each case below can break a single rule.
     */
    public static Recurrence weekly(int pInterval, EnumSet<WeekDay> pDays, LocalTime pStart, LocalTime pEnd) {
        WeeklyPattern pattern = new WeeklyPattern();
        pattern.setWeekDays(pDays);
        pattern.setStartTime(pStart);
        pattern.setEndTime(pEnd);
        Recurrence recurrence = new Recurrence(RecurrenceType.WEEKLY);
        recurrence.setAttributeValue(RecurrenceAttribute.INTERVAL, pInterval);
        recurrence.setAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS, Collections.singletonList(pattern));
        RecurrenceRange range = new RecurrenceRange();
        range.setStartDate(new LocalDate(2024, 1, 1));
        range.setEndDate(new LocalDate(2024, 12, 31));
        recurrence.setRecurrenceRange(range);
        return recurrence;
    }

    @Test
    public void aRecurrenceNeedsTheAttributesOfItsTypeOrderedHoursAndADateRange() {
        assertTrue(ScheduleValidator.isValid(weekly(1, EnumSet.of(WeekDay.MONDAY), NINE, FIVE)));
        // Each of these breaks one rule: an interval of zero, an empty day set, then a start of
        // 17:00 after an end of 9:00.
        assertFalse(ScheduleValidator.isValid(weekly(0, EnumSet.of(WeekDay.MONDAY), NINE, FIVE)));
        assertFalse(ScheduleValidator.isValid(weekly(1, EnumSet.noneOf(WeekDay.class), NINE, FIVE)));
        assertFalse(ScheduleValidator.isValid(weekly(1, EnumSet.of(WeekDay.MONDAY), FIVE, NINE)));

        Recurrence backwards = weekly(1, EnumSet.of(WeekDay.MONDAY), NINE, FIVE);
        // The end date 2023-12-31 now falls before the start date 2024-01-01.
        backwards.getRecurrenceRange().setEndDate(new LocalDate(2023, 12, 31));
        assertFalse(ScheduleValidator.isValid(backwards));

        // A monthly week-day recurrence keeps its hours on the recurrence itself, not in a weekly
        // pattern, and borrows its range from a weekly one.
        Recurrence monthly = new Recurrence(RecurrenceType.MONTHLY_WEEK_DAY);
        monthly.setRecurrenceRange(weekly(1, EnumSet.of(WeekDay.MONDAY), NINE, FIVE).getRecurrenceRange());
        monthly.setStartTime(NINE);
        monthly.setEndTime(FIVE);
        monthly.setAttributeValue(RecurrenceAttribute.WEEK_DAY, WeekDay.TUESDAY);
        // Week of month 6 is rejected, while 2 on the next lines passes.
        monthly.setAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH, 6);
        assertFalse(ScheduleValidator.isValid(monthly));
        monthly.setAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH, 2);
        assertTrue(ScheduleValidator.isValid(monthly));
        // Removing the range makes the recurrence invalid even though every attribute is still
        // valid.
        monthly.setRecurrenceRange(null);
        assertFalse(ScheduleValidator.isValid(monthly));
    }

    @Test
    public void aClosedExceptionNeedsNoHoursAnOpenOneDoesAndABadOneSpoilsItsSchedule() {
        // A new exception passes without hours, so it is taken as closed, and setClosed(false)
        // makes the missing hours invalid.
        ExceptionalRecurrence holiday = new ExceptionalRecurrence(RecurrenceType.NONE);
        holiday.setAttributeValue(RecurrenceAttribute.DATE, new LocalDate(2024, 12, 25));
        assertTrue(ScheduleValidator.isValid(holiday));
        holiday.setClosed(false);
        assertFalse(ScheduleValidator.isValid(holiday));

        Recurrence recurrence = weekly(2, EnumSet.of(WeekDay.MONDAY, WeekDay.FRIDAY), NINE, FIVE);
        recurrence.setExceptions(Collections.singletonList(holiday));
        Schedule schedule = new Schedule();
        schedule.setRecurrences(Collections.singletonList(recurrence));
        // The open exception without hours makes its recurrence invalid and, through it, the
        // schedule checked by the property descriptor.
        assertFalse(ScheduleValidator.isValid(recurrence));
        assertFalse(new SchedulePropertyDescriptor("opening-hours").isValid(schedule));

        // Reaches the same holiday object through the schedule, and giving it hours from 9:00 to
        // 12:00 makes the whole schedule valid again.
        schedule.getRecurrences().get(0).getExceptions().get(0).setStartTime(NINE);
        schedule.getRecurrences().get(0).getExceptions().get(0).setEndTime(new LocalTime(12, 0));
        assertTrue(new SchedulePropertyDescriptor("opening-hours").isValid(schedule));
    }
}
