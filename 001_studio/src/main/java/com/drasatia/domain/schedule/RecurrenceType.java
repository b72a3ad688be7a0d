package com.drasatia.domain.schedule;

/**
 * How a recurrence repeats: not at all (one date), daily, weekly, monthly on a date or monthly
 * on a week day ("the 2nd Tuesday").
 */
public enum RecurrenceType {
    /**
     * NONE needs DATE; DAILY needs none of the RecurrenceAttribute values.
     */
    NONE, DAILY, WEEKLY, MONTHLY_DATE, MONTHLY_WEEK_DAY
}
