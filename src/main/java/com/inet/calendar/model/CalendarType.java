package com.inet.calendar.model;

import com.inet.annotations.InternalApi;

/**
 * Type of the calendar.
 */
@InternalApi
public enum CalendarType {
  /**
   * Each calendar's metadata carries exactly one of these types.
   */
  PRIVATE, SHARED, EXTERNAL, API
}
