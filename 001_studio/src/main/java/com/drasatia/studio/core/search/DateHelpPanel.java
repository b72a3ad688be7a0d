/*
 * Builds a help panel for entering dates in searches. It has two columns split by a vertical
 * separator: interval examples on the left and a single non-interval description on the right. All
 * example texts come from the resource map, under keys derived from the short example names.
 * SwingHelper.initialize in the constructor drives the UIInitSequence methods. initLayout adds the
 * two sub-panels created in initComponents, so initComponents must have run first. Clicking the
 * value of one of the first four examples passes that value and its description to the
 * DateHelpSelectionListener.
 */
package com.drasatia.studio.core.search;

import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import neo.util.DateRange;

import org.jdesktop.application.ResourceMap;

public class DateHelpPanel extends JPanel implements UIInitSequence {

    /**
     * Key fragments. Each one is inserted into "DateHelpPanel.interval.<name>.value" and
     * "<name>.description" under the package prefix to find an example's texts.
     */
    private static final String LAST_DAY = "lastDay";
    private static final String LAST_WEEK = "lastWeek";
    private static final String LAST_MONTH = "lastMonth";
    private static final String LAST_YEAR = "lastYear";
    private static final String NEXT_10_DAYS_FROM_FOURTEENTH = "from14to24th";
    private static final String LAST_10_DAYS_FROM_TWENTYFOURTH = "last10from24th";
    private static final String LAST_YEAR_FROM_FIRST_OF_JAN = "lastYearFrom1stJan";
    /**
     * May be null, in which case clicks on example values do nothing.
     */
    private DateHelpSelectionListener mDateHelpSelectionListener;
    private final ResourceMap mResourceMap;
    private IntervalHelpPanel mIntervalHelpPanel;
    private NonIntervalHelpPanel mNonIntervalHelpPanel;

    public DateHelpPanel(ResourceMap pResourceMap, DateHelpSelectionListener pListener) {
        mResourceMap = pResourceMap;
        mDateHelpSelectionListener = pListener;
        SwingHelper.initialize(this);
    }

    private JComponent createDateExample(String pLastDate) {
        return createDateExample(pLastDate, true);
    }

    /**
     * Builds one example row. The value label sits in a right-aligned column at least 35 dlu wide,
     * and the description fills the rest. Only clickable rows get link styling, a hand cursor and
     * a mouse listener.
     */
    private JComponent createDateExample(String pLastDate, boolean pClickable) {
        final String value = getIntervalDateValue(pLastDate);
        final String desc = getIntervalDateDescription(pLastDate);
        final JLabel valueLabel;
        if (pClickable) {
            // The anchor only supplies link styling; the click itself is handled by the mouse
            // listener below, not by the href.
            valueLabel = new JLabel("<html><a href=''>" + value + "</a></html>");
            valueLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            valueLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent pEvent) {
                    // Only the primary button selects. The listener field is read at click time
                    // rather than captured when the row is built.
                    if (pEvent.getButton() == MouseEvent.BUTTON1 && mDateHelpSelectionListener != null) {
                        mDateHelpSelectionListener.dateSelected(value, desc);
                    }
                }
            });
        } else {
            valueLabel = new JLabel(value);
        }
        JLabel descLabel = new JLabel(desc);
        PanelBuilder datePanelBuilder = new PanelBuilder(new FormLayout("r:max(35dlu;pref), 5dlu, f:p:g", "f:d:g"));
        CellConstraints cellConstraints = new CellConstraints();
        datePanelBuilder.add(valueLabel, cellConstraints.xy(1, 1));
        datePanelBuilder.add(descLabel, cellConstraints.xy(3, 1));
        return datePanelBuilder.getPanel();
    }

    /**
     * Prefixes the key with the panel's namespace and hands pArguments to the resource map for
     * formatting into the string.
     */
    private String getString(String pString, Object... pArguments) {
        return mResourceMap.getString("com.drasatia.studio.core.search.DateHelpPanel." + pString,
                pArguments);
    }

    private String getIntervalDateValue(String pString, Object... pArguments) {
        return mResourceMap.getString("com.drasatia.studio.core.search.DateHelpPanel.interval."
                                      + pString + ".value", pArguments);
    }

    private String getIntervalDateDescription(String pString, Object... pArguments) {
        return mResourceMap.getString("com.drasatia.studio.core.search."
                                      + "DateHelpPanel.interval." + pString + ".description", pArguments);
    }

    public void initModels() {
   }

    public void initCommands() {
    }

    /**
     * The etched border is skipped on Mac and applied on all other platforms.
     */
    private boolean isMac() {
        return Platform.Mac.equals(Platform.get());
    }

    public void initComponents() {
        if (!isMac()) {
            setBorder(BorderFactory.createEtchedBorder(Color.LIGHT_GRAY, Color.GRAY));
        }
        mIntervalHelpPanel = new IntervalHelpPanel();
        mNonIntervalHelpPanel = new NonIntervalHelpPanel();
    }
    
    public void initListeners() {
    }

    public void initLayout() {
        // Columns are interval help, a 5 dlu gap and non-interval help. Rows are titles, a 2 dlu
        // gap and top-aligned content. The separator spans all three rows of the middle column.
        PanelBuilder pb = new PanelBuilder(new FormLayout("p, 5dlu, p", "p, 2dlu, t:p"));
        CellConstraints cc = new CellConstraints();
        pb.add(mIntervalHelpPanel, cc.xy(1, 3));
        pb.add(mNonIntervalHelpPanel, cc.xy(3, 3));
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        pb.add(separator, cc.xywh(2, 1, 1, 3));
        JLabel intervalTitleLabel = new JLabel(getString("interval.title"));
        intervalTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        intervalTitleLabel.setVerticalAlignment(SwingConstants.TOP);
        pb.add(intervalTitleLabel, cc.xy(1, 1));
        JLabel specificTitleLabel = new JLabel(getString("nonInterval.title"));
        specificTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        specificTitleLabel.setVerticalAlignment(SwingConstants.TOP);
        pb.add(specificTitleLabel, cc.xy(3, 1));
        add(pb.getPanel());
    }

    public void initState() {
    }

    @Override
    public JComponent getRootComponent() {
        return this;
    }

    interface DateHelpSelectionListener {
        void dateSelected(String pDateValue, String pDateDescription);
    }

    /**
     * Stacks seven example rows in a single column. The last three are built non-clickable, so
     * they show as plain text without a link.
     */
    private class IntervalHelpPanel extends JPanel {

        /**
         * The FormLayout starts with no rows, so a row is appended before each add, and nextLine
         * moves the cursor down. The final row needs no nextLine.
         */
        public IntervalHelpPanel() {
            String rowSpec = "p";
            PanelBuilder intervalPB = new PanelBuilder(new FormLayout("f:d:g"));
            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(LAST_DAY));
            intervalPB.nextLine();

            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(LAST_WEEK));
            intervalPB.nextLine();

            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(LAST_MONTH));
            intervalPB.nextLine();

            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(LAST_YEAR));
            intervalPB.nextLine();

            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(NEXT_10_DAYS_FROM_FOURTEENTH, false));
            intervalPB.nextLine();

            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(LAST_10_DAYS_FROM_TWENTYFOURTH, false));
            intervalPB.nextLine();

            intervalPB.appendRow(rowSpec);
            intervalPB.add(createDateExample(LAST_YEAR_FROM_FIRST_OF_JAN, false));

            add(intervalPB.getPanel());
        }
    }

    private class NonIntervalHelpPanel extends JPanel {
        public NonIntervalHelpPanel() {
            // Clearing to epoch zero first removes the current time of day. In Calendar, month 1
            // is February, so the sample date is 14 February 2003.
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.setTimeInMillis(0L);
            calendar.set(2003, 1, 14);
            Date date = calendar.getTime();
            // The pattern is chosen for the default locale but formatted with US symbols. The
            // description receives two strings: the formatted date with its "2003" text removed,
            // and the full formatted date.
            String pattern = DateRange.getPattern(Locale.getDefault());
            DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            String dateString = dateFormat.format(date);
            String description = getString("nonInterval.description",
                    dateString.replaceAll("2003", ""),
                    dateString);
            JLabel descriptionLabel = new JLabel(description);
            add(descriptionLabel);
        }
    }

}
