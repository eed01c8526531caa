package com.inet.calendar.model;

/**
 * State of a background job.
 */
public enum JobState {

  /** Not running. */
  IDLE,

  /** Currently running. */
  RUNNING,

  /** Last run completed successfully. */
  OK,

  /** Last run ended with an error. */
  ERROR
}
