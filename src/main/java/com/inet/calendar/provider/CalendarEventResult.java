package com.inet.calendar.provider;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarEvent;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Result of a {@link CalendarProvider#getEvents} call: the found events and whether more
 * events exist than were returned.
 */
@InternalApi
public final class CalendarEventResult
{
    @Nonnull
    private final List<CalendarEvent> eventList;

    private final boolean more;

    /**
     * Creates a new event result.
     *
     * @param events  the found events, never {@code null}
     * @param hasMore whether more events exist than were returned
     */
    public CalendarEventResult( @Nonnull List<CalendarEvent> events, boolean hasMore )
    {
        // A view, not a copy: later changes to the passed list show through getEvents(). A null
        // list fails here with a NullPointerException.
        this.eventList = Collections.unmodifiableList( events );
        this.more = hasMore;
    }

    /**
     * @return the found events as an unmodifiable list, never {@code null}
     */
    public @Nonnull List<CalendarEvent> getEvents()
    {
        return this.eventList;
    }

    /**
     * @return {@code true} if more events exist than were returned
     */
    public boolean isHasMore()
    {
        return this.more;
    }
}
