/*
 * Tests how TimeZoneConverter moves weekly hours from UTC to a fixed offset, checking which days a
 * pattern falls on when the shift crosses midnight in either direction or stays within the day.
 */
package com.drasatia.studio.core.editors.schedule;

import static com.drasatia.domain.schedule.ScheduleValidatorTest.weekly;
import static org.junit.Assert.assertEquals;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.Test;

public class TimeZoneConverterTest {

    /**
     * Builds a weekly recurrence with ScheduleValidatorTest.weekly, converts it from UTC to the
     * offset in hours, and returns the first weekly pattern of the converted recurrence.
     */
    private static WeeklyPattern convert(int pHours, EnumSet<WeekDay> pDays, LocalTime pStart, LocalTime pEnd) {
        Recurrence converted = new TimeZoneConverter(DateTimeZone.UTC, DateTimeZone.forOffsetHours(pHours))
                .convertRecurrences(Collections.singletonList(weekly(1, pDays, pStart, pEnd))).get(0);
        return ((List<WeeklyPattern>) converted.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS)).get(0);
    }

    @Test
    public void weeklyHoursShiftedPastMidnightFallOnTheNextOrFormerDay() {
        // Adding 3 hours moves 22:00 to 01:00 the next day, so Monday becomes Tuesday and Sunday
        // wraps around to Monday.
        WeeklyPattern later = convert(3, EnumSet.of(WeekDay.MONDAY, WeekDay.SUNDAY), new LocalTime(22, 0), new LocalTime(23, 0));
        assertEquals(EnumSet.of(WeekDay.TUESDAY, WeekDay.MONDAY), later.getWeekDays());
        assertEquals(new LocalTime(1, 0), later.getStartTime());

        // Subtracting 3 hours moves Monday 01:00 back to Sunday 22:00.
        WeeklyPattern earlier = convert(-3, EnumSet.of(WeekDay.MONDAY), new LocalTime(1, 0), new LocalTime(2, 0));
        assertEquals(EnumSet.of(WeekDay.SUNDAY), earlier.getWeekDays());

        // Hours from 9:00 to 17:00 shifted by 3 hours stay before midnight, so the day stays
        // Monday.
        WeeklyPattern sameDay = convert(3, EnumSet.of(WeekDay.MONDAY), new LocalTime(9, 0), new LocalTime(17, 0));
        assertEquals(EnumSet.of(WeekDay.MONDAY), sameDay.getWeekDays());
    }
}
