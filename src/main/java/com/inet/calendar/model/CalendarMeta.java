/*
 * An immutable description of one calendar: id, name, color, optional remote name and color,
 * read-only flag, type, shares, optional external source and default reminder flag. Every field is
 * final, and the shares are copied into an unmodifiable list. Because of this, an instance cannot
 * change after construction through its own API. The provider type is not stored; it is derived
 * from the external source.
 */
package com.inet.calendar.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Metadata for a single calendar.
 */
@JsonData
public final class CalendarMeta {

  @Nonnull
  private final GUID id;

  @Nonnull
  private final String name;

  @Nullable
  private final String color;

  /**
   * Together with remoteColor, this is null whenever the short constructor was used.
   */
  @Nullable
  private final String remoteName;

  @Nullable
  private final String remoteColor;

  private final boolean readOnly;

  @Nonnull
  private final CalendarType type;

  /**
   * Holds the constructor's own copy, so it never reflects later edits to the caller's list.
   */
  @Nonnull
  private final List<@Nonnull ShareEntry> shares;

  @Nullable
  private final ExternalSourceConfig externalSource;

  private final boolean reminderDefault;

  public CalendarMeta(@Nonnull GUID id,
                      @Nonnull String name,
                      @Nullable String color,
                      @Nullable String remoteName,
                      @Nullable String remoteColor,
                      boolean readOnly,
                      @Nonnull CalendarType type,
                      @Nonnull List<@Nonnull ShareEntry> shares,
                      @Nullable ExternalSourceConfig externalSource,
                      boolean reminderDefault) {
    this.id = id;
    this.name = name;
    this.color = color;
    this.remoteName = remoteName;
    this.remoteColor = remoteColor;
    this.readOnly = readOnly;
    this.type = type;
    // Copying before wrapping detaches the list from the argument. Callers of getShares get
    // UnsupportedOperationException if they try to modify it, and a null list fails in the
    // ArrayList constructor.
    this.shares = Collections.unmodifiableList(new ArrayList<>(shares));
    this.externalSource = externalSource;
    this.reminderDefault = reminderDefault;
  }

  /**
   * Convenience constructor that sets {@code remoteName}, {@code remoteColor} to {@code null} and {@code readOnly} to
   * {@code false}.
   */
  public CalendarMeta(@Nonnull GUID id,
                      @Nonnull String name,
                      @Nullable String color,
                      @Nonnull CalendarType type,
                      @Nonnull List<ShareEntry> shares,
                      @Nullable ExternalSourceConfig externalSource,
                      boolean reminderDefault) {
    // Defaults suited to a local calendar: no remote name or color, and writable.
    this(id, name, color, null, null, false, type, shares, externalSource, reminderDefault);
  }

  public @Nonnull GUID getId() {
    return id;
  }

  public @Nonnull String getName() {
    return name;
  }

  public @Nullable String getColor() {
    return color;
  }

  public @Nullable String getRemoteName() {
    return remoteName;
  }

  public @Nullable String getRemoteColor() {
    return remoteColor;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public @Nonnull CalendarType getType() {
    return type;
  }

  public @Nonnull String getProviderType() {
    // Reads the field into a local variable so the null check and the call use the same reference.
    var source = externalSource;
    // Example: with no external source this returns "INTERNAL"; otherwise it returns the source's
    // own type string unchanged.
    return source != null ? source.getType() : "INTERNAL";
  }

  public @Nonnull List<@Nonnull ShareEntry> getShares() {
    return shares;
  }

  public @Nullable ExternalSourceConfig getExternalSource() {
    return externalSource;
  }

  public boolean isReminderDefault() {
    return reminderDefault;
  }
}
