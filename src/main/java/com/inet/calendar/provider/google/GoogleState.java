package com.inet.calendar.provider.google;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * Internal state record for Google Calendar event sync.
 */
@JsonData
class GoogleState
{

  /** State format version. */
  int version;

  /**
   * Google Calendar sync token from the last sync, used for incremental
   * delta-sync on subsequent calls.
   */
  @Nullable
  String syncToken;

  /**
   * Time range start (unix ms) from the last sync.
   */
  long rangeStart;

  /**
   * Time range end (unix ms) from the last sync.
   */
  long rangeEnd;
}
