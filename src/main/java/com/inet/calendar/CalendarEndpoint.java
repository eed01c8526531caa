/*
 * Exposes calendars as a web API resource where each instance holds an editable copy of one
 * calendar's metadata. Instances come from list and resolve, which wrap stored CalendarMeta, or
 * from create, which builds a new shared calendar with the current user as its only admin. The
 * annotated getters and setters change only the in-memory fields until commit, which validates,
 * requires admin permission on existing calendars, pulls the remote style of an external source,
 * clears stale sync data when the source changed, saves through CalendarManager and schedules
 * synchronization. delete and sync re-read the stored calendar and require admin permission before
 * acting.
 */
package com.inet.calendar;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Web API endpoint for calendar resources, state, capabilities, and actions. */
@ApiEndpoint(path = "/calendar")
@InternalApi
public final class CalendarEndpoint {

  /**
   * Generated once for a new calendar or copied from stored metadata; it is the key for every
   * manager, sync service and storage call.
   */
  @Get
  private GUID id;

  /**
   * Exposed through getName and setName rather than the field annotations, so clients read null as
   * an empty string.
   */
  @Nullable
  private String name;

  @Get
  @Set
  @Nullable
  private String color;

  /**
   * Replaced wholesale by clients; commit rejects any list without an ADMIN entry.
   */
  @Get
  @Set
  private List<@Nonnull ShareEntry> shares;

  @Get
  @Set
  private boolean reminderDefault;

  /**
   * Switched between SHARED and EXTERNAL by setExternalSource; delete refuses API calendars.
   */
  @Get
  private CalendarType type;

  /**
   * Like remoteName and remoteColor, not settable by clients: commit fills it from the remote
   * style of an external source, and clearing the source resets it.
   */
  @Get
  private boolean readOnly;

  @Get
  @Nullable
  private String remoteName;

  @Get
  @Nullable
  private String remoteColor;

  /**
   * Null for a calendar created through create; commit uses this to choose create or update, to
   * skip the permission check, and to detect a changed external source.
   */
  private CalendarMeta original;

  /**
   * Null means the calendar is not external, which turns off sync status, the source view, source
   * validation and scheduling.
   */
  private ExternalSourceConfig externalSource;

  private CalendarEndpoint( @Nonnull CalendarMeta calendar ) {
    this.original = calendar;
    this.id = calendar.getId();
    this.name = calendar.getName();
    this.color = calendar.getColor();
    // Copied into a new ArrayList so share edits on this instance stay separate from the loaded
    // metadata's list.
    this.shares = new ArrayList<>( calendar.getShares() );
    this.reminderDefault = calendar.isReminderDefault();
    this.type = calendar.getType();
    this.readOnly = calendar.isReadOnly();
    this.remoteName = calendar.getRemoteName();
    this.remoteColor = calendar.getRemoteColor();
    this.externalSource = calendar.getExternalSource();
  }

  private CalendarEndpoint() {
    // Throws before any field is set when nobody is signed in, so no calendar can be created
    // without an owner.
    GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
    if( currentUserId == null ) {
      throw ApiException.forbidden( "calendar_user_required",
                                    "A current user is required to create a calendar." );
    }
    this.id = GUID.generateNew();
    this.name = "";
    // The single share names the creator as a user with no group and ADMIN permission, so a new
    // calendar passes validateShares unchanged.
    this.shares = new ArrayList<>( List.of( new ShareEntry( currentUserId,
                                                            null,
                                                            CalendarPermission.ADMIN ) ) );
    this.reminderDefault = true;
    this.type = CalendarType.SHARED;
  }

  /** Lists the calendars provided by the calendar manager. */
  @Get
  @Nonnull
  public static List<@Nonnull CalendarEndpoint> list() {
    // Stream.toList gives an unmodifiable list with one endpoint per stored calendar.
    return CalendarManager.getInstance().listCalendars().stream().map( CalendarEndpoint::new ).toList();
  }

  /** Creates new calendar resource state. */
  @Create
  @Nonnull
  public static CalendarEndpoint create() {
    return new CalendarEndpoint();
  }

  /** Resolves one calendar by its id. */
  @Resolve
  @Nullable
  public static CalendarEndpoint resolve( @Nonnull GUID calendarId ) {
    CalendarMeta calendar = CalendarManager.getInstance().getCalendar( calendarId );
    // Unknown ids resolve to null instead of throwing.
    return calendar == null ? null : new CalendarEndpoint( calendar );
  }

  @Get
  @Nonnull
  public String getName() {
    return name == null ? "" : name;
  }

  @Set
  public void setName( @Nullable String name ) {
    this.name = name;
  }

  @Get
  @Nonnull
  public String getDisplayName() {
    // Falls back to the remote name when the own name is blank: name "  " with remoteName "Team"
    // yields "Team"; both null yields "".
    String displayName = getName();
    if( !displayName.isBlank() ) {
      return displayName;
    }
    return remoteName == null ? "" : remoteName;
  }

  @Get
  @Nullable
  public CalendarPermission getPermission() {
    // Computed from the current in-memory fields, so unsaved share edits already affect the
    // result.
    return CalendarManager.getInstance().computePermission( toMetadata() );
  }

  @Get
  @Nullable
  public SyncStateView getSyncStatus() {
    if( externalSource == null ) {
      return null;
    }
    // Both instants become epoch milliseconds, with null kept as null; an Instant one second after
    // the epoch gives 1000.
    CalendarSyncService.SyncState state = CalendarManager.getInstance().getSyncService().getState( id );
    Instant lastSync = state.getLastRun();
    Instant nextSync = state.getNextRun();
    return new SyncStateView( state.getGuid(),
                              state.getStatus(),
                              lastSync == null ? null : lastSync.toEpochMilli(),
                              nextSync == null ? null : nextSync.toEpochMilli(),
                              state.getLastError() );
  }

  @Get
  @Nonnull
  public ProviderCapabilities getProviderCapabilities() {
    // Attachment editing reports false when no provider is registered for the calendar's provider
    // type.
    CalendarProvider provider = ProviderRegistry.getInstance().getProvider( toMetadata().getProviderType() );
    return new ProviderCapabilities( readOnly, provider != null && provider.supportsAttachmentEditing() );
  }

  @Get
  @Nullable
  public ExternalSourceView getExternalSource() {
    if( externalSource == null ) {
      return null;
    }
    // The view carries type, URL, interval and creator, leaving authData out of responses.
    return new ExternalSourceView( externalSource.getType(),
                                   externalSource.getUrl(),
                                   externalSource.getSyncIntervalSeconds(),
                                   externalSource.getCreatorId() );
  }

  @Set
  public void setExternalSource( @Nullable ExternalSourceUpdate source ) {
    // Removing the source turns the calendar back into a writable SHARED calendar and drops the
    // remote style.
    if( source == null ) {
      externalSource = null;
      type = CalendarType.SHARED;
      readOnly = false;
      remoteName = null;
      remoteColor = null;
      return;
    }
    // Type and URL are trimmed; readOnly and the remote fields are left for commit to fetch, and
    // the creator is whoever set the source.
    externalSource = new ExternalSourceConfig( id,
                                               source.type().trim(),
                                               source.url().trim(),
                                               source.authData(),
                                               source.syncIntervalSeconds(),
                                               UserManager.getInstance().getCurrentUserAccountID() );
    type = CalendarType.EXTERNAL;
  }

  /** Persists this calendar after validating metadata and external-source state. */
  @Commit
  public void commit() {
    // Normalises before validating: a null name becomes "", and " #aabbcc " becomes "#aabbcc"
    // while a blank color becomes null.
    name = name == null ? "" : name.trim();
    color = color == null || color.isBlank() ? null : color.trim();
    validateColor();
    validateShares();
    CalendarManager manager = CalendarManager.getInstance();
    // For an existing calendar, permission is checked against the stored calendar rather than the
    // shares edited on this instance.
    if( original != null ) {
      CalendarMeta current = manager.getCalendar( id );
      if( current == null ) {
        throw ApiException.notFound( "calendar_not_found", "The calendar no longer exists." );
      }
      if( manager.computePermission( current ) != CalendarPermission.ADMIN ) {
        throw ApiException.forbidden( "calendar_admin_required",
                                      "Administrative calendar permission is required." );
      }
    }
    // Runs before the name check because it may fill remoteName, which lets an external calendar
    // commit with an empty own name.
    validateExternalSource( manager );
    if( name.isEmpty() && ( remoteName == null || remoteName.isBlank() ) ) {
      throw ApiException.badRequest( "calendar_name_required",
                                     "A calendar name is required.",
                                     "body",
                                     "name" );
    }
    // Runs after every validation, so a rejected commit leaves sync state and stored events alone,
    // and before the save.
    resetChangedExternalSource( manager );
    CalendarMeta calendar = toMetadata();
    if( original == null ) {
      manager.createCalendar( calendar );
    } else {
      manager.updateCalendar( id, calendar );
    }
    // Lets a second commit on the same instance update instead of create, and compare against the
    // newly saved source.
    original = calendar;
    scheduleSynchronization( manager );
  }

  /** Deletes this calendar; system-managed calendars cannot be deleted. */
  @Delete
  public void delete() {
    // Checked before permission, so an API calendar is refused with a conflict whatever the
    // caller's permission.
    if( type == CalendarType.API ) {
      throw new ApiException( HttpServletResponse.SC_CONFLICT,
                              "calendar_system_managed",
                              "A system-managed calendar cannot be deleted." );
    }
    requireCurrentAdmin();
    try {
      CalendarManager.getInstance().deleteCalendar( id );
    } catch( UnsupportedOperationException e ) {
      throw new ApiException( HttpServletResponse.SC_CONFLICT,
                              "calendar_delete_forbidden",
                              "The personal calendar cannot be deleted." );
    }
  }

  /** Requests immediate external-source synchronization. */
  @Action( method = ApiHttpMethod.POST, path = "sync" )
  public void sync() {
    requireCurrentAdmin();
    // Checked after the admin check, so only admins learn whether the calendar is external.
    if( externalSource == null ) {
      throw new ApiException( HttpServletResponse.SC_CONFLICT,
                              "calendar_not_external",
                              "Only an external calendar can be synchronized." );
    }
    CalendarManager.getInstance().getSyncService().requestSync( id );
  }

  @Nonnull
  GUID calendarId() {
    return id;
  }

  @Nonnull
  private CalendarMeta requireCurrentAdmin() {
    CalendarManager manager = CalendarManager.getInstance();
    CalendarMeta current = manager.getCalendar( id );
    if( current == null ) {
      throw ApiException.notFound( "calendar_not_found", "The calendar no longer exists." );
    }
    // Only ADMIN passes; any lower permission or a null result is forbidden.
    if( manager.computePermission( current ) != CalendarPermission.ADMIN ) {
      throw ApiException.forbidden( "calendar_admin_required",
                                    "Administrative calendar permission is required." );
    }
    return current;
  }

  private void validateColor() {
    // Requires the whole string to be "#" plus six hex digits, optionally two more for alpha:
    // "#1A2b3C" and "#1A2b3C80" pass, "#abc" fails.
    if( color != null && !color.matches( "#[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?" ) ) {
      throw ApiException.badRequest( "calendar_color_invalid",
                                     "The calendar color must be a hexadecimal CSS color.",
                                     "body",
                                     "color" );
    }
  }

  private void validateShares() {
    // Rejects a null list and any list with no ADMIN entry.
    if( shares == null || shares.stream().noneMatch( share -> share.getPermission() == CalendarPermission.ADMIN ) ) {
      throw ApiException.badRequest( "calendar_admin_share_required",
                                     "At least one administrative share is required.",
                                     "body",
                                     "shares" );
    }
    for( ShareEntry share : shares ) {
      // Comparing the two null tests rejects shares with both ids set or neither; a user id with a
      // null group gives false == true and passes.
      if( ( share.getUserId() == null ) == ( share.getGroupId() == null ) ) {
        throw ApiException.badRequest( "calendar_share_invalid",
                                       "A share must identify exactly one user or group.",
                                       "body",
                                       "shares" );
      }
    }
  }

  private void validateExternalSource( @Nonnull CalendarManager manager ) {
    if( externalSource == null ) {
      return;
    }
    // Blank type or URL fails here; the interval range is checked separately next.
    if( externalSource.getType().isBlank() || externalSource.getUrl().isBlank() ) {
      throw ApiException.badRequest( "calendar_source_invalid",
                                     "The external source type, URL, and sync interval are required.",
                                     "body",
                                     "externalSource" );
    }
    if( !ExternalSourceConfig.isValidSyncInterval( externalSource.getSyncIntervalSeconds() ) ) {
      throw ApiException.badRequest( "calendar_source_invalid",
                                     "The synchronization interval must be between 1 minute and 365 days.",
                                     "body",
                                     "externalSource" );
    }
    // The driver check comes before fetchCalendarStyle, so an unknown type gets a clear message
    // instead of a provider error.
    if( !manager.getSyncService().hasDriver( externalSource.getType() ) ) {
      throw ApiException.badRequest( "calendar_source_invalid",
                                     "The external source type is not supported.",
                                     "body",
                                     "externalSource" );
    }
    try {
      // Each commit of an external calendar refreshes remoteName, remoteColor and readOnly from
      // the source; a CalendarException's message is passed to the client as a bad request.
      CalendarStyle style = manager.getSyncService().fetchCalendarStyle( externalSource );
      remoteName = style.getName();
      remoteColor = style.getColorWithoutAlpha();
      readOnly = style.isReadOnly();
    } catch( CalendarException e ) {
      throw ApiException.badRequest( "calendar_source_invalid",
                                     e.getMessage(),
                                     "body",
                                     "externalSource" );
    }
  }

  private void scheduleSynchronization( @Nonnull CalendarManager manager ) {
    if( externalSource == null ) {
      return;
    }
    // Registers the periodic schedule, then asks for an immediate run so a newly saved source is
    // synchronized at once.
    manager.getSyncService().scheduleSync( id, externalSource );
    manager.getSyncService().requestSync( id );
  }

  private void resetChangedExternalSource( @Nonnull CalendarManager manager ) {
    // Nothing is reset for a new calendar or when the source config equals the stored one.
    if( original == null || Objects.equals( original.getExternalSource(), externalSource ) ) {
      return;
    }
    ExternalSourceConfig previous = original.getExternalSource();
    // Stored sync state is always dropped on a change; events are deleted only when the source is
    // added, removed, or changes type or URL, so changing just the interval or auth data keeps
    // them.
    manager.getSyncService().resetSync( id );
    try {
      CalendarStorage.INSTANCE.deleteCalendarState( id );
      boolean sourceIdentityChanged = previous == null
                                      || externalSource == null
                                      || !previous.getType().equals( externalSource.getType() )
                                      || !previous.getUrl().equals( externalSource.getUrl() );
      if( sourceIdentityChanged ) {
        CalendarStorage.INSTANCE.deleteAllEvents( id );
      }
    } catch( Exception e ) {
      // Any storage failure aborts the commit before the calendar is saved, after resetSync has
      // already run.
      throw new IllegalStateException( "Could not reset changed external calendar state.", e );
    }
  }

  @Nonnull
  private CalendarMeta toMetadata() {
    // Trims independently of commit because getters such as getPermission build metadata before
    // commit normalises the name.
    String trimmedName = name == null ? "" : name.trim();
    // List.copyOf hands the metadata an unmodifiable snapshot of the shares.
    return new CalendarMeta( id, trimmedName, color, remoteName, remoteColor, readOnly, type,
                             List.copyOf( shares ), externalSource, reminderDefault );
  }

  /** Editable external-source parameters. */
  @JsonData
  public record ExternalSourceUpdate(@Nonnull String type,
                                     @Nonnull String url,
                                     @Nullable String authData,
                                     long syncIntervalSeconds) {

    /** Creates an update request and validates the required string fields. */
    public ExternalSourceUpdate {
      // Type and URL must be non-null because setExternalSource trims them; authData may be null.
      Objects.requireNonNull( type, "type" );
      Objects.requireNonNull( url, "url" );
    }
  }

  /** External-source state returned to clients. */
  @JsonData
  public record ExternalSourceView(@Nonnull String type,
                                   @Nonnull String url,
                                   long syncIntervalSeconds,
                                   @Nullable GUID creatorId) {}

  /** Read-only state and provider capabilities of a calendar. */
  @JsonData
  public record ProviderCapabilities(boolean readOnly,
                                     boolean attachmentEditing) {}

  /** Current synchronization job state for one calendar source. */
  @JsonData
  public record SyncStateView(@Nonnull GUID sourceId,
                              @Nonnull JobState status,
                              @Nullable Long lastSync,
                              @Nullable Long nextSync,
                              @Nullable String lastError) {}
}
