package com.drasatia.domain.schedule;

/**
 * The attributes a recurrence type needs: {@link #DATE} (a {@code LocalDate}) for
 * {@link RecurrenceType#NONE}; {@link #WEEKLY_PATTERNS} (a list of {@link WeeklyPattern}s) and
 * {@link #INTERVAL} (every n weeks) for {@link RecurrenceType#WEEKLY}; {@link #DATE_OF_MONTH}
 * (1-31) for {@link RecurrenceType#MONTHLY_DATE}; {@link #WEEK_OF_MONTH} (1-5) and
 * {@link #WEEK_DAY} for {@link RecurrenceType#MONTHLY_WEEK_DAY}.
 */
public enum RecurrenceAttribute {
    /**
     * AbstractRecurrence keeps its attributes in this order.
     */
    DATE, WEEKLY_PATTERNS, INTERVAL, DATE_OF_MONTH, WEEK_OF_MONTH, WEEK_DAY
}
