/*
 * Edits one date property as a separate date editor and time editor placed side by side in a
 * panel. Binding updates, changes to either editor's root "value" and changes to "enabled" all
 * call setValueToUI, which splits the bound Date into a LocalDate and a LocalTime in the default
 * time zone. Editor "value" changes call setValueFromUI, which joins the two parts into a Date,
 * filling a missing time per property. The shared mIgnoreEvents flag keeps the two directions from
 * setting off each other.
 */
package com.drasatia.studio.core.editors.metadata;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.schedule.DateEditorUI;
import com.drasatia.studio.core.editors.schedule.TimeEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Edits a date property with a separate date editor and time editor. A null
 * date clears the property, except for the published date.
 */
public class DateTimeEditorUI implements UIInitSequence, Disposable
{
  /**
   * Time used for the expire date when no time is given.
   */
  private static final LocalTime LOCAL_EXPIRE_TIME = new LocalTime(23, 59);

  private DateEditorUI mDateEditorUI;
  private TimeEditorUI mTimeEditorUI;

  private JPanel mRootPanel;
  /**
   * Owns the date and time editors; dispose releases them through it.
   */
  private ResourceRecorder mResourceRecorder;
  private AbstractPropertyBinding mBinding;
  private BindingListener<Object> mBindingListener;
  private PropertyChangeListener mDateTimeListener;
  /**
   * Set while one direction of syncing runs, so the "value" events it causes do not start the
   * other direction.
   */
  private boolean mIgnoreEvents;
  private PropertyChangeListener mValueChangeListner;
  private PropertyChangeListener mEnabledPropertyChangeListener;

  public DateTimeEditorUI(final ResourceRecorder pResourceRecorder,
      final AbstractPropertyBinding pBinding)
  {
    // Both fields must be set before initialization, since the init methods of this class read
    // them.
    mResourceRecorder = pResourceRecorder;
    mBinding = pBinding;

    SwingHelper.initialize(this);
  }

  @Override
  public void initModels()
  {
    // Nothing to do.

  }

  @Override
  public void initCommands()
  {
    // Nothing to do.

  }

  @Override
  public void initComponents()
  {
    mRootPanel = new JPanel();
    mDateEditorUI = new DateEditorUI(mResourceRecorder);
    // Registering the editors here lets dispose release them through disposeAll.
    mResourceRecorder.add(mDateEditorUI);

    mTimeEditorUI = new TimeEditorUI(mResourceRecorder);
    mResourceRecorder.add(mTimeEditorUI);

    // Fills the editors from the binding's current value before any listener exists.
    setValueToUI();
  }

  @Override
  public void initListeners()
  {
    mBindingListener = new BindingListener<Object>()
    {
      @Override
      public void bindingUpdated(final BindingEvent<Object> pBindingEvent)
      {
        setValueToUI();
      }
    };
    mBinding.addBindingListener(mBindingListener);

    mValueChangeListner = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(final PropertyChangeEvent pEvt)
      {
        setValueToUI();
      }
    };
    mTimeEditorUI.getRootComponent().addPropertyChangeListener("value",
        mValueChangeListner);
    mDateEditorUI.getRootComponent().addPropertyChangeListener("value",
        mValueChangeListner);

    // Editor "value" changes flow back into the binding.
    mDateTimeListener = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(final PropertyChangeEvent pPropertyChangeEvent)
      {
        setValueFromUI();
      }
    };

    mDateEditorUI.addPropertyChangeListener("value", mDateTimeListener);
    mTimeEditorUI.addPropertyChangeListener("value", mDateTimeListener);

    // A change to "enabled" on either editor refills both from the binding.
    mEnabledPropertyChangeListener = new PropertyChangeListener()
    {

      @Override
      public void propertyChange(final PropertyChangeEvent pPropertyChangeEvent)
      {
        setValueToUI();
      }
    };

    mDateEditorUI.addPropertyChangeListener("enabled",
        mEnabledPropertyChangeListener);
    mTimeEditorUI.addPropertyChangeListener("enabled",
        mEnabledPropertyChangeListener);

  }

  private void setValueFromUI()
  {
    // Unbound or read-only bindings are never written from the UI.
    if (mIgnoreEvents || mBinding.getState() == BindingState.UNBOUND
        || mBinding.isReadOnly())
    {
      return;
    }

    try
    {
      // Set before reading the editors so that writing the binding cannot call back into this
      // method; the finally clears it even if the write throws.
      mIgnoreEvents = true;

      LocalDate date = mDateEditorUI.getValue();
      LocalTime time = mTimeEditorUI.getValue();

      // A date with no time still counts as a value, and the time is filled in; with no date the
      // time is ignored.
      if (date != null)
      {
        setDateTIme(date, time);
      }
      else
      {
        setValueWhenDateIsNull();
      }
    }
    finally
    {
      mIgnoreEvents = false;
    }
  }

  private void setBindingValueToNull()
  {
    // Only sets null when a value is there, so an already-empty property raises no change.
    if (mBinding.getValue() != null)
    {
      mBinding.setValue(null);
    }
  }

  private void setValueWhenDateIsNull()
  {
    // For the published date nothing is written, so the binding keeps its old value while the date
    // editor shows empty.
    if (mBinding.getPropertyDescriptor()
        .equals(ContentDescriptorArchetypes.PUBLISHED_DATE))
    {
      // The published date is never cleared here.
      return;
    }
    else
    {
      setBindingValueToNull();
    }
  }

  private void setDateTIme(final LocalDate pDate, final LocalTime pTime)
  {
    DateTimeZone timeZone = DateTimeZone.getDefault();

    // Joda's toDateTime uses the current time of day when the time is null, which is what happens
    // for a property other than the three named in getDefaultTime.
    LocalTime time = getDefaultTime(pTime);
    DateTime dateTime = pDate.toDateTime(time, timeZone);
    Date date = dateTime.toDate();

    // Writing only when the instant differs avoids needless binding updates.
    if (!date.equals(mBinding.getValue()))
    {
      mBinding.setValue(date);
    }
  }

  private LocalTime getDefaultTime(final LocalTime pTime)
  {
    // Only a null time is replaced. For the published or activate date a day with no time becomes
    // that day at 00:00; for the expire date it becomes that day at 23:59. A time the user gave is
    // kept for every property.
    if (pTime == null
        && (mBinding.getPropertyDescriptor()
            .equals(ContentDescriptorArchetypes.PUBLISHED_DATE) || (mBinding
            .getPropertyDescriptor().equals(
                ContentDescriptorArchetypes.ACTIVATE_DATE))))
    {
      return LocalTime.MIDNIGHT;
    }
    else if (pTime == null
        && mBinding.getPropertyDescriptor().equals(
            ContentDescriptorArchetypes.EXPIRE_DATE))
    {
      return LOCAL_EXPIRE_TIME;
    }
    else
    {
      return pTime;
    }
  }

  private void setValueToUI()
  {
    if (mIgnoreEvents || mBinding.isReadOnly())
    {
      return;
    }
    try
    {
      mIgnoreEvents = true;

      // The binding's value must be a java.util.Date or null, because it is cast below.
      Object date = mBinding.getValue();

      if (date == null)
      {
        mDateEditorUI.setValue(null);
        mTimeEditorUI.setValue(null);
      }
      else if (date != null)
      {
        DateTimeZone timeZone = DateTimeZone.getDefault();

        Date d = (Date) date;

        // Both parts are taken in the default zone, matching the zone setDateTIme uses, so a value
        // written and read back shows the same date and time.
        LocalDate localDate = new LocalDate(d, timeZone);
        LocalTime localTime = new LocalTime(d.getTime(), timeZone);

        mDateEditorUI.setValue(localDate);
        mTimeEditorUI.setValue(localTime);
      }
    }
    finally
    {
      mIgnoreEvents = false;
    }
  }

  /**
   * Writes the binding's value directly into the date and time text fields.
   */
  public void syncDateTimeUI()
  {
    // The fields are used only when both editors' root components are JFormattedTextField;
    // otherwise nothing is written.
    JFormattedTextField dateField = null;
    JFormattedTextField timeField = null;

    if (mDateEditorUI.getRootComponent() instanceof JFormattedTextField
        && mTimeEditorUI.getRootComponent() instanceof JFormattedTextField)
    {
      dateField = (JFormattedTextField) mDateEditorUI.getRootComponent();
      timeField = (JFormattedTextField) mTimeEditorUI.getRootComponent();
    }
    LocalDate localDate = null;
    LocalTime localTime = null;

    // A null binding value leaves both parts null and so clears the fields. This path writes
    // straight into the fields and does not set mIgnoreEvents.
    Object date = mBinding.getValue();
    if (date != null)
    {
      DateTimeZone timeZone = DateTimeZone.getDefault();

      Date d = (Date) date;

      localDate = new LocalDate(d, timeZone);
      localTime = new LocalTime(d.getTime(), timeZone);
    }

    if (dateField != null)
    {
      dateField.setValue(localDate);
    }
    if (timeField != null)
    {
      timeField.setValue(localTime);
    }
  }

  @Override
  public void initLayout()
  {
    // Two columns at preferred size, date then time, with a 2 dialog-unit gap in one row.
    FormLayout layout = new FormLayout("p,2dlu,p", "p");
    mRootPanel.setLayout(layout);

    CellConstraints cc = new CellConstraints();
    mRootPanel.add(mDateEditorUI.getRootComponent(), cc.xy(1, 1));
    mRootPanel.add(mTimeEditorUI.getRootComponent(), cc.xy(3, 1));
  }

  @Override
  public void initState()
  {
    // Nothing to do.

  }

  @Override
  public JComponent getRootComponent()
  {
    return mRootPanel;
  }

  @Override
  public void dispose()
  {
    // The check keeps disposeAll from running on a recorder that is already disposed.
    if (!mResourceRecorder.isDisposed())
    {
      mResourceRecorder.disposeAll();
    }

    // Removing the binding listener keeps later binding updates from reaching the disposed
    // editors.
    mBinding.removeBindingListener(mBindingListener);

    mBinding.removePropertyChangeListener("value", mValueChangeListner);

    mDateEditorUI.removePropertyChangeListener("value", mDateTimeListener);
    mTimeEditorUI.removePropertyChangeListener("value", mDateTimeListener);

    mDateEditorUI.getRootComponent().removePropertyChangeListener("value",
        mValueChangeListner);
    mTimeEditorUI.getRootComponent().removePropertyChangeListener("value",
        mValueChangeListner);

    mDateEditorUI.removePropertyChangeListener("enabled",
        mEnabledPropertyChangeListener);
    mTimeEditorUI.removePropertyChangeListener("enabled",
        mEnabledPropertyChangeListener);

  }
}
