/*
 * Converts between the stored recurrence (RRULE text plus a separately kept until time) and the
 * client DTO with separate fields. toClientRecurrence parses the rule text through ICalConverter
 * and fills defaults for missing parts. toEventRecurrence checks the client interval and count,
 * builds a biweekly Recurrence and writes it back as RRULE text through the shared writeContext.
 * BYDAY codes written by toByDayStrings, such as "+2MO", are the form toEventRecurrence parses
 * back.
 */
package com.inet.calendar.provider;

import biweekly.ICalVersion;
import biweekly.io.TimezoneInfo;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.property.RecurrenceRule;
import biweekly.util.ByDay;
import biweekly.util.DayOfWeek;
import biweekly.util.Frequency;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.client.model.ClientEventRecurrence;
import com.inet.calendar.model.EventRecurrence;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility for mapping between the server–storage {@link EventRecurrence} and the
 * client DTO {@link ClientEventRecurrence}.
 */
public final class EventRecurrenceMapper
{
  /**
   * One iCalendar 2.0 write context with a fresh TimezoneInfo, reused by every toEventRecurrence
   * call to serialize its rule.
   */
  private static final WriteContext writeContext =
      new WriteContext( ICalVersion.V2_0, new TimezoneInfo(), null );

  /**
   * Converts an {@link EventRecurrence} to its client DTO representation.
   */
  @Nullable
  public static ClientEventRecurrence toClientRecurrence( @Nullable EventRecurrence recurrence )
  {
    if( recurrence == null )
    {
      return null;
    }
    String rrule = recurrence.getRrule();
    // Rule text that is missing or empty gives no client recurrence, the same as a null
    // recurrence.
    if( rrule == null || rrule.isEmpty() )
    {
      return null;
    }
    RecurrenceRule rule = ICalConverter.parseRecurrenceRule( rrule );
    Recurrence recurrenceData = rule.getValue();

    Frequency freq = recurrenceData.getFrequency();
    // A rule without FREQ is reported as DAILY, and one without INTERVAL as interval 1.
    String frequency = freq != null ? freq.toString() : "DAILY";

    int interval = recurrenceData.getInterval() != null ? recurrenceData.getInterval() : 1;

    List<String> byDay = toByDayStrings( recurrenceData.getByDay() );
    List<Integer> byMonthDay = copyMonthDays( recurrenceData.getByMonthDay() );
    Integer count = recurrenceData.getCount();
    // The separately stored until wins; the UNTIL inside the rule is used only when that field is
    // null.
    Long until = recurrence.getUntil();
    if( until == null && recurrenceData.getUntil() != null )
    {
      until = recurrenceData.getUntil().getTime();
    }

    return new ClientEventRecurrence( frequency, interval, byDay, byMonthDay,
        count != null ? count.longValue() : null, until );
  }

  /**
   * Converts a client {@link ClientEventRecurrence} DTO to the internal {@link EventRecurrence}.
   */
  @Nonnull
  public static EventRecurrence toEventRecurrence( @Nonnull ClientEventRecurrence cr )
  {
    // Enum lookup by exact constant name, so the client must send names such as "WEEKLY".
    Frequency freq = Frequency.valueOf( cr.getFrequency() );
    Recurrence.Builder builder = new Recurrence.Builder( freq );

    long interval = cr.getInterval();
    if( interval <= 0 )
    {
      throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.repeatinterval" ) );
    }
    // Example: WEEKLY allows at most 521, so 522 is rejected here. Passing this check keeps the
    // value far below the int range, so the toIntExact call below cannot throw.
    if( interval > maxIntervalFor( freq ) )
    {
      throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.repeatintervalmax" ) );
    }
    builder.interval( Math.toIntExact( interval ) );

    if( cr.getByDay() != null && !cr.getByDay().isEmpty() )
    {
      List<DayOfWeek> days = new ArrayList<>();
      for( String code : cr.getByDay() )
      {
        // An ordinal with its sign stands before the day code, as toClientRecurrence writes it:
        // "+2MO" is the second Monday.
        String ordinal = code.substring( 0, code.length() - 2 );
        // The last two characters are the day abbreviation, whatever stands before them is the
        // ordinal.
        DayOfWeek day = DayOfWeek.valueOfAbbr( code.substring( code.length() - 2 ) );
        if( ordinal.isEmpty() )
        {
          days.add( day );
        }
        else
        {
          // Integer.valueOf accepts the leading sign, so "-1FR" adds ordinal -1 with FRIDAY
          // directly to the builder.
          builder.byDay( Integer.valueOf( ordinal ), day );
        }
      }
      // Days without an ordinal are collected and added in a single call after the loop.
      builder.byDay( days.toArray( new DayOfWeek[0] ) );
    }

    if( cr.getByMonthDay() != null && !cr.getByMonthDay().isEmpty() )
    {
      builder.byMonthDay( cr.getByMonthDay().toArray( new Integer[0] ) );
    }

    Long until = null;
    Long count = cr.getCount();
    if( count != null )
    {
      if( count <= 0 )
      {
        throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.repeatcount" ) );
      }
      // Count must lie in 1..10000, which also keeps the toIntExact call below from overflowing.
      if( count > 10000 )
      {
        throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.repeatcountmax" ) );
      }
      builder.count( Math.toIntExact( count ) );
    }
    // Until goes both into the rule and into the separate field that toClientRecurrence reads
    // first.
    if( cr.getUntil() != null )
    {
      until = cr.getUntil();
      builder.until( new ICalDate( new Date( until ) ) );
    }

    Recurrence recurrence = builder.build();
    RecurrenceRule rule = new RecurrenceRule( recurrence );
    String rrule = new RecurrenceRuleScribe().writeText( rule, writeContext );

    // Both list arguments are empty, so a converted recurrence carries no entries in them.
    return new EventRecurrence( rrule, Collections.emptyList(), Collections.emptyList(), until );
  }

  /**
   * Returns the largest allowed interval between recurrences for the given frequency,
   * which corresponds to about ten years.
   *
   * @param freq The recurrence frequency.
   * @return The maximum interval, in units of the given frequency.
   */
  public static int maxIntervalFor( @Nonnull Frequency freq )
  {
    // Each limit is about ten years in its unit: DAILY 3650 = 365 × 10, HOURLY 87600 = 3650 × 24,
    // MINUTELY 5256000 = 87600 × 60, SECONDLY 315360000 = 5256000 × 60, WEEKLY 521 ≈ 3650 / 7,
    // MONTHLY 120 = 12 × 10.
    int maxInterval;
    switch( freq )
    {
      case SECONDLY:
        maxInterval = 315360000;
        break;
      case MINUTELY:
        maxInterval = 5256000;
        break;
      case HOURLY:
        maxInterval = 87600;
        break;
      case DAILY:
        maxInterval = 3650;
        break;
      case WEEKLY:
        maxInterval = 521;
        break;
      case MONTHLY:
        maxInterval = 120;
        break;
      case YEARLY:
        maxInterval = 10;
        break;
      default:
        maxInterval = 3650;
        break;
    }

    return maxInterval;
  }

  /**
   * Example: num 2 with MO gives "+2MO", num -1 with FR gives "-1FR", and num null or 0 gives
   * "MO". An empty list becomes null, so the DTO never holds an empty BYDAY list.
   */
  @Nullable
  private static List<String> toByDayStrings( @Nullable List<ByDay> byDayList )
  {
    if( byDayList == null || byDayList.isEmpty() )
    {
      return null;
    }
    List<String> result = new ArrayList<>();
    for( ByDay bd : byDayList )
    {
      DayOfWeek day = bd.getDay();
      Integer num = bd.getNum();
      if( num != null && num != 0 )
      {
        result.add( ( num > 0 ? "+" : "" ) + num + day.getAbbr() );
      }
      else
      {
        result.add( day.getAbbr() );
      }
    }
    return Collections.unmodifiableList( result );
  }

  /**
   * An empty list also becomes null here; otherwise List.copyOf returns an unmodifiable copy.
   */
  @Nullable
  private static List<Integer> copyMonthDays( @Nullable List<Integer> byMonthDay )
  {
    if( byMonthDay == null || byMonthDay.isEmpty() )
    {
      return null;
    }
    return List.copyOf( byMonthDay );
  }
}
