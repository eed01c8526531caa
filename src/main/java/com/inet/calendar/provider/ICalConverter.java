/*
 * Converts between iCalendar text and CalendarEvent objects in both directions. For parsing,
 * parseEvents runs biweekly over the input and splits each calendar's VEVENTs into masters and
 * RECURRENCE-ID overrides. toCalendarEvent and toOverrideEvent then build the events, turning
 * dates into epoch millis through propertyToEpochMillis, getPropertyTimezoneId and
 * normalizeTimezoneId. For writing, writeICalendar builds the text by hand with CRLF line endings
 * and calls writeEvent for each event, which prints each time as a DATE, a local time with TZID,
 * or UTC. parseRecurrenceRule and createDateIterator turn a stored rule string back into biweekly
 * objects for expanding occurrences. The only shared state is static: the formatters and two
 * contexts.
 */
package com.inet.calendar.provider;

import biweekly.Biweekly;
import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.component.VAlarm;
import biweekly.component.VEvent;
import biweekly.io.ParseContext;
import biweekly.io.TimezoneAssignment;
import biweekly.io.TimezoneInfo;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.parameter.ParticipationStatus;
import biweekly.parameter.Range;
import biweekly.property.Attachment;
import biweekly.property.Attendee;
import biweekly.property.Categories;
import biweekly.property.DateEnd;
import biweekly.property.DateOrDateTimeProperty;
import biweekly.property.DateStart;
import biweekly.property.DateTimeProperty;
import biweekly.property.ExceptionDates;
import biweekly.property.RawProperty;
import biweekly.property.RecurrenceDates;
import biweekly.property.RecurrenceId;
import biweekly.property.RecurrenceRule;
import biweekly.property.Transparency;
import biweekly.property.Trigger;
import biweekly.property.Uid;
import biweekly.util.DateTimeComponents;
import biweekly.util.Duration;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.AttendeeStatus;
import com.inet.calendar.provider.outlook.OutlookTimeZoneMapper;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts events between the internal {@link CalendarEvent} representation and iCalendar (RFC 5545)
 * format. Parsing is done with the biweekly library, serialization is done manually.
 */
public final class ICalConverter {

  /**
   * Formats a bare year-month-day in UTC. writeEvent switches the zone to the event's own for
   * all-day DTSTART, DTEND and EXDATE, but RECURRENCE-ID keeps the UTC form so it matches the
   * UTC-midnight values produced when parsing.
   */
  @Nonnull
  public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern( "yyyyMMdd" ).withZone( ZoneOffset.UTC );

  /**
   * Writes an instant as a UTC date-time with the Z suffix. It is used for DTSTAMP, CREATED and
   * LAST-MODIFIED, and for every start, end, exception or recurrence date of an event without a
   * usable zone.
   */
  @Nonnull
  public static final DateTimeFormatter UTC_DATE_TIME_FORMAT =
      DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss'Z'" ).withZone( ZoneOffset.UTC );

  /**
   * Date-time format without a timezone designator. Used together with a TZID parameter for
   * properties in non-UTC timezones.
   */
  @Nonnull
  public static final DateTimeFormatter LOCAL_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss" );

  /**
   * A version 2.0 write context, used only when toCalendarEvent turns a parsed RRULE back into
   * text. It gets a fresh TimezoneInfo rather than the calendar's own.
   */
  private static final WriteContext WRITE_CONTEXT = new WriteContext( ICalVersion.V2_0, new TimezoneInfo(), null );

  /**
   * A version 2.0 parse context shared by every parseRecurrenceRule call. It is set up once in the
   * static block below, before any method of the class can run.
   */
  private static final ParseContext PARSE_CONTEXT;

  static {
    PARSE_CONTEXT = new ParseContext();
    // Recurrence syntax differs between iCalendar versions, so the version is fixed to 2.0 to
    // match the rule text stored during parsing and written by writeEvent.
    PARSE_CONTEXT.setVersion( ICalVersion.V2_0 );
  }

  // --- Parsing: iCal → Internal ---

  /**
   * Parses iCal data into a list of {@link CalendarEvent}.
   *
   * @param data the iCal data
   * @param strict whether parser exceptions and unsupported components (VTODO, VJOURNAL) are thrown
   * @return the parsed events
   */
  @Nonnull
  public static List<CalendarEvent> parseEvents( @Nonnull String data, boolean strict ) {
    // Collects events across every VCALENDAR in the input. In non-strict mode an exception leaves
    // whatever was added before it, and that partial list is returned.
    List<CalendarEvent> result = new ArrayList<>();
    try {
      // all() yields one ICalendar per VCALENDAR block, so concatenated calendars are handled one
      // after another, each with its own timezone info.
      List<ICalendar> calendars = Biweekly.parse( data ).all();
      for( ICalendar calendar : calendars ) {
        // Timezone definitions belong to each calendar, so TZID references are resolved only
        // against the VTIMEZONEs of the same VCALENDAR.
        TimezoneInfo tzInfo = calendar.getTimezoneInfo();

        // Partition VEVENTs: overrides (RECURRENCE-ID set, uid != null) go to overrideEvents;
        // all others are masters, the first one per UID is registered in mastersByUid.
        // A VEVENT with RECURRENCE-ID but no UID is treated as a standalone master event.
        List<CalendarEvent> standaloneEvents = new ArrayList<>();
        // Only the first master per UID is registered here. A later VEVENT that repeats the UID
        // without RECURRENCE-ID is still returned as its own event but never receives overrides.
        Map<String, CalendarEvent> mastersByUid = new HashMap<>();
        List<VEvent> overrideEvents = new ArrayList<>();

        // All masters are collected in this full pass before any override is built, so an override
        // may appear before its master in the file and still find it.
        for( VEvent vevent : calendar.getEvents() ) {
          Uid uid = vevent.getUid();
          RecurrenceId rid = vevent.getRecurrenceId();
          // If uid.getValue() is null, the event falls through to the master branch and gets a
          // generated UID from toCalendarEvent.
          if( rid != null && uid != null && uid.getValue() != null ) {
            overrideEvents.add( vevent );
          } else {
            CalendarEvent master = toCalendarEvent( vevent, tzInfo );
            // The key is the master's UID after conversion, and missing UIDs are generated there.
            // UID-less events therefore get distinct keys and never collide.
            mastersByUid.putIfAbsent( master.getUid(), master );
            standaloneEvents.add( master );
          }
        }

        // Build CalendarEvent for each override, keyed by UID to support multiple overrides per master.
        Map<String, List<CalendarEvent>> overridesByUid = new LinkedHashMap<>();
        for( VEvent vevent : overrideEvents ) {
          // Non-null here, because only VEVENTs with a UID value were put into overrideEvents.
          String uid = vevent.getUid().getValue();
          // master is null when this calendar has no VEVENT without RECURRENCE-ID for the UID.
          // toOverrideEvent then decides all-day handling from the RECURRENCE-ID alone.
          CalendarEvent master = mastersByUid.get( uid );
          CalendarEvent override = toOverrideEvent( vevent, master, tzInfo );
          // Duplicates are found by the converted recurrence id in epoch millis. Two
          // RECURRENCE-IDs written differently but naming the same instant therefore count as
          // duplicates, and only the first is kept.
          overridesByUid
              .computeIfAbsent( uid, k -> new ArrayList<>() )
              .stream()
              .filter(
                       existing -> Objects.equals( existing.getRecurrenceId(), override.getRecurrenceId() ) )
              .findFirst()
              .ifPresentOrElse(
                                existing -> {
                                  // duplicate RECURRENCE-ID, keep the first one
                                },
                                () -> overridesByUid.get( uid ).add( override ) );
        }

        // Assemble: each master, then its overrides; dangling overrides appended at the end.
        for( CalendarEvent event : standaloneEvents ) {
          // The identity check gives the overrides only to the registered first master of the UID.
          // remove attaches them once, so whatever is left in overridesByUid afterwards has no
          // master.
          List<CalendarEvent> eventOverrides = mastersByUid.get( event.getUid() ) == event
              ? overridesByUid.remove( event.getUid() )
              : null;
          if( eventOverrides == null ) {
            result.add( event );
            continue;
          }
          // A master with neither RRULE nor RDATE still has its overrides listed after it, but no
          // overridden ids are recorded on it.
          EventRecurrence recurrence = event.getRecurrence();
          if( recurrence != null ) {
            List<Long> overrideIds = new ArrayList<>();
            for( CalendarEvent override : eventOverrides ) {
              overrideIds.add( override.getRecurrenceId() );
            }
            // Rebuilds the master with the override recurrence ids attached to its recurrence, in
            // the order the overrides were kept.
            event = event.toBuilder().recurrence( recurrence.withOverridden( overrideIds ) ).build();
          }
          result.add( event );
          result.addAll( eventOverrides );
        }
        // Overrides with no master are still returned, grouped by UID. The groups follow the order
        // in which their UIDs were first seen, because overridesByUid is a LinkedHashMap.
        for( List<CalendarEvent> danglingOverrides : overridesByUid.values() ) {
          result.addAll( danglingOverrides );
        }
        // The UnsupportedOperationException is caught below and rethrown through
        // ErrorCode.throwAny, so in strict mode a VTODO or VJOURNAL fails the whole call. In
        // non-strict mode those components are skipped.
        if( strict ) {
          if( !calendar.getTodos().isEmpty() ) {
            throw new UnsupportedOperationException( "VTodo" );
          }
          if( !calendar.getJournals().isEmpty() ) {
            throw new UnsupportedOperationException( "VJournal" );
          }
        }
      }
    } catch( Exception e ) {
      // Every failure is logged at debug level. Only strict mode passes it on; otherwise the
      // events gathered so far are returned.
      CalendarServerPlugin.LOG.debug( e );
      if( strict ) {
        throw ErrorCode.throwAny( e );
      }
    }
    return result;
  }

  /**
   * Maps one VEVENT onto a CalendarEvent field by field. Absent optional properties leave the
   * builder defaults, while a missing DTSTART or DTEND is filled in so every event has a start and
   * an end.
   */
  @Nonnull
  private static CalendarEvent toCalendarEvent( @Nonnull VEvent vevent, @Nonnull TimezoneInfo tzInfo ) {
    CalendarEvent.Builder builder = new CalendarEvent.Builder();

    Uid uid = vevent.getUid();
    if( uid != null ) {
      builder.uid( uid.getValue() );
    } else {
      // A VEVENT without UID gets a fresh GUID, so parsing the same input twice gives it different
      // UIDs.
      builder.uid( GUID.generateNew().toString() );
    }
    // The internal id is always newly generated and never taken from the input.
    builder.id( GUID.generateNew() );

    if( vevent.getSummary() != null ) {
      builder.summary( vevent.getSummary().getValue() );
    }
    if( vevent.getDescription() != null ) {
      builder.description( vevent.getDescription().getValue() );
    }
    if( vevent.getLocation() != null ) {
      builder.location( vevent.getLocation().getValue() );
    }

    boolean allDay = false;
    long startTime;
    DateOrDateTimeProperty dateStartProp = vevent.getDateStart();
    if( dateStartProp != null ) {
      ICalDate dateStart = dateStartProp.getValue();
      // A DATE value with no time part marks the event all-day. The flag also decides the default
      // length below and how EXDATEs are converted.
      allDay = !dateStart.hasTime();
      builder.allDay( allDay );
      startTime = propertyToEpochMillis( dateStartProp, tzInfo );
      builder.start( startTime );

      String tzid = getPropertyTimezoneId( dateStartProp, tzInfo );
      // All-day events get no timezone, because their dates are stored as UTC midnight regardless
      // of any zone.
      if( tzid != null && !allDay ) {
        builder.timezone( tzid );
      }
    } else {
      // Without DTSTART the event starts at the moment of parsing, and allDay stays false.
      startTime = System.currentTimeMillis();
      builder.start( startTime );
    }

    DateEnd dateEndProp = vevent.getDateEnd();
    if( dateEndProp != null ) {
      builder.end( propertyToEpochMillis( dateEndProp, tzInfo ) );
    } else {
      // Default: 1 hour (or 1 day for all-day)
      builder.end( allDay ? startTime + 86_400_000L : startTime + 3_600_000L );
    }

    if( vevent.getOrganizer() != null ) {
      String orgName = vevent.getOrganizer().getCommonName();
      String orgEmail = vevent.getOrganizer().getEmail();
      if( orgName != null ) {
        builder.organizerName( orgName );
      }
      if( orgEmail != null ) {
        builder.organizerEmail( orgEmail );
      }
    }

    if( vevent.getPriority() != null ) {
      builder.priority( vevent.getPriority().getValue() );
    }
    if( vevent.getUrl() != null ) {
      builder.url( vevent.getUrl().getValue() );
    }

    // COLOR is preferred and X-APPLE-COLOR is the fallback. writeEvent writes both, so a reader
    // looking for either name finds the value.
    RawProperty colorProp = vevent.getExperimentalProperty( "COLOR" );
    if( colorProp == null || colorProp.getValue() == null ) {
      colorProp = vevent.getExperimentalProperty( "X-APPLE-COLOR" );
    }
    if( colorProp != null && colorProp.getValue() != null ) {
      builder.color( colorProp.getValue() );
    }

    List<Attendee> attendees = vevent.getAttendees();
    if( attendees != null && !attendees.isEmpty() ) {
      List<CalendarEvent.Attendee> attendeeList = new ArrayList<>( attendees.size() );
      for( Attendee a : attendees ) {
        String name = a.getCommonName();
        String email = a.getEmail();
        AttendeeStatus status = toAttendeeStatus( a.getParticipationStatus() );
        // A missing common name becomes an empty string, while the email may stay null; writeEvent
        // then writes an empty mailto address for that attendee.
        attendeeList.add( new CalendarEvent.Attendee( name != null ? name : "", email, status ) );
      }
      builder.attendees( attendeeList );
    }

    List<Categories> categoriesProp = vevent.getCategories();
    if( categoriesProp != null && !categoriesProp.isEmpty() ) {
      List<String> categoryNames = new ArrayList<>();
      for( Categories cat : categoriesProp ) {
        List<String> values = cat.getValues();
        if( values != null ) {
          // All CATEGORIES properties are merged into one flat list in order, so several property
          // lines and one comma-separated line give the same result.
          categoryNames.addAll( values );
        }
      }
      if( !categoryNames.isEmpty() ) {
        builder.categories( categoryNames );
      }
    }

    Transparency transp = vevent.getTransparency();
    if( transp != null ) {
      // Any value other than TRANSPARENT, compared case-insensitively, marks the event opaque.
      // Without TRANSP the builder default is kept.
      builder.transparent( "TRANSPARENT".equalsIgnoreCase( transp.getValue() ) );
    }

    List<Attachment> attachments = vevent.getAttachments();
    if( attachments != null && !attachments.isEmpty() ) {
      List<CalendarEvent.Attachment> attachList = new ArrayList<>( attachments.size() );
      for( Attachment a : attachments ) {
        String fileName = a.getUri();
        String mimeType = a.getFormatType();
        // The ATTACH URI is stored as the file name, and an attachment without a URI gets an empty
        // name. The two remaining fields stay null.
        attachList.add( new CalendarEvent.Attachment( fileName != null ? fileName : "", null, mimeType, null ) );
      }
      builder.attachments( attachList );
    }

    List<VAlarm> alarms = vevent.getAlarms();
    if( alarms != null && !alarms.isEmpty() ) {
      List<CalendarEvent.Reminder> reminderList = new ArrayList<>( alarms.size() );
      for( VAlarm alarm : alarms ) {
        // Any action other than EMAIL, including a missing action, becomes a DISPLAY reminder.
        CalendarEvent.ReminderType type = CalendarEvent.ReminderType.DISPLAY;
        if( alarm.getAction() != null && alarm.getAction().isEmail() ) {
          type = CalendarEvent.ReminderType.EMAIL;
        }
        // Only the size of a relative trigger is kept. A reminder fifteen minutes before the start
        // and one fifteen minutes after it both become 900,000 ms.
        long before = getTriggerMillis( alarm.getTrigger() );
        String desc = alarm.getDescription() != null ? alarm.getDescription().getValue() : null;
        reminderList.add( new CalendarEvent.Reminder( type, before, desc ) );
      }
      builder.reminders( reminderList );
    }

    if( vevent.getStatus() != null ) {
      String statusVal = vevent.getStatus().getValue();
      if( statusVal != null ) {
        // Values are matched case-insensitively through toUpperCase; any other value leaves the
        // status unset.
        switch( statusVal.toUpperCase() ) {
          case "TENTATIVE" -> builder.status( CalendarEvent.Status.TENTATIVE );
          case "CONFIRMED" -> builder.status( CalendarEvent.Status.CONFIRMED );
          case "CANCELLED" -> builder.status( CalendarEvent.Status.CANCELLED );
          default -> {
            // unknown status, ignore
          }
        }
      }
    }

    if( vevent.getSequence() != null ) {
      builder.sequence( vevent.getSequence().getValue() );
    }
    DateTimeProperty lastModifiedProp = vevent.getLastModified();
    if( lastModifiedProp != null ) {

      // DateTimeProperty values are Date objects, so their epoch millis are taken directly with no
      // zone handling.
      builder.lastModified( lastModifiedProp.getValue().getTime() );
    }
    DateTimeProperty createdProp = vevent.getCreated();
    if( createdProp != null ) {
      builder.created( createdProp.getValue().getTime() );
    }

    RecurrenceRule rruleProp = vevent.getRecurrenceRule();
    List<RecurrenceDates> rdateProps = vevent.getRecurrenceDates();
    // A recurrence is built when there is an RRULE or at least one RDATE. An event with only
    // RDATEs gets an empty rule string.
    if( rruleProp != null || ( rdateProps != null && !rdateProps.isEmpty() ) ) {
      String rruleStr = "";
      List<Long> exdates = new ArrayList<>();
      List<Long> rdatesList = new ArrayList<>();
      Long until = null;

      if( rruleProp != null ) {
        Recurrence recurrence = rruleProp.getValue();
        // The rule is written back to its text form, the value after RRULE:, so writeEvent can
        // emit it and parseRecurrenceRule can read it.
        rruleStr = new RecurrenceRuleScribe().writeText( rruleProp, WRITE_CONTEXT );

        // EXDATEs are read only when an RRULE exists, so an event with only RDATEs keeps an empty
        // exception list.
        List<ExceptionDates> exdateProps = vevent.getExceptionDates();
        if( exdateProps != null ) {
          for( ExceptionDates ed : exdateProps ) {
            if( ed.getValues() != null ) {
              for( ICalDate d : ed.getValues() ) {
                // For all-day events, EXDATEs use the written year-month-day at UTC midnight, the
                // same representation as their DTSTART.
                exdates.add( dateToEpochMillis( d, allDay ) );
              }
            }
          }
        }

        ICalDate untilDate = recurrence.getUntil();
        if( untilDate != null ) {
          // UNTIL is also kept as plain millis from getTime(), in addition to its place in the
          // rule text.
          until = untilDate.getTime();
        }
      }

      if( rdateProps != null && rdateProps != null ) {
        for( RecurrenceDates rd : rdateProps ) {
          if( rd.getDates() != null ) {
            for( ICalDate d : rd.getDates() ) {
              // RDATE values come from getTime(), whether they are dates or date-times.
              rdatesList.add( d.getTime() );
            }
          }
        }
      }

      builder.recurrence( new EventRecurrence( rruleStr, exdates, rdatesList, until ) );
    }

    return builder.build();
  }

  /**
   * Builds a {@link CalendarEvent} for a RECURRENCE-ID override VEVENT.
   * Carries over the summary and timezone from the master when the override omits them.
   *
   * @param vevent the override VEVENT
   * @param master the master CalendarEvent for the same UID, may be {@code null}
   * @param tzInfo the parent iCal timezone info
   * @return the override CalendarEvent
   */
  @Nonnull
  private static CalendarEvent toOverrideEvent( @Nonnull VEvent vevent, @Nullable CalendarEvent master,
      @Nonnull TimezoneInfo tzInfo ) {
    RecurrenceId recurrenceIdProp = vevent.getRecurrenceId();

    // Starts from a full conversion of the override and then clears its recurrence, since an
    // override stands for a single occurrence even if it carries RRULE or RDATE.
    CalendarEvent.Builder builder = toCalendarEvent( vevent, tzInfo ).toBuilder()
        .recurrence( null );

    if( recurrenceIdProp != null && recurrenceIdProp.getValue() != null ) {
      ICalDate originalDate = recurrenceIdProp.getValue();
      long recurrenceId;
      // The master's all-day flag takes precedence over the form of the RECURRENCE-ID, so the id
      // lines up with the master's occurrences. Without a master, a DATE value means all-day.
      if( master != null ? master.isAllDay() : !originalDate.hasTime() ) {
        // All-day: force local midnight UTC so result is timezone-independent.
        recurrenceId = dateToEpochMillis( originalDate, true );
      } else {
        // Timed events, or undetermined (yet); propertyToEpochMillis respects TZID.
        recurrenceId = propertyToEpochMillis( recurrenceIdProp, tzInfo );
      }
      builder.recurrenceId( recurrenceId );
      if( recurrenceIdProp.getRange() == Range.THIS_AND_FUTURE ) {
        // we do not split recurrence at this point
        CalendarServerPlugin.LOG.warn(
                                       "RECURRENCE-ID with RANGE=THISANDFUTURE is applied to a single occurrence only, UID: "
                                           + ( vevent.getUid() != null ? vevent.getUid().getValue() : null ) );
      }
      // An override without its own start carries only the scheduling metadata; its start
      // coincides with the occurrence it replaces, so adopt it and the master's duration.
      if( vevent.getDateStart() == null && master != null ) {
        // Example: a master from 09:00 to 10:30 lasts 5,400,000 ms, so an override with recurrence
        // id R gets start R and end R + 5,400,000. Without a master, toCalendarEvent's defaults
        // (now, one hour) stay.
        builder
            .start( recurrenceId )
            .end(
                  recurrenceId + ( master.getEndTime() - master.getStartTime() ) )
            .allDay( master.isAllDay() );
      }
    }

    // An override that omits summary or timezone inherits them from the master.
    if( master != null ) {
      // Only a missing SUMMARY is inherited; a SUMMARY property that is present in the override is
      // kept as is, even if empty.
      if( vevent.getSummary() == null ) {
        builder.summary( master.getSummary() );
      }
      DateStart dateStartProp = vevent.getDateStart();
      // The timezone is inherited whenever the override's timed DTSTART has no resolvable zone. An
      // all-day DTSTART keeps none, like an all-day master, as its dates are stored as UTC midnight.
      if( dateStartProp == null || dateStartProp.getValue().hasTime() && getPropertyTimezoneId( dateStartProp, tzInfo ) == null ) {
        builder.timezone( master.getTimezone() );
      }
    }

    return builder.build();
  }

  /**
   * Converts an {@link ICalDate} to epoch millis.
   * <ul>
   * <li>If {@code forceDateOnly} is {@code true} and the raw components are available:
   * interprets year/month/day from the raw components as UTC midnight, ignoring the
   * timezone. Use this for RECURRENCE-ID of all-day events so both sides use the same local-date
   * representation regardless of timezone.</li>
   * <li>Otherwise: {@link ICalDate#getTime()} is used.</li>
   * </ul>
   */
  private static long dateToEpochMillis( @Nonnull ICalDate date, boolean forceDateOnly ) {
    // Raw components hold the fields exactly as written. When they are null, getTime() is the only
    // source, even if forceDateOnly is set.
    DateTimeComponents c = date.getRawComponents();
    if( forceDateOnly && c != null ) {
      // Any time part is dropped: a value written with year Y, month M and day D becomes the
      // millis of Y-M-D 00:00 UTC.
      return ZonedDateTime
          .of( c.getYear(), c.getMonth(), c.getDate(), 0, 0, 0, 0, ZoneOffset.UTC )
          .toInstant().toEpochMilli();
    }
    return date.getTime();
  }

  /**
   * Converts a {@link DateOrDateTimeProperty} to epoch millis.
   * Handles TZID-parameterized properties by consulting {@code tzInfo} when necessary.
   */
  private static long propertyToEpochMillis( @Nonnull DateOrDateTimeProperty prop, @Nonnull TimezoneInfo tzInfo ) {
    ICalDate date = prop.getValue();
    if( date == null ) {
      // A property without a value maps to epoch 0 instead of failing.
      return 0L;
    }
    DateTimeComponents c = date.getRawComponents();
    if( !date.hasTime() ) {
      if( c == null ) {
        return date.getTime();
      }
      // Date-only values become UTC midnight of the written date, so the same calendar day gives
      // the same millis in whatever zone the server runs.
      return ZonedDateTime
          .of( c.getYear(), c.getMonth(), c.getDate(), 0, 0, 0, 0, ZoneOffset.UTC )
          .toInstant().toEpochMilli();
    }
    if( c == null || c.isUtc() ) {
      // getTime() handles UTC (Z-suffix) directly
      return date.getTime();
    }
    // Local time: resolve the raw components in the property's timezone.
    try {
      String tzId = getPropertyTimezoneId( prop, tzInfo );
      if( tzId == null ) {
        // Fall back to ICalDate.getTime()
        return date.getTime();
      }
      // ZoneId.of throws DateTimeException for an unknown id; it is caught below and getTime() is
      // used instead.
      ZoneId zone = ZoneId.of( tzId );
      // ZonedDateTime.of moves a local time that falls in a daylight-saving gap later by the
      // length of the gap, and picks the earlier offset for a time in an overlap.
      return ZonedDateTime
          .of( c.getYear(), c.getMonth(), c.getDate(), c.getHour(), c.getMinute(), c.getSecond(), 0, zone )
          .toInstant().toEpochMilli();
    } catch( DateTimeException e ) {
      return date.getTime();
    }
  }

  /**
   * Extracts the timezone ID from a property's TZID parameter or from the VTIMEZONE in
   * the iCal file that matches the property. Returns {@code null} if none is found or it is
   * not a valid zone ID.
   */
  @Nullable
  private static String getPropertyTimezoneId( @Nonnull DateOrDateTimeProperty prop, @Nonnull TimezoneInfo tzInfo ) {
    ICalParameters params = prop.getParameters();
    // An explicit TZID parameter takes precedence over the calendar's timezone assignment. It goes
    // through normalizeTimezoneId, so an id that cannot be used yields null and the lookup
    // continues.
    String tzIdFromParam = normalizeTimezoneId( params != null ? params.getTimezoneId() : null );
    if( tzIdFromParam != null ) {
      return tzIdFromParam;
    }
    // Otherwise the zone that biweekly assigned to this property from the calendar's timezone data
    // is used, after the same normalization.
    TimezoneAssignment assigned = tzInfo.getTimezone( prop );
    if( assigned != null && assigned.getTimeZone() != null ) {
      return normalizeTimezoneId( assigned.getTimeZone().getID() );
    }
    return null;
  }

  /**
   * Returns either null or an id that ZoneId.of accepts, so callers such as writeEvent can call
   * ZoneId.of on a non-null result without a catch. Null and empty input return null before any
   * mapping.
   */
  @Nullable
  private static String normalizeTimezoneId( @Nullable String timezoneIdentifier ) {
    if( timezoneIdentifier == null || timezoneIdentifier.isEmpty() ) {
      return null;
    }
    // The identifier first goes through OutlookTimeZoneMapper.toIanaZoneId, and only the mapped
    // result is validated.
    String mapped = OutlookTimeZoneMapper.toIanaZoneId( timezoneIdentifier );
    try {
      ZoneId.of( mapped );
      return mapped;
    } catch( DateTimeException e ) {
      return null;
    }
  }

  // --- Serialization: Internal → iCal ---

  /**
   * Serializes a single {@link CalendarEvent} to an iCalendar string (RFC 5545).
   *
   * @param event the event
   * @return the iCalendar string
   */
  @Nonnull
  public static String toICalendar( @Nonnull CalendarEvent event ) {
    return writeICalendar( List.of( event ) );
  }

  /**
   * Serializes multiple {@link CalendarEvent}s to a single iCalendar string (RFC 5545).
   *
   * @param events the events
   * @return the iCalendar string
   */
  @Nonnull
  public static String writeICalendar( @Nonnull List<CalendarEvent> events ) {
    StringBuilder sb = new StringBuilder();

    sb.append( "BEGIN:VCALENDAR\r\n" );
    sb.append( "VERSION:2.0\r\n" );
    sb.append( "PRODID:-//Acme//Calendar//EN\r\n" );
    // The first event without a recurrence id is the master. It is passed to every writeEvent call
    // so that each override's RECURRENCE-ID uses the master's all-day flag and zone.
    CalendarEvent masterNullable = null;
    for( CalendarEvent ev : events ) {
      if( ev.getRecurrenceId() == null ) {
        masterNullable = ev;
        break;
      }
    }
    // Without a master, the first event supplies X-WR-TIMEZONE. An empty list makes get(0) throw
    // IndexOutOfBoundsException, so at least one event is required.
    final CalendarEvent master = masterNullable != null ? masterNullable : events.get( 0 );
    String calTz = normalizeTimezoneId( master.getTimezone() );
    if( calTz != null ) {
      sb.append( "X-WR-TIMEZONE:" ).append( calTz ).append( "\r\n" );
    }

    for( CalendarEvent event : events ) {
      // masterNullable, not the fallback, is passed on, so overrides without a master in the list
      // use their own all-day flag and zone for RECURRENCE-ID.
      writeEvent( sb, event, masterNullable );
    }

    sb.append( "END:VCALENDAR\r\n" );
    return sb.toString();
  }

  /**
   * Writes one VEVENT. Each time takes one of three forms, chosen first by the all-day flag and
   * then by whether the event has a valid zone: DATE, local time with TZID, or UTC.
   */
  private static void writeEvent( @Nonnull StringBuilder sb, @Nonnull CalendarEvent e, @Nullable CalendarEvent master ) {
    final String tzId = normalizeTimezoneId( e.getTimezone() );
    // ZoneId.of cannot fail here, because normalizeTimezoneId returns only ids it accepts.
    final ZoneId zone = tzId != null ? ZoneId.of( tzId ) : null;
    // All-day dates are formatted in the event's zone when it has one, otherwise in UTC. Parsed
    // all-day events carry no zone and are stored at UTC midnight, so they print their original
    // day.
    final DateTimeFormatter dateFmt = zone != null ? DATE_FORMAT.withZone( zone ) : DATE_FORMAT;

    sb.append( "BEGIN:VEVENT\r\n" );
    
    sb.append(  "UID:" ).append( escapeText( e.getUid() ) ).append(  "\r\n" );
    // DTSTAMP is the time of writing, so the same event serializes differently on each call.
    sb.append(  "DTSTAMP:" ).append(  UTC_DATE_TIME_FORMAT.format(  Instant.now() )  ).append("\r\n" );
    Long recurId = e.getRecurrenceId();
    if( recurId != null ) {
      // RECURRENCE-ID must name the master's occurrence in the master's own form, so the master's
      // flag and zone are used; without a master, the override's own are used.
      CalendarEvent targetMaster = master != null ? master : e;
      String tz = normalizeTimezoneId( targetMaster.getTimezone() );
      Instant instant = Instant.ofEpochMilli( recurId );
      if( targetMaster.isAllDay() ) {
        // All-day ids are formatted in UTC because parsing stores them as UTC midnight. An id at
        // UTC midnight therefore prints the same day in any server zone.
        sb.append( "RECURRENCE-ID;VALUE=DATE:" ).append( DATE_FORMAT.format( instant ) ).append( "\r\n" );
      } else if( tz != null ) {
        ZoneId masterZone = ZoneId.of( tz );
        // The id is converted into the master's zone and written as local time. For example, an
        // instant whose local time there is 09:00 is written with T090000 after the TZID.
        sb.append( "RECURRENCE-ID;TZID=" ).append( tz ).append( ":" )
            .append( LOCAL_DATE_TIME_FORMAT.format( instant.atZone( masterZone ) ) ).append( "\r\n" );
      } else {
        sb.append( "RECURRENCE-ID:" ).append( UTC_DATE_TIME_FORMAT.format( instant ) ).append( "\r\n" );
      }
    }
    if( e.isAllDay() ) {
      sb.append( "DTSTART;VALUE=DATE:" ).append( dateFmt.format( Instant.ofEpochMilli( e.getStartTime() ) ) )
          .append( "\r\n" );
      // DTEND is written exactly as stored. When parsing found no DTEND for an all-day event, the
      // end is start plus one day, so the written end date is the day after the start.
      sb.append( "DTEND;VALUE=DATE:" ).append( dateFmt.format( Instant.ofEpochMilli( e.getEndTime() ) ) ).append(
                                                                                                                 "\r\n" );
    } else if( zone != null ) {
      ZonedDateTime start = Instant.ofEpochMilli( e.getStartTime() ).atZone( zone );
      ZonedDateTime end = Instant.ofEpochMilli( e.getEndTime() ).atZone( zone );
      // Start and end are converted into the event's zone and written as local times. A reader
      // that resolves the same TZID gets the same instants back.
      sb.append( "DTSTART;TZID=" ).append( tzId ).append( ":" )
          .append( LOCAL_DATE_TIME_FORMAT.format( start ) ).append(  "\r\n" );
      sb.append( "DTEND;TZID=" ).append( tzId ).append( ":" ).append( LOCAL_DATE_TIME_FORMAT.format( end ) )
          .append(  "\r\n" );
    } else {
      sb.append("DTSTART:").append( UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( e.getStartTime() ) ) )
          .append( "\r\n" );
      sb.append(  "DTEND:" ).append( UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( e.getEndTime() ) ) )
          .append(  "\r\n" );
    }

    String summary = e.getSummary();
    if( summary != null && !summary.isEmpty() ) {
      sb.append( "SUMMARY:" ).append( escapeText( summary ) ).append( "\r\n" );
    }

    String description = e.getDescription();
    if( description != null && !description.isEmpty() ) {
      sb.append( "DESCRIPTION:" ).append( escapeText( description ) ).append( "\r\n" );
    }

    String location = e.getLocation();
    if( location != null && !location.isEmpty() ) {
      sb.append( "LOCATION:" ).append( escapeText( location ) ).append(  "\r\n" );
    }

    CalendarEvent.Status status = e.getStatus();
    if( status != null ) {
      sb.append( "STATUS:" ).append( status.name() ).append( "\r\n" );
    }

    int priority = e.getPriority();
    // A negative priority means no PRIORITY line is written; zero is written.
    if( priority >= 0 ) {
      sb.append(  "PRIORITY:" ).append( priority ).append(  "\r\n" );
    }

    // TRANSP is always written, with OPAQUE for any event that is not transparent.
    sb.append( "TRANSP:" ).append( e.isTransparent() ? "TRANSPARENT" : "OPAQUE" ).append( "\r\n" );

    String organizerEmail = e.getOrganizerEmail();
    if( organizerEmail != null && !organizerEmail.isEmpty() ) {
      sb.append(  "ORGANIZER" );
      String organizerName = e.getOrganizerName();
      if( organizerName != null && !organizerName.isEmpty() ) {
        sb.append( ";CN=" ).append( escapeText( organizerName ) );
      }
      // The email is appended without escapeText, unlike the common name.
      sb.append(  ":mailto:" ).append( organizerEmail ).append(  "\r\n" );
    }

    List<CalendarEvent.Attendee> attendees = e.getAttendees();
    if( attendees != null && !attendees.isEmpty() ) {
      for( CalendarEvent.Attendee attendee : attendees ) {
        sb.append(  "ATTENDEE" );
        // PARTSTAT is always present; NONE maps to NEEDS-ACTION through toPartStatValue.
        sb.append(  ";PARTSTAT=" ).append( toPartStatValue( attendee.getStatus() ) );
        String name = attendee.getName();
        if( name != null && !name.isEmpty() ) {
          sb.append( ";CN=" ).append( escapeText( name ) );
        }
        sb.append(  ":mailto:" ).append( attendee.getEmail() != null ? attendee.getEmail() : "" ).append(  "\r\n" );
      }
    }

    // SEQUENCE is always written, even when it is zero.
    sb.append( "SEQUENCE:" ).append( e.getSequence() ).append( "\r\n" );

    // Timestamps of zero or less count as unset and are left out.
    if( e.getCreated() > 0 ) {
      sb.append( "CREATED:" ).append( UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( e.getCreated() ) ) ).append(
                                                                                                                           "\r\n" );
    }
    if( e.getLastModified() > 0 ) {
      sb.append( "LAST-MODIFIED:" ).append( UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( e.getLastModified() ) ) ).append( "\r\n" );
    }

    String url = e.getUrl();
    if( url != null && !url.isEmpty() ) {
      sb.append( "URL:" ).append( escapeText( url ) ).append( "\r\n" );
    }

    String color = e.getColor();
    if( color != null && !color.isEmpty() ) {
      // The color is written under both names, matching the COLOR-then-X-APPLE-COLOR lookup used
      // when parsing.
      sb.append( "COLOR:" ).append( color ).append( "\r\n" );
      sb.append( "X-APPLE-COLOR:" ).append( color ).append( "\r\n" );
    }

    List<String> categories = e.getCategories();
    if( categories != null && !categories.isEmpty() ) {
      sb.append( "CATEGORIES:" );
      boolean first = true;
      for( String cat : categories ) {
        if( !first ) {
          sb.append( "," );
        }
        // Each category is escaped on its own, so a comma inside a name becomes backslash-comma
        // while the separating commas stay plain, and a reader splits the list correctly.
        sb.append( escapeText( cat ) );
        first = false;
      }
      sb.append(  "\r\n" );
    }

    List<CalendarEvent.Attachment> attachments = e.getAttachments();
    if( attachments != null && !attachments.isEmpty() ) {
      for( CalendarEvent.Attachment att : attachments ) {
        sb.append( "ATTACH" );
        String mimeType = att.getMimeType();
        if( mimeType != null && !mimeType.isEmpty() ) {
          sb.append(  ";FMTTYPE=" ).append( mimeType );
        }
        // The stored URI is written as is, without escapeText.
        sb.append(  ":" ).append( att.getUri() ).append(  "\r\n" );
      }
    }

    EventRecurrence recurrence = e.getRecurrence();
    if( recurrence != null ) {
      String rrule = recurrence.getRrule();
      // An event with only RDATEs has an empty rule string and so gets no RRULE line.
      if( !rrule.isBlank() ) {
        sb.append( "RRULE:" ).append( rrule ).append( "\r\n" );
      }

      for( Long exdate : recurrence.getExdate() ) {
        // Exception dates use the same three forms as DTSTART, so they match the occurrences they
        // remove.
        if( e.isAllDay() ) {
          sb.append(  "EXDATE;VALUE=DATE:" ).append( dateFmt.format( Instant.ofEpochMilli( exdate ) ) ).append( "\r\n" );
        } else if( zone != null ) {
          sb.append( "EXDATE;TZID=" ).append( tzId ).append( ":" )
              .append( LOCAL_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( exdate ).atZone( zone ) ) ).append( "\r\n" );
        } else {
          sb.append( "EXDATE:" ).append( UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( exdate ) ) ).append( "\r\n" );
        }
      }

      for( Long rdate : recurrence.getRdate() ) {
        // RDATEs have no all-day branch. They are always written as date-times: local with TZID
        // when the event has a zone, otherwise UTC.
        if( zone != null ) {
          sb.append( "RDATE;TZID=" ).append( tzId ).append( ":" )
              .append( LOCAL_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( rdate ).atZone( zone ) ) ).append( "\r\n" );
        } else {
          sb.append( "RDATE:" ).append( UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( rdate ) ) ).append( "\r\n" );
        }
      }
    }

    List<CalendarEvent.Reminder> reminders = e.getReminders();
    if( reminders != null && !reminders.isEmpty() ) {
      for( CalendarEvent.Reminder reminder : reminders ) {
        sb.append(  "BEGIN:VALARM\r\n" );
        // Integer division drops the sub-second part: 90,500 ms becomes TRIGGER:-PT90S, which
        // parses back to 90,000 ms.
        long secondsBefore = reminder.getBefore() / 1000;
        // The trigger is always written as a negative offset before the start, since parsing keeps
        // only its size.
        sb.append( "TRIGGER:-PT" ).append( secondsBefore ).append( "S\r\n" );
        sb.append( "ACTION:" ).append( reminder.getType() == CalendarEvent.ReminderType.EMAIL ? "EMAIL" : "DISPLAY" ).append( "\r\n" );
        String reminderDesc = reminder.getDescription();
        if( reminderDesc != null && !reminderDesc.isEmpty() ) {
          sb.append(  "DESCRIPTION:" ).append( escapeText( reminderDesc ) ).append(  "\r\n" );
        }
        sb.append(  "END:VALARM\r\n" );
      }
    }

    sb.append(  "END:VEVENT\r\n" );
  }

  /**
   * Parses an RRULE string into a {@link RecurrenceRule} for occurrence expansion.
   *
   * @param rrule the RRULE string
   * @return the parsed {@link RecurrenceRule}
   */
  @Nonnull
  public static RecurrenceRule parseRecurrenceRule( @Nonnull String rrule ) {
    // A blank rule is rejected with IllegalArgumentException; recurrences parsed from events with
    // only RDATEs carry such an empty rule.
    if( rrule.isBlank() ) {
      throw new IllegalArgumentException();
    }
    // Parses the bare rule value, without the RRULE: prefix, as a RECUR value, using the shared
    // version 2.0 context and empty parameters.
    return new RecurrenceRuleScribe().parseText( rrule, ICalDataType.RECUR, new ICalParameters(),
                                                 PARSE_CONTEXT );
  }

  /**
   * Wraps the start millis in an ICalDate and lets the rule's own iterator produce the occurrences
   * from there, in the given zone.
   */
  @Nonnull
  public static DateIterator createDateIterator( long startTime, @Nonnull RecurrenceRule rrule, TimeZone tz ) {
    return rrule.getDateIterator( new ICalDate( new Date( startTime ) ), tz );
  }

  // --- Helpers ---

  /**
   * Escapes special characters in iCal text values (RFC 5545 section 3.3.11).
   * Escapes backslashes, semicolons, commas and newlines, and removes carriage returns.
   */
  @Nonnull
  private static String escapeText( @Nonnull String value ) {
    // Backslashes are escaped first, so the backslashes added for semicolons, commas and newlines
    // are not doubled. For example, a;b becomes a\;b, and a CRLF becomes a single \n because the
    // CR is removed.
    return value.replace( "\\", "\\\\" ).replace( ";", "\\;" ).replace( ",", "\\," ).replace( "\n", "\\n" )
        .replace( "\r", "" );
  }

  @Nonnull
  private static AttendeeStatus toAttendeeStatus( @Nullable ParticipationStatus status ) {
    // Only ACCEPTED, DECLINED and TENTATIVE carry over; null and every other participation status
    // become NONE.
    if( status == null ) {
      return AttendeeStatus.NONE;
    }
    if( status == ParticipationStatus.ACCEPTED ) {
      return AttendeeStatus.ACCEPTED;
    }
    if( status == ParticipationStatus.DECLINED ) {
      return AttendeeStatus.DECLINED;
    }
    if( status == ParticipationStatus.TENTATIVE ) {
      return AttendeeStatus.TENTATIVE;
    }
    return AttendeeStatus.NONE;
  }

  @Nonnull
  private static String toPartStatValue( @Nonnull AttendeeStatus status ) {
    // Reverses toAttendeeStatus for the three shared values. NONE is written as NEEDS-ACTION,
    // which parses back to NONE.
    switch( status ) {
      case ACCEPTED:
        return "ACCEPTED";
      case DECLINED:
        return "DECLINED";
      case TENTATIVE:
        return "TENTATIVE";
      default:
        return "NEEDS-ACTION";
    }
  }

  /**
   * A missing trigger, or one set as an absolute date instead of a duration, yields 0, the same as
   * a reminder at the start.
   */
  private static long getTriggerMillis( @Nullable Trigger trigger ) {
    if( trigger == null ) {
      return 0L;
    }
    // The offset is stored as a positive value regardless of the trigger's direction.
    Duration duration = trigger.getDuration();
    if( duration != null ) {
      long millis = duration.toMillis();
      // Example: -PT15M gives -900,000 from toMillis, and 900,000 is returned.
      return millis < 0 ? -millis : millis;
    }
    return 0L;
  }

}
