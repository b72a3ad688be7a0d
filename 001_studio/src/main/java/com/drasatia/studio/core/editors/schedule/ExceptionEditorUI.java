/*
 * Edits one exceptional recurrence of a schedule: a single date, a weekday every week, the nth
 * weekday of every month, or a day number of every month, each either closed or open between a
 * start and end time. The init hooks build the combo models, widgets, radio groups, listeners and
 * the form layout, and every listener routes a change to setValueFromUI. getValueFromUI builds a
 * fresh ExceptionalRecurrence from whichever type radio is selected, setValueToUI pushes a value
 * back into the controls, and getSummaryFromValue renders a localized one-line text from the
 * current value. For weekly values the times live in the single WeeklyPattern; for the other types
 * they live on the recurrence itself, and all three value methods keep that split.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.ScheduleValidator;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Specializes the generic recurrence editor for ExceptionalRecurrence; mResourceMap,
 * mResourceRecorder, mViewPanel, mEditorPanel, mHoverPanel, mTitlePanel and the formatters are
 * inherited from the base class.
 */
public final class ExceptionEditorUI 
	extends AbstractRecurrenceEditorUI<ExceptionalRecurrence> {
	
	private JLabel mRecurrenceTypeLabel;
	/**
	 * Has no text of its own; mRecurrenceTypeLabel and the date editor beside it serve as its
	 * label.
	 */
	private JRadioButton mDateRadioButton;
	private DateEditorUI mDateEditor;
	private JRadioButton mWeeklyRadioButton;
	private JComboBox mWeeklyWeekDayComboBox;
	private JRadioButton mMonthlyWeekDayRadioButton;
	private JComboBox mWeekOfMonthComboBox;
	private JComboBox mMonthlyWeekDayComboBox;
	private JLabel mMonthWeekDayLabel;
	private JRadioButton mMonthDateRadioButton;
	private JComboBox mDateOfMonthComboBox;
	private JLabel mMonthlyDateLabel;
	private JPanel mTimePanel;
	/**
	 * The closed/open pair decides whether the time range editor's value is written into the
	 * recurrence at all.
	 */
	private JRadioButton mClosedRadioButton;
	private JRadioButton mOpenRadioButton;
	private TimeRangeEditorUI mTimeRangeEditorUI;
	
	/**
	 * Weekly and monthly weekday combos get separate models so each keeps its own selection.
	 */
	private ArrayListComboBoxModel<WeekDay> mWeeklyWeekDayModel;
	private ArrayListComboBoxModel<Integer> mWeekOfMonthModel;
	private ArrayListComboBoxModel<WeekDay> mMonthlyWeekDayModel;
	private ArrayListComboBoxModel<Integer> mDateOfMonthModel;
	
	public ExceptionEditorUI(Callback pCallback, ResourceRecorder pResourceRecorder, 
			DefaultUndoManager pUndoManager) {
		super(pCallback, pResourceRecorder, pUndoManager);
		// Runs after the base constructor so that the fields the init hooks depend on already
		// exist.
		SwingHelper.initialize(this);
	}
	
	@Override
	public void initModels() {
		super.initModels();
		
		// EnumSet iterates in enum declaration order, so the combo lists weekdays in the order
		// WeekDay declares them.
		mWeeklyWeekDayModel = new ArrayListComboBoxModel<WeekDay>(
				EnumSet.allOf(WeekDay.class));
		
		mWeekOfMonthModel = new ArrayListComboBoxModel<Integer>();
		// Week of month runs 1 to 5, since a weekday occurs at most five times in a month.
		for (int i = 1; i <= 5; i++) {
			mWeekOfMonthModel.add(i);
		}
		
		mMonthlyWeekDayModel = new ArrayListComboBoxModel<WeekDay>(
				EnumSet.allOf(WeekDay.class));
		
        mDateOfMonthModel = new ArrayListComboBoxModel<Integer>();
		// All 31 day numbers are offered whatever the month; the list does not shrink for shorter
		// months.
		for (int i = 1; i <= 31; i++) {
			mDateOfMonthModel.add(i);
		}
	}
	
	@Override
	public void initComponents() {
		super.initComponents();
		ComponentFactory factory = ComponentFactory.getInstance();
		
		// Created with a null target, so the label is not bound to any component and acts as a
		// bold caption for the type rows.
		mRecurrenceTypeLabel = factory.createLabelFor(null, mResourceMap.getString(
				"com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.recurrenceTypeLabel.text"));
		mRecurrenceTypeLabel.setFont(mRecurrenceTypeLabel.getFont().deriveFont(Font.BOLD));
		mDateRadioButton = factory.createRadioButton("");
		mDateRadioButton.setOpaque(false);
		
		// Each sub-editor gets a child recorder and is registered with this editor's recorder.
		mDateEditor = new DateEditorUI(mResourceRecorder.createChild());
		mResourceRecorder.add(mDateEditor);
		
		mWeeklyRadioButton = factory.createRadioButton(
			mResourceMap.getString("com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.weeklyRadioButton.text"));
		mWeeklyRadioButton.setOpaque(false);
		mWeeklyWeekDayComboBox = factory.createComboBox();
		mWeeklyWeekDayComboBox.setModel(mWeeklyWeekDayModel);
		// The renderer shows localized weekday names instead of enum constant names.
		mWeeklyWeekDayComboBox.setRenderer(new WeekDayCellRenderer());
		
		mMonthlyWeekDayRadioButton = factory.createRadioButton(
			mResourceMap.getString("com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.monthlyWeekDayRadioButton.text"));
		mMonthlyWeekDayRadioButton.setOpaque(false);
		mWeekOfMonthComboBox = factory.createComboBox();
		mWeekOfMonthComboBox.setModel(mWeekOfMonthModel);
		mWeekOfMonthComboBox.setRenderer(new WeekOfMonthCellRenderer());
		mMonthlyWeekDayComboBox = factory.createComboBox();
		mMonthlyWeekDayComboBox.setModel(mMonthlyWeekDayModel);
		mMonthlyWeekDayComboBox.setRenderer(new WeekDayCellRenderer());
		mMonthWeekDayLabel = new JLabel(
				mResourceMap.getString("com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.monthWeekDayLabel.text"));
		
		mMonthDateRadioButton = factory.createRadioButton(
			mResourceMap.getString("com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.monthDateRadioButton.text"));
		mMonthDateRadioButton.setOpaque(false);
		mDateOfMonthComboBox = factory.createComboBox();
		mDateOfMonthComboBox.setModel(mDateOfMonthModel);
		mDateOfMonthComboBox.setRenderer(new DayOfMonthCellRenderer());
		mMonthlyDateLabel = new JLabel(
				mResourceMap.getString("com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.monthlyDateLabel.text"));
		
		// Holds the closed/open radios and the time range editor; its grid is set up in
		// initLayout.
		mTimePanel = new JPanel();
		mTimePanel.setOpaque(false);
		
		mClosedRadioButton = factory.createRadioButton(
			mResourceMap.getString("com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.closedRadioButton.text"));
		mClosedRadioButton.setOpaque(false);
		// Left without text because the time range editor placed to its right acts as its label.
		mOpenRadioButton = factory.createRadioButton("");
		mOpenRadioButton.setOpaque(false);
		
		mTimeRangeEditorUI = new TimeRangeEditorUI(mResourceRecorder.createChild());
		mResourceRecorder.add(mTimeRangeEditorUI);
		
		// force exclusive state for radio button groups
		ButtonGroup recurrenceTypeButtonGroup = new ButtonGroup();
		// Grouping makes the four type radios mutually exclusive, which getValueFromUI relies on
		// when it tests them one after another in an if/else chain.
		recurrenceTypeButtonGroup.add(mDateRadioButton);
		recurrenceTypeButtonGroup.add(mWeeklyRadioButton);
		recurrenceTypeButtonGroup.add(mMonthlyWeekDayRadioButton);
		recurrenceTypeButtonGroup.add(mMonthDateRadioButton);
		
		ButtonGroup timeButtonGroup = new ButtonGroup();
		timeButtonGroup.add(mClosedRadioButton);
		timeButtonGroup.add(mOpenRadioButton);
	}
	
	@Override
	public void initListeners() {
		super.initListeners();
		
		// Only SELECTED is handled because switching radios in a group also fires DESELECTED on
		// the old button; reacting to both would rebuild the value twice.
		mDateRadioButton.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent pEvent) {
				if (pEvent.getStateChange() == ItemEvent.SELECTED) {
					setValueFromUI();
				}
			}
		});
		
		mDateEditor.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				setValueFromUI();
			}
		});
		
		mWeeklyRadioButton.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent pEvent) {
				if (pEvent.getStateChange() == ItemEvent.SELECTED) {
					setValueFromUI();
				}
			}
		});
		
		// JComboBox fires action events for programmatic setSelectedItem too, so setValueToUI also
		// passes through here.
		mWeeklyWeekDayComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				setValueFromUI();
			}
		});
		
		
		mMonthlyWeekDayRadioButton.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent pEvent) {
				if (pEvent.getStateChange() == ItemEvent.SELECTED) {
					setValueFromUI();
				}
			}
		});
		
		mWeekOfMonthComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				setValueFromUI();
			}
		});
		
		mMonthlyWeekDayComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				setValueFromUI();
			}
		});
		
		mMonthDateRadioButton.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent pEvent) {
				if (pEvent.getStateChange() == ItemEvent.SELECTED) {
					setValueFromUI();
				}
			}
		});
		
		mDateOfMonthComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pEvent) {
				setValueFromUI();
			}
		});
		
		mClosedRadioButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent pEvent) {
				if (pEvent.getStateChange() == ItemEvent.SELECTED) {
					setValueFromUI();
				}
			}
		});
		
		mOpenRadioButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent pEvent) {
				if (pEvent.getStateChange() == ItemEvent.SELECTED) {
					setValueFromUI();
				}
			}
		});
		
		mTimeRangeEditorUI.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				setValueFromUI();
			}
		});
		
		
		// Focusing an input selects its type radio, so typing into a field switches the recurrence
		// type; that selection fires the item listener above and thus setValueFromUI.
		mDateEditor.getRootComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mDateRadioButton.setSelected(true);
			}
		});
		
		mWeeklyWeekDayComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mWeeklyRadioButton.setSelected(true);
			}
		});
		
		// Both combos of the monthly weekday row select the same radio.
		mWeekOfMonthComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mMonthlyWeekDayRadioButton.setSelected(true);
			}
		});
		
		mMonthlyWeekDayComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mMonthlyWeekDayRadioButton.setSelected(true);
			}
		});
		
		mDateOfMonthComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mMonthDateRadioButton.setSelected(true);
			}
		});
		
		// Focusing either time field switches to open, because times only matter when the
		// exception is not closed.
		mTimeRangeEditorUI.getStartTimeEditorComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mOpenRadioButton.setSelected(true);
			}
		});
		
		mTimeRangeEditorUI.getEndTimeEditorComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent pEvent) {
				mOpenRadioButton.setSelected(true);
			}
		});
	}
	
	@Override
	public void initLayout() {
		super.initLayout();
		
		CellConstraints cellConstraints = new CellConstraints(); 
    	// Two one-pixel top matte borders, a darker then a brighter shade of the panel background,
    	// give an etched separator line; it is wrapped around the existing border, not replacing
    	// it.
    	Border topEtchedBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, mViewPanel.getBackground().darker()), 
    		BorderFactory.createMatteBorder(1, 0, 0, 0, mViewPanel.getBackground().brighter()));
    	mViewPanel.setBorder(BorderFactory.createCompoundBorder(topEtchedBorder, mViewPanel.getBorder()));
    	
		mViewPanel.add(mHoverPanel, BorderLayout.EAST);
		
		// Column 1 is 55dlu right-aligned, matching the label column of the editor grid so both
		// captions line up; rows 1 and 4 are padding.
		mTimePanel.setLayout(new FormLayout(
				"r:55dlu, 3dlu, l:p, 3dlu, l:p", "4dlu, p, p, 4dlu"));
		mTimePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, SEPARATOR_COLOR));
		mTimePanel.add(mTimeRangeEditorUI.getLabel(), cellConstraints.xy(1, 2));
		// Closed spans columns 3 to 5 on row 2; open sits in column 3 of row 3 with the time
		// editor spanning columns 4 and 5.
		mTimePanel.add(mClosedRadioButton, cellConstraints.xyw(3, 2, 3, "l, f"));
		mTimePanel.add(mOpenRadioButton, cellConstraints.xy(3, 3));
		mTimePanel.add(mTimeRangeEditorUI.getEditor(), cellConstraints.xyw(4, 3, 2, "l, f"));
		
		
		// Rows 2, 4, 6 and 8 hold the four type options, and row 10, after a 9dlu gap, holds the
		// time panel; column 2 carries the caption and column 4 the radios.
		mEditorPanel.setLayout(new FormLayout(
				"3dlu,  r:55dlu, 3dlu, l:p, 3dlu, l:20dlu, 3dlu, f:p, 3dlu, l:p, 3dlu, l:p:g, 3dlu", 
				"3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 9dlu, p, 3dlu"));
		mEditorPanel.add(mRecurrenceTypeLabel, cellConstraints.xy(2, 2));
		mEditorPanel.add(mDateRadioButton, cellConstraints.xy(4, 2));
		// The date editor starts at column 5 and spans through column 11.
		mEditorPanel.add(mDateEditor.getRootComponent(), cellConstraints.xyw(5, 2, 7, "l, f"));
		// Text radios span columns 4 to 6 so their labels can overflow into the 20dlu column while
		// their combos still line up at column 8.
		mEditorPanel.add(mWeeklyRadioButton, cellConstraints.xyw(4, 4, 3, "l, f"));
		mEditorPanel.add(mWeeklyWeekDayComboBox, cellConstraints.xyw(8, 4, 5, "l, f"));
		mEditorPanel.add(mMonthlyWeekDayRadioButton, cellConstraints.xyw(4, 6, 3, "l, f"));
		mEditorPanel.add(mWeekOfMonthComboBox, cellConstraints.xy(8, 6));
		mEditorPanel.add(mMonthlyWeekDayComboBox, cellConstraints.xy(10, 6));
		mEditorPanel.add(mMonthWeekDayLabel, cellConstraints.xy(12, 6));
		mEditorPanel.add(mMonthDateRadioButton, cellConstraints.xyw(4, 8, 3, "l, f"));
		mEditorPanel.add(mDateOfMonthComboBox, cellConstraints.xy(8, 8));
		mEditorPanel.add(mMonthlyDateLabel, cellConstraints.xyw(10, 8, 3, "l, f"));
		// The time panel spans columns 2 to 12, the full width between the outer margins.
		mEditorPanel.add(mTimePanel, cellConstraints.xyw(2, 10, 11));
	}
	
	@Override
	protected ExceptionalRecurrence getValueFromUI() {
		ExceptionalRecurrence exceptionalRecurrence = null;
		
		// Read once up front; it is used by the weekly branch and by the shared open-hours step
		// below.
		TimeRange timeRange = mTimeRangeEditorUI.getValue();
		
		if (mDateRadioButton.isSelected()) {
			// RecurrenceType NONE is how a one-off date exception is stored.
			exceptionalRecurrence = new ExceptionalRecurrence(RecurrenceType.NONE);
			
			LocalDate exceptDate = mDateEditor.getValue();
			exceptionalRecurrence.setAttributeValue(RecurrenceAttribute.DATE, exceptDate);
			
		} else if (mWeeklyRadioButton.isSelected()) {
			exceptionalRecurrence = new ExceptionalRecurrence(RecurrenceType.WEEKLY);
			
			// The weekly exception holds exactly one pattern with exactly one weekday, matching
			// the single combo.
			WeeklyPattern pattern = new WeeklyPattern();
			WeekDay weekDay = (WeekDay) mWeeklyWeekDayComboBox.getSelectedItem();
			pattern.setWeekDays(Collections.singleton(weekDay));
			
			// For weekly values the times go on the pattern, not the recurrence; when closed is
			// selected the closed flag is left as the constructor set it.
			if (!mClosedRadioButton.isSelected()) {
				exceptionalRecurrence.setClosed(false);
				pattern.setStartTime(timeRange.getStartTime());
				pattern.setEndTime(timeRange.getEndTime());
			}
			
			exceptionalRecurrence.setAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS, 
													Collections.singletonList(pattern));
			
		} else if (mMonthlyWeekDayRadioButton.isSelected()) {
			exceptionalRecurrence = new ExceptionalRecurrence(RecurrenceType.MONTHLY_WEEK_DAY);
			
			WeekDay weekDay = (WeekDay) mMonthlyWeekDayComboBox.getSelectedItem();
			// Stores the Integer chosen from the 1 to 5 model.
			exceptionalRecurrence.setAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH, 
											   mWeekOfMonthComboBox.getSelectedItem());
			exceptionalRecurrence.setAttributeValue(RecurrenceAttribute.WEEK_DAY, weekDay);
			
		} else if (mMonthDateRadioButton.isSelected()) {
			exceptionalRecurrence = new ExceptionalRecurrence(RecurrenceType.MONTHLY_DATE);
			exceptionalRecurrence.setAttributeValue(RecurrenceAttribute.DATE_OF_MONTH, 
											   mDateOfMonthComboBox.getSelectedItem());
		}
		
		// Weekly is excluded because its times were already put on the pattern. Example:
		// month-date 15, open 09:00 to 17:00 gives MONTHLY_DATE with DATE_OF_MONTH 15, closed
		// false, start 09:00 and end 17:00.
		if (exceptionalRecurrence != null 
				&& !mWeeklyRadioButton.isSelected() 
				&& !mClosedRadioButton.isSelected()) {
			exceptionalRecurrence.setClosed(false);
			exceptionalRecurrence.setStartTime(timeRange.getStartTime());
			exceptionalRecurrence.setEndTime(timeRange.getEndTime());
		}
		
		return exceptionalRecurrence;
	}
	
	@Override
	protected void setValueToUI(ExceptionalRecurrence pValue) {
		// A null value resets to the defaults: date type, closed, Monday in both weekday combos,
		// and index 0 in the numeric combos.
		if (pValue == null) {
			mDateEditor.setValue(null);
			mDateRadioButton.setSelected(true);
			mClosedRadioButton.setSelected(true);
			mTimeRangeEditorUI.setValue(null);
			mWeeklyWeekDayComboBox.setSelectedItem(WeekDay.MONDAY);
			mMonthlyWeekDayComboBox.setSelectedItem(WeekDay.MONDAY);
			// Index 0 is the value 1 in both numeric models, since they were filled in ascending
			// order from 1.
			mDateOfMonthComboBox.setSelectedIndex(0);
			mWeekOfMonthComboBox.setSelectedIndex(0);
		} else {
			RecurrenceType recurrenceType = pValue.getRecurrenceType();
			
			// The branches match the types getValueFromUI produces; any other type leaves the
			// controls as they were.
			if (recurrenceType == RecurrenceType.NONE) {
				mDateRadioButton.setSelected(true);
				LocalDate localDate = (LocalDate) pValue.getAttributeValue(RecurrenceAttribute.DATE);
				if (localDate == null) {
					mDateEditor.setValue(null);
				} else {
					mDateEditor.setValue(localDate);
				}
				setTimeRange(pValue);
				
			} else if (recurrenceType == RecurrenceType.WEEKLY) {
				mWeeklyRadioButton.setSelected(true);
				List<WeeklyPattern> patterns = (List<WeeklyPattern>) pValue.getAttributeValue(
					RecurrenceAttribute.WEEKLY_PATTERNS);
				
				// Requires at least one pattern whose weekday set is non-empty, otherwise get(0)
				// or next() throws; only the first pattern and its first weekday are shown.
				WeeklyPattern weeklyPattern = patterns.get(0);
				Set<WeekDay> weekDays = weeklyPattern.getWeekDays();
				mWeeklyWeekDayComboBox.setSelectedItem(weekDays.iterator().next());
				setTimeRange(pValue);
				
			} else if (recurrenceType == RecurrenceType.MONTHLY_WEEK_DAY) {
				mMonthlyWeekDayRadioButton.setSelected(true);
				
				Integer weekOfMonth = (Integer) pValue.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH);
				// Missing attributes fall back to 1 and Monday, the same defaults used for a null
				// value.
				if (weekOfMonth == null) {
					weekOfMonth = 1;
				}
				mWeekOfMonthComboBox.setSelectedItem(weekOfMonth);
				
				WeekDay weekDay = (WeekDay) pValue.getAttributeValue(RecurrenceAttribute.WEEK_DAY);
				if (weekDay == null) {
					weekDay = WeekDay.MONDAY;
				}
				mMonthlyWeekDayComboBox.setSelectedItem(weekDay);
				setTimeRange(pValue);
				
			} else if (recurrenceType == RecurrenceType.MONTHLY_DATE) {
				mMonthDateRadioButton.setSelected(true);
				
				Integer dateOfMonth = (Integer) pValue.getAttributeValue(RecurrenceAttribute.DATE_OF_MONTH);
				if (dateOfMonth == null) {
					dateOfMonth = 1;
				}
				mDateOfMonthComboBox.setSelectedItem(dateOfMonth);
				setTimeRange(pValue);
			}
		}
	}
	
	/**
	 * Reads times from wherever getValueFromUI writes them: the first weekly pattern for WEEKLY,
	 * the recurrence itself otherwise; closed clears the editor.
	 */
	private void setTimeRange(ExceptionalRecurrence pValue) {
		if (pValue.isClosed()) {
			mClosedRadioButton.setSelected(true);
			mTimeRangeEditorUI.setValue(null);
			
		} else if (pValue.getRecurrenceType() == RecurrenceType.WEEKLY) {
			mOpenRadioButton.setSelected(true);
			List<WeeklyPattern> patterns = (List<WeeklyPattern>) pValue.getAttributeValue(
				RecurrenceAttribute.WEEKLY_PATTERNS);
			WeeklyPattern pattern = patterns.get(0);
			mTimeRangeEditorUI.setValue(new TimeRange(
					pattern.getStartTime(), pattern.getEndTime()));
			
		} else {
			mOpenRadioButton.setSelected(true);
			mTimeRangeEditorUI.setValue(new TimeRange(
					pValue.getStartTime(), pValue.getEndTime()));
		}
	}
	
	@Override
	public boolean isValid() {
		ExceptionalRecurrence exception = getValue();
		return ScheduleValidator.isValid(exception);
	}
	
	@Override
	protected String getTitleFromValue() {
		return "";
	}
	
	@Override
	protected String getSummaryFromValue() {
		// pre-condition check
		if (!isValid()) {
			return "";
		}
		
		// generate string
		StringBuilder result = new StringBuilder("");
		// Read again through getValue, the same source isValid just checked.
		ExceptionalRecurrence exceptionalRecurrence = getValue();
		
    	// get the field values
        RecurrenceType recurrenceType = exceptionalRecurrence.getRecurrenceType();
        
        switch (recurrenceType) {
        	case NONE:
           		LocalDate localDate = (LocalDate) exceptionalRecurrence.getAttributeValue(
        				RecurrenceAttribute.DATE);
        		result.append(DATE_FORMATTER.print(localDate));
        		result.append(getOpeningHourSummary(
        				exceptionalRecurrence.isClosed(), 
        				exceptionalRecurrence.getStartTime(), 
        				exceptionalRecurrence.getEndTime()));
            	break;
        	case WEEKLY:
        		List<WeeklyPattern> patterns =   (List<WeeklyPattern>) exceptionalRecurrence.getAttributeValue(
    					RecurrenceAttribute.WEEKLY_PATTERNS);
        		// Weekly hours come from the pattern, matching where they are stored.
        		WeeklyPattern weeklyPattern = patterns.get(0);
        		WeekDay day = weeklyPattern.getWeekDays().iterator().next();
        		result.append(
    				mResourceMap.getString(
    					"com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.everyWeekday.text", 
    					getWeekDayStringFromResourceBundle(day)));
        		result.append(getOpeningHourSummary(
        				exceptionalRecurrence.isClosed(), 
        				weeklyPattern.getStartTime(), 
        				weeklyPattern.getEndTime()));
        		
            	break;
        	case MONTHLY_DATE:
        		Integer dayOfMonth = (Integer) exceptionalRecurrence.getAttributeValue(
        			RecurrenceAttribute.DATE_OF_MONTH);
        		result.append(
        			mResourceMap.getString(
        				"com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.everyDayOfMonth.text", 
        				getDateStringFromResourceBundle(dayOfMonth)));
        		result.append(getOpeningHourSummary(
        				exceptionalRecurrence.isClosed(), 
        				exceptionalRecurrence.getStartTime(), 
        				exceptionalRecurrence.getEndTime()));
            	break;
        	case MONTHLY_WEEK_DAY:
        		Integer weekOfMonth = (Integer) exceptionalRecurrence.getAttributeValue(
            		RecurrenceAttribute.WEEK_OF_MONTH);
        		WeekDay weekDay = (WeekDay) exceptionalRecurrence.getAttributeValue(
            		RecurrenceAttribute.WEEK_DAY);
        		// Example: week 2 and TUESDAY look up the weekOfMonth.2 and WeekDay.tuesday texts
        		// and pass both as arguments to the everyWeekOfMonth format.
        		result.append(
        			mResourceMap.getString(
        				"com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.everyWeekOfMonth.text", 
        				getWeekFromResourceBundle(weekOfMonth), 
        				getWeekDayStringFromResourceBundle(weekDay)));
        		result.append(getOpeningHourSummary(
        				exceptionalRecurrence.isClosed(), 
        				exceptionalRecurrence.getStartTime(), 
        				exceptionalRecurrence.getEndTime()));
            	break;
            // A type outside the four cases produces an empty summary.
            default:
            	break;
        }
        
        return result.toString();
	}

	/**
	 * Both branches begin with a space so the result can be appended directly after the date or
	 * pattern text; open gives " (<start> - <end>)" printed with TIME_FORMATTER, closed gives the
	 * localized closed text.
	 */
	private String getOpeningHourSummary(boolean pIsClosed, LocalTime pStartTime, 
			LocalTime pEndTime) {
		StringBuilder result = new StringBuilder("");
		if (!pIsClosed) {
			result.append(" (")
				.append(TIME_FORMATTER.print(pStartTime))
				.append(" - ")
				.append(TIME_FORMATTER.print(pEndTime))
				.append(")");
		} else {
			result.append(" ").append(mResourceMap.getString(
				"com.drasatia.studio.core.editors.schedule.ExceptionEditorUI.closed.text"));
		}
		return result.toString();
	}

	@Override
	protected void setComponentState() {
		super.setComponentState();
		
		// hide title panel
		mTitlePanel.setVisible(false);
		
		if (isExpanded()) {
			boolean enabled = isEnabled();
			mDateRadioButton.setEnabled(enabled);
			mDateEditor.setEnabled(enabled);
			mWeeklyRadioButton.setEnabled(enabled);
			mWeeklyWeekDayComboBox.setEnabled(enabled);
			mMonthlyWeekDayRadioButton.setEnabled(enabled);
			mWeekOfMonthComboBox.setEnabled(enabled);
			mMonthlyWeekDayComboBox.setEnabled(enabled);
			mMonthDateRadioButton.setEnabled(enabled);
			mDateOfMonthComboBox.setEnabled(enabled);
			mClosedRadioButton.setEnabled(enabled);
			mOpenRadioButton.setEnabled(enabled);
			mTimeRangeEditorUI.setEnabled(enabled);
		}
	}
	
	/**
	 * The key ends in the lower-cased enum name, so MONDAY looks up the key ending in
	 * WeekDay.monday.
	 */
	private String getWeekDayStringFromResourceBundle(WeekDay pValue) {
		return mResourceMap.getString(
			"com.drasatia.studio.core.editors.schedule.common.WeekDay." + pValue.name().toLowerCase());
	}
	
	/**
	 * The key ends in the number itself, so 15 looks up the key ending in dayOfMonth.15.
	 */
	private String getDateStringFromResourceBundle(Integer pValue) {
		return mResourceMap.getString(
				"com.drasatia.studio.core.editors.schedule.common.dayOfMonth." + pValue);
	}
	
	/**
	 * The key ends in the week number, so 3 looks up the key ending in weekOfMonth.3.
	 */
	private String getWeekFromResourceBundle(Integer pValue) {
		return mResourceMap.getString(
				"com.drasatia.studio.core.editors.schedule.common.weekOfMonth." + pValue);
	}
	
	/**
	 * Replaces the WeekDay value with its localized text before delegating, so the default
	 * renderer still supplies selection colors and focus painting.
	 */
	private class WeekDayCellRenderer 
		extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList pList, 
				Object pValue, int pIndex, boolean pSelected, boolean pHasFocus) {
			WeekDay value = (WeekDay) pValue;
			String label = getWeekDayStringFromResourceBundle(value);
			return super.getListCellRendererComponent(pList, label, pIndex, 
					pSelected, pHasFocus);
		}
	}
	
	/**
	 * Shows the localized text for a day number in place of the raw Integer.
	 */
	private class DayOfMonthCellRenderer 
		extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList pList, 
				Object pValue, int pIndex, boolean pSelected, boolean pHasFocus) {
			Integer value = (Integer) pValue;
			String label = getDateStringFromResourceBundle(value);
			return super.getListCellRendererComponent(pList, label, pIndex, 
					pSelected, pHasFocus);
		}
	}
	
	/**
	 * Shows the localized text for a week of the month in place of the raw Integer.
	 */
	private class WeekOfMonthCellRenderer 
		extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList pList, 
				Object pValue, int pIndex, boolean pSelected, boolean pHasFocus) {
			Integer value = (Integer) pValue;
			String label = getWeekFromResourceBundle(value);
			return super.getListCellRendererComponent(pList, label, pIndex, 
					pSelected, pHasFocus);
		}
	}
}
