package com.inet.calendar.provider;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarEvent;
import com.inet.search.SuggestedValue;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The result of a provider-backed search: the suggested values and the matching events.
 */
@InternalApi
public record ProviderSearchResult( @Nonnull List<SuggestedValue> suggestedValues, @Nonnull List<CalendarEvent> events )
{
  /**
   * The empty result.
   */
  public static final ProviderSearchResult EMPTY = new ProviderSearchResult( List.of(), List.of() );
}
