package com.drasatia.domain.schedule;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * The value of a schedule property: recurring hours, in the time zone their times are given in.
 */
public class Schedule {

    /**
     * The start and end times of the recurrences are read in this zone. The zone can't change
     * after construction.
     */
    private final DateTimeZone mTimeZone;
    private List<Recurrence> mRecurrences = new ArrayList<Recurrence>();

    /**
     * Creates an empty schedule in the time zone of this computer.
     */
    public Schedule() {
        // The default zone is read at construction; a later change of the default doesn't affect
        // this schedule.
        this(DateTimeZone.getDefault());
    }

    public Schedule(DateTimeZone pTimeZone) {
        mTimeZone = pTimeZone;
    }

    /**
     * Creates a deep copy of a schedule.
     */
    public Schedule(Schedule pSchedule) {
        this(pSchedule.mTimeZone);
        // Recurrences are copied deeply; the immutable time zone is shared.
        setRecurrences(pSchedule.mRecurrences);
    }

    public DateTimeZone getTimeZone() {
        return mTimeZone;
    }

    public List<Recurrence> getRecurrences() {
        return mRecurrences;
    }

    /**
     * @param pRecurrences copies of these become the recurrences.
     */
    public void setRecurrences(List<Recurrence> pRecurrences) {
        mRecurrences = new ArrayList<Recurrence>();
        // Unlike setExceptions, a null list throws here. Passing getRecurrences() is fine, because
        // the loop reads the old list.
        for (Recurrence recurrence : pRecurrences) {
            mRecurrences.add(new Recurrence(recurrence));
        }
    }
}
