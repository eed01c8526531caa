/*
 * Settings for pulling an external calendar into a local calendar: target calendar id, a source
 * type string, URL, optional auth data, polling interval in seconds and optional creator. The
 * fields are not final so that the private no-argument constructor can serve deserialization and
 * leave them to be filled in afterwards. Neither public constructor checks the interval; callers
 * use the static isValidSyncInterval for that. equals and hashCode both cover all six fields, so
 * two configs differing only in auth data or creator are not equal.
 */
package com.inet.calendar.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for an external calendar source.
 */
@JsonData
public final class ExternalSourceConfig {

  /** Lower bound for the polling interval (1 minute). */
  public static final long MIN_SYNC_INTERVAL_SECONDS = 60;

  /** Upper bound for the polling interval (1 year). */
  public static final long MAX_SYNC_INTERVAL_SECONDS = 365L * 24 * 3600;

  /**
   * Links this source to the local calendar whose CalendarMeta refers back to it.
   */
  @Nonnull
  private GUID calendarId;

  /**
   * CalendarMeta.getProviderType returns this string as the calendar's provider type.
   */
  @Nonnull
  private String type;

  @Nonnull
  private String url;

  /**
   * May be null; it still takes part in equals and hashCode.
   */
  @Nullable
  private String authData;

  /**
   * Measured in seconds; MIN_SYNC_INTERVAL_SECONDS and MAX_SYNC_INTERVAL_SECONDS give the accepted
   * range.
   */
  private long syncIntervalSeconds;

  /**
   * User who created this source, may be {@code null}.
   */
  @Nullable
  private GUID creatorId;

  private ExternalSourceConfig() {
    // 10 * 60 = 600 seconds, which lies inside the valid range. All other fields stay null until
    // deserialization fills them.
    syncIntervalSeconds = 10 * 60; // default 10 minutes
  }

  public ExternalSourceConfig(@Nonnull GUID calendarId,
                              @Nonnull String type,
                              @Nonnull String url,
                              @Nullable String authData,
                              long syncIntervalSeconds) {
    // Sources created this way record no creator.
    this(calendarId, type, url, authData, syncIntervalSeconds, null);
  }

  public ExternalSourceConfig(@Nonnull GUID calendarId,
                              @Nonnull String type,
                              @Nonnull String url,
                              @Nullable String authData,
                              long syncIntervalSeconds,
                              @Nullable GUID creatorId) {
    this.calendarId = calendarId;
    this.type = type;
    this.url = url;
    this.authData = authData;
    this.syncIntervalSeconds = syncIntervalSeconds;
    this.creatorId = creatorId;
  }

  public @Nonnull GUID getCalendarId() {
    return calendarId;
  }

  public @Nonnull String getType() {
    return type;
  }

  public @Nonnull String getUrl() {
    return url;
  }

  public @Nullable String getAuthData() {
    return authData;
  }

  public long getSyncIntervalSeconds() {
    return syncIntervalSeconds;
  }

  /**
   * @return true when the seconds are a valid sync interval. Valid values are from 1 minute to 1 year.
   */
  public static boolean isValidSyncInterval(long seconds) {
    // Both bounds are inclusive. 60 and 31,536,000 (365 * 24 * 3600) pass, while 59 and 31,536,001
    // fail.
    return seconds >= MIN_SYNC_INTERVAL_SECONDS && seconds <= MAX_SYNC_INTERVAL_SECONDS;
  }

  public @Nullable GUID getCreatorId() {
    return creatorId;
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal configs get equal hashes.
    return Objects.hash(authData, calendarId, creatorId, syncIntervalSeconds, type, url);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ExternalSourceConfig other = (ExternalSourceConfig)obj;
    // Objects.equals lets the nullable authData and creatorId, and fields still unset after
    // deserialization, compare without a NullPointerException.
    return Objects.equals(authData, other.authData) && Objects.equals(calendarId, other.calendarId) &&
            Objects.equals(creatorId, other.creatorId) && syncIntervalSeconds == other.syncIntervalSeconds &&
            Objects.equals(type, other.type) && Objects.equals(url, other.url);
  }
}
