package com.inet.calendar;

import com.inet.annotations.InternalApi;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Web API endpoint for the events of a calendar, below the calendar resource. */
@ApiEndpoint(path = "/event")
@InternalApi
public final class CalendarEventEndpoint {

  @Get
  private GUID id;

  @Get
  private GUID calendarId;

  @Get
  private String uid;

  @Get
  @Set
  @Nullable
  private String summary;

  @Get
  @Set
  @Nullable
  private String description;

  @Get
  @Set
  @Nullable
  private String location;

  @Get
  @Set
  private long start;

  @Get
  @Set
  private long end;

  @Get
  @Set
  private boolean allDay;

  @Get
  @Set
  @Nullable
  private String timezone;

  @Get
  @Set
  @Nullable
  private String url;

  @Get
  @Set
  @Nullable
  private String color;

  @Get
  @Set
  @Nullable
  private List<@Nonnull String> categories;

  @Get
  @Nullable
  private Long recurrenceId;

  @Get
  private int sequence;

  @Nullable
  private CalendarEvent original;

  /** Wraps a stored event or an occurrence; original marks this as an update. */
  private CalendarEventEndpoint( @Nonnull GUID calendarId, @Nonnull CalendarEvent event ) {
    this.original = event;
    this.id = event.getId();
    this.calendarId = calendarId;
    this.uid = event.getUid();
    this.summary = event.getSummary();
    this.description = event.getDescription();
    this.location = event.getLocation();
    this.start = event.getStartTime();
    this.end = event.getEndTime();
    this.allDay = event.isAllDay();
    this.timezone = event.getTimezone();
    this.url = event.getUrl();
    this.color = event.getColor();
    this.categories = event.getCategories();
    this.recurrenceId = event.getRecurrenceId();
    this.sequence = event.getSequence();
  }

  /** Used for new events only: original stays null, so commit creates instead of updating. */
  private CalendarEventEndpoint( @Nonnull GUID calendarId ) {
    this.id = GUID.generateNew();
    this.calendarId = calendarId;
    this.uid = GUID.generateNew().toString();
    this.timezone = ClientTimezone.getTimeZone().getID();
  }

  /** Lists the stored events of the calendar: a series once as its master, and its changed occurrences. */
  @Get
  @Nonnull
  public static List<@Nonnull CalendarEventEndpoint> list( @Nonnull CalendarEndpoint calendar ) throws CalendarException {
    GUID calendarId = calendar.calendarId();
    CalendarMeta meta = CalendarManager.getInstance().getCalendar( calendarId );
    return ProviderRegistry.getInstance().getProvider( meta.getProviderType() ).listAllEvents( calendarId )
                           .stream().map( event -> new CalendarEventEndpoint( calendarId, event ) ).toList();
  }

  /** Creates new event resource state in the calendar. */
  @Create
  @Nonnull
  public static CalendarEventEndpoint create( @Nonnull CalendarEndpoint calendar ) {
    return new CalendarEventEndpoint( calendar.calendarId() );
  }

  /** Resolves one stored event of the calendar by its id. */
  @Resolve
  @Nullable
  public static CalendarEventEndpoint resolve( @Nonnull CalendarEndpoint calendar, @Nonnull GUID eventId ) {
    // The calendar was resolved in the user's view, so the direct storage read below cannot reach
    // a calendar the user may not see.
    CalendarEvent event = CalendarManager.getInstance().getEventById( calendar.calendarId(), eventId );
    return event == null ? null : new CalendarEventEndpoint( calendar.calendarId(), event );
  }

  /** Validates and stores this event through the calendar manager. */
  @Commit
  public void commit() {
    CalendarManager manager = CalendarManager.getInstance();
    requireWritable( manager );
    long now = System.currentTimeMillis();
    summary = summary == null ? "" : summary.trim();
    CalendarEvent.Builder builder = original == null ? new CalendarEvent.Builder().id( id ).uid( uid )
                                                     : original.toBuilder().sequence( original.getSequence() + 1 );
    CalendarEvent event = builder.summary( summary ).description( description )
                                 .location( location ).start( start ).end( end ).allDay( allDay ).timezone( timezone )
                                 .url( url ).color( color ).categories( categories ).lastModified( now ).build();
    try {
      if( original == null ) {
        manager.createEvent( calendarId, event );
      } else {
        manager.updateEvent( calendarId, calendarId, manager.dropStaleOverrides( calendarId, event ) );
      }
    } catch( ClientMessageException e ) {
      throw ApiException.badRequest( "event_invalid", e.getMessage(), "body", "event" );
    }
    original = event;
    sequence = event.getSequence();
  }

  /** Deletes this event: a whole series, or a single override. */
  @Delete
  public void delete() {
    CalendarManager manager = CalendarManager.getInstance();
    requireWritable( manager );
    if( recurrenceId != null ) {
      manager.revertOverride( calendarId, id );
    } else {
      manager.deleteEvent( calendarId, id );
    }
  }

  /** The rules of SaveEvent and DeleteEvent: a visible, writable calendar and a mutable event. */
  private void requireWritable( @Nonnull CalendarManager manager ) {
    CalendarMeta calendar = manager.getCalendar( calendarId );
    if( calendar == null ) {
      throw ApiException.notFound( "calendar_not_found", "The calendar no longer exists." );
    }
    CalendarPermission permission = manager.computePermission( calendar );
    if( permission == null || permission == CalendarPermission.READ || manager.isReadOnly( calendarId ) ) {
      throw ApiException.forbidden( "calendar_write_required", "Write permission on the calendar is required." );
    }
    if( original != null && original.isImmutable() ) {
      throw new ApiException( HttpServletResponse.SC_CONFLICT, "event_immutable", "The event cannot be changed." );
    }
  }
}
