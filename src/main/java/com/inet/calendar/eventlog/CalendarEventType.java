/*
 * Writes calendar changes to the 'calendar' event log. Public static entry points turn a created,
 * deleted or old/new pair of CalendarMeta states into insertion-ordered maps. The private instance
 * log method then sends each map as JSON with a localized message, the calendar id, its label and
 * its type. For changes, one call can emit several events: the property diff, the external source
 * diff and one event per added, changed or removed share. External source URLs are reduced to
 * scheme, host, port and path, and auth data is only recorded as present or absent.
 */
package com.inet.calendar.eventlog;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.ShareEntry;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event log message types for calendar changes.
 */
public enum CalendarEventType
{
  /**
   * name() of each constant forms the message key "calendar.eventlog.<name>", so renaming a
   * constant changes its key.
   */
  CalendarCreated, CalendarChanged, CalendarDeleted, ShareAdded, ShareChanged, ShareRemoved, ExternalSourceChanged;

  /** The event log named 'calendar'. */
  static EventLog<CalendarEventType> log = EventLog.register("calendar");

  /**
   * Shared by every toJson call in this enum.
   */
  private static final Json json = new Json();

  /**
   * Logs that a new calendar has been created.
   *
   * @param meta the created calendar
   * @param reason optional reason of the creation
   * @param affectedUser optional user affected by the creation
   */
  public static void logCreated(@Nonnull CalendarMeta meta, @Nullable String reason, @Nullable GUID affectedUser)
  {
    Map<String, Object> data = buildMetaMap(meta);
    putIfNotNull(data, "reason", reason);
    putIfNotNull(data, "affectedUser", affectedUser);
    // The created event is logged before the share events, so the log shows the calendar before
    // its shares.
    CalendarCreated.log(meta, data);

    // the initial shares of the new calendar are logged as added
    for (ShareEntry share : meta.getShares())
    {
      ShareAdded.log(meta, toShareMap(share));
    }
  }

  /**
   * Logs differences between two states of a calendar. Only properties where a
   * value actually changed are logged, share modifications get one event each.
   *
   * @param oldMeta the previous state
   * @param newMeta the new state
   */
  public static void logChanged(@Nonnull CalendarMeta oldMeta, @Nonnull CalendarMeta newMeta)
  {
    // Insertion order keeps the JSON properties in the order they are compared below.
    Map<String, Object> changes = new LinkedHashMap<>();
    putChange(changes, "name", oldMeta.getName(), newMeta.getName());
    putChange(changes, "color", oldMeta.getColor(), newMeta.getColor());
    putChange(changes, "remoteName", oldMeta.getRemoteName(), newMeta.getRemoteName());
    putChange(changes, "remoteColor", oldMeta.getRemoteColor(), newMeta.getRemoteColor());
    putChange(changes, "readOnly", oldMeta.isReadOnly(), newMeta.isReadOnly());
    putChange(changes, "reminderDefault", oldMeta.isReminderDefault(), newMeta.isReminderDefault());
    // A save that changes none of these properties writes no CalendarChanged event.
    if (!changes.isEmpty())
    {
      CalendarChanged.log(newMeta, changes);
    }

    // Empty when both states have no source or the compared fields match, so nothing is logged
    // then.
    Map<String, Object> externalChange = externalSourceDiff(oldMeta.getExternalSource(),
                                                            newMeta.getExternalSource());
    if (!externalChange.isEmpty())
    {
      ExternalSourceChanged.log(newMeta, externalChange);
    }

    logShareChanges(oldMeta, newMeta);
  }

  /**
   * Logs that a calendar has been deleted.
   *
   * @param meta the calendar as deleted
   * @param reason optional reason of the deletion
   * @param affectedUser optional user affected by the deletion
   */
  public static void logDeleted(@Nonnull CalendarMeta meta, @Nullable String reason, @Nullable GUID affectedUser)
  {
    Map<String, Object> data = buildMetaMap(meta);
    putIfNotNull(data, "reason", reason);
    putIfNotNull(data, "affectedUser", affectedUser);
    CalendarDeleted.log(meta, data);
  }

  private void log(@Nonnull CalendarMeta meta, @Nullable Map<String, Object> data)
  {
    // For ShareAdded the key is "calendar.eventlog.ShareAdded", filled with the calendar label and
    // rendered in the server's default locale.
    String message =
            CalendarServerPlugin.SERVER_MSG.getMsg(Locale.getDefault(), "calendar.eventlog." + name(),
                                                   calendarLabel(meta));
    log.log(this, message, toJson(data), meta.getId(), calendarLabel(meta), meta.getType());
  }

  private static void logShareChanges(@Nonnull CalendarMeta oldMeta, @Nonnull CalendarMeta newMeta)
  {
    Map<String, ShareEntry> oldShares = indexShares(oldMeta.getShares());
    Map<String, ShareEntry> newShares = indexShares(newMeta.getShares());

    // A key found in both states is logged only when its permission differs; a new key is logged
    // as added.
    for (Entry<String, ShareEntry> entry : newShares.entrySet())
    {
      ShareEntry oldShare = oldShares.get(entry.getKey());
      ShareEntry newShare = entry.getValue();
      if (oldShare == null)
      {
        ShareAdded.log(newMeta, toShareMap(newShare));
      }
      else if (oldShare.getPermission() != newShare.getPermission())
      {
        Map<String, Object> data = shareTarget(newShare);
        data.put("oldPermission", oldShare.getPermission());
        data.put("newPermission", newShare.getPermission());
        ShareChanged.log(newMeta, data);
      }
    }

    // Removals are logged after all additions and permission changes.
    for (Entry<String, ShareEntry> entry : oldShares.entrySet())
    {
      if (!newShares.containsKey(entry.getKey()))
      {
        ShareRemoved.log(newMeta, toShareMap(entry.getValue()));
      }
    }
  }

  private static @Nonnull Map<String, ShareEntry> indexShares(@Nonnull List<ShareEntry> shares)
  {
    Map<String, ShareEntry> index = new LinkedHashMap<>();
    for (ShareEntry share : shares)
    {
      // If two shares have the same key, the later one replaces the earlier one, so only that one
      // is compared.
      index.put(shareKey(share), share);
    }
    return index;
  }

  private static @Nonnull String shareKey(@Nonnull ShareEntry share)
  {
    GUID userId = share.getUserId();
    // A share with user id U gets "user:U", otherwise "group:" plus the group id. The prefix keeps
    // user and group ids apart.
    return userId != null ? "user:" + userId : "group:" + share.getGroupId();
  }

  private static @Nonnull Map<String, Object> buildMetaMap(@Nonnull CalendarMeta meta)
  {
    Map<String, Object> data = new LinkedHashMap<>();
    // The name is not stored here because it is passed to the log as the calendar label.
    data.put("shares", sharesToMaps(meta.getShares()));
    data.put("provider", meta.getProviderType());
    data.put("readOnly", meta.isReadOnly());
    data.put("reminderDefault", meta.isReminderDefault());
    ExternalSourceConfig externalSource = meta.getExternalSource();
    if (externalSource != null)
    {
      data.put("externalSource", externalSourceMap(externalSource));
    }
    return data;
  }

  private static @Nonnull List<Map<String, Object>> sharesToMaps(@Nonnull List<ShareEntry> shares)
  {
    List<Map<String, Object>> result = new ArrayList<>();
    for (ShareEntry share : shares)
    {
      result.add(toShareMap(share));
    }
    return result;
  }

  private static @Nonnull Map<String, Object> toShareMap(@Nonnull ShareEntry share)
  {
    Map<String, Object> data = shareTarget(share);
    data.put("permission", share.getPermission());
    return data;
  }

  private static @Nonnull Map<String, Object> shareTarget(@Nonnull ShareEntry share)
  {
    Map<String, Object> data = new LinkedHashMap<>();
    GUID userId = share.getUserId();
    // When a user id is set it wins, and the group id is not recorded.
    if (userId != null)
    {
      data.put("targetType", "user");
      data.put("targetId", userId);
    }
    else
    {
      data.put("targetType", "group");
      data.put("targetId", share.getGroupId());
    }
    return data;
  }

  private static @Nonnull Map<String, Object> externalSourceMap(@Nonnull ExternalSourceConfig config)
  {
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("type", config.getType());
    data.put("url", sanitizeUrl(config.getUrl()));
    data.put("syncIntervalSeconds", config.getSyncIntervalSeconds());
    // Only whether auth data exists is recorded, never its value.
    data.put("hasAuth", config.getAuthData() != null);
    putIfNotNull(data, "creatorId", config.getCreatorId());
    return data;
  }

  private static @Nonnull Map<String, Object> externalSourceDiff(@Nullable ExternalSourceConfig oldConfig,
                                                                 @Nullable ExternalSourceConfig newConfig)
  {
    Map<String, Object> data = new LinkedHashMap<>();
    // No source before or after means nothing to report.
    if (oldConfig == null && newConfig == null)
    {
      return data;
    }
    if (oldConfig == null)
    {
      // A newly added source is logged in full under "new"; a removed one under "old".
      data.put("new", externalSourceMap(newConfig));
      return data;
    }
    if (newConfig == null)
    {
      data.put("old", externalSourceMap(oldConfig));
      return data;
    }

    // auth data is not compared and not included
    putChange(data, "type", oldConfig.getType(), newConfig.getType());
    putChange(data, "url", sanitizeUrl(oldConfig.getUrl()), sanitizeUrl(newConfig.getUrl()));
    putChange(data, "syncIntervalSeconds", oldConfig.getSyncIntervalSeconds(),
              newConfig.getSyncIntervalSeconds());
    putChange(data, "creatorId", oldConfig.getCreatorId(), newConfig.getCreatorId());
    return data;
  }

  private static void putChange(@Nonnull Map<String, Object> data, @Nonnull String key,
                                @Nullable Object oldValue, @Nullable Object newValue)
  {
    // Objects.equals handles null, so two nulls count as unchanged and add no entry.
    if (Objects.equals(oldValue, newValue))
    {
      return;
    }
    // Each changed key maps to a nested {"old": …, "new": …} object.
    Map<String, Object> change = new LinkedHashMap<>();
    change.put("old", oldValue);
    change.put("new", newValue);
    data.put(key, change);
  }

  private static void putIfNotNull(@Nonnull Map<String, Object> data, @Nonnull String key,
                                   @Nullable Object value)
  {
    if (value != null)
    {
      data.put(key, value);
    }
  }

  private static @Nonnull String calendarLabel(@Nonnull CalendarMeta meta)
  {
    String name = meta.getName();
    // Example: name "" and remote name "Work" give "Work"; if both are null the label is "".
    if (name == null || name.isEmpty())
    {
      name = meta.getRemoteName();
    }
    return name != null ? name : "";
  }

  private static @Nullable String toJson(@Nullable Map<String, Object> data)
  {
    // An empty map yields null rather than "{}", so events without details carry no JSON.
    return data == null || data.isEmpty() ? null : json.toJson(data);
  }

  /**
   * Calendar URLs can contain credentials in user info or query parameters.
   * Only scheme, host, port and path are therefore kept.
   */
  private static @Nonnull String sanitizeUrl(@Nullable String url)
  {
    if (url == null || url.isEmpty())
    {
      return "";
    }
    try
    {
      URI uri = new URI(url);
      return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getRawPath(),
                     null, null).toString();
    }
    catch (URISyntaxException | IllegalArgumentException e)
    {
      // A URL that cannot be parsed or rebuilt is logged as a fixed marker instead of as raw text.
      return "<redacted>";
    }
  }

}
