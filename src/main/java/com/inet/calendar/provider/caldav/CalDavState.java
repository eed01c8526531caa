package com.inet.calendar.provider.caldav;

import com.inet.annotations.JsonData;

/**
 * State of an CalDav based calendar
 *
 */
@JsonData
class CalDavState {

    /**
     * Defaults to 0 until a value is assigned.
     */
    long lastModfied;
}
