package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Creates or updates a calendar's settings (name, color, external source, shares).
 *
 * Returns a confirmation prompt if the user would lose access to the calendar as
 * a result of the proposed change. The user can confirm and retry using the
 * {@code confirmed} field.
 */
@JsonData
public class SaveCalendar extends ServiceMethod<SaveCalendar.SaveCalendarRequest, SaveCalendar.SaveCalendarResponse> {

  /**
   * Confirmation key sent by the client when the user has acknowledged the
   * warning that they will lose access to the calendar.
   **/
  private static final String CONFIRM_KEY_LOSE_ACCESS = "loseaccess";

  @Override
  public SaveCalendarResponse invoke( @Nonnull HttpServletRequest req,
                                      @Nonnull HttpServletResponse resp,
                                      SaveCalendarRequest payload ) throws IOException {
    CalendarManager mgr = CalendarManager.getInstance();
    GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();

    if (currentUserId == null) {
      throw new ClientMessageException(
          CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.nouser" ) );
    }

    String name = (String)payload.values.get("name");
    if (name == null) name = "";
    name = name.trim();
    String color = (String)payload.values.get("color");
    if (color != null && color.trim().isEmpty()) {
      color = null;
    }
    String externalSourceType = (String)payload.values.get("externalSourceType");
    String remoteName = (String)payload.values.get("remoteName");
    String remoteColor = (String)payload.values.get("remoteColor");
    boolean readOnly = Boolean.TRUE.equals(payload.values.get("readOnly"));
    // the reminder default is on unless explicitly set to false
    boolean useReminderDefault = !Boolean.FALSE.equals(payload.values.get("reminderDefault"));

    if (payload.calendarId != null && !payload.calendarId.isEmpty()) {
      GUID id = GUID.valueOf(payload.calendarId);
      // ── Edit existing calendar ──────────────────────────────────────────────
      CalendarMeta existing = mgr.getCalendar(id);
      if (existing == null) {
        throw new ClientMessageException(
            CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.notfound" ) );
      }
      if (mgr.computePermission(existing) != CalendarPermission.ADMIN) {
        throw new ClientMessageException(
            CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.nopermission" ) );
      }

      // If the client did not send a provider type, use the one of the stored external source.
      ExternalSourceConfig existingSource = existing.getExternalSource();
      if (externalSourceType == null && existingSource != null) {
        externalSourceType = existingSource.getType();
      }

      boolean resync = false;
      if (name.isEmpty() && (remoteName == null || remoteName.isEmpty())
          && (existing.getRemoteName() == null || existing.getRemoteName().isEmpty())) {
        throw new ClientMessageException(
            CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.namerequired" ) );
      }
      if (existing.getType() == CalendarType.EXTERNAL && externalSourceType != null) {
        // Let the provider build the new source config and reload the remote name, color and read-only flag
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider(externalSourceType);
        if (provider != null) {
          try {
            ExternalSourceConfig sourceConfig = provider.createExternalSourceConfig(id, payload.values, existingSource);
            if (sourceConfig != null) {
              boolean urlChanged =
                  !Objects.equals(existingSource != null ? existingSource.getUrl() : null, sourceConfig.getUrl());
              boolean authChanged;
              try {
                if (existingSource != null && existingSource.getAuthData() != null
                    && sourceConfig.getAuthData() != null) {
                  authChanged = !Objects.equals(Encryption.decodePassword(existingSource.getAuthData()),
                                                Encryption.decodePassword(sourceConfig.getAuthData()));
                } else {
                  authChanged = !Objects.equals(existingSource != null ? existingSource.getAuthData() : null,
                                                sourceConfig.getAuthData());
                }
              } catch (Exception ex) {
                authChanged = true;
              }
              existingSource = sourceConfig;
              CalendarStyle externalStyle = mgr.getSyncService().fetchCalendarStyle(existingSource);
              remoteName = externalStyle.getName();
              remoteColor = externalStyle.getColorWithoutAlpha();
              readOnly = externalStyle.isReadOnly();
              // URL or credentials changed → re-sync
              if (urlChanged) {
                // different source: delete stored events and sync state
                mgr.getSyncService().stopSync( id );
                try {
                  CalendarStorage.INSTANCE.deleteAllEvents(id);
                  CalendarStorage.INSTANCE.deleteCalendarState(id);
                } catch (Exception ex) {
                  CalendarServerPlugin.LOG.error("Failed to clean up old sync state for calendar " + id, ex);
                }
                resync = true;
              } else if (authChanged) {
                mgr.getSyncService().stopSync( id );
                try {
                  CalendarStorage.INSTANCE.deleteCalendarState(id);
                } catch (Exception ex) {
                  CalendarServerPlugin.LOG.error("Failed to clean up old sync state for calendar " + id, ex);
                }
                resync = true;
              }
            }
          } catch (CalendarException ex) {
            throw new ClientMessageException( ex.getMessage() );
          }
        }
      }

      if (name.isEmpty() && StringFunctions.isEmpty(remoteName)) {
        throw new ClientMessageException(
            CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.namerequired" ) );
      }

      // Determine new shares
      List<ShareEntry> newShares = existing.getShares();
      if (isShareableCalendar(existing.getType()) && SystemPermissionChecker.checkAccess(
            UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER) && payload.shares != null) {
        newShares = processShares(payload.shares);
      }

      // Check if the calling user would lose access
      boolean confirmed = payload.confirmed != null && payload.confirmed.contains( CONFIRM_KEY_LOSE_ACCESS );
      if (!confirmed && wouldLoseAccess(currentUserId, newShares)) {
        String warning = CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.settings.shares.warning.loseaccess");
        return new SaveCalendarResponse(id.toString(), warning);
      }

      mgr.updateCalendar(id, new CalendarMeta(existing.getId(), name,
                                              color, remoteName, remoteColor, readOnly,
                                              existing.getType(), newShares,
                                              existingSource, useReminderDefault));
      if (resync) {
        mgr.getSyncService().start();
        mgr.getSyncService().requestSync( id );
      }
      if (existingSource != null) {
        // Hand the current external source to the sync service
        mgr.getSyncService().scheduleSync( id, existingSource );
      }
      return new SaveCalendarResponse( id.toString() );

    } else {
      // ── Create new calendar ─────────────────────────────────────────────────
      if (name.isEmpty() && (remoteName == null || remoteName.isEmpty())) {
        throw new ClientMessageException(
            CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.namerequired" ) );
      }

      GUID newId = GUID.generateNew();
      ExternalSourceConfig externalSourceConfig = null;
      CalendarType type = CalendarType.SHARED;
      if (externalSourceType != null && !externalSourceType.isEmpty()) {
        // External calendar – let the provider build the source config and take name/color/readOnly from remote
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider(externalSourceType);
        if (provider != null) {
          try {
            externalSourceConfig = provider.createExternalSourceConfig(newId, payload.values, null);
          } catch (CalendarException ex) {
            throw new ClientMessageException( ex.getMessage() );
          }
          if (externalSourceConfig != null) {
            type = CalendarType.EXTERNAL;
            try {
              CalendarStyle externalStyle = mgr.getSyncService().fetchCalendarStyle(externalSourceConfig);
              remoteName = externalStyle.getName();
              remoteColor = externalStyle.getColorWithoutAlpha();
              readOnly = externalStyle.isReadOnly();
            } catch (CalendarException ex) {
              throw new ClientMessageException( ex.getMessage() );
            }
          }
        }
      }
      // Determine shares
      List<ShareEntry> shares = new ArrayList<>();
      if (payload.shares != null && SystemPermissionChecker.checkAccess(
            UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
        shares = processShares(payload.shares);
      } else {
        shares.add(new ShareEntry( currentUserId, null, CalendarPermission.ADMIN));
      }

      boolean confirmed = payload.confirmed != null && payload.confirmed.contains( CONFIRM_KEY_LOSE_ACCESS );
      if (!confirmed && wouldLoseAccess(currentUserId, shares)) {
        String warning = CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.settings.shares.warning.loseaccess");
        return new SaveCalendarResponse(null, warning);
      }

      GUID createdId = mgr.createCalendar(new CalendarMeta(newId, name,
                                                           color, remoteName, remoteColor, readOnly,
                                                           type, shares, externalSourceConfig, useReminderDefault));
      if (externalSourceConfig != null) {
        try {
          mgr.getSyncService().start();
          mgr.getSyncService().scheduleSync(externalSourceConfig.getCalendarId(), externalSourceConfig);
          mgr.getSyncService().requestSync(externalSourceConfig.getCalendarId());
        } catch (IllegalStateException ex) {
          // ignore
        }
      }
      return new SaveCalendarResponse( createdId.toString() );
    }
  }

  @Override
  public String getMethodName() {
    return "calendar.save";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @JsonData
  public static class SaveCalendarRequest {
    /** Null or empty for "create" mode; GUID string for "edit" mode. */
    private String calendarId;
    private Map<String, Object> values;
    private List<GetCalendarSettings.CalendarShareDto> shares;
    /**
     * Set of confirmation keys for which the user has explicitly acknowledged a warning.
     * Typically contains {@link SaveCalendar#CONFIRM_KEY_LOSE_ACCESS}.
     */
    private Set<String> confirmed;
  }

  /**
   * @param type calendar type
   * @return true for shared and external calendars
   */
  private static boolean isShareableCalendar(@Nonnull CalendarType type) {
    return type == CalendarType.SHARED || type == CalendarType.EXTERNAL;
  }

  // ── helpers ───────────────────────────────────────────────────────────────

  /**
   * Returns true when {@code userId} has neither a USER share
   * nor a share for a group they belong to, meaning after saving they would have no access.
   */
  private static boolean wouldLoseAccess( @Nonnull GUID userId, @Nonnull List<ShareEntry> newShares ) {
    for (ShareEntry entry : newShares) {
      if( userId.equals( entry.getUserId() ) ) {
        return false; // Direct USER share → access guaranteed
      }
      if (entry.getGroupId() != null && isUserInGroup( userId, entry.getGroupId() )) {
        return false; // Group share where user is a member → access guaranteed
      }
    }
    return true;
  }

  /**
   * Checks whether the given user is a member of the given group.
   */
  private static boolean isUserInGroup( @Nonnull GUID userId, @Nonnull GUID groupId ) {
    try {
      return UserGroupManager.getInstance()
          .getGroupsForUser( userId )
          .stream()
          .anyMatch( g -> g.getID().equals( groupId ) );
    } catch ( Exception e ) {
      // When the check fails treat the user as not in the group (conservative assumption: loss of access possible)
      return false;
    }
  }

  /**
   * Converts DTO list → ShareEntry list; requires a non-empty list with at least one ADMIN entry.
   */
  @Nonnull
  private static List<ShareEntry> processShares( @Nonnull List<GetCalendarSettings.CalendarShareDto> dtos )
      throws ClientMessageException {
    if( dtos.isEmpty() ) {
      throw new ClientMessageException(
          CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.shares.error.empty" ) );
    }
    boolean hasAdmin = false;
    List<ShareEntry> result = new ArrayList<>();
    for( GetCalendarSettings.CalendarShareDto dto : dtos ) {
      if( dto.getId() == null || dto.getType() == null || dto.getPermission() == null ) {
        continue;
      }
      GUID guid = GUID.valueOf( dto.getId() );
      GUID userId = "user".equals( dto.getType() ) ? guid : null;
      GUID groupId = "group".equals( dto.getType() ) ? guid : null;
      CalendarPermission perm = CalendarPermission.valueOf( dto.getPermission() );
      if( perm == CalendarPermission.ADMIN ) {
        hasAdmin = true;
      }
      result.add( new ShareEntry( userId, groupId, perm ) );
    }
    if( !hasAdmin ) {
      throw new ClientMessageException(
          CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.shares.error.noadmin" ) );
    }
    return result;
  }

  @JsonData
  public static class SaveCalendarResponse {
    /** The calendar ID; null when a new calendar still needs confirmation. */
    private String calendarId;
    /**
     * Non-null when confirmation is required.
     * The string is the server-translated warning message.
     * The client should show the message, ask the user to confirm, and retry
     * with the relevant key present in {@code payload.confirmed}.
     */
    private String confirmationMessage;

    public SaveCalendarResponse() {
    }

    public SaveCalendarResponse( String calendarId) {
      this.calendarId = calendarId;
    }

    /**
     * Constructor used when a confirmation prompt must be shown instead of saving.
     */
    public SaveCalendarResponse( String calendarId, String confirmationMessage ) {
      this.calendarId = calendarId;
      this.confirmationMessage = confirmationMessage;
    }
  }
}
