package com.drasatia.domain;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.ScheduleValidator;

/**
 * Describes a property whose value is a {@link Schedule}; the value is valid when every
 * recurrence of it is.
 */
public class SchedulePropertyDescriptor extends PropertyDescriptor {

    public SchedulePropertyDescriptor(String pName) {
        super(pName, Schedule.class);
    }

    @Override
    public boolean isValid(Object pValue) {
        // Values that are not schedules skip the recurrence check.
        if (pValue instanceof Schedule) {
            for (Recurrence recurrence : ((Schedule) pValue).getRecurrences()) {
                if (!ScheduleValidator.isValid(recurrence)) {
                    return false;
                }
            }
        }
        // A schedule whose recurrences are all valid must still pass the added constraints.
        return super.isValid(pValue);
    }
}
