package com.drasatia.domain.schedule;

/**
 * The days of the week, Monday first.
 */
public enum WeekDay {
    /**
     * The declaration order is the ordinal order, so an EnumSet of days iterates Monday to Sunday.
     */
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
