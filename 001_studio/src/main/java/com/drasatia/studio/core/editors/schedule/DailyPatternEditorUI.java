/*
 * Edits a daily Recurrence by wrapping a TimeRangeEditorUI, whose root component becomes this
 * editor's own. A value event from the time range editor calls setValueFromUI, and
 * updateValueFromUI copies that range's start and end times into the recurrence. In the other
 * direction, setValueToUI turns a recurrence into a TimeRange, so null becomes a range with both
 * times null. initComponents must create the time range editor before initListeners subscribes to
 * it. initState seeds the editor with a daily recurrence covering TimeRange.DEFAULT_TIME_RANGE.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.joda.time.LocalTime;

public final class DailyPatternEditorUI extends AbstractPatternEditorUI
{
	private TimeRangeEditorUI mTimeRangeEditorUI;

	public DailyPatternEditorUI(ResourceRecorder pResourceRecorder)
	{
		super(pResourceRecorder);
		SwingHelper.initialize(this);
	}

	@Override
	public void initComponents()
	{
		super.initComponents();

		// The child editor gets a child resource recorder and is also registered with this
		// editor's recorder, so disposing this editor disposes the child too.
		mTimeRangeEditorUI = new TimeRangeEditorUI(mResourceRecorder.createChild());
		mResourceRecorder.add(mTimeRangeEditorUI);
	}

	@Override
	public void initListeners()
	{
		super.initListeners();

		mTimeRangeEditorUI.addPropertyChangeListener("value", new PropertyChangeListener() // NOI18N
		{
			@Override
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				setValueFromUI();
			}
		});
	}

	@Override
	public void initState()
	{
		super.initState();

		final Recurrence tRecurrence = new Recurrence(RecurrenceType.DAILY);
		tRecurrence.setStartTime(TimeRange.DEFAULT_TIME_RANGE.getStartTime());
		tRecurrence.setEndTime(TimeRange.DEFAULT_TIME_RANGE.getEndTime());

		setValue(tRecurrence);
	}

	@Override
	public JComponent getRootComponent()
	{
		return mTimeRangeEditorUI.getRootComponent();
	}

	@Override
	protected Recurrence createRecurrence()
	{
		return new Recurrence(RecurrenceType.DAILY);
	}

	@Override
	protected Recurrence updateValueFromUI(Recurrence pRecurrence)
	{
		final TimeRange   tTimeRange = mTimeRangeEditorUI.getValue();

		pRecurrence.setStartTime(tTimeRange.getStartTime());
		pRecurrence.setEndTime(tTimeRange.getEndTime());

		return pRecurrence;
	}

	@Override
	protected void setValueToUI(Recurrence pRecurrence)
	{
		final LocalTime tStartTime = (pRecurrence == null ? null : pRecurrence.getStartTime());
		final LocalTime tEndTime = (pRecurrence == null ? null : pRecurrence.getEndTime());

		mTimeRangeEditorUI.setValue(new TimeRange(tStartTime, tEndTime));
	}

	@Override
	protected void setComponentState()
	{
		super.setComponentState();

		// Keeps the child editor's enabled flag in step each time the component state is
		// recomputed.
		mTimeRangeEditorUI.setEnabled(isEnabled());
	}
}
