package com.inet.calendar.model;

/**
 * Participation status of a user for an event.
 */
public enum AttendeeStatus {

  /**
   * No response.
   */
  NONE,

  /**
   * Accepted.
   */
  ACCEPTED,

  /**
   * Declined.
   */
  DECLINED,

  /**
   * Tentatively accepted.
   */
  TENTATIVE
}
