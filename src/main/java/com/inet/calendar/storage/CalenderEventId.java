/*
 * Pairs a calendar GUID with an event GUID to key one stored event; the search index uses it as
 * its id type, and CalendarStorage.getEvent splits it back into both parts to find the event's
 * entry.
 */
package com.inet.calendar.storage;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used as primary identifier for a calendar event.
 */
@JsonData
public class CalenderEventId {

	@Nonnull
	private GUID calendarId;

	@Nonnull
	private GUID eventId;

	private CalenderEventId() {
		// for bon
	}

	public CalenderEventId(@Nonnull GUID calendarId, @Nonnull GUID eventId) {
		this.calendarId = calendarId;
		this.eventId = eventId;
	}

	@Nonnull
	public GUID getCalendarId() {
		return calendarId;
	}

	@Nonnull
	public GUID getEventId() {
		return eventId;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CalenderEventId that = (CalenderEventId) o;
		// Both ids must match, so events with the same event id in different calendars stay
		// distinct.
		return calendarId.equals(that.calendarId) && eventId.equals(that.eventId);
	}

	@Override
	public int hashCode() {
		return calendarId.hashCode() + eventId.hashCode();
	}

	@Override
	@Nonnull
	public String toString() {
		return calendarId + "-" + eventId;
	}
}
