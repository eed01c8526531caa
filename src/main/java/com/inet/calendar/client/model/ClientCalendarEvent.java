package com.inet.calendar.client.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client-side DTO for a calendar event.
 * Serialized directly as JSON, required getters are annotated with {@link Nonnull}.
 */
@JsonData
public final class ClientCalendarEvent {

    @Nonnull
    private final String id;
    @Nonnull
    private final String syncKey;
    @Nullable
    private final String masterId;
    @Nonnull
    private final String uid;
    @Nullable
    private final String summary;
    /**
     * Neither constructor checks that startTime is not after endTime. The values are passed
     * through unchanged.
     */
    private final long startTime;
    private final long endTime;
    private final boolean allDay;
    @Nullable
    private final String location;
    @Nullable
    private final String description;
    @Nullable
    private final String url;
    @Nullable
    private final String organizerName;
    @Nullable
    private final String color;
    @Nonnull
    private final String calendarId;
    @Nullable
    private final String status;
    /**
     * This is a flag sent to the client and does not affect this class, which has no setters
     * either way.
     */
    private final boolean immutable;
    private final boolean transparent;
    private final int priority;
    @Nullable
    private final ClientEventRecurrence recurrence;
    /**
     * The lists are stored as passed, not copied or wrapped, unlike in ClientEventRecurrence. A
     * caller that changes its list later changes this event too.
     */
    @Nullable
    private final List<String> categories;
    @Nullable
    private final String iconKey;
    @Nullable
    private final List<ClientReminder> reminders;
    @Nullable
    private final List<String> attachments;

    /**
     * Constructor for framework deserialization only.
     */
    ClientCalendarEvent() {
        // Every final field must be assigned in each constructor, so the @Nonnull fields are null
        // here as well. An instance built only by this constructor does not meet those
        // annotations.
        this.id = null;
        this.syncKey = null;
        this.masterId = null;
        this.uid = null;
        this.summary = null;
        // Numeric fields start at 0 and flags at false. A client cannot tell these from real
        // values of 0 or false.
        this.startTime = 0;
        this.endTime = 0;
        this.allDay = false;
        this.location = null;
        this.description = null;
        this.url = null;
        this.organizerName = null;
        this.color = null;
        this.calendarId = null;
        this.status = null;
        this.immutable = false;
        this.transparent = false;
        this.priority = 0;
        this.recurrence = null;
        this.categories = null;
        this.iconKey = null;
        this.reminders = null;
        this.attachments = null;
    }

    public ClientCalendarEvent( @Nonnull String id, @Nonnull String syncKey, @Nullable String masterId,
                                @Nonnull String uid, @Nullable String summary, long startTime, long endTime,
                                boolean allDay, @Nullable String location, @Nullable String description, @Nullable String url,
                                @Nullable String organizerName, @Nullable String color, @Nonnull String calendarId,
                                @Nullable String status, boolean immutable, boolean transparent, int priority,
                                @Nullable ClientEventRecurrence recurrence, @Nullable List<String> categories,
                                @Nullable String iconKey, @Nullable List<ClientReminder> reminders,
                                @Nullable List<String> attachments ) {
        this.id = id;
        this.syncKey = syncKey;
        this.masterId = masterId;
        this.uid = uid;
        this.summary = summary;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        this.location = location;
        this.description = description;
        this.url = url;
        this.organizerName = organizerName;
        this.color = color;
        this.calendarId = calendarId;
        this.status = status;
        this.immutable = immutable;
        this.transparent = transparent;
        this.priority = priority;
        this.recurrence = recurrence;
        this.categories = categories;
        this.iconKey = iconKey;
        this.reminders = reminders;
        this.attachments = attachments;
    }

    /**
     * @return event id
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * @return the sync key
     */
    @Nonnull
    public String getSyncKey() {
        return syncKey;
    }

    /**
     * @return the master id or null
     */
    @Nullable
    public String getMasterId() {
        return masterId;
    }

    /**
     * @return the UID of the event
     */
    @Nonnull
    public String getUid() {
        return uid;
    }

    /**
     * @return the summary of the event
     */
    @Nullable
    public String getSummary() {
        return summary;
    }

    /**
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the end time
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return true when the event is an all-day event
     */
    public boolean isAllDay() {
        return allDay;
    }

    /**
     * @return the location of the event
     */
    @Nullable
    public String getLocation() {
        return location;
    }

    /**
     * @return the description of the event
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * @return the URL of the event
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * @return the organizer of the event
     */
    @Nullable
    public String getOrganizerName() {
        return organizerName;
    }

    /**
     * @return the color of the event
     */
    @Nullable
    public String getColor() {
        return color;
    }

    /**
     * @return the calendar id
     */
    @Nonnull
    public String getCalendarId() {
        return calendarId;
    }

    /**
     * @return the status of the event
     */
    @Nullable
    public String getStatus() {
        return status;
    }

    /**
     * @return true when the event is immutable
     */
    public boolean isImmutable() {
        return immutable;
    }

    /**
     * @return true when the event is transparent
     */
    public boolean isTransparent() {
        return transparent;
    }

    /**
     * @return the priority of the event
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the recurrence rule or null
     */
    @Nullable
    public ClientEventRecurrence getRecurrence() {
        return recurrence;
    }

    /**
     * @return the category labels or null
     */
    @Nullable
    public List<String> getCategories() {
        // Returns the stored list itself. Changes made through it affect this event.
        return categories;
    }

    /**
     * @return the icon key or null
     */
    @Nullable
    public String getIconKey() {
        return iconKey;
    }

    /**
     * @return the reminders or null
     */
    @Nullable
    public List<ClientReminder> getReminders() {
        // Returns the stored list itself. Changes made through it affect this event.
        return reminders;
    }

    /**
     * @return the attachments or null
     */
    @Nullable
    public List<String> getAttachments() {
        // Returns the stored list itself. Changes made through it affect this event.
        return attachments;
    }
}
