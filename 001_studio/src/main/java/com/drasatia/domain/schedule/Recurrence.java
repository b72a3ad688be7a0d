package com.drasatia.domain.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening hours that recur between two dates (a one-date recurrence has no range), with the
 * exceptions to them.
 */
public class Recurrence extends AbstractRecurrence {

    private RecurrenceRange mRecurrenceRange;
    private List<ExceptionalRecurrence> mExceptions = new ArrayList<ExceptionalRecurrence>();

    public Recurrence(RecurrenceType pRecurrenceType) {
        super(pRecurrenceType);
    }

    /**
     * Creates a deep copy of a recurrence.
     */
    public Recurrence(Recurrence pRecurrence) {
        super(pRecurrence);
        RecurrenceRange range = pRecurrence.mRecurrenceRange;
        if (range != null) {
            // The range can change, so it gets a new object. Its LocalDate values are immutable
            // and are shared.
            mRecurrenceRange = new RecurrenceRange();
            mRecurrenceRange.setStartDate(range.getStartDate());
            mRecurrenceRange.setEndDate(range.getEndDate());
        }
        // setExceptions copies each exception.
        setExceptions(pRecurrence.mExceptions);
    }

    public RecurrenceRange getRecurrenceRange() {
        return mRecurrenceRange;
    }

    public void setRecurrenceRange(RecurrenceRange pRecurrenceRange) {
        mRecurrenceRange = pRecurrenceRange;
    }

    public List<ExceptionalRecurrence> getExceptions() {
        // This is the live list: exceptions added here are not copied.
        return mExceptions;
    }

    /**
     * @param pExceptions copies of these become the exceptions; {@code null} for none.
     */
    public void setExceptions(List<ExceptionalRecurrence> pExceptions) {
        // A new list is built on every call. Passing getExceptions() is therefore fine: the loop
        // reads the old list, which pExceptions still holds.
        mExceptions = new ArrayList<ExceptionalRecurrence>();
        if (pExceptions != null) {
            for (ExceptionalRecurrence exception : pExceptions) {
                mExceptions.add(new ExceptionalRecurrence(exception));
            }
        }
    }
}
