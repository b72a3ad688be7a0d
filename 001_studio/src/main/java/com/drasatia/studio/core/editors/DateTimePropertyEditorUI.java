/*
 * Edits a Date property through two sub-editors, a DateEditorUI and a TimeEditorUI, placed side by
 * side in one panel. setValueToUI splits the incoming Date into a Joda LocalDate and LocalTime for
 * them. One shared listener on their "value" property calls setValueToBinding whenever either part
 * changes, and getValueFromUI joins the two parts again. Each overridden init step calls the
 * superclass version first, and initComponents has to run before initListeners and initLayout,
 * which use the sub-editors it creates.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.binding.DatePropertyBinding;
import com.drasatia.studio.core.editors.schedule.DateEditorUI;
import com.drasatia.studio.core.editors.schedule.TimeEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public final class DateTimePropertyEditorUI extends AbstractPropertyEditorUI<Date>
{

    private DateEditorUI               mDateEditorUI;
    private TimeEditorUI               mTimeEditorUI;
    private JPanel                   mRootPanel;
    /**
     * One listener instance is kept so dispose can detach the same object from both sub-editors.
     */
    private PropertyChangeListener   mDateTimeListener;

    public DateTimePropertyEditorUI(DatePropertyBinding pBinding, ResourceRecorder pResourceRecorder)
    {
        super(pBinding, pResourceRecorder, Date.class);
        SwingHelper.initialize(this);
    }
    
    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#initComponents()
     */
    @Override
    public void initComponents()
    {
        super.initComponents();
        mRootPanel = new JPanel();
        // Each sub-editor receives its own child recorder and is also registered with this
        // editor's recorder.
        mDateEditorUI = new DateEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mDateEditorUI);
        mTimeEditorUI = new TimeEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mTimeEditorUI);

    }

    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#initListeners()
     */
    @Override
    public void initListeners()
    {
        super.initListeners();
        mDateTimeListener =  new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pPropertyChangeEvent)
            {
                // A change in either the date part or the time part triggers the same update of
                // the bound value.
                setValueToBinding();
            }
        };
        mDateEditorUI.addPropertyChangeListener("value", mDateTimeListener);
        mTimeEditorUI.addPropertyChangeListener("value", mDateTimeListener);
    }

    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#initLayout()
     */
    @Override
    public void initLayout()
    {
        super.initLayout();
        // The columns are a 2dlu gap, the date editor, a 2dlu gap and the time editor; the rows
        // put a 2dlu gap above and below, so both editors sit in row 2, at columns 2 and 4.
        FormLayout formLayout = new FormLayout("2dlu, p,2dlu,p", "2dlu, p, 2dlu");
        mRootPanel.setLayout(formLayout);
        CellConstraints cc = new CellConstraints();
        mRootPanel.add(mDateEditorUI.getRootComponent(), cc.xy(2, 2));
        mRootPanel.add(mTimeEditorUI.getRootComponent(), cc.xy(4, 2));
    }

    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#getRootComponent()
     */
    @Override
    public JComponent getRootComponent()
    {
        return mRootPanel;
    }

    
    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#dispose()
     */
    @Override
    public void dispose()
    {
        mDateEditorUI.removePropertyChangeListener(mDateTimeListener);
        mTimeEditorUI.removePropertyChangeListener(mDateTimeListener);
        super.dispose();
    }

    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#setValueToUI(java.lang.Object)
     */
    @Override
    protected void setValueToUI(Date pValue)
    {
        if (pValue == null)
        {
            // A null Date clears both parts.
            mDateEditorUI.setValue(null);
            mTimeEditorUI.setValue(null);
        }
        else
        {
            // Both parts are read from the same instant in the default time zone.
            mDateEditorUI.setValue(new LocalDate(pValue));
            mTimeEditorUI.setValue(new LocalTime(pValue));
        }
    }

    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#getValueFromUI()
     */
    @Override
    protected Date getValueFromUI()
    {
        LocalDate lLocalDate = mDateEditorUI.getValue();
        // Without a date the result is null, even if a time is set.
        if (lLocalDate == null)
        {
            return null;
        }
        LocalTime lLocalTime = mTimeEditorUI.getValue();
        // A missing time means the start of the day, and a present one loses its seconds and
        // milliseconds, so 14:30:45.123 is stored as 14:30:00.000.
        if (lLocalTime == null)
        {
            lLocalTime = LocalTime.MIDNIGHT;
        }
        else
        {
            lLocalTime = lLocalTime.withSecondOfMinute(0).withMillisOfSecond(0);
        }
        // The date and time are combined in the default time zone.
        return lLocalDate.toDateTime(lLocalTime).toDate();
    }

    /* (non-Javadoc)
     * @see com.drasatia.studio.core.editors.AbstractPropertyEditorUI#setUIEnabled(boolean)
     */
    @Override
    protected void setUIEnabled(boolean pEnabled)
    {
        // Enablement goes to both sub-editors; the root panel itself is not changed.
        mDateEditorUI.setEnabled(pEnabled);
        mTimeEditorUI.setEnabled(pEnabled);

    }

}
