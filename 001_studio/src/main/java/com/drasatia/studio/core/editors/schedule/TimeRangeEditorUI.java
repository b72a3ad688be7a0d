/*
 * Holds one TimeRange as a bound "value" property and edits it through two TimeEditorUI fields,
 * one for the start time and one for the end. Changing a field builds a new range from that field
 * plus the other half of the current value and stores it through setValue. Setting the value from
 * outside copies its start and end into the fields. The shared mIgnoreEvents flag stops each
 * direction from echoing back into the other, and a bound "enabled" property is forwarded to both
 * fields.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beans.AbstractBean;
import org.joda.time.LocalTime;

public final class TimeRangeEditorUI extends AbstractBean implements
		UIInitSequence, Disposable {

	public static final String VALUE_PROPERTY = "value";

	public static final String ENABLED_PROPERTY = "enabled";

	protected final ResourceRecorder mResourceRecorder;

	private TimeRange mValue;

	private boolean mEnabled = true;

	/**
	 * Set while a listener copies a value between this bean and its two fields; any value event
	 * raised in the meantime is dropped, which ends the round trip after one step.
	 */
	private boolean mIgnoreEvents = false;

	private final ResourceMap mResourceMap = Application.getInstance()
			.getContext().getResourceMap();
	private JPanel mRootPanel;
	private JPanel mEditorPanel;
	private JLabel mTimeLabel;
	private TimeEditorUI mStartTimeEditor;
	private JLabel mTimeSeparatorLabel;
	private TimeEditorUI mEndTimeEditor;

	/**
	 * Create a new <code>TimeRangeEditorUI</code> instance.
	 * 
	 * @param pResourceRecorder
	 *            a <code>ResourceRecorder</code> value.
	 * @throws IllegalArgumentException
	 *             if one of the arguments is <code>null</code>.
	 */
	public TimeRangeEditorUI(final ResourceRecorder pResourceRecorder) {
		Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
		mResourceRecorder = pResourceRecorder;

		// Hands this object to SwingHelper as its UIInitSequence, which is where the init methods
		// below are meant to be driven from.
		SwingHelper.initialize(this);
	}

	public void initModels() {
	}

	public void initCommands() {
	}

	public void initComponents() {
		final ComponentFactory factory = ComponentFactory.getInstance();

		// create
		mRootPanel = new JPanel();
		mEditorPanel = new JPanel();

		// configure
		mRootPanel.setOpaque(false);
		mEditorPanel.setOpaque(false);

		// Each field gets a child recorder and is registered with this UI's recorder, so it is
		// released along with that recorder's other resources.
		mStartTimeEditor = new TimeEditorUI(mResourceRecorder.createChild());
		mResourceRecorder.add(mStartTimeEditor);

		mEndTimeEditor = new TimeEditorUI(mResourceRecorder.createChild());
		mResourceRecorder.add(mEndTimeEditor);

		// The caption is created for the start field's component, while the separator label is
		// created with no target component.
		mTimeLabel = factory
				.createLabelFor(
						mStartTimeEditor.getRootComponent(),
						mResourceMap
								.getString("com.drasatia.studio.core.editors.schedule.TimeRangeEditorUI.timeLabel.text"));
		mTimeLabel.setFont(mTimeLabel.getFont().deriveFont(Font.BOLD));
		mTimeSeparatorLabel = factory
				.createLabelFor(
						null,
						mResourceMap
								.getString("com.drasatia.studio.core.editors.schedule.TimeRangeEditorUI.timeSeparatorLabel.text"));
	}

	public void initListeners() {
		mStartTimeEditor.addPropertyChangeListener(
				"value", new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent pEvent) {
						// For example, if the start field changes to 10:00 while the value is
						// 08:00-12:00, setValue receives 10:00-12:00, and the value listener below
						// sees the flag and does not write 10:00 back into the field.
						if (!mIgnoreEvents) {
							mIgnoreEvents = true;
							try {
								final LocalTime startTime = (LocalTime) mStartTimeEditor
										.getValue();
								// Relies on a non-null current value; setValue never stores null,
								// so this holds once initState has run.
								final TimeRange timeRange = getValue();
								setValue(new TimeRange(startTime, timeRange
										.getEndTime()));
							} finally {
								mIgnoreEvents = false;
							}
						}
					}
				});

		mEndTimeEditor.addPropertyChangeListener("value",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent pEvent) {
						// Counterpart of the start listener: the new end time is combined with the
						// current start time.
						if (!mIgnoreEvents) {
							mIgnoreEvents = true;
							try {
								final LocalTime endTime = (LocalTime) mEndTimeEditor
										.getValue();
								final TimeRange timeRange = getValue();
								setValue(new TimeRange(timeRange.getStartTime(),
										endTime));
							} finally {
								mIgnoreEvents = false;
							}
						}
					}
				});

		addPropertyChangeListener(VALUE_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent pEvent) {
				// Runs for values set from outside, such as by the cell editor or initState;
				// changes made by the field listeners arrive with the flag set and are skipped.
				if (!mIgnoreEvents) {
					mIgnoreEvents = true;
					try {
						// Never null, because setValue substitutes DEFAULT_TIME_RANGE before
						// firing.
						final TimeRange timeRange = (TimeRange) pEvent
								.getNewValue();
						final LocalTime startTime = timeRange.getStartTime();
						mStartTimeEditor.setValue(startTime);
						final LocalTime endTime = timeRange.getEndTime();
						mEndTimeEditor.setValue(endTime);
					} finally {
						mIgnoreEvents = false;
					}
				}
			}
		});

		addPropertyChangeListener(ENABLED_PROPERTY,
				new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent pEvent) {
						setComponentState();
					}
				});
	}

	public void initLayout() {
		final CellConstraints cellConstraints = new CellConstraints();

		// Lays out the start field, a 3dlu gap, the separator, a 3dlu gap and the end field, all
		// at preferred width in one row.
		mEditorPanel.setLayout(new FormLayout("p, 3dlu, p, 3dlu, p", "p"));
		mEditorPanel.add(mStartTimeEditor.getRootComponent(),
				cellConstraints.xy(1, 1));
		mEditorPanel.add(mTimeSeparatorLabel, cellConstraints.xy(3, 1));
		mEditorPanel.add(mEndTimeEditor.getRootComponent(),
				cellConstraints.xy(5, 1));

		// Uses 3dlu margins on all sides, puts the caption right-aligned in a fixed 55dlu column,
		// and places the editor panel left-aligned in a column that grows to take spare width.
		mRootPanel.setLayout(new FormLayout(
				"3dlu, r:55dlu, 3dlu, l:p:g, 3dlu", "3dlu, p, 3dlu"));
		mRootPanel.add(mTimeLabel, cellConstraints.xy(2, 2));
		mRootPanel.add(mEditorPanel, cellConstraints.xy(4, 2));
	}

	public void initState() {
		// Null becomes DEFAULT_TIME_RANGE, so from here on the value is non-null and the fields
		// show the default range.
		setValue(null);
	}

	@Override
	public JComponent getRootComponent() {
		return mRootPanel;
	}

	@Override
	public void dispose() {
	}

	public JComponent getLabel() {
		return mTimeLabel;
	}

	/**
	 * Returns just the two fields and the separator without the caption; TimeRangeCellEditor
	 * places this panel in table cells.
	 */
	public JComponent getEditor() {
		return mEditorPanel;
	}

	public JComponent getStartTimeEditorComponent() {
		return mStartTimeEditor.getRootComponent();
	}

	public JComponent getEndTimeEditorComponent() {
		return mEndTimeEditor.getRootComponent();
	}

	public TimeRange getValue() {
		return mValue;
	}

	public void setValue(final TimeRange pValue) {
		// Substitutes the default range for null so that getValue never returns null once a value
		// has been set.
		final TimeRange value = pValue == null ? TimeRange.DEFAULT_TIME_RANGE
				: pValue;
		final TimeRange oldValue = mValue;
		mValue = value;
		// The value listener copies the new range into the fields unless the change came from one
		// of the fields.
		firePropertyChange(VALUE_PROPERTY, oldValue, value);
	}

	public void commitEdit() {
		// Commits the start field before the end field. Each commit that changes a field runs that
		// field's listener, so the stored range takes the new start first and then combines the
		// new end with it.
		mStartTimeEditor.commitEdit();
		mEndTimeEditor.commitEdit();
	}

	/**
	 * Only the two time fields follow the enabled state; the labels are left unchanged.
	 */
	private void setComponentState() {
		final boolean enabled = isEnabled();
		mStartTimeEditor.setEnabled(enabled);
		mEndTimeEditor.setEnabled(enabled);
	}

	public final boolean isEnabled() {
		return mEnabled;
	}

	public final void setEnabled(final boolean pEnabled) {
		// Boxed so that the Object overload of firePropertyChange receives the old and new states.
		final Boolean oldValue = mEnabled;
		mEnabled = pEnabled;
		firePropertyChange(ENABLED_PROPERTY, oldValue, pEnabled);
	}
}
