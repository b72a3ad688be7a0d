package com.drasatia.domain.schedule;

/**
 * An exception to a recurrence: days on which it is closed (the default) or open at other hours.
 */
public class ExceptionalRecurrence extends AbstractRecurrence {

    /**
     * A new exception means closed until setClosed(false) is called.
     */
    private boolean mClosed = true;

    public ExceptionalRecurrence(RecurrenceType pRecurrenceType) {
        super(pRecurrenceType);
    }

    public ExceptionalRecurrence(ExceptionalRecurrence pException) {
        super(pException);
        mClosed = pException.mClosed;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void setClosed(boolean pClosed) {
        mClosed = pClosed;
    }
}
