/*
 * Wraps Microsoft Graph REST calls for finding calendars and for reading, creating, changing,
 * cancelling and deleting events, each request carrying a bearer token that
 * OauthAccessTokenManager supplies for the refresh token. Each call builds a Graph URL, which
 * targets /me/calendars for personal ids and /groups/{id} for ids carrying the "group:" prefix.
 * The call then goes through requestJson or sendRequest, which add headers, send the request on
 * the shared HttpClient and turn any status of 400 or more into a GraphException that carries the
 * status. Most per-calendar methods rethrow that exception unchanged and wrap any other failure in
 * a CalendarException with a localized message. Paged results follow @odata.nextLink either inside
 * the class, for calendar discovery, or by handing the next link back to the caller, for event and
 * calendar view pages. Scopes decoded from the access token decide whether group calendars are
 * reported as editable.
 */
package com.inet.calendar.provider.outlook;

import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Minimal OAuth-authenticated Microsoft Graph client tailored for calendar work.
 */
class OutlookClient {

    /**
     * Marks ids that stand for a group's calendar rather than one of the user's own calendars;
     * listCalendars hands out ids such as "group:abc", and the URL builders route them to
     * /groups/abc endpoints.
     */
    private static final String GROUP_ID_PREFIX = "group:";

    /**
     * The Microsoft Graph base URL; the system property calendar.graph.url points it elsewhere.
     */
    private static final String GRAPH_URL = System.getProperty("calendar.graph.url", "https://graph.microsoft.com/v1.0");

    /**
     * One client serves every request of this instance; it waits at most 30 seconds to connect and
     * follows redirects except from HTTPS to HTTP, while sendRequest gives each request its own 60
     * second timeout.
     */
    private final HttpClient httpClient;
    private final String clientId;
    private final String refreshToken;
    /**
     * Not used for any request here; it is only returned by getAuthData.
     */
    private final String authData;
    /**
     * Handed to OauthAccessTokenManager together with the refresh token on every token lookup;
     * this class never calls it itself.
     */
    private final Consumer<String> tokenCallback;

    /**
     * One parser is reused for response bodies, token claims and error bodies, and its results are
     * treated as untyped maps and lists.
     */
    private Json json = new Json();

    /**
     * The refresh token is kept as the key for access token lookups.
     */
    OutlookClient(@Nonnull String clientId, @Nonnull String refreshToken, @Nonnull String authData,
                  @Nonnull Consumer<String> tokenCallback) {
        this.clientId = clientId;
        this.refreshToken = refreshToken;
        this.authData = authData;
        this.tokenCallback = tokenCallback;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /**
     * Collects personal calendars first, then the calendars of the user's calendar groups, then
     * group calendars, with no repeated id; seenIds keeps the first hit, so a calendar listed by
     * both /me/calendars and a calendar group appears once, with the data of the personal listing.
     * Any failure, a GraphException included, is wrapped in one CalendarException, so the HTTP
     * status survives only in the cause.
     */
    @Nonnull
    List<Map<String, Object>> listCalendars() throws CalendarException {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> seenIds = new HashSet<>();
            // Read once up front; only Group.ReadWrite.All is checked, and it sets canEdit on
            // every group calendar entry.
            Set<String> tokenScopes = getTokenScopes();

            // Personal calendars
            addCalendarsFromPages(result, seenIds,
                GRAPH_URL + "/me/calendars?$select=id,name,hexColor,color,canEdit,isDefaultCalendar&$top=100");

            // Groups without a non-empty id are skipped; the id is encoded because it becomes a
            // path segment.
            for (Map<String, Object> group : listCalendarGroups()) {
                String groupId = asNonEmptyString(group.get("id"));
                if (groupId != null) {
                    addCalendarsFromPages(result, seenIds,
                            GRAPH_URL + "/me/calendarGroups/"
                                    + encodePathSegment(groupId)
                                    + "/calendars?$select=id,name,hexColor,color,canEdit,isDefaultCalendar&$top=100");
                }
            }
            addGroupCalendars(result, seenIds, tokenScopes.contains("Group.ReadWrite.All"));
            return result;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listcalendars.failed"), ex);
        }
    }

    private @Nonnull List<Map<String, Object>> listCalendarGroups() throws Exception {
        List<Map<String, Object>> result = new ArrayList<>();
        String nextUrl = GRAPH_URL + "/me/calendarGroups?$top=100";
        while (nextUrl != null && !nextUrl.isEmpty()) {
            Map<String, Object> response = requestJson("GET", nextUrl, null);
            List<Map<String, Object>> values = (List<Map<String, Object>>)response.get("value");
            if (values != null) {
                result.addAll(values);
            }
            nextUrl = asNonEmptyString(response.get("@odata.nextLink"));
        }
        return result;
    }

    /**
     * Appends one entry for each visible group that has a calendar. seenIds.add runs before the
     * two Graph checks, so a group listed twice is probed only once, and a hidden group's id is
     * still recorded. A 401 or 403 that reaches the catch ends group discovery quietly and keeps
     * the entries added so far; other errors propagate.
     */
    private void addGroupCalendars(@Nonnull List<Map<String, Object>> result, @Nonnull Set<String> seenIds,
                                   boolean canEdit) throws Exception {
        try {
            for (Map<String, Object> group : listMemberGroups()) {
                String groupId = asNonEmptyString(group.get("id"));
                if (groupId != null && seenIds.add(GROUP_ID_PREFIX + groupId) && isGroupVisible(groupId)
                        && isGroupCalendarAvailable(groupId)) {
                    // Group entries carry only id, name, canEdit and isDefaultCalendar, without
                    // the color fields that personal calendars get from Graph; name is null when
                    // the group has no non-empty displayName.
                    Map<String, Object> calendar = new HashMap<>();
                    calendar.put("id", GROUP_ID_PREFIX + groupId);
                    calendar.put("name", asNonEmptyString(group.get("displayName")));
                    // The value comes from the token scope rather than from the group, so every
                    // group entry gets the same canEdit.
                    calendar.put("canEdit", canEdit);
                    calendar.put("isDefaultCalendar", Boolean.FALSE);
                    result.add(calendar);
                }
            }
        } catch (GraphException ex) {
            // Missing permissions for group discovery are ignored.
            if (ex.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED && ex.getStatusCode() != HttpURLConnection.HTTP_FORBIDDEN) {
                throw ex;
            }
        }
    }

    /**
     * Returns true unless hideFromOutlookClients is exactly Boolean TRUE, so a missing or null
     * flag counts as visible. Answers of 400, 403 and 404 count as not visible, so one
     * inaccessible group does not stop discovery; other Graph errors propagate.
     */
    private boolean isGroupVisible(@Nonnull String groupId) throws Exception {
        try {
            Map<String, Object> group =
                    requestJson("GET", GRAPH_URL + "/groups/" + encodePathSegment(groupId)
                            + "?$select=hideFromOutlookClients", null);
            return !Boolean.TRUE.equals(group.get("hideFromOutlookClients"));
        } catch (GraphException ex) {
            if (ex.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || ex.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw ex;
        }
    }

    /**
     * Only the success of the request matters and the returned body is discarded; 400, 403 and 404
     * mean the group has no usable calendar, and other errors propagate.
     */
    private boolean isGroupCalendarAvailable(@Nonnull String groupId) throws Exception {
        try {
            requestJson("GET", GRAPH_URL + "/groups/" + encodePathSegment(groupId)
                    + "/calendar", null);
            return true;
        } catch (GraphException ex) {
            if (ex.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || ex.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw ex;
        }
    }

    /**
     * Pages through the user's memberships cast to groups, filtered on the server to Unified
     * groups; the spaces in the filter are already written as %20 because the URL goes to
     * URI.create unchanged, which does not accept raw spaces.
     */
    private @Nonnull List<Map<String, Object>> listMemberGroups() throws Exception {
        List<Map<String, Object>> result = new ArrayList<>();
        String nextUrl = GRAPH_URL + "/me/memberOf/microsoft.graph.group"
                + "?$filter=groupTypes/any(c:c%20eq%20'Unified')&$select=id,displayName,mail&$top=100";
        while (nextUrl != null && !nextUrl.isEmpty()) {
            Map<String, Object> response = requestJson("GET", nextUrl, null);
            List<Map<String, Object>> values = (List<Map<String, Object>>)response.get("value");
            if (values != null) {
                result.addAll(values);
            }
            nextUrl = asNonEmptyString(response.get("@odata.nextLink"));
        }
        return result;
    }

    /**
     * Walks every page from the given URL and appends each calendar whose non-empty id has not
     * been seen yet; calendars without an id are dropped. The parameter is reassigned to each next
     * link and holds null once the last page is read.
     */
    private void addCalendarsFromPages(@Nonnull List<Map<String, Object>> result,
                                       @Nonnull Set<String> seenIds,
                                       @Nonnull String nextUrl) throws Exception {
        while (nextUrl != null && !nextUrl.isEmpty()) {
            Map<String, Object> response = requestJson("GET", nextUrl, null);
            List<Map<String, Object>> values = (List<Map<String, Object>>)response.get("value");
            if (values != null) {
                for (Map<String, Object> calendar : values) {
                    String id = asNonEmptyString(calendar.get("id"));
                    if (id != null && seenIds.add(id)) {
                        result.add(calendar);
                    }
                }
            }
            nextUrl = asNonEmptyString(response.get("@odata.nextLink"));
        }
    }

    /**
     * Returns the signed-in user's Graph profile as a raw map; as in listCalendars, a
     * GraphException is wrapped rather than passed through.
     */
    @Nonnull
    Map<String, Object> getUser() throws CalendarException {
        try {
            return requestJson("GET", GRAPH_URL + "/me", null);
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.user.failed"), ex);
        }
    }

    /**
     * Loads one calendar's metadata; for a group id this is the group's single calendar, and the
     * map holds whatever id Graph reports there, not the "group:" form.
     */
    @Nonnull
    Map<String, Object> getCalendar(@Nonnull String calendarId) throws CalendarException {
        try {
            return requestJson("GET", getCalendarUrl(calendarId), null);
        } catch (GraphException ex) {
            // Rethrown as is so callers keep the HTTP status; without this clause the next catch
            // would wrap it.
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.getcalendar.failed", calendarId), ex);
        }
    }

    /**
     * Only group ids get a name here, read from the group's displayName; any other id returns null
     * without a request, and a group with no or an empty displayName also yields null.
     */
    @Nullable
    String getCalendarName(@Nonnull String calendarId) throws CalendarException {
        try {
            if (!isGroupId(calendarId)) {
                return null;
            }
            Map<String, Object> group = requestJson("GET",
                    GRAPH_URL + "/groups/"
                            + encodePathSegment(stripGroupPrefix(calendarId))
                            + "?$select=displayName",
                    null);
            return asNonEmptyString(group.get("displayName"));
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(
                    CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.getcalendar.failed", calendarId), ex);
        }
    }

    /**
     * Returns one raw page, and the caller passes that page's next link back in to continue. The
     * date bounds go only into the first URL, so once a next link is given they are ignored and
     * the link is sent verbatim with its own query.
     */
    @Nonnull
    Map<String, Object> listCalendarView(@Nonnull String calendarId, @Nonnull String startDateTime,
                                         @Nonnull String endDateTime, @Nullable String nextLink) throws CalendarException {
        try {
            String url = nextLink;
            if (url == null || url.isEmpty()) {
                url = getCalendarViewUrl(calendarId)
                        + "?startDateTime=" + encodeQueryValue(startDateTime)
                        + "&endDateTime=" + encodeQueryValue(endDateTime)
                        + "&$expand=attachments";
            }
            return requestJson("GET", url, null);
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listevents.failed", calendarId), ex);
        }
    }

    /**
     * Lists one page of events of the identified calendar.
     *
     * @param calendarId the calendar identifier
     * @param nextLink optional next page URL
     * @return page payload
     * @throws CalendarException if loading the page fails
     */
    @Nonnull
    Map<String, Object> listEventsPage(@Nonnull String calendarId, @Nullable String nextLink) throws CalendarException {
        try {
            String url = nextLink;
            // A non-empty nextLink is sent unchanged, so it must be the full URL that Graph
            // returned.
            if (url == null || url.isEmpty()) {
                // Bound each server response; further pages follow via the next link.
                url = getEventsUrl(calendarId) + "?$top=500&$expand=attachments";
            }
            return requestJson("GET", url, null);
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listevents.failed", calendarId), ex);
        }
    }

    /**
     * Creates one event in the identified calendar.
     *
     * @param calendarId the calendar identifier
     * @param payload the event payload
     * @return created event payload
     * @throws CalendarException if creation fails
     */
    @Nonnull
    Map<String, Object> createEvent(@Nonnull String calendarId, @Nonnull String payload) throws CalendarException {
        // The payload must already be serialized JSON; because it is not null, sendRequest adds
        // the JSON Content-Type.
        try {
            // Include the attachment metadata in the returned event.
            return requestJson("POST", getEventsUrl(calendarId) + "?$expand=attachments", payload);
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.createevent.failed"), ex);
        }
    }

    /**
     * Updates one event using a Graph patch payload.
     *
     * @param calendarId the calendar identifier
     * @param eventId the event identifier
     * @param payload the patch payload
     * @return updated event payload
     * @throws CalendarException if update fails
     */
    @Nonnull
    Map<String, Object> updateEvent(@Nonnull String calendarId, @Nonnull String eventId, @Nonnull String payload)
            throws CalendarException {
        try {
            // The event id is encoded as one path segment, so an id holding '/' or '+' arrives
            // intact as %2F or %2B.
            return requestJson("PATCH", getEventsUrl(calendarId) + "/" + encodePathSegment(eventId)
                    + "?$expand=attachments", payload);
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.updateevent.failed"), ex);
        }
    }

    /**
     * Reloads one event from the calendar events endpoint.
     *
     * @param calendarId the calendar identifier
     * @param eventId the event identifier
     * @return event payload
     * @throws CalendarException if loading fails
     */
    @Nonnull
    Map<String, Object> getEvent(@Nonnull String calendarId, @Nonnull String eventId) throws CalendarException {
        try {
            return requestJson("GET", getEventsUrl(calendarId) + "/" + encodePathSegment(eventId)
                    + "?$expand=attachments", null);
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listevents.failed", calendarId), ex);
        }
    }

    /**
     * Loads the occurrence ids associated with a recurring event.
     * <p>
     * The query returns only the ids together with
     * {@code exceptionOccurrences} and {@code cancelledOccurrences}.
     *
     * @param calendarId the calendar identifier
     * @param eventId the series master identifier
     * @return Graph event payload containing occurrence id lists
     * @throws CalendarException if loading fails
     */
    @Nonnull
    Map<String, Object> getRecurrenceInfo(@Nonnull String calendarId, @Nonnull String eventId)
            throws CalendarException {
        try {
            return requestJson("GET", getEventsUrl(calendarId) + "/" + encodePathSegment(eventId)
                    + "?$select=id,occurrenceId,exceptionOccurrences,cancelledOccurrences"
                    + "&$expand=exceptionOccurrences", null);
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listevents.failed", calendarId), ex);
        }
    }

    /**
     * Calls sendRequest directly because a successful delete has no JSON to parse; by the time the
     * body is closed, sendRequest has already thrown for any error status.
     */
    void deleteEvent(@Nonnull String calendarId, @Nonnull String eventId) throws CalendarException {
        try {
            HttpResponse<InputStream> response = sendRequest("DELETE", getEventsUrl(calendarId) + "/" + encodePathSegment(eventId), null);
            checkResponse(response, eventId);
            // Closing the body releases the connection.
            response.body().close();
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.deleteevent.failed"), ex);
        }
    }

    /**
     * Returns the attachment's raw bytes from the /$value endpoint as the open response stream;
     * the caller owns it and must close it to release the connection. An error status is thrown
     * before any stream is handed out.
     */
    @Nonnull
    InputStream getAttachment(@Nonnull String calendarId, @Nonnull String eventId, @Nonnull String attachmentId) throws CalendarException {
        try {
            return sendRequest("GET", getEventsUrl(calendarId) + "/" + encodePathSegment(eventId) + "/attachments/"
                    + encodePathSegment(attachmentId) + "/$value", null).body();
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listevents.failed", calendarId), ex);
        }
    }

    @Nonnull
    List<Map<String, Object>> listEventInstances(@Nonnull String calendarId, @Nonnull String eventId,
                                                 @Nonnull String startDateTime, @Nonnull String endDateTime) throws CalendarException {
        try {
            String url = getEventsUrl(calendarId) + "/" + encodePathSegment(eventId) + "/instances"
                    + "?startDateTime=" + encodeQueryValue(startDateTime)
                    + "&endDateTime=" + encodeQueryValue(endDateTime);
            Map<String, Object> response = requestJson("GET", url, null);
            return response.get("value") != null
                    ? ((List<Map<String, Object>>)response.get("value"))
                    : List.of();
        } catch (GraphException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.listevents.failed", calendarId), ex);
        }
    }

    /**
     * Sends the Graph cancel action for the event; 400 or 405 falls back to deleting it, and any
     * other Graph error is rethrown with its status.
     */
    void cancelEvent(@Nonnull String calendarId, @Nonnull String eventId) throws CalendarException {
        try {
            // The "{}" body makes this a JSON POST with a Content-Type header. Closing the answer's
            // body releases the connection.
            sendRequest("POST", getEventsUrl(calendarId) + "/" + encodePathSegment(eventId) + "/cancel", "{}").body().close();
        } catch (GraphException ex) {
            // Fall back to deleting the event when cancelling is rejected.
            if (ex.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || ex.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                // A failure here leaves the method as deleteEvent's own exception, because a throw
                // inside a catch clause is not caught by the later catch of the same try.
                deleteEvent(calendarId, eventId);
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.deleteevent.failed"), ex);
        }
    }

    @Nonnull
    String getAuthData() {
        return authData;
    }

    /**
     * Answers from the decoded access token rather than by asking Graph. getTokenScopes turns
     * decoding failures into an empty set, so false means the scope is missing or the token could
     * not be read; only a failure to get the token itself becomes the CalendarException.
     */
    boolean hasGroupWriteScope() throws CalendarException {
        try {
            return getTokenScopes().contains("Group.ReadWrite.All");
        } catch (Exception ex) {
            throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.auth.failed"), ex);
        }
    }

    /**
     * The test is case-sensitive: "Group:1" is treated as a personal calendar id.
     */
    static boolean isGroupId(@Nonnull String calendarId) {
        return calendarId.startsWith(GROUP_ID_PREFIX);
    }

    /**
     * "group:abc" becomes "abc"; the prefix length is cut without a check, so callers test
     * isGroupId first.
     */
    private static @Nonnull String stripGroupPrefix(@Nonnull String calendarId) {
        return calendarId.substring(GROUP_ID_PREFIX.length());
    }

    /**
     * Both branches select the same fields, so personal and group calendars come back in the same
     * shape.
     */
    private static @Nonnull String getCalendarUrl(@Nonnull String calendarId) {
        if (isGroupId(calendarId)) {
            return GRAPH_URL + "/groups/"
                    + encodePathSegment(stripGroupPrefix(calendarId))
                    + "/calendar?$select=id,name,hexColor,color,canEdit,isDefaultCalendar";
        }
        return GRAPH_URL + "/me/calendars/" + encodePathSegment(calendarId)
                + "?$select=id,name,hexColor,color,canEdit,isDefaultCalendar";
    }

    private static @Nonnull String getCalendarViewUrl(@Nonnull String calendarId) {
        if (isGroupId(calendarId)) {
            return GRAPH_URL + "/groups/" + encodePathSegment(stripGroupPrefix(calendarId))
                    + "/calendarView";
        }
        // Personal calendars use the delta variant of the calendar view.
        return GRAPH_URL + "/me/calendars/" + encodePathSegment(calendarId)
                + "/calendarView/delta";
    }

    /**
     * "group:42" maps to GRAPH_URL + "/groups/42/events", while any other id such as "abc" maps to
     * GRAPH_URL + "/me/calendars/abc/events".
     */
    private static @Nonnull String getEventsUrl(@Nonnull String calendarId) {
        if (isGroupId(calendarId)) {
            return GRAPH_URL + "/groups/" + encodePathSegment(stripGroupPrefix(calendarId)) + "/events";
        }
        return GRAPH_URL + "/me/calendars/" + encodePathSegment(calendarId) + "/events";
    }

    /**
     * Sends the request, reads the whole body as UTF-8 and parses it as a JSON object; an empty
     * body, as from a 204 answer, yields an empty immutable map, so callers must not modify the
     * result.
     */
    private @Nonnull Map<String, Object> requestJson(@Nonnull String method, @Nonnull String url, @Nullable String payload)
            throws Exception {
        HttpResponse<InputStream> response = sendRequest(method, url, payload);
        String result = IOFunctions.readString(response.body(), StandardCharsets.UTF_8);
        if (result == null || result.isEmpty()) {
            return Map.of();
        }
        return (Map<String, Object>)json.fromJson(result, Map.class);
    }

    /**
     * Builds and sends one Graph call and returns only a successful response, with an unread body
     * stream that the caller must read or close; checkResponse turns any status of 400 or more
     * into a GraphException first. The bearer token is looked up from OauthAccessTokenManager on
     * every call.
     */
    private @Nonnull HttpResponse<InputStream> sendRequest(@Nonnull String method, @Nonnull String url, @Nullable String payload)
            throws Exception {
        // odata.maxpagesize=500 asks Graph to cap each page at 500 items, matching the $top=500 of
        // listEventsPage; larger sets arrive through @odata.nextLink.
        HttpRequest.Builder request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("User-Agent", "i-net-software-calendar-client/1.0")
            // Request immutable ids and UTC date times.
            .header("Prefer", "IdType=\"ImmutableId\", outlook.timezone=\"UTC\", odata.maxpagesize=500")
            .timeout(Duration.ofSeconds(60));
        request.header("Authorization",
                "Bearer " + OauthAccessTokenManager.getAccessToken("office365", refreshToken,
                        tokenCallback));
        // Only requests with a payload get a Content-Type; requests without one send no body at
        // all.
        if (payload != null) {
            request.header("Content-Type", "application/json; charset=UTF-8");
            request.method(method, HttpRequest.BodyPublishers.ofString(payload));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }
        // Redirects are followed by the client, so the status checked here is the final one; the
        // body is left unread.
        HttpResponse<InputStream> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        checkResponse(response, url);
        return response;
    }

    /**
     * Reads the space-separated "scp" claim from the payload part of the JWT access token; for
     * example "Calendars.ReadWrite Group.ReadWrite.All" yields a set of those two names. A token
     * with fewer than two dot-separated parts, no scp claim, or a payload that fails to decode or
     * parse yields an empty set, while an error from getAccessToken itself sits outside the try
     * and propagates.
     */
    private @Nonnull Set<String> getTokenScopes() {
        String token = OauthAccessTokenManager.getAccessToken("office365", refreshToken, tokenCallback);
        String[] tokenParts = token.split("\\.");
        if (tokenParts.length < 2) {
            return Set.of();
        }
        try {
            // JWT parts use the URL-safe Base64 alphabet, usually without padding, which Java's
            // URL decoder accepts.
            String payload = new String(Base64.getUrlDecoder().decode(tokenParts[1]), StandardCharsets.UTF_8);
            Map<String, Object> claims = (Map<String, Object>)json.fromJson(payload, Map.class);
            String scopes = asNonEmptyString(claims.get("scp"));
            if (scopes == null) {
                return Set.of();
            }
            Set<String> result = new HashSet<>();
            for (String scope : scopes.split(" ")) {
                // Empty parts left by doubled spaces are skipped.
                if (!scope.isEmpty()) {
                    result.add(scope);
                }
            }
            return result;
        } catch (Exception ex) {
            return Set.of();
        }
    }

    /**
     * Lets any status below 400 pass. For 400 and above it picks a localized message by status,
     * with its own text for 401, 403, 404 and 410 and a generic text with status and url for all
     * others, then throws a GraphException with that status. The url argument appears only in
     * messages, which is why deleteEvent can pass the event id instead.
     */
    private void checkResponse(@Nonnull HttpResponse<InputStream> response, @Nonnull String url) throws CalendarException {
        int status = response.statusCode();
        if (status >= 400) {
            String message;
            switch (status) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    message = CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.auth.failed");
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    message = CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.access.denied", url);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    message = CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.notfound", url);
                    break;
                case HttpURLConnection.HTTP_GONE:
                    // 410 Gone always gets the delta expiry message, whatever the request was.
                    message = CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.delta.expired");
                    break;
                default:
                    message = CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.outlook.server.error", status, url);
                    break;
            }
            // Append the message of a structured {"error":{"message":...}} body, if present.
            try {
                // If the error body is empty, not JSON or shaped differently, the catch keeps the
                // status-based message. For example, a 404 whose body is {"error":{"message":"Item
                // not found"}} yields the not-found text followed by ": Item not found".
                String body = IOFunctions.readString(response.body(), StandardCharsets.UTF_8);
                Map<String, Object> parsed = (Map<String, Object>)json.fromJson(body, Map.class);
                Object errorObject = parsed.get("error");
                if (errorObject instanceof Map) {
                    Object graphMessage = ((Map<?, ?>)errorObject).get("message");
                    if (graphMessage instanceof String && !((String)graphMessage).isEmpty()) {
                        message = message + ": " + graphMessage;
                    }
                }
            } catch (Exception ignore) {
            }
            throw new GraphException(status, message);
        }
    }

    /**
     * Carries the HTTP status so callers can classify Graph failures without
     * depending on localized presentation text.
     */
    static final class GraphException extends CalendarException {

        /**
         * HTTP status of the failed Graph response; checkResponse only sets it to values of 400 or
         * more.
         */
        private final int statusCode;

        GraphException(int statusCode, @Nonnull String message) {
            super(message);
            this.statusCode = statusCode;
        }

        int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * URLEncoder produces form encoding, where a space becomes '+', which a path would keep as a
     * literal plus, so '+' is swapped for %20; a plus in the input was already turned into %2B and
     * is left alone. For example, "a b/c" becomes "a%20b%2Fc".
     */
    private static @Nonnull String encodePathSegment(@Nonnull String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Same encoding as for path segments; for example, "10:00" becomes "10%3A00".
     */
    private static @Nonnull String encodeQueryValue(@Nonnull String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static @Nullable String asNonEmptyString(@Nullable Object value) {
        return value instanceof String && !((String)value).isEmpty() ? (String)value : null;
    }
}
