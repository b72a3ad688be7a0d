/*
 * Binds a Schedule property that can be read from a ContentBase, from a bare Schedule or from
 * null, and written back only to a ContentBase. Each non-null Schedule read is wrapped in a new
 * Schedule built from it before it becomes the binding's value.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.studio.binding.AbstractPropertyBinding;

public class SchedulePropertyBinding extends AbstractPropertyBinding {

    public SchedulePropertyBinding(ContentDescriptor pContentDescriptor,
                                   PropertyDescriptor pPropertyDescriptor, Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);
    }

    /**
     * @return True if the value is null, false otherwise.
     */
    @Override
    public boolean isEmpty() {
        // Only null counts as empty; any non-null Schedule is non-empty.
        if (getValue() == null) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isValid() {
        // The cast throws ClassCastException if the value is not a Schedule; a null value goes to
        // the descriptor's check as is.
        Schedule schedule = (Schedule) getValue();

        return getPropertyDescriptor().isValid(schedule);
    }

    @Override
    public void readImpl(Object pBean) throws Exception {
        if (pBean instanceof ContentBase) {
            ContentBase content = (ContentBase) pBean;
            Schedule schedule = (Schedule) content.getProperty(getPropertyDescriptor());
            // A ContentBase without this property clears the value instead of failing.
            if (schedule != null) {
                setValueNoBindingEvent(new Schedule(schedule));
            } else {
                setValueNoBindingEvent(null);
            }
        } else if (pBean instanceof Schedule) {
            setValueNoBindingEvent(new Schedule((Schedule) pBean));
        } else {
            // Any other non-null type is rejected, while null clears the value.
            if (pBean != null) {
                throw new IllegalArgumentException("Bean has to be either Content, Schedule or null: "
                                                           + pBean.getClass().getName());
            } else {
                setValueNoBindingEvent(null);
            }
        }
    }

    @Override
    public void writeImpl(Object pBean) throws Exception {
        // Beans that are not a ContentBase, a Schedule included, are left untouched; the stored
        // value comes from getDomainValue.
        if (pBean instanceof ContentBase) {
            ContentBase contentBase = (ContentBase) pBean;
            Object value = getDomainValue();
            contentBase.setProperty(getPropertyDescriptor(), value);
        }
    }
}
