/*
 * Edits one Recurrence through Swing widgets: a start date, a choice between a single day and a
 * date range, a recurrence type combo with one pattern editor per type, a time range editor, and a
 * vertical list of exception editors. User edits in any child fire listeners that call
 * setValueFromUI, and getValueFromUI assembles a new Recurrence from whichever mode the radio
 * buttons select; setValueToUI does the reverse and pushes a Recurrence into the widgets.
 * mExceptionEditorUIs and mExceptions are filled and trimmed together, so entry i of one belongs
 * to entry i of the other. initListeners and initLayout dereference fields that initComponents
 * creates, so initComponents must run first. Title and summary text are built from the current
 * value only when ScheduleValidator accepts it.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.ExceptionalRecurrence;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceRange;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.ScheduleValidator;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.domain.schedule.WeeklyPattern;
import com.drasatia.studio.core.edit.CompoundEditBuilder;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.layout.VerticalLayout;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Swing-based UI for displaying and editing an <code>Recurrence</code>
 * instance.
 */
public final class RecurrenceEditorUI
    extends AbstractRecurrenceEditorUI<Recurrence>
{
    
    // -------------------------------------------------------------
    // Components
    // -------------------------------------------------------------
    
    private JLabel            mStartDateLabel;
    /**
     * Read in both modes: as the single date in same-day mode and as the range start in end-date
     * mode.
     */
    private DateEditorUI      mStartDateEditor;
    private JLabel            mEndDateLabel;
    /**
     * Which of the two radio buttons is selected decides which branch getValueFromUI, syncTime and
     * setComponentState take.
     */
    private JRadioButton      mSameDateRadioButton;
    private JRadioButton      mEndDateRadioButton;
    /**
     * Read only by the end-date branch of getValueFromUI.
     */
    private DateEditorUI      mEndDateEditor;

    /**
     * Stacks the type row, the time range editor and the three pattern editors in five rows;
     * setComponentState decides which of them are visible.
     */
    private JPanel            mPatternPanel;
    private JPanel            mRecurrencePanel;
    private JLabel            mRecurrenceTypeLabel;
    /**
     * Its model holds RecurrenceType constants, so getSelectedItem returns the enum and can be
     * used directly as a key into mPatternEditorUIs.
     */
    private JComboBox         mRecurrenceTypeComboBox;
    /**
     * Supplies the start and end time of the one-off (NONE) value and is shown only in same-day
     * mode.
     */
    private TimeRangeEditorUI mTimeRangeEditorUI;
    private DailyPatternEditorUI   mDailyPatternEditorUI;
    private WeeklyPatternEditorUI  mWeeklyPatternEditorUI;
    private MonthlyPatternEditorUI mMonthlyPatternEditorUI;
    
    /**
     * Holds one root component per exception editor, in the same order as mExceptionEditorUIs.
     */
    private JPanel            mExceptionEditorPanel;
    
    // -------------------------------------------------------------
    // Member variables
    // -------------------------------------------------------------
    
    private final Map<RecurrenceType, AbstractPatternEditorUI> mPatternEditorUIs =
        new EnumMap<RecurrenceType, AbstractPatternEditorUI>(RecurrenceType.class);
    
    /**
     * Grows in addExceptionEditor and shrinks in its removal listener or when setValueToUI
     * rebuilds it; the position of an editor here is the position of its value in mExceptions.
     */
    private final List<ExceptionEditorUI> mExceptionEditorUIs = new ArrayList<ExceptionEditorUI>();
    /**
     * Attached to every Recurrence that the end-date branch of getValueFromUI builds, so edits to
     * the exception editors reach the value through this list.
     */
    private final List<ExceptionalRecurrence> mExceptions      = new ArrayList<ExceptionalRecurrence>();
    
    // -------------------------------------------------------------
    //  Constructors
    // -------------------------------------------------------------
    
    /**
     * Creates a new <code>RecurrenceEditorUI</code> instance for displaying
     * and editing an <code>Recurrence</code> instance.
     */
    public RecurrenceEditorUI(final Callback pCallback,
                              final ResourceRecorder pResourceRecorder,
                              final DefaultUndoManager pUndoManager)
    {
        super(pCallback, pResourceRecorder, pUndoManager);
        SwingHelper.initialize(this);
    }
    
    // -------------------------------------------------------------
    //  AbstractScheduleEditorUI methods
    // -------------------------------------------------------------
    
    /**
     * @see AbstractScheduleEditorUI#initComponents()
     */
    public void initComponents()
    {
        super.initComponents();
        
        final ComponentFactory componentFactory = ComponentFactory.getInstance();
        
        // Child UIs
        
        mStartDateEditor = new DateEditorUI(mResourceRecorder.createChild());
        // Each child editor gets its own child recorder from createChild and is then registered
        // with mResourceRecorder; the same two steps repeat for every child editor below.
        mResourceRecorder.add(mStartDateEditor);

        mStartDateLabel = componentFactory.createLabelFor(mStartDateEditor.getRootComponent(),
                                                          mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.startDateLabel.text"));
        // The four field labels in this editor are derived in bold from their default font.
        mStartDateLabel.setFont(mStartDateLabel.getFont().deriveFont(Font.BOLD));

        // Components
        
        mSameDateRadioButton = componentFactory.createRadioButton(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.sameDate.text"));
        mEndDateRadioButton  = componentFactory.createRadioButton(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.endDate.text"));
        
        // A non-opaque component does not paint its own background, so the radio buttons show the
        // panel behind them.
        mSameDateRadioButton.setOpaque(false);
        mEndDateRadioButton.setOpaque(false);
        
        // The ButtonGroup makes the two radio buttons mutually exclusive, so once one is selected
        // exactly one mode is active.
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(mSameDateRadioButton);
        buttonGroup.add(mEndDateRadioButton);
        
        // Child UIs
        
        mEndDateEditor = new DateEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mEndDateEditor);
        
        // The end date label is attached to the same-date radio button, the first control in the
        // end date row.
        mEndDateLabel = componentFactory.createLabelFor(mSameDateRadioButton,
                                                        mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.endDateLabel.text"));
        mEndDateLabel.setFont(mEndDateLabel.getFont().deriveFont(Font.BOLD));
        
        // Components
        
        mPatternPanel    = new JPanel();
        mRecurrencePanel = new JPanel();
        
        mPatternPanel.setOpaque(false);
        mRecurrencePanel.setOpaque(false);
        
        mRecurrenceTypeComboBox = componentFactory.createComboBox();
        // Only DAILY, WEEKLY and MONTHLY_DATE are offered; NONE is chosen through the same-date
        // radio button, and MONTHLY_WEEK_DAY has no entry, which is why setValueToUI maps it onto
        // MONTHLY_DATE.
        mRecurrenceTypeComboBox.setModel(new ArrayListComboBoxModel(EnumSet.of(RecurrenceType.DAILY,
                                                                               RecurrenceType.WEEKLY,
                                                                               RecurrenceType.MONTHLY_DATE)));
        // Translates the enum constants into localized text only when they are painted, leaving
        // the model values as enums.
        mRecurrenceTypeComboBox.setRenderer(new RecurrenceTypeCellRenderer());
        
        mRecurrenceTypeLabel = componentFactory.createLabelFor(mRecurrenceTypeComboBox,
                                                               mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.recurrenceTypeLabel.text"));
        mRecurrenceTypeLabel.setFont(mRecurrenceTypeLabel.getFont().deriveFont(Font.BOLD));
        
        // Child UIs
        
        mTimeRangeEditorUI = new TimeRangeEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mTimeRangeEditorUI);

        // Registering each pattern editor under its type lets getValueFromUI, setValueToUI,
        // syncTime and setComponentState find the editor for the selected type; a type without an
        // entry yields a pattern-less Recurrence.
        mDailyPatternEditorUI = new DailyPatternEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mDailyPatternEditorUI);
        mPatternEditorUIs.put(RecurrenceType.DAILY, mDailyPatternEditorUI);

        mWeeklyPatternEditorUI = new WeeklyPatternEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mWeeklyPatternEditorUI);
        mPatternEditorUIs.put(RecurrenceType.WEEKLY, mWeeklyPatternEditorUI);

        mMonthlyPatternEditorUI = new MonthlyPatternEditorUI(mResourceRecorder.createChild());
        mResourceRecorder.add(mMonthlyPatternEditorUI);
        // The monthly editor is registered only under MONTHLY_DATE but also receives
        // MONTHLY_WEEK_DAY values from setValueToUI.
        mPatternEditorUIs.put(RecurrenceType.MONTHLY_DATE, mMonthlyPatternEditorUI);

        mExceptionEditorPanel = new JPanel();
        // The panel stays empty until setValueToUI or the add-exception action creates exception
        // editors.
        mExceptionEditorPanel.setOpaque(false);
    }
    
    /**
     * @see AbstractScheduleEditorUI#initListeners()
     */
    public void initListeners()
    {
        super.initListeners();
        
        // A start date change only rebuilds the value; times are untouched, so syncTime is not
        // needed here.
        mStartDateEditor.addPropertyChangeListener("value",
                                                   new PropertyChangeListener() {
                                                       public void propertyChange(final PropertyChangeEvent pEvent)
                                                       {
                                                           setValueFromUI();
                                                       }
                                                   });

        mSameDateRadioButton.addItemListener(new ItemListener()
        {
            public void itemStateChanged(final ItemEvent pEvent)
            {
                // ItemListener reports both SELECTED and DESELECTED; a switch between the two
                // radio buttons deselects one and selects the other, and filtering on SELECTED
                // makes each switch rebuild the value once.
                if (pEvent.getStateChange() == ItemEvent.SELECTED) {
                    
                    // The <code>Recurrence</code> value must be synchronized with
                    // the time range component.
                    syncTime();

                    // syncTime runs first so that the getValue() it reads has not yet been rebuilt
                    // from the new selection, and its updated time range is then included by
                    // setValueFromUI.
                    setValueFromUI();
                }
            }
        });
        
        // Switching to end-date mode only rebuilds the value; syncTime is not run on this path, so
        // the pattern editors keep the times they already hold.
        mEndDateRadioButton.addItemListener(new ItemListener()
        {
            public void itemStateChanged(final ItemEvent pEvent)
            {
                if (pEvent.getStateChange() == ItemEvent.SELECTED) {
                    setValueFromUI();
                }
            }
        });

        // In end-date mode with an unchanged type, syncTime returns early, so an end date change
        // here mostly just rebuilds the value.
        mEndDateEditor.addPropertyChangeListener("value",
                                                 new PropertyChangeListener() {
                                                     public void propertyChange(final PropertyChangeEvent pEvent)
                                                     {
                                                         syncTime();
                                                         setValueFromUI();
                                                     }
                                                 });
        
        // Example: with DAILY 09:00 to 17:00 and the user picking MONTHLY_DATE, syncTime writes
        // 09:00 to 17:00 into the monthly editor before setValueFromUI reads it.
        mRecurrenceTypeComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent pEvent)
            {
                syncTime();
                setValueFromUI();
            }
        });
        
        // The time range editor drives the start and end time of the same-day value.
        mTimeRangeEditorUI.addPropertyChangeListener("value",
                                                     new PropertyChangeListener() {
                                                         public void propertyChange(final PropertyChangeEvent pEvent)
                                                         {
                                                             setValueFromUI();
                                                         }
                                                     });
        
        // One listener per registered pattern editor; edits in hidden editors also rebuild the
        // value, but getValueFromUI reads only the editor of the selected type.
        for (final AbstractPatternEditorUI patternEditorUI : mPatternEditorUIs.values()) {
            patternEditorUI.addPropertyChangeListener("value",
                                                      new PropertyChangeListener() {
                                                          public void propertyChange(final PropertyChangeEvent pEvent)
                                                          {
                                                              setValueFromUI();
                                                          }
                                                      });
        }
        
        // Focusing the end date editor selects the end-date radio button, which, if it was not
        // selected yet, fires its ItemListener and rebuilds the value in end-date mode.
        mEndDateEditor.getRootComponent().addFocusListener(new FocusAdapter()
        {
            public void focusGained(final FocusEvent pEvent)
            {
                mEndDateRadioButton.setSelected(true);
            }
        });
        
        // The same listener instance is handed to every exception editor in addExceptionEditor, so
        // the add action of any of them appends a new exception here.
        mExceptionActionListener = new ActionListener()
        {
            public void actionPerformed(final ActionEvent pEvent)
            {
                // This event should be undoable.
                final CompoundEditBuilder builder = new CompoundEditBuilder(mUndoManager);
                
                // The three steps in the Runnable are passed to a CompoundEditBuilder bound to
                // mUndoManager rather than run directly.
                builder.build(new Runnable()
                {
                    public void run()
                    {
                        // The new exception starts as type NONE and is appended to both lists
                        // before setValueFromUI, so the rebuilt value already contains it.
                        final ExceptionEditorUI editorUI = addExceptionEditor(new ExceptionalRecurrence(RecurrenceType.NONE));
                        setValueFromUI();
                        // The state is set last, after the editor is in the list and the value is
                        // rebuilt, so the new editor opens expanded.
                        editorUI.setState(State.EXPANDED_NOT_EDITING);
                    }
                });
            }
        };
    }

    /**
     * @see AbstractScheduleEditorUI#initLayout()
     */
    public void initLayout()
    {
        super.initLayout();
        
        final CellConstraints cc = new CellConstraints();

        // The hover panel sits at the east edge of the title panel.
        mTitlePanel.add(mHoverPanel, BorderLayout.EAST);
        
        // --------------------------------------------------------------
        // Panel layout
        // --------------------------------------------------------------
        
        mRecurrencePanel.setLayout(new FormLayout("3dlu, r:55dlu, 3dlu, l:p:g, 3dlu",
                                                  "3dlu, p"));
        // Column 2 is a right-aligned 55dlu label column and column 4 takes the control; the
        // pattern panel and the editor panel start with the same widths so labels line up across
        // them.
        mRecurrencePanel.add(mRecurrenceTypeLabel, cc.xy(2, 2));
        mRecurrencePanel.add(mRecurrenceTypeComboBox, cc.xy(4, 2));

        // Five preferred-height rows: type row, time range, daily, weekly and monthly pattern
        // editor.
        mPatternPanel.setLayout(new FormLayout("3dlu, r:55dlu, 3dlu, l:p:g, 3dlu",
                                               "p, p, p, p, p"));
        // A one-pixel line above and below separates the pattern area from the date rows.
        mPatternPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, SEPARATOR_COLOR));

        // Each child spans all five columns and fills its cell in both directions.
        mPatternPanel.add(mRecurrencePanel, cc.xyw(1, 1, 5, "f, f"));
        mPatternPanel.add(mTimeRangeEditorUI.getRootComponent(), cc.xyw(1, 2, 5, "f, f"));
        mPatternPanel.add(mDailyPatternEditorUI.getRootComponent(), cc.xyw(1, 3, 5, "f, f"));
        mPatternPanel.add(mWeeklyPatternEditorUI.getRootComponent(), cc.xyw(1, 4, 5, "f, f"));
        mPatternPanel.add(mMonthlyPatternEditorUI.getRootComponent(), cc.xyw(1, 5, 5, "f, f"));

        // Rows 2, 4, 6 and 8 hold start date, same-date option, end-date option with its editor,
        // and the pattern panel; odd rows are 3dlu gaps.
        mEditorPanel.setLayout(new FormLayout("3dlu, r:55dlu, 3dlu, l:p, 3dlu, l:p:g, 3dlu",
                                              "3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p"));
        mExceptionEditorPanel.setLayout(new VerticalLayout());

        mEditorPanel.add(mStartDateLabel, cc.xy(2, 2));
        // Spans columns 4 to 6 so the start date editor lines up with the end date editor in
        // column 6 while staying left-aligned.
        mEditorPanel.add(mStartDateEditor.getRootComponent(), cc.xyw(4, 2, 3, "l, f"));

        mEditorPanel.add(mEndDateLabel, cc.xy(2, 4));
        mEditorPanel.add(mSameDateRadioButton, cc.xyw(4, 4, 3, "l, f"));        
        mEditorPanel.add(mEndDateRadioButton, cc.xy(4, 6));
        // The end date editor sits in column 6, to the right of the end-date radio button in
        // column 4.
        mEditorPanel.add(mEndDateEditor.getRootComponent(), cc.xy(6, 6, "l, f"));
        mEditorPanel.add(mPatternPanel, cc.xyw(1, 8, 7, "f, f"));
     
        // Exception editors are added to the root panel, outside mEditorPanel, so they are laid
        // out by the root panel and not by the form above.
        mRootPanel.add(mExceptionEditorPanel);
    }

    /**
     * @see AbstractRecurrenceEditorUI#getValueFromUI()
     */
    protected Recurrence getValueFromUI()
    {
        // Same-day mode yields a NONE Recurrence with the start date as its DATE attribute and the
        // time range editor's times; no range and no exceptions are set on it.
        if (mSameDateRadioButton.isSelected()) {
            final Recurrence value = new Recurrence(RecurrenceType.NONE);
            
            final LocalDate startDate = mStartDateEditor.getValue();
            value.setAttributeValue(RecurrenceAttribute.DATE, startDate);
            
            final TimeRange timeRange = mTimeRangeEditorUI.getValue();
            value.setStartTime(timeRange.getStartTime());
            value.setEndTime(timeRange.getEndTime());
            
            return value;
        }
        
        else {
            // End-date mode: the pattern editor of the selected type provides the pattern, or a
            // bare Recurrence of that type is made when there is no editor or it returns null.
            final RecurrenceType recurrenceType = (RecurrenceType)mRecurrenceTypeComboBox.getSelectedItem();
            
            final AbstractPatternEditorUI patternEditorUI = mPatternEditorUIs.get(recurrenceType);
            Recurrence value = (patternEditorUI == null) ? null : patternEditorUI.getValue();
            
            if (value == null) {
                value = new Recurrence(recurrenceType);
            } else {
                // Range and exceptions are then set on this new instance built from the editor's
                // value, not on the instance the pattern editor returned.
                value = new Recurrence(value);
            }
            
            // The range takes its start from the start date editor and its end from the end date
            // editor.
            final RecurrenceRange recurrenceRange = new RecurrenceRange();
            final LocalDate startDate             = mStartDateEditor.getValue();
            recurrenceRange.setStartDate(startDate);
            
            final LocalDate endDate               = mEndDateEditor.getValue();
            recurrenceRange.setEndDate(endDate);
            
            value.setRecurrenceRange(recurrenceRange);
            // The list held by this editor is passed in, so later changes by the exception
            // listeners go into mExceptions first and reach the value when it is rebuilt.
            value.setExceptions(mExceptions);
            
            return value;
        }
    }

    /**
     * @see AbstractRecurrenceEditorUI#setValueToUI(Recurrence)
     */
    protected void setValueToUI(final Recurrence pValue)
    {
        // A null value resets to same-day mode with DAILY preselected and clears the start date
        // and time range; the end date, pattern editors and exception editors are left as they
        // are.
        if (pValue == null) {
            mStartDateEditor.setValue(null);
            mSameDateRadioButton.setSelected(true);
            mRecurrenceTypeComboBox.setSelectedItem(RecurrenceType.DAILY);
            mTimeRangeEditorUI.setValue(null);
        }
        else {
            final RecurrenceType recurrenceType = pValue.getRecurrenceType();
            
            // A NONE value is shown in same-day mode; its date comes from the DATE attribute.
            if (recurrenceType == RecurrenceType.NONE) {
                final LocalDate date = (LocalDate)pValue.getAttributeValue(RecurrenceAttribute.DATE);
                if (date == null) {
                    mStartDateEditor.setValue(null);
                } else {
                    mStartDateEditor.setValue(date);
                }
                // If the button was not selected before, this fires its ItemListener, which runs
                // syncTime and setValueFromUI before the time range below is set.
                mSameDateRadioButton.setSelected(true);
                // DAILY is preselected so that a later switch to end-date mode starts from a type
                // the combo offers.
                mRecurrenceTypeComboBox.setSelectedItem(RecurrenceType.DAILY);
                
                final LocalTime startTime = pValue.getStartTime();
                final LocalTime endTime   = pValue.getEndTime();
                // The time range editor receives the value's own start and end time.
                mTimeRangeEditorUI.setValue(new TimeRange(startTime, endTime));
            }
            
            else {
                // A recurring value is shown in end-date mode with its range start and end.
                mStartDateEditor.setValue(pValue.getRecurrenceRange().getStartDate());
                
                // Selecting the end-date button first fires its ItemListener if the mode changes,
                // before the end date and pattern are written.
                mEndDateRadioButton.setSelected(true);
                mEndDateEditor.setValue(pValue.getRecurrenceRange().getEndDate());
                
                // A <code>MonthlyWeekDay</code> value must be displayed as
                // <code>MonthlyDate</code>!
                final RecurrenceType nonMonthlyWeekDayType = (recurrenceType == RecurrenceType.MONTHLY_WEEK_DAY) 
                                                               ? RecurrenceType.MONTHLY_DATE
                                                               : recurrenceType;
                // Example: a MONTHLY_WEEK_DAY value selects the MONTHLY_DATE entry and is handed
                // whole to the monthly editor.
                mRecurrenceTypeComboBox.setSelectedItem(nonMonthlyWeekDayType);
                
                final AbstractPatternEditorUI patternEditorUI = mPatternEditorUIs.get(nonMonthlyWeekDayType);
                if (patternEditorUI != null) {
                    // The whole Recurrence is handed over; the pattern editor picks out the
                    // attributes it shows.
                    patternEditorUI.setValue(pValue);
                }
                
                // Remove old exception editor UIs.
                for (final ExceptionEditorUI exceptionEditorUI : mExceptionEditorUIs) {
                    // Old exception editors are disposed, then both lists and the panel are
                    // cleared together so they stay aligned before the new exceptions are added.
                    exceptionEditorUI.dispose();
                }
                mExceptions.clear();
                mExceptionEditorUIs.clear();
                mExceptionEditorPanel.removeAll();
                
                final List<ExceptionalRecurrence> exceptions = pValue.getExceptions();
                // Each exception is appended through addExceptionEditor, so the first one added
                // shows the summary label and later ones do not.
                for (final ExceptionalRecurrence exception : exceptions) {
                    addExceptionEditor(exception);
                }
            }
        }
    }

    /**
     * @see AbstractRecurrenceEditorUI#isValid()
     */
    public boolean isValid()
    {
        // Reads the value held by the base class, not the widgets, so the check matches what the
        // title and summary show.
        final Recurrence value = getValue();
        
        if (value == null) {
            return false;
        }
        
        // The value must not contain any <code>Exception</code> instances.
        final Recurrence tempValue = new Recurrence(value);
        // The exceptions are dropped on a copy built from the value, so the value itself still
        // holds its list after validation.
        tempValue.setExceptions(null);
        
        return ScheduleValidator.isValid(tempValue);
    }

    // -------------------------------------------------------------
    // Protected methods
    // -------------------------------------------------------------
    
    /**
     * @see AbstractRecurrenceEditorUI#getTitleFromValue()
     */
    protected String getTitleFromValue()
    {
        // An invalid value gives an empty title, so the attributes read below are only reached
        // after the validator accepts the value.
        if (!isValid()) {
            return "";
        }
        
        final Recurrence value         = getValue();
        final RecurrenceType recurrenceType = value.getRecurrenceType();
        
        // A one-off value is titled with its single date; a recurring one with its range start and
        // end through the title resource.
        if (recurrenceType == RecurrenceType.NONE) {
            final LocalDate localDate = (LocalDate)value.getAttributeValue(RecurrenceAttribute.DATE);
            return DATE_FORMATTER.print(localDate);
        }
        
        else {
            final RecurrenceRange recurrenceRange = value.getRecurrenceRange();
            final LocalDate startDate   = recurrenceRange.getStartDate();
            final LocalDate endDate     = recurrenceRange.getEndDate();
            
            final String startDateString = DATE_FORMATTER.print(startDate);
            final String endDateString   = DATE_FORMATTER.print(endDate);
            
            return mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.title", startDateString, endDateString);
        }
    }

    /**
     * @see AbstractRecurrenceEditorUI#getSummaryFromValue()
     */
    protected String getSummaryFromValue()
    {
        if (!isValid()) {
            return "";
        }
        
        final Recurrence value  = getValue();
        final RecurrenceType recurrenceType = value.getRecurrenceType();
        
        String startTimeString = "";
        String endTimeString   = "";
        // WEEKLY values carry a time per pattern, so the shared start and end strings stay empty
        // for that type.
        if (recurrenceType != RecurrenceType.WEEKLY) {
            final LocalTime startTime = value.getStartTime();
            final LocalTime endTime   = value.getEndTime();
            
            startTimeString = TIME_FORMATTER.print(startTime);
            endTimeString   = TIME_FORMATTER.print(endTime);
        }
        
        // Each supported type formats its own resource; a type not listed in the switch yields the
        // empty string at the end.
        switch (recurrenceType) {
            case NONE:
                return mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.none", startTimeString, endTimeString);
            case DAILY:
                return mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.daily", startTimeString, endTimeString);
            case WEEKLY:
                // Days inside a pattern are joined by the separator plus a space, a space follows
                // the last day, then the time text; patterns are joined by the separator plus a
                // newline.
                final StringBuilder builder     = new StringBuilder();
                final List<WeeklyPattern> patterns = (List<WeeklyPattern>)value.getAttributeValue(RecurrenceAttribute.WEEKLY_PATTERNS);
                
                // Example: patterns Monday and Tuesday 09:00 to 12:00 and Friday 14:00 to 16:00
                // give the Monday text, separator, space, Tuesday text, space, time text,
                // separator, newline, Friday text, space, time text.
                for (final WeeklyPattern pattern : patterns) {
                    final StringBuilder patternBuilder = new StringBuilder();
                    final Set<WeekDay> weekDays = pattern.getWeekDays();
                    for (final WeekDay weekDay : weekDays) {
                        if (patternBuilder.length() > 0) {
                            patternBuilder.append(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.weekly.separator"));
                            patternBuilder.append(" ");
                        }
                        // The day key ends in the lowercase enum name, as WeekDay.monday for
                        // MONDAY.
                        patternBuilder.append(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.common.WeekDay." + weekDay.name().toLowerCase()));
                    }
                    
                    // The space before the time text is added only when the pattern has at least
                    // one day.
                    if (patternBuilder.length() > 0) {
                        patternBuilder.append(" ");
                    }
                    
                    final LocalTime patternStartTime = pattern.getStartTime();
                    final LocalTime patternEndTime   = pattern.getEndTime();

                    final String patternStartTimeString = TIME_FORMATTER.print(patternStartTime);
                    final String patternEndTimeString   = TIME_FORMATTER.print(patternEndTime);
                    
                    patternBuilder.append(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.weekly.time", patternStartTimeString, patternEndTimeString));
                    
                    if (builder.length() > 0) {
                        builder.append(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.weekly.separator"));
                        builder.append("\n");
                    }
                    
                    builder.append(patternBuilder);
                }
                
                // The interval line is added only when an interval is set and differs from 1;
                // example: interval 2 appends separator, newline and the interval text with 2.
                final Integer interval = (Integer)value.getAttributeValue(RecurrenceAttribute.INTERVAL);
                if ((interval != null) && (interval.intValue() != 1)) {
                    if (builder.length() > 0) {
                        builder.append(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.weekly.separator"));
                        builder.append("\n");
                    }
                    builder.append(mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.weekly.interval", interval));
                }
                
                return builder.toString();
            case MONTHLY_DATE:
                // The day-of-month text comes from a key ending in the number, as dayOfMonth.15
                // for the 15th.
                final Integer dayOfMonth = (Integer)value.getAttributeValue(RecurrenceAttribute.DATE_OF_MONTH);
                final String dayOfMonthString = mResourceMap.getString("com.drasatia.studio.core.editors.schedule.common.dayOfMonth." + dayOfMonth);
                
                return mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.monthly_date", dayOfMonthString, startTimeString, endTimeString);
            case MONTHLY_WEEK_DAY:
                final Integer weekOfMonth = (Integer)value.getAttributeValue(RecurrenceAttribute.WEEK_OF_MONTH);
                final WeekDay weekDay     = (WeekDay)value.getAttributeValue(RecurrenceAttribute.WEEK_DAY);
                // Both the week-of-month and weekday texts are looked up by key suffix, the number
                // and the lowercase weekday.
                final String weekOfMonthString = mResourceMap.getString("com.drasatia.studio.core.editors.schedule.common.weekOfMonth." + weekOfMonth);
                final String weekDayString     = mResourceMap.getString("com.drasatia.studio.core.editors.schedule.common.WeekDay." + weekDay.toString().toLowerCase());
                
                return mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.summary.monthly_weekday", weekOfMonthString, weekDayString, startTimeString, endTimeString);
        }
        
        return "";
    }
    
    /**
     * @see AbstractExpandableScheduleEditorUI#setComponentState()
     */
    protected void setComponentState()
    {
        // The base class handles its own components first; the fields below are updated only while
        // the editor is expanded.
        super.setComponentState();
        
        final boolean isEnabled = isEnabled();
        
        if (isExpanded()) {
            // The end-date radio button alone decides which rows are shown: type row, pattern
            // editor and add-exception button in end-date mode, the time range editor otherwise.
            final boolean hasEndDate = mEndDateRadioButton.isSelected();
            
            mStartDateEditor.setEnabled(isEnabled);
            mSameDateRadioButton.setEnabled(isEnabled);
            mEndDateRadioButton.setEnabled(isEnabled);
            mEndDateEditor.setEnabled(isEnabled);
            
            mRecurrenceTypeComboBox.setEnabled(isEnabled);
            
            // The add-exception button is shown only in end-date mode, the mode in which
            // getValueFromUI attaches mExceptions.
            mAddExceptionButton.setVisible(hasEndDate);
            mRecurrencePanel.setVisible(hasEndDate);
            
            mTimeRangeEditorUI.getRootComponent().setVisible(!hasEndDate);
            mTimeRangeEditorUI.setEnabled(isEnabled);
            
            // Ensure only one pattern editor UI is displayed at the same time!
            for (final Map.Entry<RecurrenceType, AbstractPatternEditorUI> entry : mPatternEditorUIs.entrySet()) {
                final RecurrenceType recurrenceType = entry.getKey();
                final AbstractPatternEditorUI patternEditorUI = entry.getValue();
                final JComponent rootComponent = patternEditorUI.getRootComponent();
                
                // Example: in end-date mode with WEEKLY selected, only the weekly editor is
                // visible; in same-day mode none of the three is.
                final boolean visible = hasEndDate && (mRecurrenceTypeComboBox.getSelectedItem() == recurrenceType);
                rootComponent.setVisible(visible);
                
                if (visible) {
                    // Only the visible pattern editor has its enabled state updated; hidden ones
                    // keep the state they last had.
                    patternEditorUI.setEnabled(isEnabled);
                }
            }
        }
        
        // Exception editors are enabled or disabled whether or not this editor is expanded.
        for (final ExceptionEditorUI exceptionEditorUI : mExceptionEditorUIs) {
            exceptionEditorUI.setEnabled(isEnabled);
        }
    }
    
	/**
	 * @see AbstractScheduleEditorUI#handleStatePropertyChangeEvent(PropertyChangeEvent)
	 */
    public void handleStatePropertyChangeEvent(final PropertyChangeEvent pEvent)
    {
        // The state event is passed to the base class and then to each exception editor in list
        // order.
        super.handleStatePropertyChangeEvent(pEvent);
        
        for (final ExceptionEditorUI exceptionEditorUI : mExceptionEditorUIs) {
            exceptionEditorUI.handleStatePropertyChangeEvent(pEvent);
        }
    }
    
    // -------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------
    
    /**
     * Returns a list of <code>ExceptionEditorUI</code> instances used by this
     * <code>RecurrenceEditorUI</code> instance.
     * 
     * @return a list of <code>ExceptionEditorUI</code> instances
     */
    public List<ExceptionEditorUI> getExceptionEditorUIs()
    {
        // The returned list is a read-only view of mExceptionEditorUIs, so it reflects later
        // additions and removals.
        return Collections.unmodifiableList(mExceptionEditorUIs);
    }
    
    // -------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------
    
    private ExceptionEditorUI addExceptionEditor(final ExceptionalRecurrence pValue)
    {
        // The child callback delegates canEdit to this editor's callback, so exception editors
        // follow the same edit permission.
        final ExceptionEditorUI exceptionEditorUI = new ExceptionEditorUI(new Callback() {
            public boolean canEdit()
            {
                return mCallback.canEdit();
            }
        }, mResourceRecorder.createChild(), mUndoManager);
        // Sharing the listener makes the add-exception action of any child append a sibling
        // through this editor.
        exceptionEditorUI.mExceptionActionListener = mExceptionActionListener;
        // The value is set before any listener is attached, so this initial value does not reach
        // the value listener below.
        exceptionEditorUI.setValue(pValue);
        
        exceptionEditorUI.addPropertyChangeListener("value",
                                                    new PropertyChangeListener() {
                                                        public void propertyChange(final PropertyChangeEvent pEvent)
                                                        {
                                                            // The source is the child editor itself; its
                                                            // position in mExceptionEditorUIs locates its entry
                                                            // in mExceptions.
                                                            final ExceptionEditorUI eventEditorUI = (ExceptionEditorUI)pEvent.getSource();
                                                            final ExceptionalRecurrence exception = eventEditorUI.getValue();
                                                            final int index                       = mExceptionEditorUIs.indexOf(eventEditorUI); 
                                                            
                                                            // An editor no longer in the list, as after
                                                            // setValueToUI cleared it, is ignored and no rebuild
                                                            // happens.
                                                            if (index < 0) {
                                                                return;
                                                            }
                                                            
                                                            // Exception was removed
                                                            if (exception == null) {
                                                                // A null value means the child was removed: it is
                                                                // disposed and dropped from both lists at the same
                                                                // index, and its component leaves the panel.
                                                                eventEditorUI.dispose();
                                                                mExceptionEditorUIs.remove(index);
                                                                
                                                                // The first UI must always show its summary label!
                                                                if ((index == 0) && !mExceptionEditorUIs.isEmpty()) {
                                                                    // Example: removing the first of three editors makes
                                                                    // the former second editor the new first, so its
                                                                    // summary label is shown.
                                                                    mExceptionEditorUIs.get(0).getSummaryLabel().setVisible(true);
                                                                }
                                                                mExceptions.remove(index);
                                                                
                                                                mExceptionEditorPanel.remove(eventEditorUI.getRootComponent());
                                                                // revalidate makes the panel lay out its remaining
                                                                // children again.
                                                                mExceptionEditorPanel.revalidate();
                                                            }
                                                            
                                                            // Exception was added or changed
                                                            else {
                                                                if (index <= mExceptions.size()) {
                                                                    // An added or changed exception replaces the entry
                                                                    // stored at the editor's index.
                                                                    mExceptions.set(index, exception);
                                                                } else {
                                                                    mExceptions.add(exception);
                                                                }
                                                            }
                                                            
                                                            // Both the removal and the change path end by
                                                            // rebuilding the value so it picks up the updated
                                                            // mExceptions.
                                                            setValueFromUI();
                                                        }
                                                    });
        
        exceptionEditorUI.addPropertyChangeListener("state",
                                                    new PropertyChangeListener() {
                                                        public void propertyChange(final PropertyChangeEvent pEvent)
                                                        {
                                                            // Child state changes are re-fired from this editor
                                                            // so its own listeners see them.
                                                            firePropertyChange(pEvent);
                                                        }
                                                    });
        
        // Only the first exception UI should display a summary label.
        exceptionEditorUI.getSummaryLabel().setVisible(mExceptionEditorUIs.isEmpty());
        
        // Both lists are appended together, so the new editor's index in mExceptionEditorUIs is
        // its value's index in mExceptions.
        mExceptionEditorUIs.add(exceptionEditorUI);
        mExceptions.add(pValue);

        // The root component joins the vertical panel at the end, matching the list order.
        mExceptionEditorPanel.add(exceptionEditorUI.getRootComponent());
        mExceptionEditorPanel.revalidate();
        
        // Returned so the caller can set the new editor's state after it is registered.
        return exceptionEditorUI;
    }
    
    /**
     * Carries the time range of the current value over to the time range
     * editor, or to the pattern editor of the newly selected recurrence type.
     */
    private void syncTime()
    {
        // Without a value the old state counts as NONE, which in same-day mode ends the method
        // early.
        Recurrence oldValue = getValue();
        if (oldValue == null) {
            oldValue = new Recurrence(RecurrenceType.NONE);
        }
            
        final RecurrenceType oldRecurrenceType = oldValue.getRecurrenceType();
        final TimeRange oldTimeRange;            
        // WEEKLY values keep times per pattern, so the default range stands in for the old time
        // range.
        if (oldRecurrenceType == RecurrenceType.WEEKLY) {
            oldTimeRange = TimeRange.DEFAULT_TIME_RANGE;
        } else {
            oldTimeRange = new TimeRange(oldValue.getStartTime(), oldValue.getEndTime());
        }
        
        // Same-day mode copies the old times into the time range editor unless the old value was
        // already NONE and the editor holds them; example: old DAILY 08:00 to 10:00 sets the time
        // range editor to 08:00 to 10:00.
        if (mSameDateRadioButton.isSelected()) {
            if (oldRecurrenceType == RecurrenceType.NONE) {
                return;
            }
            
            // Update the current day's time range.
            mTimeRangeEditorUI.setValue(new TimeRange(oldTimeRange.getStartTime(), oldTimeRange.getEndTime()));
        }
        
        else {
            final RecurrenceType newRecurrenceType = (RecurrenceType)mRecurrenceTypeComboBox.getSelectedItem();
            // A WEEKLY target keeps its own per-pattern times, and an unchanged type has nothing
            // to carry over.
            if ((newRecurrenceType == RecurrenceType.WEEKLY) || (newRecurrenceType == oldRecurrenceType)) {
                return;
            }
            
            // Update the new time range, which should have metadata from the old
            // recurrence type.
            final AbstractPatternEditorUI newPatternEditorUI = mPatternEditorUIs.get(newRecurrenceType);
            // WEEKLY was excluded above, so with the offered types this lookup reaches the DAILY
            // or MONTHLY_DATE editor, both registered in initComponents.
            Recurrence newValue = newPatternEditorUI.getValue();
            if (newValue == null) {
                newValue = new Recurrence(newRecurrenceType);
            } else {
                // Only the times are overwritten on a new instance built from the editor's value,
                // so the other pattern fields survive; example: monthly day 15 at 10:00 to 11:00
                // with old daily 08:00 to 09:00 becomes day 15 at 08:00 to 09:00.
                newValue = new Recurrence(newValue);
            }
            
            newValue.setStartTime(oldTimeRange.getStartTime());
            newValue.setEndTime(oldTimeRange.getEndTime());
            newPatternEditorUI.setValue(newValue);
        }
    }

    // -------------------------------------------------------------
    // Inner classes
    // -------------------------------------------------------------
    
    /**
     * Custom cell renderer which translates recurrence type values into
     * human-readable text.
     */
    private class RecurrenceTypeCellRenderer extends DefaultListCellRenderer
    {
        /**
         * The model holds RecurrenceType constants; this renderer swaps in localized text only for
         * painting.
         */
        public Component getListCellRendererComponent(final JList pList,
                                                      final Object pValue,
                                                      final int pIndex,
                                                      final boolean pSelected,
                                                      final boolean pHasFocus)
        {
            final RecurrenceType recurrenceType = (RecurrenceType)pValue;
            // The key ends in the lowercase enum name, as recurrenceType.monthly_date for
            // MONTHLY_DATE.
            final String label = mResourceMap.getString("com.drasatia.studio.core.editors.schedule.RecurrenceEditorUI.recurrenceType." + recurrenceType.name().toLowerCase());
            // The default renderer receives the text instead of the enum, so the label shows the
            // translated name.
            return super.getListCellRendererComponent(pList, label, pIndex, pSelected, pHasFocus);
        }
    }
}
