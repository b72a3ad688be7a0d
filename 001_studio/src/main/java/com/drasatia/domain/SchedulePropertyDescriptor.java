package com.drasatia.domain;

/**
 * Describes a property whose value is a schedule.
 */
public class SchedulePropertyDescriptor extends PropertyDescriptor {

    public SchedulePropertyDescriptor(String pName, Class<?> pType) {
        super(pName, pType);
    }
}
