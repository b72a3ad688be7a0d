/*
 * Mutable pair of Joda LocalDates with no checks: either date may be null and the end date is not
 * compared with the start date.
 */
package com.drasatia.domain.schedule;

import org.joda.time.LocalDate;

/**
 * The first and the last date of a recurrence.
 */
public class RecurrenceRange {

    private LocalDate mStartDate;
    private LocalDate mEndDate;

    public LocalDate getStartDate() {
        return mStartDate;
    }

    public void setStartDate(LocalDate pStartDate) {
        mStartDate = pStartDate;
    }

    public LocalDate getEndDate() {
        return mEndDate;
    }

    public void setEndDate(LocalDate pEndDate) {
        mEndDate = pEndDate;
    }
}
