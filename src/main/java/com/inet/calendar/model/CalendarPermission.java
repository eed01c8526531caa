package com.inet.calendar.model;

import com.inet.annotations.InternalApi;

/**
 * Permission levels for a calendar share.
 */
@InternalApi
public enum CalendarPermission {
  /**
   * Each share entry carries exactly one of these levels.
   */
  READ, WRITE, ADMIN
}
