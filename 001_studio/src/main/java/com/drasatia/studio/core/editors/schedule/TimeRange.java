/*
 * Immutable pair of start and end times with value-based equality, used as a preset time span.
 * Neither time is checked for null, and the start is not required to come before the end.
 */
package com.drasatia.studio.core.editors.schedule;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.LocalTime;

public final class TimeRange
{

  private static final LocalTime DEFAULT_START_TIME = new LocalTime( 9, 0 );
  private static final LocalTime DEFAULT_END_TIME = new LocalTime( 17, 0 );
  /**
   * Must be declared after the two constants above; static fields are initialised in order, so
   * placing it earlier would build the range with null times.
   */
  public static final TimeRange DEFAULT_TIME_RANGE = new TimeRange( DEFAULT_START_TIME, DEFAULT_END_TIME );
  private final LocalTime mStartTime;
  private final LocalTime mEndTime;

  public TimeRange( LocalTime pStartTime, LocalTime pEndTime )
  {
    mStartTime = pStartTime;
    mEndTime = pEndTime;
  }

  public LocalTime getStartTime()
  {
    return mStartTime;
  }

  public LocalTime getEndTime()
  {
    return mEndTime;
  }

  @Override
  public int hashCode()
  {
    // HashCodeBuilder and EqualsBuilder both accept null times, so a range with a missing time can
    // still be hashed and compared.
    return new HashCodeBuilder( 13, 23 ).append( mStartTime ).append( mEndTime ).toHashCode();
  }

  @Override
  public boolean equals( Object pOther )
  {
    // This check also returns false for null.
    if ( !( pOther instanceof TimeRange ) )
    {
      return false;
    }

    if ( this == pOther )
    {
      return true;
    }

    TimeRange other = (TimeRange) pOther;
    return new EqualsBuilder().append( mStartTime, other.mStartTime ).append( mEndTime, other.mEndTime ).isEquals();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder( this )  //
            .append( "startTime", mStartTime )  //
            .append( "endTime", mEndTime )  //
            .toString();
  }
}
