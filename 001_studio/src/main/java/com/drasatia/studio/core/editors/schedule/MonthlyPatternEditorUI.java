/*
 * Edits a monthly Recurrence in Swing, either as a fixed day of the month (1 to 31) or as an nth
 * weekday of the month (week 1 to 5 plus a WeekDay), together with a start and end time taken from
 * a nested TimeRangeEditorUI. The init hooks depend on one another: initComponents installs the
 * models built in initModels, and initListeners and initLayout use the components that
 * initComponents creates. Every radio, combo or time-range change calls the inherited
 * setValueFromUI. updateValueFromUI reads the widgets into a recurrence, and setValueToUI pushes a
 * recurrence back into them. Inner renderers label each combo entry through a resource-key lookup.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceAttribute;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.WeekDay;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

import org.joda.time.LocalTime;

public final
class MonthlyPatternEditorUI
    extends AbstractPatternEditorUI
{

    public MonthlyPatternEditorUI( final ResourceRecorder pResourceRecorder )
    {
        super( pResourceRecorder );
        SwingHelper.initialize( this );
    }

    @Override
    public void initModels()
    {
        super.initModels();
        // Day choices are the Integers 1 through 31 in ascending order, so index 0 is day 1.
        mDayOfMonthComboBoxModel = new ArrayListComboBoxModel<Integer>();
        for ( int i = 1; i <= 31; i++ ) {
            mDayOfMonthComboBoxModel.add( i );
        }
        // Week-of-month choices are 1 through 5, so index 0 is the first week.
        mWeekOfMonthComboBoxModel = new ArrayListComboBoxModel<Integer>();
        for ( int i = 1; i <= 5; i++ ) {
            mWeekOfMonthComboBoxModel.add( i );
        }
        // EnumSet.range includes both ends and follows enum declaration order, so MONDAY is index
        // 0. The null branch of setValueToUI depends on this when it selects index 0.
        mWeekDayComboBoxModel =
            new ArrayListComboBoxModel<WeekDay>(
                EnumSet.range( WeekDay.MONDAY,
                               WeekDay.SUNDAY ) );
    }

    @Override
    public
    void initComponents()
    {
        final ComponentFactory componentFactory =
            ComponentFactory.getInstance();
        mRootPanel = new JPanel();
        mRootPanel.setOpaque( false );
        // Labels are built here, after initModels, because mResourceMap is read from the
        // superclass and the models must already exist when the combo boxes take them below.
        mRepeatOnLabel =
            new JLabel( mResourceMap.getString(
 "com.drasatia.studio.core.editors.schedule.MonthlyPatternEditorUI.repeat.text",
                new Object[0] ) );
        mRepeatOnLabel.setFont( mRepeatOnLabel.getFont().deriveFont( Font.BOLD ) );
        mDayOfTheMonthLabel =
            new JLabel( mResourceMap.getString(
 "com.drasatia.studio.core.editors.schedule.MonthlyPatternEditorUI.dayOfMonth.text",
                new Object[0] ) );
        // Both radio buttons use the same "every" text. What tells them apart is the row they sit
        // in and the combos beside them in initLayout.
        mDayOfMonthRadioButton =
            componentFactory.createRadioButton( mResourceMap.getString(
                "com.drasatia.studio.core.editors.schedule.MonthlyPatternEditorUI.every.text",
                new Object[0] ) );
        mDayOfMonthRadioButton.setOpaque( false );
        mWeekOfDayRadioButton =
            componentFactory.createRadioButton( mResourceMap.getString(
                "com.drasatia.studio.core.editors.schedule.MonthlyPatternEditorUI.every.text",
                new Object[0] ) );
        mWeekOfDayRadioButton.setOpaque( false );
        mDayOfMonthComboBox = componentFactory.createComboBox();
        mDayOfMonthComboBox.setModel( mDayOfMonthComboBoxModel );
        mDayOfMonthComboBox.setRenderer( new DayOfMonthCellRenderer() );
        mWeekOfMonthComboBox = componentFactory.createComboBox();
        mWeekOfMonthComboBox.setModel( mWeekOfMonthComboBoxModel );
        mWeekOfMonthComboBox.setRenderer(
            new WeekOfMonthCellRenderer() );
        mWeekdayComboBox = componentFactory.createComboBox();
        mWeekdayComboBox.setModel( mWeekDayComboBoxModel );
        mWeekdayComboBox.setRenderer( new WeekDayCellRenderer() );
        // The nested time editor gets a child recorder and is then registered with this editor's
        // own recorder.
        mTimeRangeEditorUI =
            new TimeRangeEditorUI( mResourceRecorder.createChild() );
        mResourceRecorder.add( mTimeRangeEditorUI );

    }

    @Override
    public
    void initListeners()
    {
        super.initListeners();
        // Radio actions fire only on user clicks. Calls to setSelected elsewhere in this class
        // raise no action event, so they do not recompute the value.
        mDayOfMonthRadioButton.addActionListener(
            new ActionListener() {
                
                public
                void actionPerformed( final ActionEvent pEvent )
                {
                    setValueFromUI();
                }
            }
        );
        mWeekOfDayRadioButton.addActionListener(
            new ActionListener() {
                
                public
                void actionPerformed( final ActionEvent pEvent )
                {
                    setValueFromUI();
                }
            }
        );
        // One listener is shared by all three combos, because any combo change must rebuild the
        // whole recurrence from the current widget state.
        final ActionListener actionListener = new ActionListener() {

            public
            void actionPerformed( final ActionEvent pEvent )
            {
                setValueFromUI();
            }
        };
        mDayOfMonthComboBox.addActionListener( actionListener );
        mWeekdayComboBox.addActionListener( actionListener );
        mWeekOfMonthComboBox.addActionListener( actionListener );
        // Listens only to the "value" property, so a new start or end time in the nested editor
        // flows into this recurrence.
        mTimeRangeEditorUI.addPropertyChangeListener(
            "value",
            new PropertyChangeListener() {
                
                public
                void propertyChange( final PropertyChangeEvent pEvent )
                {
                    setValueFromUI();
                }
            }
        );
        // Focusing a combo selects the radio button for its row. A weekday or week combo moves
        // selection to the weekday mode, and the day combo moves it to the date mode. Since
        // setSelected fires no action event, the mode switch reaches the value only on the next
        // combo, radio or time change.
        mDayOfMonthComboBox.addFocusListener(
            new FocusAdapter() {

                @Override
                public
                void focusGained( final FocusEvent pEvent )
                {
                    mDayOfMonthRadioButton.setSelected( true );
                }
            }
        );
        mWeekdayComboBox.addFocusListener(
            new FocusAdapter() {

                @Override
                public
                void focusGained( final FocusEvent pEvent )
                {
                    mWeekOfDayRadioButton.setSelected( true );
                }
            }
        );
        mWeekOfMonthComboBox.addFocusListener(
            new FocusAdapter() {

                @Override
                public
                void focusGained( final FocusEvent pEvent )
                {
                    mWeekOfDayRadioButton.setSelected( true );
                }
            }
        );
    }

    @Override
    public
    void initLayout()
    {
        super.initLayout();
        final CellConstraints cellConstraints = new CellConstraints();
        // Column 2 is a right-aligned 55dlu label column, 4 holds the radio buttons, 6 the
        // fill-width combos, and 8 the trailing label or weekday combo, which grows. Rows 2 and 4
        // carry the two modes, row 5 is a 3dlu gap, and row 6 holds the time editor.
        mRootPanel.setLayout(
            new FormLayout( "3dlu, " + "r:55dlu:, " + "3dlu, "
                            + "l:p, " + "3dlu, " + "f:p, "
                            + "3dlu, " + "l:p:g",
                "3dlu, " + "p, " + "3dlu, " + "p, "
                    + "3dlu, " + "p" ) );
        mRootPanel.add( mRepeatOnLabel, cellConstraints.xy( 2, 2 ) );
        // Grouping makes the two modes mutually exclusive, which the if/else in updateValueFromUI
        // and setValueToUI relies on.
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add( mDayOfMonthRadioButton );
        buttonGroup.add( mWeekOfDayRadioButton );
        mRootPanel.add( mDayOfMonthRadioButton,
            cellConstraints.xy( 4, 2 ) );
        mRootPanel.add( mWeekOfDayRadioButton,
            cellConstraints.xy( 4, 4 ) );
        mRootPanel.add( mDayOfMonthComboBox, cellConstraints.xy( 6, 2 ) );
        mRootPanel.add( mWeekOfMonthComboBox, cellConstraints.xy( 6, 4 ) );
        mRootPanel.add( mDayOfTheMonthLabel, cellConstraints.xy( 8, 2 ) );
        mRootPanel.add( mWeekdayComboBox, cellConstraints.xy( 8, 4 ) );
        // The separator spans all 8 columns of the thin gap row 5, dividing the pattern choice
        // from the time range.
        mRootPanel.add( new JSeparator(), cellConstraints.xyw( 1, 5, 8 ) );
        mRootPanel.add( mTimeRangeEditorUI.getRootComponent(),
            cellConstraints.xyw( 1, 6, 8 ) );
    }

    @Override
    public
    void initState()
    {
        super.initState();
        // Selecting items directly on the models gives each combo a defined choice before setValue
        // runs.
        mDayOfMonthComboBoxModel.setSelectedItem( 1 );
        mWeekOfMonthComboBoxModel.setSelectedItem( 1 );
        mWeekDayComboBoxModel.setSelectedItem( WeekDay.MONDAY );
        // The starting value is "every month on day 1" with TimeRange.DEFAULT_TIME_RANGE. It
        // matches the day-of-month radio default, so widgets and value agree from the start.
        final Recurrence recurrence =
            new Recurrence( RecurrenceType.MONTHLY_DATE );
        recurrence.setAttributeValue(
            RecurrenceAttribute.DATE_OF_MONTH, 1 );
        recurrence.setStartTime( TimeRange.DEFAULT_TIME_RANGE.getStartTime() );
        recurrence.setEndTime( TimeRange.DEFAULT_TIME_RANGE.getEndTime() );
        setValue( recurrence );

    }

    @Override
    public
    JComponent getRootComponent()
    {
        return mRootPanel;
    }

    @Override
    protected
    Recurrence createRecurrence()
    {
        // Supplies a fresh recurrence of the by-date kind.
        return new Recurrence( RecurrenceType.MONTHLY_DATE );
    }

    @Override
    protected
    Recurrence updateValueFromUI( final Recurrence pRecurrence )
    {
        // The incoming recurrence is updated in place unless the selected mode needs a different
        // type. In that case a new Recurrence replaces it, so attributes of the other mode are not
        // carried over. For example, switching from MONTHLY_DATE to the weekday mode drops
        // DATE_OF_MONTH.
        Recurrence recurrence = pRecurrence;
        if ( mDayOfMonthRadioButton.isSelected() ) {
            if ( recurrence.getRecurrenceType() != RecurrenceType.MONTHLY_DATE ) {
                recurrence = new Recurrence( RecurrenceType.MONTHLY_DATE );
            }
            final Integer dayOfMonth =
                (Integer) mDayOfMonthComboBox.getSelectedItem();
            recurrence.setAttributeValue(
                RecurrenceAttribute.DATE_OF_MONTH, dayOfMonth );
        }
        else if ( mWeekOfDayRadioButton.isSelected() ) {
            // In weekday mode, week 2 and WeekDay.TUESDAY give a MONTHLY_WEEK_DAY recurrence with
            // WEEK_OF_MONTH=2 and WEEK_DAY=TUESDAY.
            if ( recurrence.getRecurrenceType() != RecurrenceType.MONTHLY_WEEK_DAY ) {
                recurrence =
                    new Recurrence( RecurrenceType.MONTHLY_WEEK_DAY );
            }
            final Integer weekOfMonth =
                (Integer) mWeekOfMonthComboBox.getSelectedItem();
            final WeekDay weekDay =
                (WeekDay) mWeekdayComboBox.getSelectedItem();
            recurrence.setAttributeValue(
                RecurrenceAttribute.WEEK_OF_MONTH, weekOfMonth );
            recurrence.setAttributeValue(
                RecurrenceAttribute.WEEK_DAY, weekDay );
        }
        // Start and end times are copied on every path, including when neither radio is selected,
        // in which case only the times change.
        final TimeRange timeRange = mTimeRangeEditorUI.getValue();
        recurrence.setStartTime( timeRange.getStartTime() );
        recurrence.setEndTime( timeRange.getEndTime() );
        return recurrence;
    }

    @Override
    protected
    void setValueToUI( final Recurrence pRecurrence )
    {
        // A null recurrence resets every widget to index 0, which is day 1, week 1 and MONDAY,
        // selects date mode and clears the time editor.
        if ( pRecurrence == null ) {
            mDayOfMonthRadioButton.setSelected( true );
            mDayOfMonthComboBox.setSelectedIndex( 0 );
            mWeekOfMonthComboBox.setSelectedIndex( 0 );
            mWeekdayComboBox.setSelectedIndex( 0 );
            mTimeRangeEditorUI.setValue( null );
            return;
        }
        final RecurrenceType recurrenceType =
            pRecurrence.getRecurrenceType();
        final LocalTime startDate = pRecurrence.getStartTime();
        final LocalTime endDate = pRecurrence.getEndTime();
        // The time range is applied before the type check, so it is shown even for a recurrence
        // type this editor does not handle. For such a type the radio and combo widgets keep their
        // previous state.
        mTimeRangeEditorUI.setValue( new TimeRange( startDate, endDate ) );
        if ( recurrenceType == RecurrenceType.MONTHLY_DATE ) {
            mDayOfMonthRadioButton.setSelected( true );
            Integer dateOfMonth =
                (Integer) pRecurrence
                    .getAttributeValue( RecurrenceAttribute.DATE_OF_MONTH );
            // A missing DATE_OF_MONTH falls back to 1, so the day combo never gets a null
            // selection.
            if ( dateOfMonth == null ) dateOfMonth = 1;
            mDayOfMonthComboBoxModel.setSelectedItem( dateOfMonth );
        }
        else if ( recurrenceType == RecurrenceType.MONTHLY_WEEK_DAY ) {
            mWeekOfDayRadioButton.setSelected( true );
            Integer weekOfMonth =
                (Integer) pRecurrence
                    .getAttributeValue( RecurrenceAttribute.WEEK_OF_MONTH );
            // Missing week or weekday attributes fall back to week 1 and MONDAY, the same defaults
            // that initState uses.
            if ( weekOfMonth == null ) weekOfMonth = 1;
            WeekDay weekDay =
                (WeekDay) pRecurrence
                    .getAttributeValue( RecurrenceAttribute.WEEK_DAY );
            if ( weekDay == null ) weekDay = WeekDay.MONDAY;
            // Selection goes through the models rather than the combo boxes, matching how
            // initState sets defaults.
            mWeekOfMonthComboBoxModel.setSelectedItem( weekOfMonth );
            mWeekDayComboBoxModel.setSelectedItem( weekDay );
        }
    }

    @Override
    protected
    void setComponentState()
    {
        // The one enabled flag is applied to the time editor, both radio buttons and all three
        // combos. The two labels are left as they are.
        final boolean enabled = isEnabled();
        mTimeRangeEditorUI.setEnabled( enabled );
        mDayOfMonthRadioButton.setEnabled( enabled );
        mDayOfMonthComboBox.setEnabled( enabled );
        mWeekdayComboBox.setEnabled( enabled );
        mWeekOfMonthComboBox.setEnabled( enabled );
        mWeekOfDayRadioButton.setEnabled( enabled );
    }

    /**
     * Base renderer that replaces each raw value with a localized string before the default list
     * renderer draws it. Selection and focus painting come from DefaultListCellRenderer.
     */
    private
    abstract class AbstractMonthlyCellRenderer
        extends DefaultListCellRenderer
    {

        @Override
        public
        Component getListCellRendererComponent( final JList pList,
                                                final Object pValue,
                                                final int pIndex,
                                                final boolean pSelected,
                                                final boolean pHasFocus )
        {
            // The subclass maps the value to a resource key, and the looked-up text is what the
            // cell displays in place of the Integer or WeekDay.
            final String label =
                mResourceMap.getString( getResourceKey( pValue ),
                    new Object[0] );
            return super.getListCellRendererComponent( pList, label,
                pIndex, pSelected, pHasFocus );
        }

        protected abstract String getResourceKey( Object pValue );

    }

    private
    class WeekDayCellRenderer
        extends AbstractMonthlyCellRenderer
    {

        @Override
        protected
        String getResourceKey( final Object pValue )
        {
            // Builds the key from the lower-cased enum name, so WeekDay.MONDAY maps to a key
            // ending in ".WeekDay.monday".
            final WeekDay value = (WeekDay) pValue;
            return "com.drasatia.studio.core.editors.schedule.common.WeekDay."
                + value.name().toLowerCase();
        }
    }

    private
    class DayOfMonthCellRenderer
        extends AbstractMonthlyCellRenderer
    {

        @Override
        protected
        String getResourceKey( final Object pValue )
        {
            // Appends the day number as-is, so 15 maps to a key ending in ".dayOfMonth.15".
            final Integer value = (Integer) pValue;
            return "com.drasatia.studio.core.editors.schedule.common.dayOfMonth."
                + value;
        }
    }

    private
    class WeekOfMonthCellRenderer
        extends AbstractMonthlyCellRenderer
    {

        @Override
        protected
        String getResourceKey( final Object pValue )
        {
            // Appends the week number, so 3 maps to a key ending in ".weekOfMonth.3".
            final Integer value = (Integer) pValue;
            return "com.drasatia.studio.core.editors.schedule.common.weekOfMonth."
                + value;
        }
    }

    /**
     * Static text shown after the day combo in the date-mode row.
     */
    private JLabel mDayOfTheMonthLabel;

    /**
     * Weekday choice for the nth-weekday mode, backed by mWeekDayComboBoxModel.
     */
    private JComboBox mWeekdayComboBox;

    private JComboBox mWeekOfMonthComboBox;

    private JComboBox mDayOfMonthComboBox;

    /**
     * Selects the nth-weekday mode. It shares a ButtonGroup with mDayOfMonthRadioButton.
     */
    private JRadioButton mWeekOfDayRadioButton;

    private JRadioButton mDayOfMonthRadioButton;

    private JLabel mRepeatOnLabel;

    /**
     * Shared between the day combo and the direct selections in initState and setValueToUI.
     */
    private ArrayListComboBoxModel<Integer> mDayOfMonthComboBoxModel;

    private ArrayListComboBoxModel<Integer> mWeekOfMonthComboBoxModel;

    private ArrayListComboBoxModel<WeekDay> mWeekDayComboBoxModel;

    private JPanel mRootPanel;

    /**
     * Nested editor that owns the start and end times. Its "value" changes feed this editor's
     * value.
     */
    private TimeRangeEditorUI mTimeRangeEditorUI;

}
