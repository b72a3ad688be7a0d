/*
 * Holds a set of week days and the start and end hours that apply on them. Days are always copied
 * into a fresh EnumSet, so duplicates collapse and iteration runs Monday first. The copy
 * constructor shares the hours, because Joda LocalTime values are immutable.
 */
package com.drasatia.domain.schedule;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.joda.time.LocalTime;

/**
 * Days of the week with the hours of those days.
 */
public class WeeklyPattern {

    /**
     * Starts empty, so a new pattern fails ScheduleValidator until days are set.
     */
    private Set<WeekDay> mWeekDays = EnumSet.noneOf(WeekDay.class);
    private LocalTime mStartTime;
    private LocalTime mEndTime;

    public WeeklyPattern() {
    }

    public WeeklyPattern(WeeklyPattern pPattern) {
        // Goes through setWeekDays so that the copy and the source never share one set.
        setWeekDays(pPattern.mWeekDays);
        mStartTime = pPattern.mStartTime;
        mEndTime = pPattern.mEndTime;
    }

    public Set<WeekDay> getWeekDays() {
        // Returns the live set, so changes made through it change this pattern.
        return mWeekDays;
    }

    public void setWeekDays(Collection<WeekDay> pWeekDays) {
        mWeekDays = EnumSet.noneOf(WeekDay.class);
        mWeekDays.addAll(pWeekDays);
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
