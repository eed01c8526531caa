/*
 * Reads an iCalendar attachment the current user may access, turns its first event into an import
 * candidate, and works out where it could be or already is saved. loadAttachmentEvent resolves the
 * request path to a stored file, parses it and returns an AttachmentEventImport holding the event,
 * its same-UID recurrence overrides, a fingerprint and an optional ticket link. findExistingImport
 * and buildStatusResponse search the user's calendars for a matching event, while createImportCopy
 * and copyRecurrencesForUid build fresh copies tagged with the fingerprint for saving. Later
 * lookups match those tags first, so the source marker and key format must stay identical on both
 * sides.
 */
package com.inet.calendar.integration.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.provider.ICalConverter;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared helpers for attachment calendar actions.
 */
public final class AttachmentEventActionSupport {

  /**
   * Where a matching event was found: its calendar, the series master id when it has one (else its
   * own id), and its start in epoch milliseconds.
   */
  static final class ImportedEventRef {
    final GUID calendarId;
    final GUID eventId;
    final long startTime;

    ImportedEventRef(@Nonnull GUID calendarId, @Nonnull GUID eventId, long startTime) {
      this.calendarId = calendarId;
      this.eventId = eventId;
      this.startTime = startTime;
    }
  }

  /**
   * Parsed import candidate; recurrences is empty when the first event was itself an override,
   * sourceId is the fingerprint, and a non-null urlOverride replaces the URL of every copied
   * event.
   */
  static final class AttachmentEventImport {
    final CalendarEvent event;
    final List<CalendarEvent> recurrences;
    final String sourceId;
    final String urlOverride;

    AttachmentEventImport(@Nonnull CalendarEvent event,
                          @Nonnull List<CalendarEvent> recurrences,
                          @Nonnull String sourceId,
                          @Nullable String urlOverride) {
      this.event = event;
      this.recurrences = recurrences;
      this.sourceId = sourceId;
      this.urlOverride = urlOverride;
    }
  }

  @JsonData
  public static final class AttachmentEventRequest {
    String attachmentPath;
  }

  @JsonData
  public static final class AttachmentEventSaveRequest {
    String attachmentPath;
    String targetCalendarId;
  }

  @JsonData
  public static final class AttachmentEventResponse {
    /**
     * The constructor used by buildStatusResponse sets supported to true; imported, the ids and
     * startTime keep their defaults unless a match is filled in.
     */
    boolean supported;
    boolean imported;
    String calendarId;
    String eventId;
    long startTime;
    List<WritableCalendar> writableCalendars;

    public AttachmentEventResponse() {
      // used for JSON
    }

    AttachmentEventResponse(boolean supported, @Nonnull List<WritableCalendar> writableCalendars) {
      this.supported = supported;
      this.writableCalendars = writableCalendars;
    }
  }

  @JsonData
  public static final class WritableCalendar {
    String id;
    String name;
    String color;
    String remoteColor;

    public WritableCalendar() {
      // used for JSON
    }

    WritableCalendar(@Nonnull String id,
                     @Nullable String name,
                     @Nullable String color,
                     @Nullable String remoteColor) {
      this.id = id;
      this.name = name;
      this.color = color;
      this.remoteColor = remoteColor;
    }
  }

  /**
   * Server base URL read by buildTicketLink; a blank value means no ticket link.
   */
  private static final ConfigValue<String> serverUrlConfig = new ConfigValue<>(ConfigKey.SERVER_URL);
  /** Shared message bundle for attachment action responses. */
  @Nonnull
  public static final I18nMessages messages = new I18nMessages("com.inet.calendar.integration.attachmentdisplay.i18n.LanguageResources", CalendarServerPlugin.class);

  /**
   * Every failure reaches the caller with the same generic message: blank path, unknown
   * attachment, missing file row or file, or no events, throw directly, while SQL and runtime
   * errors are wrapped in IOException.
   */
  static @Nonnull AttachmentEventImport loadAttachmentEvent(@Nullable String attachmentPath) throws IOException {
    if (attachmentPath == null || attachmentPath.isBlank()) {
      throw new ClientMessageException(messages.getMsg("calendar.attachment.error"));
    }
    // The query is cut before decoding so parameters never become part of the key or fingerprint,
    // e.g. "a/b.ics?x=1" becomes "a/b.ics".
    String pathOnly = stripQuery(attachmentPath);
    try {
      String decoded = EncodingFunctions.decodeUrlPath(pathOnly);
      AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey(decoded);
      // The permission check runs before any attachment data is read; the decoded path, not the
      // raw one, later feeds the fingerprint.
      key.getType().checkPermission(UserManager.getInstance().getCurrentUserAccount(), key);

      AttachmentService service = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
      AttachmentRow attachment = service.getAttachment(key);
      if (attachment == null) {
        throw new ClientMessageException(messages.getMsg("calendar.attachment.error"));
      }
      // The stored file is looked up by content checksum and length rather than by the attachment
      // itself.
      AttachmentFileRow fileRow = service.getAttachmentFile(attachment.getChecksum(), attachment.getFileLength());
      if (fileRow == null) {
        throw new ClientMessageException(messages.getMsg("calendar.attachment.error"));
      }
      PersistenceEntry fileEntry = AppDataLocation.getAttachmentFile(fileRow.getFilePath());
      if (fileEntry == null || !fileEntry.exists()) {
        throw new ClientMessageException(messages.getMsg("calendar.attachment.error"));
      }
      try (InputStream in = fileEntry.getInputStream()) {
        // The whole file is read into memory as UTF-8 before parsing.
        String content = IOFunctions.readString(in, StandardCharsets.UTF_8);
        List<CalendarEvent> events = ICalConverter.parseEvents(content, true);
        if (events.isEmpty()) {
          throw new ClientMessageException(messages.getMsg("calendar.attachment.error"));
        }
        // Only the first event is imported. If it is an override it is detached into a standalone
        // event and no other entries are kept; otherwise later entries with the same UID and a
        // recurrence id are collected as its overrides.
        CalendarEvent event = events.get(0);
        List<CalendarEvent> recurrences = new ArrayList<>();
        if (event.getRecurrenceId() != null) {
          event = RecurrenceUtil.detachFromSeries(event);
        } else {
          for (CalendarEvent other : events.subList(1, events.size())) {
            if (other.getRecurrenceId() != null && other.getUid().equals(event.getUid())) {
              recurrences.add(other);
            }
          }
        }
        String sourceId = buildAttachmentFingerprint(decoded, attachment, event);
        return new AttachmentEventImport(event, recurrences, sourceId, buildTicketLink(key));
      }
    } catch (ClientMessageException e) {
      // Rethrown unchanged so user-facing messages keep their type and are not wrapped by the
      // catch below.
      throw e;
    } catch (SQLException | RuntimeException e) {
      throw new IOException(messages.getMsg("calendar.attachment.error"), e);
    }
  }

  /**
   * Writable calendars are listed on every call; the import fields are filled only when a match is
   * found.
   */
  static @Nonnull AttachmentEventResponse buildStatusResponse(@Nonnull AttachmentEventImport input) {
    CalendarManager manager = CalendarManager.getInstance();
    ImportedEventRef existing = findExistingImport(manager, input);
    AttachmentEventResponse response = new AttachmentEventResponse(true, listWritableCalendars(manager));
    if (existing != null) {
      response.imported = true;
      response.calendarId = existing.calendarId.toString();
      response.eventId = existing.eventId.toString();
      response.startTime = existing.startTime;
    }
    return response;
  }

  static @Nullable ImportedEventRef findExistingImport(@Nonnull CalendarManager manager,
                                                       @Nonnull AttachmentEventImport input) {
    // 36 hours on each side of the event
    long buffer = 36L * 60L * 60_000L;
    // The window is 129,600,000 ms on each side; for an event from 10:00 to 11:00 it runs from 36
    // hours before 10:00 to 36 hours after 11:00.
    long start = input.event.getStartTime() - buffer;
    // When the end is not after the start, start plus 1 ms is used so the window never has zero
    // length.
    long end = Math.max(input.event.getEndTime(), input.event.getStartTime() + 1L) + buffer;
    for (CalendarMeta meta : manager.listCalendars()) {
      // Calendars with no permission are skipped; read-only access is enough to be searched.
      if (manager.computePermission(meta) == null) {
        continue;
      }
      GUID calendarId = meta.getId();
      try {
        // The first match wins, in the order listCalendars returns calendars.
        for (CalendarEvent event : manager.getEvents(calendarId, Instant.ofEpochMilli(start), Instant.ofEpochMilli(end))) {
          if (isSameAttachmentEvent(input, event)) {
            // For an occurrence of a series the master id is reported, so the reference points at
            // the series.
            GUID eventId = event.getMasterId() != null ? event.getMasterId() : event.getId();
            return new ImportedEventRef(calendarId, eventId, event.getStartTime());
          }
        }
      } catch (RuntimeException e) {
        // A failing calendar is logged at debug level and skipped so the search continues.
        CalendarServerPlugin.LOG.debug(e);
      }
    }
    return null;
  }

  /**
   * A calendar is offered only with a permission other than READ and when it is not read-only; a
   * blank name falls back to the remote name.
   */
  static @Nonnull List<WritableCalendar> listWritableCalendars(@Nonnull CalendarManager manager) {
    List<WritableCalendar> result = new ArrayList<>();
    for (CalendarMeta meta : manager.listCalendars()) {
      CalendarPermission perm = manager.computePermission(meta);
      if (perm == null || perm == CalendarPermission.READ || meta.isReadOnly()) {
        continue;
      }
      String name = meta.getName();
      if (name == null || name.isBlank()) {
        name = meta.getRemoteName();
      }
      result.add(new WritableCalendar(meta.getId().toString(), name, meta.getColor(), meta.getRemoteColor()));
    }
    return result;
  }

  /**
   * The copy gets a new id, the attachment source marker and the fingerprint, keeps a positive
   * creation time or uses now, and always gets now as last modified.
   */
  static @Nonnull CalendarEvent createImportCopy(@Nonnull AttachmentEventImport input) {
    long now = System.currentTimeMillis();
    CalendarEvent event = input.event;
    String url = input.urlOverride != null ? input.urlOverride : event.getUrl();
    return event.toBuilder()
        .id(GUID.generateNew())
        .url(url)
        .apiSource("helpdesk-attachment")
        .apiEventId(input.sourceId)
        .created(event.getCreated() > 0 ? event.getCreated() : now)
        .lastModified(now)
        .build();
  }

  /**
   * Each override copy takes the saved master's UID so it attaches to that series; its apiEventId
   * is the fingerprint plus "#" plus its recurrence id, so overrides stay distinct.
   */
  static @Nonnull List<CalendarEvent> copyRecurrencesForUid(@Nonnull AttachmentEventImport input, @Nonnull String uid) {
    long now = System.currentTimeMillis();
    List<CalendarEvent> result = new ArrayList<>(input.recurrences.size());
    for (CalendarEvent recurrence : input.recurrences) {
      String url = input.urlOverride != null ? input.urlOverride : recurrence.getUrl();
      result.add(recurrence.toBuilder()
          .id(GUID.generateNew())
          .uid(uid)
          .url(url)
          .apiSource("helpdesk-attachment")
          .apiEventId(input.sourceId + "#" + recurrence.getRecurrenceId())
          .created(recurrence.getCreated() > 0 ? recurrence.getCreated() : now)
          .lastModified(now)
          .build());
    }
    return result;
  }

  /**
   * Three tiers: a fingerprint match; else, with equal non-blank UIDs, starts under a minute apart
   * decide alone without reaching the summary check; else the time-and-summary comparison.
   */
  private static boolean isSameAttachmentEvent(@Nonnull AttachmentEventImport input, @Nonnull CalendarEvent existing) {
    if ("helpdesk-attachment".equals(existing.getApiSource())
        && input.sourceId.equals(existing.getApiEventId())) {
      return true;
    }
    String inputUid = input.event.getUid();
    String existingUid = existing.getUid();
    if (inputUid != null && !inputUid.isBlank() && existingUid != null && inputUid.equals(existingUid)) {
      return Math.abs(input.event.getStartTime() - existing.getStartTime()) < 60_000L;
    }
    return isSameTimeAndSummary(input.event, existing);
  }

  /**
   * Start and end must each differ by less than 60,000 ms and summaries must be equal, two nulls
   * counting as equal; a start gap of 59,999 ms passes, 60,000 ms fails.
   */
  private static boolean isSameTimeAndSummary(@Nonnull CalendarEvent input, @Nonnull CalendarEvent existing) {
    if (Math.abs(input.getStartTime() - existing.getStartTime()) >= 60_000L) {
      return false;
    }
    if (Math.abs(input.getEndTime() - existing.getEndTime()) >= 60_000L) {
      return false;
    }
    return Objects.equals(input.getSummary(), existing.getSummary());
  }

  /**
   * Format is path:checksum:length:eventKey, where eventKey is the UID or, without one,
   * start:summary, e.g. "x.ics:abc:512:uid-1".
   */
  private static @Nonnull String buildAttachmentFingerprint(@Nonnull String path,
                                                            @Nonnull AttachmentRow row,
                                                            @Nonnull CalendarEvent event) {
    String uid = event.getUid();
    String eventKey = uid != null && !uid.isBlank() ? uid : event.getStartTime() + ":" + (event.getSummary() != null ? event.getSummary() : "");
    return path + ":" + row.getChecksum() + ":" + row.getFileLength() + ":" + eventKey;
  }

  /**
   * Only ticket attachments with an owner id get a link; a trailing slash on the base URL is
   * dropped so the path is joined with exactly one slash.
   */
  private static @Nullable String buildTicketLink(@Nonnull AttachmentKey key) {
    if (key.getType() != AttachmentOwnerType.TicketAttachment || key.getOwnerId() == null) {
      return null;
    }
    String baseUrl = serverUrlConfig.get();
    if (baseUrl == null || baseUrl.isBlank()) {
      return null;
    }
    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    return baseUrl + "/ticketlist/ticket/" + key.getOwnerId();
  }

  /**
   * Everything from the first '?' on is removed; a path without one is returned unchanged.
   */
  private static @Nonnull String stripQuery(@Nonnull String path) {
    int index = path.indexOf('?');
    return index >= 0 ? path.substring(0, index) : path;
  }
}
