/*
 * A deprecated picker that edits only the hour and minute of an internal Calendar through a date
 * spinner, optionally showing the calendar's time zone name in a label. Spinner edits flow through
 * updateTimePart into the Calendar, which fires a "value" property change and pushes the Calendar
 * back into the spinner. initModels must run before initComponents, because the spinner's
 * formatter takes its time zone from the Calendar. The constructor also writes look-and-feel keys
 * into the global UIManager through updateUI.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.twelvemonkeys.image.ImageUtil;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.InternationalFormatter;

@Deprecated
public class TimePicker extends JComponent implements UIInitSequence {

    /** Whether the time zone identifier shall be displayed. */
    private boolean mTimeZoneNameDisplayEnabled;

    private JLabel mTimeZoneLabel;
    private JSpinner mTimeSpinner;

    /**
     * Holds the date part from the moment of creation; only the hour and minute are ever replaced
     * here.
     */
    private Calendar mCalendar;

    public TimePicker() {
        this(true);
    }

    /**
     * Create a time picker.
     * 
     * @param pTimeZoneNameDisplayEnabled whether or not the time zone name shall be displayed.
     */
    public TimePicker(boolean pTimeZoneNameDisplayEnabled) {
        super();

        mTimeZoneNameDisplayEnabled = pTimeZoneNameDisplayEnabled;

        // updateUI runs before the init sequence, so the UIManager keys it sets are in place when
        // the spinner is built.
        updateUI();
        SwingHelper.initialize(this);
    }

    private void updateTimePart(Date pTime) {
        // The old value is a clone because mCalendar is changed in place; passing the same object
        // as old and new would compare as equal, and no event would fire.
        Object oldValue = mCalendar.clone();

        Calendar newTime = (Calendar) mCalendar.clone();
        newTime.setTime(pTime);

        // Note that the timezone isn't set.

        mCalendar.set(Calendar.HOUR_OF_DAY, newTime.get(Calendar.HOUR_OF_DAY));
        // Seconds, milliseconds and the date stay as they were; only the hour and minute come from
        // pTime.
        mCalendar.set(Calendar.MINUTE, newTime.get(Calendar.MINUTE));

        syncTimeZoneFromModel();
        firePropertyChange("value", oldValue, mCalendar);
        // Setting the spinner can trigger its change listener and re-enter this method. That
        // second pass finds the same hour and minute, so the equal old and new values stop any
        // further event.
        syncFromModel();
    }

    private void syncTimeZoneFromModel() {
        if (mTimeZoneNameDisplayEnabled) {
            // Passing true asks for the daylight-saving form of the zone's long name, whatever the
            // current date.
            mTimeZoneLabel.setText(String.valueOf(mCalendar.getTimeZone().getDisplayName(
                    true, TimeZone.LONG)));
        }
    }

    protected void syncFromModel() {
        syncTimeZoneFromModel();
        mTimeSpinner.setValue(mCalendar.getTime());
    }

    /**
     * Update the UI. This method overrides {@code updateUI()} in {@code JComponent} and with the
     * Aqua look and feel introduces some new UI properties (client properties in the UI
     * manager).
     */
    @Override
    public void updateUI() {

        // These puts change process-wide UIManager defaults, not only this component.
        UIManager.put("JXMonthView.selectedBackground", UIManager
                .getColor("List.selectionBackground"));

        if (UIManager.getLookAndFeel().getID().contains("Aqua")) {
            UIManager.put("FormattedTextField.selectionBackground", UIManager
                    .getColor("TextField.selectionBackground"));

            UIManager.put("FormattedTextField.selectionForeground", UIManager
                    .getColor("TextField.selectionForeground"));

            ImageIcon rightArrow = new ImageIcon(getClass().getResource("/arrow-right.png"));
            // The month-down arrow is a flipped copy of the right-arrow resource, and month-up
            // uses the resource as it is.
            UIManager.put("JXMonthView.monthDownFileName", new ImageIcon(ImageUtil.createFlipped(
                    rightArrow.getImage(), -1)));

            UIManager.put("JXMonthView.monthUpFileName", rightArrow);
        }
    }

    // ======================================================================================
    // UIInitSequence APIs
    // ======================================================================================

    public void initModels() {
        mCalendar = Calendar.getInstance();
    }

    public void initCommands() {

    }

    public void initComponents() {
        Locale locale = Locale.getDefault();
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);

        mTimeSpinner = new JSpinner(new SpinnerDateModel());

        // We want the time editor to have a pattern-based editor
        JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(mTimeSpinner,
                getTimeFormatPattern());

        timeEditor.getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
        // The editor formats in the Calendar's zone, so the spinner shows the same hour and minute
        // that updateTimePart stores.
        timeEditor.getFormat().setTimeZone(mCalendar.getTimeZone());
        timeEditor.getFormat().setLenient(true);
        timeEditor.getFormat().setDateFormatSymbols(symbols);

        InternationalFormatter formatter = (InternationalFormatter) timeEditor.getTextField()
                .getFormatter();
        // Commits each valid keystroke straight to the spinner value and rejects any character
        // that would make the text unparsable, typing over existing characters rather than
        // inserting.
        formatter.setCommitsOnValidEdit(true);
        formatter.setAllowsInvalid(false);
        formatter.setOverwriteMode(true);

        mTimeSpinner.setEditor(timeEditor);

        mTimeZoneLabel = new JLabel();
    }

    public void initListeners() {
        mTimeSpinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Every spinner change, whether from typing or the arrows, is pushed into the
                // Calendar.
                updateTimePart((Date) mTimeSpinner.getValue());
            }
        });
    }

    public void initLayout() {
        setLayout(new BorderLayout());
        add(mTimeSpinner, BorderLayout.CENTER);
        // The label is always created but only laid out, and only updated, when the zone display
        // is enabled.
        if (mTimeZoneNameDisplayEnabled) {
            add(mTimeZoneLabel, BorderLayout.EAST);
        }
    }

    public void initState() {
        // Non-opaque only under Aqua, so the spinner takes the parent's background there.
        if (UIManager.getLookAndFeel().getID().contains("Aqua")) {
            mTimeSpinner.setOpaque(false);
        }

        syncTimeZoneFromModel();
        syncFromModel();
    }

    public JComponent getRootComponent() {
        return this;
    }

    /**
     * Uses the default locale's short time pattern, padding its hour to two digits. Formatters
     * that are not SimpleDateFormat expose no pattern, so "HH:mm" is used for them.
     */
    private static String getTimeFormatPattern() {
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        String format;
        if (timeFormat instanceof SimpleDateFormat) {
            format = ((SimpleDateFormat) timeFormat).toPattern();
            // Make sure the hour is shown with two digits
            format = ensureDoubleDigits(format);
        } else {
            format = "HH:mm";
        }

        return format;
    }

    /**
     * This function will scan the format for 12/24-hour time units, and double them to ensure that
     * they are displayed with leading zero.
     * 
     * @param format the format string
     * @return a format string using double for any hour digit
     */
    private static String ensureDoubleDigits(String format) {
        // Only the first 'h', or failing that the first 'H', is checked. "h:mm a" becomes "hh:mm
        // a" and "H:mm" becomes "HH:mm", while "HH:mm" stays as it is because its 'H' is already
        // followed by another 'H'.
        int idx;
        // If hour digit, increase that one
        if (((idx = format.indexOf('h')) >= 0)
                && ((format.length() <= idx + 1 || format.charAt(idx + 1) != 'h'))) {
            format = format.substring(0, idx) + "h" + format.substring(idx);
        } else if (((idx = format.indexOf('H')) >= 0)
                && ((format.length() <= idx + 1 || format.charAt(idx + 1) != 'H'))) {
            format = format.substring(0, idx) + "H" + format.substring(idx);
        }

        return format;
    }

    /**
     * The returned Date carries the creation-day date part together with the picked hour and
     * minute.
     */
    public Date getTime() {
        return mCalendar.getTime();
    }

    public void setTime(Date pTime) {
        updateTimePart(pTime);
    }

    /**
     * Writes the picked hour, minute and second into pCalendar as read in pCalendar's own zone,
     * leaving its date untouched; a null pCalendar is ignored.
     */
    public void setTimeFromModelToCalendar(Calendar pCalendar) {
        if (pCalendar != null) {
            Calendar tCalendar = (Calendar) mCalendar.clone();
            // Changing the zone on the clone makes get() re-read the same instant in the target
            // zone. For example, 14:00 in a UTC+2 zone comes out as 12:00 for a UTC target.
            tCalendar.setTimeZone(pCalendar.getTimeZone());
            pCalendar.set(Calendar.HOUR_OF_DAY, tCalendar.get(Calendar.HOUR_OF_DAY));
            pCalendar.set(Calendar.MINUTE, tCalendar.get(Calendar.MINUTE));
            pCalendar.set(Calendar.SECOND, tCalendar.get(Calendar.SECOND));
        }
    }
}
