/*
 * Answers a service call by listing the calendars of an Outlook account. createClient builds an
 * OutlookClient either from a refresh token in the request or from the encoded auth data stored
 * with an existing OUTLOOK calendar. The stored path first checks that the calendar exists, has
 * the right type and grants ADMIN, and it writes refreshed tokens back. invoke maps each returned
 * calendar map to a CalendarEntry, then tries to look up the user's mail address. Any
 * CalendarException ends in a response with an empty list and the error message instead of a
 * thrown exception.
 */
package com.inet.calendar.provider.outlook;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lists the calendars of an Outlook account, using either a refresh token from the request or the
 * stored auth data of an existing Outlook calendar.
 */
@JsonData
public class OutlookListCalendarsHandler
		extends ServiceMethod<OutlookListCalendarsHandler.ListCalendarsRequest, OutlookListCalendarsHandler.ListCalendarsResponse> {

	@Override
	public @Nonnull ListCalendarsResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
			ListCalendarsRequest payload) throws IOException {
		// Failures in client creation or listing become an error response below rather than being
		// propagated.
		try {
			OutlookClient client = createClient(payload);
			List<Map<String, Object>> graphCalendars = client.listCalendars();

			List<CalendarEntry> calendars = new ArrayList<>();
			for (Map<String, Object> cal : graphCalendars) {
				String id = toString(cal.get("id"));
				// Entries without a non-empty string id are dropped, because id is the one field a
				// CalendarEntry requires.
				if (id == null) {
					continue;
				}

				String name = toString(cal.get("name"));
				String color = OutlookColors.getColor(cal);

				// A calendar is read-only unless canEdit is true
				boolean readOnly = !(cal.get("canEdit") instanceof Boolean canEdit && canEdit);
				// Only a Boolean true counts. A missing or non-Boolean isDefaultCalendar leaves
				// the calendar non-primary, just as a missing canEdit yields readOnly true.
				boolean primary = cal.get("isDefaultCalendar") instanceof Boolean b && b;

				calendars.add(new CalendarEntry(id, name, color, readOnly, primary));
			}

			String outlookEmail = null;
			// The email is optional: a failing user lookup is only logged, and the calendars are
			// still returned with a null email.
			try {
				Map<String, Object> user = client.getUser();
				outlookEmail = toString(user.get("mail"));
				// An empty or missing mail falls back to userPrincipalName; if both are empty, the
				// email stays null.
				if (outlookEmail == null) {
					outlookEmail = toString(user.get("userPrincipalName"));
				}
			} catch (CalendarException e) {
				CalendarServerPlugin.LOG.warn(e);
			}

			return new ListCalendarsResponse(calendars, null, outlookEmail);
		} catch (CalendarException e) {
			CalendarServerPlugin.LOG.warn("Failed to list Outlook calendars", e);
			// The caller gets the exception message as the error text, with an empty calendar list
			// and no email.
			return new ListCalendarsResponse(List.of(), e.getMessage(), null);
		}
	}

	/**
	 * Creates an {@link OutlookClient} from the provided payload. Prefers the refresh token of the
	 * request; otherwise uses the stored auth data of the given calendar, which requires ADMIN
	 * permission on that calendar.
	 */
	private static @Nonnull OutlookClient createClient(@Nonnull ListCalendarsRequest payload) throws CalendarException {
		// Prefer the refresh token of the request, fall back to stored auth data
		if (payload.refreshToken != null && !payload.refreshToken.isEmpty()) {
			// A request token doubles as the auth data and comes with an empty username, so every
			// call must bring a valid token of its own.
			return new OutlookClient("", payload.refreshToken, payload.refreshToken, token -> {
				// token updates are not persisted here
			});
		}

		// Without a token, the calendar id is the only other source of credentials; a missing or
		// empty id fails with the no-auth message.
		if (payload.calendarId == null || payload.calendarId.isEmpty()) {
			throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.no.auth"));
		}

		GUID calendarId = GUID.valueOf(payload.calendarId);
		CalendarManager manager = CalendarManager.getInstance();
		CalendarMeta meta = manager.getCalendar(calendarId);
		// Unknown calendars and calendars whose external source is not of type OUTLOOK get the
		// same no-auth error as missing credentials.
		if (meta == null || meta.getExternalSource() == null || !"OUTLOOK".equals(meta.getExternalSource().getType())) {
			throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.no.auth"));
		}

		// Stored credentials can be used only with ADMIN permission on the calendar; any lower
		// permission fails with access denied, naming the id.
		if (manager.computePermission(meta) != CalendarPermission.ADMIN) {
			throw new CalendarException(
				CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.access.denied", payload.calendarId));
		}

		String authData = meta.getExternalSource().getAuthData();
		if (authData == null || authData.isEmpty()) {
			throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.no.auth"));
		}

		String[] split = OutlookProvider.splitAuthData(authData);
		// A null username from the split becomes an empty string, which selects the token-only
		// encoding in the callback.
		String username = split[0] != null ? split[0] : "";
		String refreshToken = split[1];
		return new OutlookClient(username, refreshToken, authData,
				token -> {
					try {
						// A refreshed token is re-encoded as username:token when a username
						// exists, or as the token alone otherwise, and then stored on the
						// calendar; a write failure is only logged.
						String updatedAuthData = (username != null && !username.isEmpty())
							? Encryption.encodePassword(username + ":" + token)
							: Encryption.encodePassword(token);
						OutlookProvider.updateAuthData(calendarId, updatedAuthData);
					} catch (IOException e) {
						CalendarServerPlugin.LOG.warn(e);
					}
				});
	}

	public String getMethodName() {
		return "calendar.outlook.listCalendars";
	}

	public short getMethodType() {
		return 1;
	}

	/**
	 * Returns the value only if it is a non-empty String, so null, empty strings and other types
	 * all map to null. For example, a mail of "" gives null and triggers the userPrincipalName
	 * fallback.
	 */
	private static @Nullable String toString(@Nullable Object value) {
		if (value instanceof String s && !s.isEmpty()) {
			return s;
		}
		return null;
	}

	/**
	 * Request payload: either a {@link #refreshToken} for the account, or a {@link #calendarId} whose
	 * stored auth data should be used.
	 */
	@JsonData
	public static class ListCalendarsRequest {

		/**
		 * Either field may be null; a non-empty refreshToken takes precedence over calendarId.
		 */
		private String refreshToken;
		private String calendarId;

		public @Nullable String getRefreshToken() {
			return refreshToken;
		}

		public void setRefreshToken(@Nullable String refreshToken) {
			this.refreshToken = refreshToken;
		}

		public @Nullable String getCalendarId() {
			return calendarId;
		}

		public void setCalendarId(@Nullable String calendarId) {
			this.calendarId = calendarId;
		}
	}

	@JsonData
	public static class ListCalendarsResponse {

		private List<CalendarEntry> calendars;
		/**
		 * Non-null only on failure, and in that case calendars is empty and outlookEmail is null.
		 */
		private String error;
		private String outlookEmail;

		public ListCalendarsResponse() {
			// for JSON/deserialize
		}

		ListCalendarsResponse(@Nonnull List<CalendarEntry> calendars, @Nullable String error, @Nullable String outlookEmail) {
			this.calendars = calendars;
			this.error = error;
			this.outlookEmail = outlookEmail;
		}

		public @Nonnull List<CalendarEntry> getCalendars() {
			return calendars;
		}

		public void setCalendars(@Nonnull List<CalendarEntry> calendars) {
			this.calendars = calendars;
		}

		public @Nullable String getError() {
			return error;
		}

		public void setError(@Nullable String error) {
			this.error = error;
		}

		public @Nullable String getOutlookEmail() {
			return outlookEmail;
		}

		public void setOutlookEmail(@Nullable String outlookEmail) {
			this.outlookEmail = outlookEmail;
		}
	}

	@JsonData
	public static class CalendarEntry {

		/**
		 * When built by invoke, id is non-empty, and readOnly and primary reflect only Boolean
		 * values in the source map.
		 */
		private String id;
		private String name;
		private String color;
		private boolean readOnly;
		private boolean primary;

		public CalendarEntry() {
			// for JSON/deserialize
		}

		CalendarEntry(@Nonnull String id, @Nullable String name, @Nullable String color, boolean readOnly,
				boolean primary) {
			this.id = id;
			this.name = name;
			this.color = color;
			this.readOnly = readOnly;
			this.primary = primary;
		}

		public @Nonnull String getId() {
			return id;
		}

		public void setId(@Nonnull String id) {
			this.id = id;
		}

		public @Nullable String getName() {
			return name;
		}

		public void setName(@Nullable String name) {
			this.name = name;
		}

		public @Nullable String getColor() {
			return color;
		}

		public void setColor(@Nullable String color) {
			this.color = color;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}

		public boolean isPrimary() {
			return primary;
		}

		public void setPrimary(boolean primary) {
			this.primary = primary;
		}
	}
}
