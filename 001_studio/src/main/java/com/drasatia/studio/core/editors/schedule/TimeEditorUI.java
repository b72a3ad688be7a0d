/*
 * Text editor for a time of day (LocalTime), built on AbstractDateTimeEditorUI. It displays times
 * in a pattern derived from the default locale's short time format and accepts several 12-hour and
 * 24-hour input forms. The pattern hint shows the am/pm marker as "am".
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class TimeEditorUI
  extends AbstractDateTimeEditorUI<LocalTime>
{

  /**
   * Computed once when the class loads, from the default locale at that moment.
   */
  public static final String DISPLAY_PATTERN = getDefaultTimePattern();
  public static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormat.forPattern( DISPLAY_PATTERN );
  /**
   * Accepted inputs: 12-hour with a marker, with or without a colon, space or minutes, then the
   * 24-hour forms such as "1430" or "14".
   */
  private static final List<DateTimeFormatter> PARSE_FORMATTERS = Arrays.asList( DateTimeFormat.forPattern( "hh:mm a" ),
                                                                                 DateTimeFormat.forPattern( "hh:mma" ),
                                                                                 DateTimeFormat.forPattern( "hhmm a" ),
                                                                                 DateTimeFormat.forPattern( "hhmma" ),
                                                                                 DateTimeFormat.forPattern( "hh a" ),
                                                                                 DateTimeFormat.forPattern( "hha" ),
                                                                                 DateTimeFormat.forPattern( "HH:mm" ),
                                                                                 DateTimeFormat.forPattern( "HHmm" ),
                                                                                 DateTimeFormat.forPattern( "HH" ) );
  /**
   * Example: "hh:mm a" becomes the hint "hh:mm am".
   */
  private static final String PATTERN_HINT = DISPLAY_PATTERN.replaceAll( "a", "am" );

  public TimeEditorUI( ResourceRecorder pResourceRecorder )
  {
    super( pResourceRecorder, DISPLAY_FORMATTER, PARSE_FORMATTERS, PATTERN_HINT );
    SwingHelper.initialize( this );
  }

  @Override
  public void initLayout()
  {
    super.initLayout();
    mTextField.setColumns( 7 );
  }

  @Override
  protected LocalTime toPartial( DateTime pDateTime )
  {
    return pDateTime.toLocalTime();
  }

  private static String getDefaultTimePattern()
  {
    DateTimeFormatter formatter = DateTimeFormat.shortTime();
    // 14:56 is used because its hour, 12-hour hour and minute are easy to tell apart. Example:
    // "2:56 PM" becomes "hh:56 PM", then "hh:mm PM", then "hh:mm a"; a 24-hour "14:56" becomes
    // "HH:mm".
    String pattern = formatter.print( new LocalTime( 14, 56 ) ); // Get the formatted version of 14:56 for easy find and replace.

    pattern = pattern.replaceAll( "14", "HH" );
    pattern = pattern.replaceAll( "0?2", "hh" );
    pattern = pattern.replaceAll( "56", "mm" );
    pattern = pattern.replaceAll( "(am)|(AM)|(pm)|(PM)", "a" );

    return pattern;
  }

}
