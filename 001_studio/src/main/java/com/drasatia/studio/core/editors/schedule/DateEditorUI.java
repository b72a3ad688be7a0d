/*
 * Edits a LocalDate in a text field and shows a month-view calendar in a popup just below the
 * field while the field has focus. The static block works out the locale's short-date display
 * pattern once and builds from it parse formatters that take a two- or four-digit year and any of
 * the three separators. Focus, action and ancestor listeners decide when the popup opens and
 * closes. Picking a day in the calendar writes that day into the field, and hidePopup then moves
 * focus on to the next component.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdesktop.swingx.JXMonthView;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateEditorUI extends AbstractDateTimeEditorUI<LocalDate>
      {

      /**
       * Each separator the parser accepts; getAllDatePatterns builds one pattern variant for each
       * entry.
       */
      private static final String[] DATE_SEPARATORS = {"/", "-", "."};

      private static final Pattern DATE_SEPARATORS_PATTERN =
               Pattern.compile("[/\\-\\.]");

      /**
       * These static fields are computed once per class load and shared by every editor instance;
       * PARSE_FORMATTERS depends on DISPLAY_PATTERN, so the declaration order matters.
       */
      private static final String DISPLAY_PATTERN = getDefaultDatePattern();

      private static final DateTimeFormatter DISPLAY_FORMATTER =
               DateTimeFormat.forPattern(DISPLAY_PATTERN);

      private static final List<DateTimeFormatter> PARSE_FORMATTERS =
               getFormatters(getParsePatterns(DISPLAY_PATTERN));

      /**
       * Created in initComponents; the listeners and hidePopup dereference it, so initComponents
       * must run before initListeners.
       */
      private JXMonthView mMonthView;

      /**
       * Non-null only while the calendar popup is showing; hidePopup resets it to null.
       */
      private Popup mPopup;

      private PopupFactory mPopupFactory;



      public DateEditorUI(final ResourceRecorder pResourceRecorder)
      {
         super(pResourceRecorder, DISPLAY_FORMATTER, PARSE_FORMATTERS,
                  DISPLAY_PATTERN);

         SwingHelper.initialize(this);
         }



      @Override
      public void initComponents()
      {
         super.initComponents();

         mPopupFactory = PopupFactory.getSharedInstance();
         // The first day of week is taken from the default calendar.
         mMonthView = new JXMonthView();
         mMonthView.setShowingLeadingDays(true);
         mMonthView.setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
         mMonthView.setShowingTrailingDays(true);
         mMonthView.setDaysOfTheWeek(getShorterWeekDays());
         mMonthView.setTraversable(true);
         // Wrap the month view's own border in the popup menu border.
         mMonthView.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("PopupMenu.border"),
                  mMonthView.getBorder()));
         }



      @Override
      public void initLayout()
      {
         super.initLayout();

         // Eight columns fits a short-year date such as "03/21/07".
         mTextField.setColumns(8);
         }



      @Override
      public void initListeners()
      {
         super.initListeners();

         mTextField.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(final FocusEvent pEvent)
            {
               // Moving focus into the calendar must keep the popup open, or the user could never
               // click a day.
               if (pEvent.getOppositeComponent() != mMonthView) {
                  hidePopup();
                  }
               }



            @Override
            public void focusGained(final FocusEvent pEvent)
            {
               if (isEnabled()) {
                  // Closes any popup that is already showing before a new one is opened, so only
                  // one exists at a time.
                  hidePopup();

                  final LocalDate value = getValue();
                  final Date date =
                           value == null ? null : value.toDateTimeAtStartOfDay()
                                    .toDate();
                  mMonthView.setSelectionDate(date);
                  // No selected day, let's pick today.
                  mMonthView
                           .setFirstDisplayedDay(date == null ? new Date() : date);
                  // Screen coordinates.
                  final Point location = mTextField.getLocationOnScreen();
                  final int height = mTextField.getHeight();
                  mPopup = mPopupFactory.getPopup(mTextField, mMonthView,
                           location.x, location.y + height);
                  mPopup.show();
                  }
               }
         });

         mMonthView.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(final FocusEvent pEvent)
            {
               // Moving focus back to the text field keeps the popup, matching the text field's
               // own focusLost rule.
               if (pEvent.getOppositeComponent() != mTextField) {
                  hidePopup();
                  }
               }
         });

         mTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent pEvent)
            {
               hidePopup();
               }
         });

         mMonthView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent pActionEvent)
            {
               final Date date = mMonthView.getSelectionDate();
               // The selected Date is converted to a LocalDate in the default time zone; a cleared
               // selection writes null into the field.
               mTextField.setValue(date == null ? null : new LocalDate(date));
               hidePopup();
               }
         });

         mTextField.addAncestorListener(new AncestorListener() {

            @Override
            public void ancestorAdded(final AncestorEvent pEvent)
            {}



            @Override
            public void ancestorRemoved(final AncestorEvent pEvent)
            {}



            @Override
            public void ancestorMoved(final AncestorEvent pEvent)
            {
               // A popup placed in screen coordinates would be left behind when the field moves,
               // so it is closed instead.
               hidePopup();
               }
         });
         }



      @Override
      public void dispose()
      {
         super.dispose();
         // Also closes a popup still showing when the editor is discarded.
         hidePopup();
         }



      private void hidePopup()
      {
         // The null check and the reset make repeated calls harmless, and focus is only handed on
         // when a popup was actually closed.
         if (mPopup != null) {
            mPopup.hide();
            mPopup = null;
            focusNextComponent();
            }
         }



      private void focusNextComponent()
      {
         // Focus is transferred only when one of the two components holds it, so closing the popup
         // does not take focus from elsewhere.
         if (mTextField.hasFocus() || mMonthView.hasFocus()) {
            mTextField.transferFocus();
            }
         }



      @Override
      protected LocalDate toPartial(final DateTime pDateTime)
      {
         // Drops the time of day and keeps only the calendar date.
         return pDateTime.toLocalDate();
         }



      private static String getDefaultDatePattern()
      {
         final DateTimeFormatter formatter = DateTimeFormat.shortDate();
         // Infer the short date pattern by formatting a known date
         // (2007-03-21) and substituting its parts.
         String pattern = formatter.print(new LocalDate(2007, 3, 21));
         // Example: if the locale prints "3/21/07", the steps give "3/dd/07", then "MM/dd/07",
         // then "MM/dd/yyyy".
         pattern = pattern.replaceAll("21", "dd");
         // Note: Mapping 3 -> MM may also match other things than the month
         // number.
         pattern = pattern.replaceAll("0?3", "MM");
         // This matches 7, 07 and 2007.
         pattern = pattern.replaceAll("((20)?0)?7", "yyyy");
         return pattern;
         }



      private static List<DateTimeFormatter> getFormatters(
               final List<String> pPatterns)
      {
         final List<DateTimeFormatter> formatters =
                  new ArrayList<DateTimeFormatter>(pPatterns.size());
         for (final String pattern : pPatterns) {
            formatters.add(DateTimeFormat.forPattern(pattern));
            }

         return formatters;
         }



      /**
       * For "MM/dd/yyyy" this gives six patterns, short-year ones first: "MM/dd/yy", "MM-dd-yy",
       * "MM.dd.yy", then the same three with "yyyy".
       */
      private static List<String> getParsePatterns(final String pDisplayPattern)
      {
         final List<String> patterns = new ArrayList<String>();
         final String shortPattern = getShortYearDatePattern(pDisplayPattern);
         patterns.addAll(getAllDatePatterns(shortPattern));
         patterns.addAll(getAllDatePatterns(pDisplayPattern));

         return patterns;
         }



      private static String getShortYearDatePattern(final String pLongYearDatePattern)
      {
         return pLongYearDatePattern.replaceAll("yyyy", "yy");
         }



      /**
       * The input pattern comes first, followed by one copy for each separator with every
       * separator replaced. A copy equal to one already listed is skipped, so "/" adds nothing to
       * "MM/dd/yy".
       */
      private static List<String> getAllDatePatterns(final String pPattern)
      {
         final List<String> patterns = new ArrayList<String>();
         patterns.add(pPattern);

         for (final String separator : DATE_SEPARATORS) {
            final String pattern =
                     DATE_SEPARATORS_PATTERN.matcher(pPattern).replaceAll(separator);
            if (!patterns.contains(pattern)) {
               patterns.add(pattern);
               }
            }

         return patterns;
         }



      /**
       * Returns seven one-letter day names in Calendar order, starting with Sunday, upper-cased in
       * the default locale.
       */
      private static String[] getShorterWeekDays()
      {
         final String[] weekDays =
                  DateFormatSymbols.getInstance().getShortWeekdays();
         // First letter of each short weekday name, skipping the unused
         // entry at index 0.
         final String[] shorterDays = new String[weekDays.length - 1];
         for (int i = 0; i < shorterDays.length; i++) {
            shorterDays[i] = weekDays[i + 1].substring(0, 1).toUpperCase(Locale.getDefault());
            }

         return shorterDays;
         }
      }
