package com.inet.calendar.storage;

import biweekly.property.RecurrenceRule;
import biweekly.util.ICalDate;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.provider.ICalConverter;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Search data cache whose entries are calendar events, keyed by {@link CalenderEventId}
 * (calendar + event GUID).
 *
 * @see CalenderEventId
 */
public class CalendarEventSearchCache extends AbstractSearchDataCache<CalenderEventId> {

  /**
   * Loads the event from {@link CalendarStorage} and builds its search values.
   *
   * @param id the calendar and event ID
   * @return the search values, or null if the event does not exist or could not be loaded
   */
  public @Nullable Map<String, Object> loadEntry(@Nonnull CalenderEventId id) {
    GUID calendarId = id.getCalendarId();
    GUID eventId = id.getEventId();
    try {
      CalendarEvent event = CalendarStorage.INSTANCE.loadEvent(calendarId, eventId);
      if (event == null) {
        return null;
      }
      return buildEntry(calendarId, event);
    } catch (IOException | JsonException e) {
      CalendarServerPlugin.LOG.warn("Failed to load event", e);
      return null;
    }
  }

  /**
   * Iterates over the events of all calendars.
   */
  @Override
  public @Nonnull Iterator<CalenderEventId> iterator() {
    return new Iterator<CalenderEventId>() {

      private final Iterator<GUID> calendarIds = CalendarStorage.INSTANCE.getCalendarIds().iterator();

      private Iterator<GUID> eventIterator;

      private GUID currentCalendarId;

      // The first element is fetched while the iterator is built, so hasNext() is only a null
      // check. This initializer must stay below calendarIds, because Java runs field initializers
      // in declaration order.
      private CalenderEventId nextEntryId = advance();

      @Override
      public boolean hasNext() {
        return nextEntryId != null;
      }

      public CalenderEventId nextEntry() {
        if (nextEntryId == null) {
          throw new NoSuchElementException();
        }
        CalenderEventId current = nextEntryId;
        nextEntryId = advance();
        return current;
      }

      private @Nullable CalenderEventId advance() {
        // Loops past calendars that have no events. eventIterator is null before the first
        // calendar is reached.
        while (eventIterator == null || !eventIterator.hasNext()) {
          if (calendarIds.hasNext()) {
            currentCalendarId = calendarIds.next();
            eventIterator = CalendarStorage.INSTANCE.eventIds(currentCalendarId);
          } else {
            return null;
          }
        }
        return new CalenderEventId(currentCalendarId, eventIterator.next());
      }

      @Override
      public CalenderEventId next() {
        return nextEntry();
      }

    };
  }

  private static @Nonnull Map<String, Object> buildEntry(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
    Map<String, Object> entry = new HashMap<>();
    entry.put("uid", event.getUid());

    // For recurring events, the end is the end of the last occurrence
    long start = event.getStartTime();
    long end = event.getEndTime();
    EventRecurrence rec = event.getRecurrence();
    if (rec != null) {
      // Taken before end is overwritten. Every occurrence is assumed to last as long as the first
      // one.
      long duration = end - start;
      String rrule = rec.getRrule();
      // With a blank RRULE the event keeps its own end, but RDATEs below can still extend it.
      if (!rrule.isBlank()) {
        RecurrenceRule recurrenceRule = ICalConverter.parseRecurrenceRule(rrule);
        Recurrence recurrence = recurrenceRule.getValue();
        if (recurrence.getFrequency() == null) {
          // This exception is not caught in loadEntry, which only catches IOException and
          // JsonException, so it reaches the caller.
          throw new IllegalArgumentException("The recurrence rule has no frequency.");
        }
        Integer count = recurrence.getCount();
        ICalDate until = recurrence.getUntil();

        if (count != null) {
          String tz = event.getTimezone();
          // Occurrences are computed in the event's own zone, or in the client's zone if the event
          // has none, so DST shifts move the last occurrence. This walks every occurrence, so the
          // cost grows with COUNT.
          DateIterator it = ICalConverter.createDateIterator(start, recurrenceRule,
                                                             tz != null ? TimeZone.getTimeZone(
                                                               tz) : ClientTimezone.getTimeZone());
          // If the iterator yields nothing, the end stays start + duration.
          long last = start;
          while (it.hasNext()) {
            last = it.next().getTime();
          }
          end = last + duration;
        } else if (until != null) {
          // Example: UNTIL at 10:00 with a 1 h event gives an end of 11:00.
          end = until.getTime() + duration;
        } else {
          // endless recurrence
          end = 253402300799999L;
        }
      }
      // RDATE instances may extend beyond the RRULE
      for (Long rdate : rec.getRdate()) {
        // Only ever raises end. An RDATE earlier than the computed end leaves it unchanged.
        long rdateEnd = rdate + duration;
        if (rdateEnd > end) {
          end = rdateEnd;
        }
      }
    }
    entry.put("start", start);
    entry.put("end", end);
    entry.put("calendar", calendarId);
    List<?> reminders = event.getReminders();
    // Stored as 1/0 rather than a boolean. A null list and an empty list both give 0.
    entry.put("hasReminder", reminders != null && !reminders.isEmpty() ? 1 : 0);
    if (event.getSummary() != null) {
      entry.put("summary", event.getSummary());
    }
    if (event.getDescription() != null) {
      entry.put("description", event.getDescription());
    }
    if (event.getLocation() != null) {
      entry.put("location", event.getLocation());
    }
    List<String> categories = event.getCategories();
    if (categories != null) {
      // The same category list is stored under both the name field and the id field.
      entry.put("categoryname", categories);
      entry.put("categoryid", categories);
    }

    return entry;
  }

  /**
   * Notifies all cache change listeners that a new entry was added.
   *
   * @param calendarId calendar ID
   * @param event created event
   */
  public void notifyEntryAdded(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
    // Values come from the event passed in, not from storage, so listeners see exactly this state.
    Map<String, Object> values = buildEntry(calendarId, event);
    CalenderEventId id = new CalenderEventId(calendarId, event.getId());
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryAdded(id, values);
    }
  }

  /**
   * Notifies all cache change listeners that an entry was changed.
   *
   * @param calendarId calendar ID
   * @param oldEvent the previous event state
   * @param newEvent the updated event
   */
  public void notifyEntryChanged(@Nonnull GUID calendarId, @Nonnull CalendarEvent oldEvent,
                                 @Nonnull CalendarEvent newEvent) {
    // Only checked when assertions are enabled. The id is always taken from oldEvent.
    assert(oldEvent.getId().equals(newEvent.getId()));
    Map<String, Object> oldValues = buildEntry(calendarId, oldEvent);
    Map<String, Object> newValues = buildEntry(calendarId, newEvent);
    CalenderEventId id = new CalenderEventId(calendarId, oldEvent.getId());
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryChanged(id, oldValues, newValues);
    }
  }

  /**
   * Notifies all cache change listeners that an entry was removed.
   *
   * @param calendarId calendar ID
   * @param event removed event
   */
  void notifyEntryRemoved(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
    // Built from the removed event, so listeners receive the values that were indexed for it.
    Map<String, Object> values = buildEntry(calendarId, event);
    CalenderEventId id = new CalenderEventId(calendarId, event.getId());
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryRemoved(id, values);
    }
  }

  /**
   * Returns the cache entry from a key for an index based search engine.
   *
   * @param key the key of the cache entry
   * @return the cache entry value of an index based search engine
   */
  @Override
  public @Nullable Map getCacheEntry(@Nonnull Object key) {
    // A key that is not a CalenderEventId throws ClassCastException.
    return loadEntry((CalenderEventId)key);
  }

}
