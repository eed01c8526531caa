/*
 * Grants one CalendarPermission on a calendar to a user or a group, each identified by a nullable
 * GUID. The constructor does not check that exactly one of them is set. The private no-argument
 * constructor leaves every field null until deserialization fills them.
 */
package com.inet.calendar.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single share entry on a calendar.
 */
@JsonData
public class ShareEntry {

  @Nullable
  private GUID userId;

  @Nullable
  private GUID groupId;

  @Nonnull
  private CalendarPermission permission;

  private ShareEntry() {
    // only used for deserialization
  }

  /**
   * Accepts any combination of userId and groupId, including both null.
   */
  public ShareEntry(@Nullable GUID userId, @Nullable GUID groupId, @Nonnull CalendarPermission permission) {
    this.userId = userId;
    this.groupId = groupId;
    this.permission = permission;
  }

  public @Nullable GUID getUserId() {
    return userId;
  }

  public @Nullable GUID getGroupId() {
    return groupId;
  }

  public @Nonnull CalendarPermission getPermission() {
    return permission;
  }

}
