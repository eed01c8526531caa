package com.inet.calendar.client.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client-facing DTO for calendar metadata sent to the browser.
 * Separate from the server-side {@link com.inet.calendar.model.CalendarMeta}.
 */
@JsonData
public final class ClientCalendarMeta
{

  @Nonnull
  private final String id;

  @Nonnull
  private final String name;

  @Nullable
  private final String color;

  @Nullable
  private final String remoteName;

  @Nullable
  private final String remoteColor;

  private final boolean readOnly;

  @Nonnull
  private final String type;

  @Nullable
  private final String syncStatus;

  /**
   * Kept as a string. This class neither parses nor validates it.
   */
  @Nullable
  private final String syncLastSync;

  @Nullable
  private final String syncLastError;

  @Nonnull
  private final String permission;

  /**
   * The provider fields are null when the short constructor is used.
   */
  @Nullable
  private final String providerDisplayName;

  @Nullable
  private final String providerType;

  private final boolean reminderDefault;

  private final boolean attachmentEditingEnabled;

  /**
   * Not validated, so a negative value is stored as is. The short constructor sets it to 0.
   */
  private final int maxReminders;

  /**
   * Creates a client calendar metadata DTO.
   *
   * @param id the calendar id
   * @param name the calendar display name
   * @param color the calendar color
   * @param remoteName the remote calendar name
   * @param remoteColor the remote calendar color
   * @param readOnly true if the calendar is read-only
   * @param type the calendar type
   * @param permission the permission level
   */
  public ClientCalendarMeta( @Nonnull String id, @Nonnull String name, @Nullable String color, @Nullable String remoteName, @Nullable String remoteColor, boolean readOnly, @Nonnull String type, @Nonnull String permission )
  {
    // The short form leaves all sync and provider fields null, sets reminderDefault and
    // attachmentEditingEnabled to true, and sets maxReminders to 0. For example, a calendar built
    // this way enables reminders for new events but allows 0 reminders per event.
    this( id, name, color, remoteName, remoteColor, readOnly, type, permission, null, null, null, null, null, true, true, 0 );
  }

  /**
   * Creates a client calendar metadata DTO with sync status and provider details.
   *
   * @param id the calendar id
   * @param name the calendar display name
   * @param color the calendar color
   * @param remoteName the remote calendar name
   * @param remoteColor the remote calendar color
   * @param readOnly true if the calendar is read-only
   * @param type the calendar type
   * @param permission the permission level
   * @param syncStatus the sync status or null
   * @param syncLastSync the last successful sync or null
   * @param syncLastError the last sync error or null
   * @param providerDisplayName display name of the provider
   * @param providerType provider type id
   * @param reminderDefault true if reminders should be enabled when creating new events in this calendar
   * @param attachmentEditingEnabled true if attachment add/remove is allowed for this calendar
   * @param maxReminders maximum number of reminders per event
   */
  public ClientCalendarMeta( @Nonnull String id, @Nonnull String name, @Nullable String color, @Nullable String remoteName,
                             @Nullable String remoteColor, boolean readOnly, @Nonnull String type, @Nonnull String permission,
                             @Nullable String syncStatus, @Nullable String syncLastSync, @Nullable String syncLastError,
                             @Nullable String providerDisplayName, @Nullable String providerType,
                             boolean reminderDefault, boolean attachmentEditingEnabled, int maxReminders )
  {
    // No null checks are made, so the @Nonnull parameters are a promise the caller has to keep.
    this.id = id;
    this.name = name;
    this.color = color;
    this.remoteName = remoteName;
    this.remoteColor = remoteColor;
    this.readOnly = readOnly;
    this.type = type;
    this.permission = permission;
    this.syncStatus = syncStatus;
    this.syncLastSync = syncLastSync;
    this.syncLastError = syncLastError;
    this.providerDisplayName = providerDisplayName;
    this.providerType = providerType;
    // The two flags and the limit are independent. Nothing ties maxReminders to reminderDefault.
    this.reminderDefault = reminderDefault;
    this.attachmentEditingEnabled = attachmentEditingEnabled;
    this.maxReminders = maxReminders;
  }

  /** @return the calendar id */
  @Nonnull
  public String getId()
  {
    return id;
  }

  /** @return the calendar display name */
  @Nonnull
  public String getName()
  {
    return name;
  }

  /** @return the calendar color */
  @Nullable
  public String getColor()
  {
    return color;
  }

  /** @return the remote calendar name */
  @Nullable
  public String getRemoteName()
  {
    return remoteName;
  }

  /** @return the remote calendar color */
  @Nullable
  public String getRemoteColor()
  {
    return remoteColor;
  }

  /** @return true if the calendar is read-only */
  public boolean isReadOnly()
  {
    return readOnly;
  }

  /** @return the calendar type */
  @Nonnull
  public String getType()
  {
    return type;
  }

  /** @return the sync status or null */
  @Nullable
  public String getSyncStatus()
  {
    return syncStatus;
  }

  /** @return the last successful sync */
  @Nullable
  public String getSyncLastSync()
  {
    return syncLastSync;
  }

  /** @return the last sync error */
  @Nullable
  public String getSyncLastError()
  {
    return syncLastError;
  }

  /** @return the permission level */
  @Nonnull
  public String getPermission()
  {
    return permission;
  }

  /** @return the provider display name */
  @Nullable
  public String getProviderDisplayName()
  {
    return providerDisplayName;
  }

  /** @return the provider type id */
  @Nullable
  public String getProviderType()
  {
    return providerType;
  }

  /** @return true if reminders should be enabled when creating new events */
  public boolean isReminderDefault()
  {
    return reminderDefault;
  }

  /** @return true if attachment add/remove is allowed for this calendar */
  public boolean isAttachmentEditingEnabled()
  {
    return attachmentEditingEnabled;
  }

  /** @return maximum number of reminders per event */
  public int getMaxReminders()
  {
    return maxReminders;
  }
}
