/*
 * Shared base of Recurrence and ExceptionalRecurrence. It stores attributes in an EnumMap keyed by
 * RecurrenceAttribute with untyped values, and the setters do no checking. The copy constructor
 * duplicates the map and the weekly pattern list but shares the other values.
 */
package com.drasatia.domain.schedule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalTime;

/**
 * Hours that recur: a recurrence type with the attributes it needs (see
 * {@link RecurrenceAttribute}) and the start and end time of the hours on each day.
 */
public abstract class AbstractRecurrence {

    private final RecurrenceType mRecurrenceType;
    /**
     * EnumMap iterates in enum order and rejects null keys; values are plain Objects that callers
     * cast by attribute.
     */
    private final Map<RecurrenceAttribute, Object> mAttributes =
        new EnumMap<RecurrenceAttribute, Object>(RecurrenceAttribute.class);
    private LocalTime mStartTime;
    private LocalTime mEndTime;

    protected AbstractRecurrence(RecurrenceType pRecurrenceType) {
        mRecurrenceType = pRecurrenceType;
    }

    @SuppressWarnings("unchecked")
    protected AbstractRecurrence(AbstractRecurrence pRecurrence) {
        this(pRecurrence.mRecurrenceType);
        mAttributes.putAll(pRecurrence.mAttributes);
        // The value stored under WEEKLY_PATTERNS must be a List of WeeklyPattern, or this cast or
        // the loop throws ClassCastException.
        List<WeeklyPattern> patterns = (List<WeeklyPattern>) mAttributes.get(RecurrenceAttribute.WEEKLY_PATTERNS);
        if (patterns != null) {
            List<WeeklyPattern> copies = new ArrayList<WeeklyPattern>();
            for (WeeklyPattern pattern : patterns) {
                // Each pattern goes through its copy constructor, so the copy shares no pattern
                // objects with the source.
                copies.add(new WeeklyPattern(pattern));
            }
            mAttributes.put(RecurrenceAttribute.WEEKLY_PATTERNS, copies);
        }
        // Joda LocalTime is immutable, so the times are shared rather than copied.
        mStartTime = pRecurrence.mStartTime;
        mEndTime = pRecurrence.mEndTime;
    }

    public RecurrenceType getRecurrenceType() {
        return mRecurrenceType;
    }

    public Object getAttributeValue(RecurrenceAttribute pAttribute) {
        return mAttributes.get(pAttribute);
    }

    public void setAttributeValue(RecurrenceAttribute pAttribute, Object pValue) {
        mAttributes.put(pAttribute, pValue);
    }

    public LocalTime getStartTime() {
        return mStartTime;
    }

    public void setStartTime(LocalTime pStartTime) {
        mStartTime = pStartTime;
    }

    public LocalTime getEndTime() {
        return mEndTime;
    }

    public void setEndTime(LocalTime pEndTime) {
        mEndTime = pEndTime;
    }
}
