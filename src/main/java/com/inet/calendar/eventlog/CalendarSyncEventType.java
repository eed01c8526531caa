package com.inet.calendar.eventlog;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event log message types for external calendar synchronization jobs.
 */
public enum CalendarSyncEventType
{
  /**
   * Each constant's name() is part of its message key "calendar.sync.eventlog.<name>", so a rename
   * changes which message text is looked up.
   */
  SyncRequested, SyncResetRequested, SyncStarted, SyncFinished, SyncFailed;

  /** The event log named 'calendar-sync'. */
  static EventLog<CalendarSyncEventType> log = EventLog.register("calendar-sync");

  private static final Json json = new Json();

  /**
   * Logs a sync job event.
   *
   * @param meta the calendar to synchronize, may be null
   * @param calendarId the id of the calendar
   * @param data additional context data
   */
  public void log(@Nullable CalendarMeta meta, @Nonnull GUID calendarId, @Nullable Map<String, Object> data)
  {
    // Without meta, the label and provider columns are logged as empty strings.
    String label = meta != null ? calendarLabel(meta) : "";
    String providerType = meta != null ? meta.getProviderType() : "";
    String message =
            CalendarServerPlugin.SERVER_MSG.getMsg(Locale.getDefault(), "calendar.sync.eventlog." + name(),
                                                   label.isEmpty() ? calendarId : label);
    log.log(this, message, toJson(data), calendarId, label, providerType);
  }

  /**
   * Creates log data with the sync settings of a configuration.
   *
   * @param config the configuration to log, may be null if no config is available
   * @return the log data
   */
  public static @Nonnull Map<String, Object> syncSettings(@Nullable ExternalSourceConfig config)
  {
    Map<String, Object> data = new LinkedHashMap<>();
    // A null config gives an empty map, which toJson logs as null.
    if (config != null)
    {
      data.put("provider", config.getType());
      data.put("syncIntervalSeconds", config.getSyncIntervalSeconds());
    }
    return data;
  }

  /**
   * Replaces the values of credential-like key=value pairs with a placeholder.
   *
   * @param value text to redact
   * @return the redacted text
   */
  public static @Nonnull String redactSecrets(@Nullable String value)
  {
    if (value == null || value.isEmpty())
    {
      return "";
    }
    // The match is case-insensitive and covers only key=value pairs. The value runs up to
    // whitespace or '&', so "token=abc&x=1" becomes "token=<redacted>&x=1".
    return value.replaceAll("(?i)(password|passwd|pwd|token|secret|authorization|authData)=([^\\s&]+)",
                            "$1=<redacted>");
  }

  private static @Nullable String toJson(@Nullable Map<String, Object> data)
  {
    return data == null || data.isEmpty() ? null : json.toJson(data);
  }

  private static @Nonnull String calendarLabel(@Nonnull CalendarMeta meta)
  {
    String name = meta.getName();
    if (name == null || name.isEmpty())
    {
      name = meta.getRemoteName();
    }
    return name != null ? name : "";
  }

}
