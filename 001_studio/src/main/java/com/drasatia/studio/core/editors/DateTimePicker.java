/*
 * Edits one Calendar value through up to three child controls: a date picker, a time spinner and a
 * time zone label, chosen by the Config values passed to the constructor. The Calendar in
 * mCalendar is the single model. User edits flow from the date editor into updateDatePart and from
 * the spinner into updateTimePart; each changes only its own fields of the model and fires a
 * "value" property change. setValue and initState push the model back out to the controls through
 * syncFromModel. The UIInitSequence steps must run with initModels before initComponents, and both
 * before initListeners, initLayout and initState, because each later step reads fields the earlier
 * ones create.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.twelvemonkeys.image.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.InternationalFormatter;

import org.jdesktop.swingx.JXDatePicker;

public class DateTimePicker extends JComponent implements UIInitSequence
{
    /**
     * Display options; the constructor rejects TIME_12HR together with TIME_24HR, and
     * TIMEZONE_LBL_SHORT together with TIMEZONE_LBL_LONG.
     */
    public enum Config
    {
        DATE,
        TIME_12HR,
        TIME_24HR,
        TIMEZONE_LBL_SHORT,
        TIMEZONE_LBL_LONG,
    }
    
    /**
     * The model: every getter, setter and listener reads or writes this Calendar, and its zone is
     * the default zone chosen in initModels, into which setValue converts incoming values.
     */
    private Calendar mCalendar;
    /**
     * Carries the hour and minute shown in the spinner on a fixed day, February 1, 1970 (Calendar
     * months count from zero), so updateTimePart can tell from the day of month whether the
     * spinner rolled past midnight.
     */
    private Calendar mTimeCalendar;
    
    /* Components */
    private JXDatePicker mDatePicker;
    private JSpinner mTimeSpinner;
    private JLabel mTimeZoneLabel;
    
    // Configuration state of the component instance
    private final boolean mDateDependantOnTime;
    private final boolean mDateComponentEnabled;
    private final boolean mTimeComponentEnabled;
    private final boolean mTimezoneLabelEnabled;
    /**
     * Built from the constructor arguments without duplicates, and read again later to choose the
     * label style and the time pattern.
     */
    private Set<Config> mConfigs;
    
    /**
     * <p>
     * Creates a new instance of this component with the default config of
     * displaying both the date and time part with the 12-hour time format, also
     * displaying the timezone specificity of the state.
     * </p>
     * 
     * <p>
     * {@link DateTimePicker#DateTimePicker(boolean, Config...)}
     * </p>
     */
    public DateTimePicker()
    {
        this(false);
    }
    
    /**
     * <p>
     * Creates a new instance of this component with the given date-time sync option and the default config of
     * displaying both the date and time part with the 12-hour time format, also
     * displaying the timezone specificity of the state.
     * </p>
     * 
     * <p>
     * {@link DateTimePicker#DateTimePicker(boolean, Config...)}
     * </p>
     */
    public DateTimePicker(boolean pDateDependantOnTime)
    {
        this(pDateDependantOnTime, Config.DATE, Config.TIME_12HR, Config.TIMEZONE_LBL_LONG);
    }
    
    /**
     * Creates a new instance of this component with the given configurations ({@link Config}):
     * <ul>
     * <li>{@link Config#DATE} : Display the date part.</li>
     * <li>{@link Config#TIME_12HR} : Display the time part in 12-hour format (A/PM format)</li>
     * <li>{@link Config#TIME_24HR} : Display the time part in 24-hour format</li>
     * <li>{@link Config#TIMEZONE_LBL_SHORT} : Display a short form label of the timezone, 
     * which the current state is specific to (appears towards the right edge).</li>
     * <li>{@link Config#TIMEZONE_LBL_LONG} : Similar to the above, with a longer version of the timezone label.</li>
     * </ul>
     * 
     * @param pDateDependantOnTime
     *            : Whether the date selection (next and previous dates) is
     *            determined by the time (part) of this components state.
     * @param pConfigurations
     *            : Either 1, 2 or 3 configurations(cumulative) can be passed, more cause an
     *            {@link IllegalArgumentException}.
     */
    public DateTimePicker(boolean pDateDependantOnTime, Config ...pConfigurations)
    {
        // The count check runs on the raw array, so repeated entries still count toward the limit
        // of three; for example, DATE passed four times is rejected even though the set would hold
        // one entry.
        if (pConfigurations == null || pConfigurations.length <= 0)
        {
            throw new IllegalArgumentException("At least one configuration should be passed!");
        }
        
        if (pConfigurations.length > 3)
        {
            throw new IllegalArgumentException("No more than 3 configurations can be passed!");
        }
        
        // EnumSet.copyOf needs a non-empty collection, which the checks above guarantee.
        mConfigs = EnumSet.copyOf(Arrays.asList(pConfigurations));
        
        if (mConfigs.contains(Config.TIME_12HR) && mConfigs.contains(Config.TIME_24HR))
        {
            throw new IllegalArgumentException("Ambiguous time component configuration!");
        }
        else if (mConfigs.contains(Config.TIMEZONE_LBL_LONG) && mConfigs.contains(Config.TIMEZONE_LBL_SHORT))
        {
            throw new IllegalArgumentException("Ambiguous timezone label component configuration!");
        }
        
        // Evaluate component configuration options
        this.mDateComponentEnabled = mConfigs.contains(Config.DATE);
        
        // Without a time part there is no spinner that can roll over midnight, so the
        // date-follows-time option is forced off whatever was passed.
        if (mConfigs.contains(Config.TIME_12HR) || mConfigs.contains(Config.TIME_24HR))
        {
            this.mTimeComponentEnabled = true;
            this.mDateDependantOnTime = pDateDependantOnTime;
        }
        else 
        {
            this.mTimeComponentEnabled = false;
            this.mDateDependantOnTime = false;
        }
        
        this.mTimezoneLabelEnabled = (mConfigs.contains(Config.TIMEZONE_LBL_LONG) || mConfigs.contains(Config.TIMEZONE_LBL_SHORT));
        
        // Init this components child components
        updateUI();
        // Child controls are built only here, after every final configuration field is set,
        // because the init steps branch on those flags.
        SwingHelper.initialize(this);
    }
    
    @Override
    public void updateUI()
    {
        // These writes go to the global UIManager defaults, so the colors and arrow icons apply to
        // every component created afterwards under this look and feel, not only to this picker.
        UIManager.put("JXMonthView.selectedBackground", UIManager.getColor("List.selectionBackground"));
        if (UIManager.getLookAndFeel().getID().contains("Aqua"))
        {
            UIManager.put("FormattedTextField.selectionBackground", UIManager.getColor("TextField.selectionBackground"));
            UIManager.put("FormattedTextField.selectionForeground", UIManager.getColor("TextField.selectionForeground"));

            // Under Aqua the month-down icon is a flipped copy of the right-arrow image, so one
            // resource serves both directions.
            ImageIcon rightArrow = new ImageIcon(getClass().getResource("/arrow-right.png"));
            UIManager.put("JXMonthView.monthDownFileName", new ImageIcon(ImageUtil.createFlipped(rightArrow.getImage(), -1)));
            UIManager.put("JXMonthView.monthUpFileName", rightArrow);
        }
    }
    
    public Calendar getValue()
    {
        // Returns a copy, so callers cannot change the model except through setValue.
        return (Calendar) mCalendar.clone();
    }
    
    public void setValue(Calendar pValue)
    {
        /* Ensure mCalendar state does not change ever */
        Calendar newValue = pValue == null ? Calendar.getInstance() : (Calendar) pValue.clone();

        // Adjust timezone (remove offset) of the new state if passed value is in another timezone
        TimeZone newTZ = newValue.getTimeZone();
        TimeZone localTZ = mCalendar.getTimeZone();

        // When the zones differ, the instant is shifted by the offset difference so the wall-clock
        // fields stay the same: 10:00 at UTC+2 is 08:00 UTC, adding 2h minus 0h gives 10:00 UTC,
        // which reads 10:00 once the calendar is switched to a UTC+0 local zone.
        if (!newTZ.hasSameRules(localTZ))
        {
            newValue.add(Calendar.MILLISECOND, newTZ.getOffset(newValue.getTimeInMillis())
                    - localTZ.getOffset(newValue.getTimeInMillis()));

            newValue.setTimeZone(localTZ);
        }

        // Holds the previous model for the event; this local name shadows the field.
        Calendar mCalendar = this.mCalendar;
        this.mCalendar = newValue;
        firePropertyChange("value", mCalendar, newValue);

        // The event has already fired by the time the child controls are brought up to date here.
        syncFromModel();
    }
    
    private void updateTimePart(Date pTime)
    {
        // The old value is cloned first because mCalendar is changed in place below.
        final Calendar oldValue = (Calendar) mCalendar.clone();
        Calendar newTime = (Calendar) mCalendar.clone();
        newTime.setTime(pTime);
        
        if (mDateDependantOnTime)
        {
            int dayOfMonth = newTime.get(Calendar.DAY_OF_MONTH);
            
            // The spinner's date starts on the first of the month. Day 2 means the user spun
            // forward past midnight, so the model moves one day ahead. Day 31 means the spinner
            // went back past midnight into January 31, so the model moves one day back. Day 1
            // means no crossing, and the date picker is left alone.
            if (dayOfMonth == 2)
            {
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            else if (dayOfMonth == 31)
            {
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            
            if (dayOfMonth != 1 && mDateComponentEnabled)
            {
                mDatePicker.setDate(mCalendar.getTime());
            }
        }
        
        // Only hour and minute are copied; the model's seconds and milliseconds stay as they were.
        mCalendar.set(Calendar.HOUR_OF_DAY, newTime.get(Calendar.HOUR_OF_DAY));
        mCalendar.set(Calendar.MINUTE, newTime.get(Calendar.MINUTE));
        
        // syncFromModel puts the spinner back on February 1 with the new hour, so the next
        // midnight crossing is again detected from the day of month; any change this fires comes
        // back with day 1 and only rewrites the same hour and minute.
        syncFromModel();
        syncTimeZoneFromModel();
        firePropertyChange("value", oldValue, mCalendar);
    }
    
    private void updateDatePart(Date pDate)
    {
        final Calendar oldValue = (Calendar) mCalendar.clone();
        Calendar newTime = (Calendar) mCalendar.clone();
        newTime.setTime(pDate);

        // Copies only year, month and day from the editor's date onto the model, keeping its hour
        // and minute.
        mCalendar.set(newTime.get(Calendar.YEAR), newTime.get(Calendar.MONTH), newTime.get(Calendar.DATE));
        // The label is refreshed because a new date can move the value into or out of daylight
        // saving time, which changes the zone name.
        syncTimeZoneFromModel();
        firePropertyChange("value", oldValue, mCalendar);
    }
    
    /**
     * Copies the model into each enabled control; the spinner receives only hour and minute,
     * placed on mTimeCalendar's fixed day, never the model's own date.
     */
    private void syncFromModel()
    {
        syncTimeZoneFromModel();
        
        if (mDateComponentEnabled)
        {
            mDatePicker.setDate(mCalendar.getTime());
        }
        
        if (mTimeComponentEnabled)
        {
            mTimeCalendar.set(Calendar.HOUR_OF_DAY, mCalendar.get(Calendar.HOUR_OF_DAY));
            mTimeCalendar.set(Calendar.MINUTE, mCalendar.get(Calendar.MINUTE));
            mTimeSpinner.setValue(mTimeCalendar.getTime());
        }
    }
    
    private void syncTimeZoneFromModel()
    {
        if (mTimezoneLabelEnabled)
        {
            int style;

            if (mConfigs.contains(Config.TIMEZONE_LBL_SHORT))
            {
                style = TimeZone.SHORT;
            }
            else
            {
                style = TimeZone.LONG;
            }

            TimeZone timeZone = mCalendar.getTimeZone();
            // The name shown depends on whether the model's instant falls in daylight saving time,
            // so the label switches between the zone's standard and daylight names as the value
            // changes.
            boolean dayLight = timeZone.inDaylightTime(mCalendar.getTime());

            mTimeZoneLabel.setText(String.valueOf(timeZone.getDisplayName(dayLight, style)));
        }
    }
    
    // ---- InitSequence implementation ----
    @Override
    public void initModels()
    {
        // The model takes the default zone and locale at the time of creation; setValue later
        // converts values from other zones into this one.
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();

        mCalendar = Calendar.getInstance(timeZone, locale);
        
        if (mTimeComponentEnabled)
        {
            // Only the date fields are fixed here; the hour and minute are written in
            // syncFromModel, and the seconds stay as they were when the calendar was created.
            mTimeCalendar = Calendar.getInstance();
            mTimeCalendar.set(Calendar.DATE, 1);
            mTimeCalendar.set(Calendar.MONTH, 1);
            mTimeCalendar.set(Calendar.YEAR, 1970);
        }
    }

    @Override
    public void initCommands() {}

    @Override
    public void initComponents()
    {
        // Reads mCalendar, so initModels must already have run.
        Locale locale = Locale.getDefault();
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);

        if (mTimezoneLabelEnabled)
        {
            mTimeZoneLabel = new JLabel();
        }

        if (mDateComponentEnabled)
        {
            // Create and configure date picker component
            mDatePicker = new JXDatePicker();
            mDatePicker.setTimeZone(mCalendar.getTimeZone());

            // A short date format in the default locale. Because the formatter below commits on
            // each valid edit and refuses invalid text, each valid keystroke changes the editor's
            // "value", which initListeners turns into an updateDatePart call.
            JFormattedTextField dateEditor = new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT, locale));
            dateEditor.setValue(mDatePicker.getDate());
            dateEditor.setColumns(6);
            dateEditor.setHorizontalAlignment(SwingConstants.RIGHT);

            InternationalFormatter formatter = (InternationalFormatter) dateEditor.getFormatter();
            formatter.setCommitsOnValidEdit(true);
            formatter.setAllowsInvalid(false);
            formatter.setOverwriteMode(true);

            mDatePicker.setEditor(dateEditor);

            mDatePicker.getMonthView().setShowingLeadingDays(true);
            mDatePicker.getMonthView().setShowingTrailingDays(true);
            mDatePicker.getMonthView().setFirstDayOfWeek(mCalendar.getFirstDayOfWeek());
            // Weekday headers are single capital letters taken from the locale's short weekday
            // names.
            mDatePicker.getMonthView().setDaysOfTheWeek(getShorterWeekDays(symbols));
            mDatePicker.getMonthView().putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
            mDatePicker.setLinkDay(mCalendar.getTime(), "{0,date,medium}");
        }

        if (mTimeComponentEnabled)
        {
            // Create and configure time picker component
            mTimeSpinner = new JSpinner(new SpinnerDateModel());
            JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(mTimeSpinner, getTimeFormatPattern(mConfigs));
            timeEditor.getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
            // The format uses the model's zone, so the hour displayed matches what syncFromModel
            // writes, and lenient parsing lets out-of-range fields roll over.
            timeEditor.getFormat().setTimeZone(mCalendar.getTimeZone());
            timeEditor.getFormat().setLenient(true);
            timeEditor.getFormat().setDateFormatSymbols(symbols);

            InternationalFormatter formatter = (InternationalFormatter) timeEditor.getTextField().getFormatter();
            formatter.setCommitsOnValidEdit(true);
            formatter.setAllowsInvalid(false);
            formatter.setOverwriteMode(true);

            mTimeSpinner.setEditor(timeEditor);
        }
    }
    
    /**
     * TIME_12HR takes the default locale's short time pattern with its hour field widened to two
     * letters, so "h:mm a" becomes "hh:mm a". TIME_24HR, no time option, and a short format that
     * is not a SimpleDateFormat all give "HH:mm".
     */
    private static String getTimeFormatPattern(Collection<Config> pConfigs)
    {
        String format;
        
        if (pConfigs.contains(Config.TIME_12HR))
        {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            if (timeFormat instanceof SimpleDateFormat)
            {
                String tempFormat = ((SimpleDateFormat) timeFormat).toPattern();
                format = ensureDoubleDigits(tempFormat);
            }
            else
            {
                format = "HH:mm";
            }
        }
        else if (pConfigs.contains(Config.TIME_24HR))
        {
            format = "HH:mm";
        }
        else
        {
            format = "HH:mm";
        }
        
        return format;
    }
    
    /**
     * Doubles the first lone hour letter, checking 'h' before 'H': "H:mm" becomes "HH:mm", while
     * "hh:mm a" is returned unchanged.
     */
    private static String ensureDoubleDigits(String pFormat)
    {
        int hourMark;
        if ((hourMark = pFormat.indexOf('h')) >= 0 && (pFormat.length() <= hourMark || pFormat.charAt(hourMark + 1) != 'h'))
        {
            pFormat = pFormat.substring(0, hourMark) + "h" + pFormat.substring(hourMark);
        }
        else if ((hourMark = pFormat.indexOf('H')) >= 0 && (pFormat.length() <= hourMark || pFormat.charAt(hourMark + 1) != 'H'))
        {
            pFormat = pFormat.substring(0, hourMark) + "H" + pFormat.substring(hourMark);
        }
        return pFormat;
    }
    
    private static String[] getShorterWeekDays(DateFormatSymbols pSymbols)
    {
        // getShortWeekdays is indexed by the Calendar day constants, which start at 1, so slot 0
        // is skipped and the result has one fewer entry, beginning with Sunday.
        String[] weekDays = pSymbols.getShortWeekdays();
        String[] shorterDays = new String[weekDays.length - 1];

        for (int i = 0; i < shorterDays.length; i++)
        {
            shorterDays[i] = weekDays[i + 1].substring(0, 1).toUpperCase(Locale.getDefault());
        }

        return shorterDays;
    }
    
    @Override
    public void initListeners()
    {
        if (mDateComponentEnabled)
        {
            // This property changes while typing because of the commit-on-valid-edit formatter set
            // up in initComponents.
            mDatePicker.getEditor().addPropertyChangeListener("value", new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    updateDatePart((Date) evt.getNewValue());
                }
            });

            // Key events from the date editor are passed to this component's own processKeyEvent,
            // so key listeners registered on the picker also see typing in the date field.
            mDatePicker.getEditor().addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent pEvent)
                {
                    processKeyEvent(pEvent);
                }

                @Override
                public void keyPressed(KeyEvent pEvent)
                {
                    processKeyEvent(pEvent);
                }

                @Override
                public void keyReleased(KeyEvent pEvent)
                {
                    processKeyEvent(pEvent);
                }
            });
        }
        
        if (mTimeComponentEnabled)
        {
            // Fires for every spinner value change, including those made by syncFromModel, so
            // updateTimePart runs again with the value it just wrote.
            mTimeSpinner.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    updateTimePart((Date) mTimeSpinner.getValue());
                }
            });
        }
    }
    
    @Override
    public void initLayout()
    {
        // ...and layout components accordingly
        if (UIManager.getLookAndFeel().getID().contains("Aqua"))
        {
            if (mDateComponentEnabled)
            {
                // Under Aqua, the dropdown button and the spinner are made non-opaque so the
                // parent's background shows through them.
                for (Component component : mDatePicker.getComponents())
                {
                    if (component instanceof JButton)
                    {
                        JButton dropdown = (JButton) component;
                        dropdown.setOpaque(false);
                    }
                }
            }

            if (mTimeComponentEnabled)
            {
                mTimeSpinner.setOpaque(false);
            }
        }

        // The horizontal gap is 8 pixels; the spinner in CENTER takes the remaining width, while
        // the date picker and the label keep their preferred widths.
        setLayout(new BorderLayout(8, 0));

        if (mDateComponentEnabled)
        {
            add(mDatePicker, BorderLayout.WEST);
        }
        
        if (mTimeComponentEnabled)
        {
            add(mTimeSpinner, BorderLayout.CENTER);
        }
        
        if (mTimezoneLabelEnabled)
        {
            add(mTimeZoneLabel, BorderLayout.EAST);
        }
    }
    
    @Override
    public void initState()
    {
        // Shows the model's initial value, the moment of creation, in every enabled control.
        syncFromModel();
    }

    @Override
    public JComponent getRootComponent()
    {
        return this;
    }

    @Override
    public void setEnabled(boolean pEnabled)
    {
        // Only the date picker and the spinner follow the enabled flag; the time zone label is
        // left unchanged.
        super.setEnabled(pEnabled);
        if (mDateComponentEnabled)
        {
            mDatePicker.setEnabled(pEnabled);
        }
        if (mTimeComponentEnabled)
        {
            mTimeSpinner.setEnabled(pEnabled);
        }
    }
}
