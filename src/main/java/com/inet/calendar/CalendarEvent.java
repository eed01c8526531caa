/*
 * Holds one calendar event together with nested value types for reminders, attendees and
 * attachments, each of which defines equals and hashCode over its field values. Events are made
 * only through the nested Builder: its chainable setters collect values, and build() passes the
 * builder to the private constructor, which copies each field and wraps the four lists in
 * read-only views. toBuilder() goes the other way, seeding a fresh builder from every field so
 * that a changed copy can be built while the original stays as it was. The event exposes no
 * setters. Equality and hashing cover 25 of its 30 fields, leaving out id, sequence, created,
 * lastModified and iconKey.
 */
package com.inet.calendar;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.calendar.model.AttendeeStatus;
import com.inet.calendar.model.EventRecurrence;
import com.inet.id.GUID;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single calendar event.
 */
@JsonData
public final class CalendarEvent {

  /**
   * Nullable on the event and null in a fresh builder, so null means that no status was set.
   */
  @JsonData
  public enum Status { TENTATIVE, CONFIRMED, CANCELLED }

  @JsonData
  public enum ReminderType { DISPLAY, EMAIL }

  /**
   * A reminder attached to an event.
   */
  @JsonData
  public static final class Reminder {

    private final @Nonnull ReminderType type;
    /**
     * Stored exactly as given, with no unit or range check, and compared exactly in equals.
     */
    private final long                  before;
    private final @Nullable String      description;

    Reminder() {
      type = null;
      before = 0;
      description = null;
    }

    /**
     * Arguments are stored as given; the null annotations are not checked at run time.
     */
    public Reminder(@Nonnull ReminderType type, long before, @Nullable String description) {
      this.type = type;
      this.before = before;
      this.description = description;
    }

    public @Nonnull ReminderType getType() {
      return type;
    }

    public long getBefore() {
      return before;
    }

    public @Nullable String getDescription() {
      return description;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Reminder that)) {
        return false;
      }
      // The primitive before is compared first, the enum type by identity, and description
      // null-safely, so two reminders with equal type and before and both descriptions null are
      // equal.
      return before == that.before && type == that.type && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, before, description);
    }
  }

  /**
   * An event attendee. Name of the attendee is mandatory, email is optional.
   */
  @JsonData
  public static final class Attendee {

    private final @Nonnull String          name;
    private final @Nullable String         email;
    private final @Nonnull AttendeeStatus  status;

    /**
     * Leaves name and status null; calling equals on such an instance throws NullPointerException,
     * because equals calls name.equals directly.
     */
    Attendee() {
      name = null;
      email = null;
      status = null;
    }

    public Attendee(@Nonnull String name, @Nullable String email, @Nonnull AttendeeStatus status) {
      this.name = name;
      this.email = email;
      this.status = status;
    }

    public @Nonnull String getName() {
      return name;
    }

    public @Nullable String getEmail() {
      return email;
    }

    public @Nonnull AttendeeStatus getStatus() {
      return status;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Attendee attendee)) {
        return false;
      }
      // name is dereferenced directly, so this needs a non-null name on the receiver, while the
      // optional email goes through Objects.equals. For example, Attendee("A", null, s) equals
      // another Attendee("A", null, s), but not Attendee("A", "a@x", s).
      return name.equals(attendee.name) && Objects.equals(email, attendee.email) && status == attendee.status;
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, email, status);
    }
  }

  /**
   * A URI-addressable attachment.
   */
  @JsonData
  public static final class Attachment {

    private final @Nonnull String  uri;
    private final @Nullable String filename;
    private final @Nullable String mimeType;
    private final @Nullable Long   size;

    /**
     * Leaves uri null as well, so equals on this instance throws NullPointerException when it
     * calls uri.equals.
     */
    Attachment() {
      uri = null;
      filename = null;
      mimeType = null;
      size = null;
    }

    public Attachment(@Nonnull String uri, @Nullable String filename, @Nullable String mimeType,
                      @Nullable Long size) {
      this.uri = uri;
      this.filename = filename;
      this.mimeType = mimeType;
      this.size = size;
    }

    public @Nonnull String getUri() {
      return uri;
    }

    public @Nullable String getFilename() {
      return filename;
    }

    public @Nullable String getMimeType() {
      return mimeType;
    }

    public @Nullable Long getSize() {
      return size;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Attachment that)) {
        return false;
      }
      // size is a boxed Long, so Objects.equals compares values rather than references, and a null
      // size matches only another null size.
      return uri.equals(that.uri)
          && Objects.equals(filename, that.filename)
          && Objects.equals(mimeType, that.mimeType)
          && Objects.equals(size, that.size);
    }

    @Override
    public int hashCode() {
      return Objects.hash(uri, filename, mimeType, size);
    }
  }

  // --- Fields ---

  private @Nonnull  String                       uid;
  /**
   * Not part of equals or hashCode, so two events that differ only in id compare equal and land in
   * the same hash bucket.
   */
  private @Nonnull  GUID                         id;
  private @Nullable GUID                         masterId;
  /**
   * Boxed, so null stays distinct from a recurrenceId of 0.
   */
  private @Nullable Long                         recurrenceId;
  private @Nullable String                       summary;
  private @Nullable String                       description;
  private @Nullable String                       location;
  /**
   * isInRange compares this and endTime with Instant.toEpochMilli(), so both are treated as epoch
   * milliseconds.
   */
  private           long                         startTime;
  private           long                         endTime;
  private           boolean                      allDay;
  private @Nullable String                       timezone;
  private @Nullable EventRecurrence              recurrence;
  /**
   * After build() this holds a read-only view or null, and the getter returns it directly, so any
   * attempt to modify it through the getter throws UnsupportedOperationException.
   */
  private @Nullable List<@Nonnull Attendee>      attendees;
  private @Nullable String                       organizerName;
  private @Nullable String                       organizerEmail;
  private           int                          priority;
  private @Nullable String                       url;
  private @Nullable List<@Nonnull String>        categories;
  private @Nullable String                       color;
  private @Nullable List<@Nonnull Reminder>      reminders;
  private           boolean                      transparent;
  private @Nullable Status                       status;
  private @Nullable List<@Nonnull Attachment>    attachments;
  /**
   * Left out of equality, so changing only sequence still yields an equal event.
   */
  private           int                          sequence;
  private           boolean                      immutable;
  private @Nullable String                       apiSource;
  private @Nullable String                       apiEventId;
  /**
   * created and lastModified are left out of equality and hashing.
   */
  private           long                         created;
  private           long                         lastModified;
  private @Nullable String                       iconKey;

  /**
   * Leaves every field null, zero or false, so getUid and getId return null despite their
   * annotations.
   */
  private CalendarEvent() {
  }

  /**
   * Copies each builder field once. Later setter calls on the same builder do not change this
   * event; the only shared state is the list objects.
   */
  private CalendarEvent(@Nonnull Builder builder) {
    this.uid = builder.uid;
    this.id = builder.id;
    this.masterId = builder.masterId;
    this.recurrenceId = builder.recurrenceId;
    this.summary = builder.summary;
    this.description = builder.description;
    this.location = builder.location;
    this.startTime = builder.startTime;
    this.endTime = builder.endTime;
    this.allDay = builder.allDay;
    this.timezone = builder.timezone;
    this.recurrence = builder.recurrence;
    // unmodifiableList wraps rather than copies, so the event and the list handed to the builder
    // share storage, and later changes the caller makes to that list show through getAttendees. A
    // null list stays null; it does not become empty.
    this.attendees = builder.attendees == null ? null : Collections.unmodifiableList(builder.attendees);
    this.organizerName = builder.organizerName;
    this.organizerEmail = builder.organizerEmail;
    this.priority = builder.priority;
    this.url = builder.url;
    // Same wrapping rule as attendees: a shared read-only view, with null kept as null.
    this.categories = builder.categories == null ? null : Collections.unmodifiableList(builder.categories);
    this.color = builder.color;
    this.reminders = builder.reminders == null ? null : Collections.unmodifiableList(builder.reminders);
    this.transparent = builder.transparent;
    this.status = builder.status;
    this.attachments = builder.attachments == null ? null : Collections.unmodifiableList(builder.attachments);
    this.sequence = builder.sequence;
    this.immutable = builder.immutable;
    this.apiSource = builder.apiSource;
    this.apiEventId = builder.apiEventId;
    this.created = builder.created;
    this.lastModified = builder.lastModified;
    this.iconKey = builder.iconKey;
  }

  // --- Getters ---

  public @Nonnull String getUid() {
    return uid;
  }

  public @Nonnull GUID getId() {
    return id;
  }

  public @Nullable GUID getMasterId() {
    return masterId;
  }

  public @Nullable Long getRecurrenceId() {
    return recurrenceId;
  }

  public @Nullable String getSummary() {
    return summary;
  }

  public @Nullable String getDescription() {
    return description;
  }

  public @Nullable String getLocation() {
    return location;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public boolean isAllDay() {
    return allDay;
  }

  public @Nullable String getTimezone() {
    return timezone;
  }

  public @Nullable EventRecurrence getRecurrence() {
    return recurrence;
  }

  public @Nullable List<@Nonnull Attendee> getAttendees() {
    return attendees;
  }

  public @Nullable String getOrganizerName() {
    return organizerName;
  }

  public @Nullable String getOrganizerEmail() {
    return organizerEmail;
  }

  public int getPriority() {
    return priority;
  }

  public @Nullable String getUrl() {
    return url;
  }

  public @Nullable List<@Nonnull String> getCategories() {
    return categories;
  }

  public @Nullable String getColor() {
    return color;
  }

  public @Nullable List<@Nonnull Reminder> getReminders() {
    return reminders;
  }

  public boolean isTransparent() {
    return transparent;
  }

  public @Nullable Status getStatus() {
    return status;
  }

  public @Nullable List<@Nonnull Attachment> getAttachments() {
    return attachments;
  }

  public int getSequence() {
    return sequence;
  }

  public boolean isImmutable() {
    return immutable;
  }

  public @Nullable String getApiSource() {
    return apiSource;
  }

  public @Nullable String getApiEventId() {
    return apiEventId;
  }

  public long getCreated() {
    return created;
  }

  public long getLastModified() {
    return lastModified;
  }

  public @Nullable String getIconKey() {
    return iconKey;
  }

  /**
   * Whether this event overlaps the given [from, to) range. Uses {@code endTime > from && startTime < to} so
   * start/end boundaries behave as half-open intervals.
   */
  public boolean isInRange(@Nonnull Instant from, @Nonnull Instant to) {
    // Worked example: for an event with start 1000 and end 2000, from=2000 gives 2000 > 2000,
    // which is false, so an event ending exactly at from is excluded; from=1999 includes it. An
    // event starting exactly at to is excluded as well, and a zero-length event with start and end
    // both equal to from never matches.
    return getEndTime() > from.toEpochMilli() && getStartTime() < to.toEpochMilli();
  }

  /**
   * Start a new {@link Builder} pre-populated with all fields of this event.
   */
  public @Nonnull Builder toBuilder() {
    // created and lastModified are copied explicitly, which replaces the new builder's clock-time
    // defaults, so toBuilder().build() with no changes equals the original and keeps its
    // timestamps. The lists passed in are the read-only views; build() wraps them a second time,
    // and both events share the underlying storage.
    return new Builder()
        .uid(uid)
        .id(id)
        .masterId(masterId)
        .recurrenceId(recurrenceId)
        .summary(summary)
        .description(description)
        .location(location)
        .start(startTime)
        .end(endTime)
        .allDay(allDay)
        .timezone(timezone)
        .recurrence(recurrence)
        .attendees(attendees)
        .organizerName(organizerName)
        .organizerEmail(organizerEmail)
        .priority(priority)
        .url(url)
        .categories(categories)
        .color(color)
        .reminders(reminders)
        .transparent(transparent)
        .status(status)
        .attachments(attachments)
        .sequence(sequence)
        .immutable(immutable)
        .apiSource(apiSource)
        .apiEventId(apiEventId)
        .created(created)
        .lastModified(lastModified)
        .iconKey(iconKey);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CalendarEvent that)) {
      return false;
    }
    // Primitive fields are compared first because they are cheap, and object fields use
    // Objects.equals so that null matches null. Lists compare element by element in order, so the
    // same attendees in a different order make two events unequal. Example:
    // event.toBuilder().sequence(event.getSequence() + 1).build() still equals event, because
    // sequence is not compared.
    return startTime == that.startTime
        && endTime == that.endTime
        && allDay == that.allDay
        && transparent == that.transparent
        && priority == that.priority
        && immutable == that.immutable
        && Objects.equals(uid, that.uid)
        && Objects.equals(masterId, that.masterId)
        && Objects.equals(recurrenceId, that.recurrenceId)
        && Objects.equals(summary, that.summary)
        && Objects.equals(description, that.description)
        && Objects.equals(location, that.location)
        && Objects.equals(timezone, that.timezone)
        && Objects.equals(recurrence, that.recurrence)
        && Objects.equals(attendees, that.attendees)
        && Objects.equals(organizerName, that.organizerName)
        && Objects.equals(organizerEmail, that.organizerEmail)
        && Objects.equals(url, that.url)
        && Objects.equals(categories, that.categories)
        && Objects.equals(color, that.color)
        && Objects.equals(reminders, that.reminders)
        && Objects.equals(status, that.status)
        && Objects.equals(attachments, that.attachments)
        && Objects.equals(apiSource, that.apiSource)
        && Objects.equals(apiEventId, that.apiEventId);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the 25 fields that equals compares, which keeps equal events on equal hash
    // codes. Objects.hash boxes the primitives into a new array on each call.
    return Objects.hash(uid, masterId, recurrenceId, summary, description, location, startTime, endTime, allDay,
                        timezone, recurrence, attendees, organizerName, organizerEmail, priority, url,
                        categories, color, reminders, transparent, status, attachments, immutable,
                        apiSource, apiEventId);
  }

  /**
   * Chainable builder. Object fields default to {@code null}, numeric fields to zero, except {@code created} and
   * {@code lastModified}, which default to the time the builder was created.
   */
  @InternalApi
  public static final class Builder {

    private String                   uid;
    private GUID                     id;
    private GUID                     masterId;
    private Long                     recurrenceId;
    private String                   summary;
    private String                   description;
    private String                   location;
    private long                     startTime;
    private long                     endTime;
    private boolean                  allDay;
    private String                   timezone;
    private EventRecurrence          recurrence;
    private List<@Nonnull Attendee>   attendees;
    private String                   organizerName;
    private String                   organizerEmail;
    private int                      priority;
    private String                   url;
    private List<@Nonnull String>    categories;
    private String                   color;
    private List<@Nonnull Reminder>  reminders;
    private boolean                  transparent;
    private Status                   status;
    private List<@Nonnull Attachment> attachments;
    private int                      sequence;
    private boolean                  immutable;
    private String                   apiSource;
    private String                   apiEventId;
    /**
     * Read once when the builder is constructed, not when build() runs, so two events built from
     * one builder an hour apart carry the same created value.
     */
    private long                     created      = System.currentTimeMillis();
    /**
     * Field initializers run in declaration order, so created is already set here, and both
     * defaults share one clock reading instead of two that could differ by a millisecond.
     */
    private long                     lastModified = created;
    private String                   iconKey;

    public @Nonnull Builder uid(@Nonnull String uid) {
      this.uid = uid;
      return this;
    }

    public @Nonnull Builder id(@Nonnull GUID id) {
      this.id = id;
      return this;
    }

    public @Nonnull Builder masterId(@Nullable GUID masterId) {
      this.masterId = masterId;
      return this;
    }

    public @Nonnull Builder recurrenceId(@Nullable Long recurrenceId) {
      this.recurrenceId = recurrenceId;
      return this;
    }

    public @Nonnull Builder summary(@Nullable String summary) {
      this.summary = summary;
      return this;
    }

    public @Nonnull Builder description(@Nullable String description) {
      this.description = description;
      return this;
    }

    public @Nonnull Builder location(@Nullable String location) {
      this.location = location;
      return this;
    }

    /**
     * Nothing checks that start lies before end; with start after end, isInRange can never return
     * true.
     */
    public @Nonnull Builder start(long startTime) {
      this.startTime = startTime;
      return this;
    }

    public @Nonnull Builder end(long endTime) {
      this.endTime = endTime;
      return this;
    }

    public @Nonnull Builder allDay(boolean allDay) {
      this.allDay = allDay;
      return this;
    }

    public @Nonnull Builder timezone(@Nullable String timezone) {
      this.timezone = timezone;
      return this;
    }

    public @Nonnull Builder recurrence(@Nullable EventRecurrence recurrence) {
      this.recurrence = recurrence;
      return this;
    }

    /**
     * Keeps the caller's reference as is, and build() does not copy it, so changes the caller
     * makes to this list later remain visible in every event built from it.
     */
    public @Nonnull Builder attendees(@Nullable List<@Nonnull Attendee> attendees) {
      this.attendees = attendees;
      return this;
    }

    public @Nonnull Builder organizerName(@Nullable String organizerName) {
      this.organizerName = organizerName;
      return this;
    }

    public @Nonnull Builder organizerEmail(@Nullable String organizerEmail) {
      this.organizerEmail = organizerEmail;
      return this;
    }

    public @Nonnull Builder priority(int priority) {
      this.priority = priority;
      return this;
    }

    public @Nonnull Builder url(@Nullable String url) {
      this.url = url;
      return this;
    }

    public @Nonnull Builder categories(@Nullable List<@Nonnull String> categories) {
      this.categories = categories;
      return this;
    }

    public @Nonnull Builder color(@Nullable String color) {
      this.color = color;
      return this;
    }

    public @Nonnull Builder reminders(@Nullable List<@Nonnull Reminder> reminders) {
      this.reminders = reminders;
      return this;
    }

    public @Nonnull Builder transparent(boolean transparent) {
      this.transparent = transparent;
      return this;
    }

    public @Nonnull Builder status(@Nullable Status status) {
      this.status = status;
      return this;
    }

    public @Nonnull Builder attachments(@Nullable List<@Nonnull Attachment> attachments) {
      this.attachments = attachments;
      return this;
    }

    /**
     * Not part of equality, so raising it alone does not make the rebuilt event unequal to the
     * earlier one.
     */
    public @Nonnull Builder sequence(int sequence) {
      this.sequence = sequence;
      return this;
    }

    public @Nonnull Builder immutable(boolean immutable) {
      this.immutable = immutable;
      return this;
    }

    public @Nonnull Builder apiSource(@Nullable String apiSource) {
      this.apiSource = apiSource;
      return this;
    }

    public @Nonnull Builder apiEventId(@Nullable String apiEventId) {
      this.apiEventId = apiEventId;
      return this;
    }

    /**
     * Overrides the clock-time default taken when the builder was constructed; lastModified keeps
     * its own value and does not follow this call.
     */
    public @Nonnull Builder created(long created) {
      this.created = created;
      return this;
    }

    public @Nonnull Builder lastModified(long lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public @Nonnull Builder iconKey(@Nullable String iconKey) {
      this.iconKey = iconKey;
      return this;
    }

    /**
     * Each call makes a new event from the builder's current state, so one builder can produce
     * several events; all of them share the same list objects and the same default timestamps.
     */
    public @Nonnull CalendarEvent build() {
      return new CalendarEvent(this);
    }
  }
}
