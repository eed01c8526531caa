package com.inet.calendar.provider.outlook;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * Persisted sync state for an Outlook-backed calendar.
 */
@JsonData
class OutlookState {

	int version;
	/**
	 * Nullable: readers must handle state with no stored delta link.
	 */
	@Nullable
	String deltaLink;
	long rangeStart;
	long rangeEnd;
}
