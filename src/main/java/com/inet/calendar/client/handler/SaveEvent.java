package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.client.model.ClientEventRecurrence;
import com.inet.calendar.client.model.ClientReminder;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.EventRecurrenceMapper;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates or updates a calendar event.
 */
@JsonData
public class SaveEvent extends ServiceMethod<SaveEvent.SaveEventRequest, SaveEvent.SaveEventResponse> {

    /**
     * Every save path is checked the same way first: the target calendar must exist and the caller
     * needs more than READ on it. Reminders and attachments are parsed before dispatch, so a
     * reminder with a negative lead time rejects the request before anything is written.
     */
    @Override
    public SaveEventResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, SaveEventRequest request) throws IOException {

        CalendarManager mgr = CalendarManager.getInstance();

        // A missing or empty target id is rejected before GUID parsing is attempted.
        if (request.targetCalendarId == null || request.targetCalendarId.isEmpty()) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.nocalendar"));
        }
        GUID targetCalId = GUID.valueOf(request.targetCalendarId);
        CalendarMeta targetCal = mgr.getCalendar(targetCalId);
        if (targetCal == null) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.notfound"));
        }
        // Only a null permission or READ is refused; any other permission level may write.
        CalendarPermission perm = mgr.computePermission(targetCal);
        if (perm == null || perm == CalendarPermission.READ) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.readonly"));
        }
        // Makes the summary non-null and trimmed, so every handler can call trim() on it without a
        // null check.
        request.summary = request.summary == null ? "" : request.summary.trim();

        // Resolve logged-in user's display name as organizer
        String organizerName = null;
        // With no logged-in user or no matching account, the organizer stays null and the event is
        // still saved.
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        if (userID != null) {
            UserAccount account = UserManager.getInstance().getUserAccount(userID);
            if (account != null) {
                organizerName = account.getDisplayName();
            }
        }
        // The event timezone comes from the client's request, not the server default, and every
        // save path writes it onto the event.
        String eventTimezone = ClientTimezone.getTimeZone().getID();
        long now = System.currentTimeMillis();

        // Use the explicitly provided edit mode
        String editMode = request.editMode;
        String masterEventId = request.masterEventId;
        Long occurrenceDate = request.occurrenceDate;

        EventRecurrence recurrence = null;
        // A recurrence without a frequency counts as no recurrence. An empty recurrence object
        // from the dialog therefore saves the event without a rule.
        if (request.recurrence != null && request.recurrence.getFrequency() != null) {
            recurrence = EventRecurrenceMapper.toEventRecurrence(request.recurrence);
        }

        List<CalendarEvent.Reminder> parsedReminders = parseReminders(request.reminders);
        List<CalendarEvent.Attachment> parsedAttachments = parseAttachments(request.attachments);

        // Normal save when no recurrence edit mode is given
        if (editMode == null) {
            return handleNormalSave(request, mgr, targetCalId, organizerName, eventTimezone, now, recurrence, parsedReminders, parsedAttachments);
        }

        // A null mode or any string other than the three below gets a normal save.
        switch (editMode) {
            case "all":
                return handleEditAll(request, mgr, targetCalId, organizerName, eventTimezone, now, recurrence, parsedReminders, parsedAttachments);
            case "thisandfuture":
                return handleThisAndFuture(request, mgr, targetCalId, organizerName, eventTimezone, now, recurrence, occurrenceDate, parsedReminders, parsedAttachments);
            case "onlythis":
                return handleOnlyThis(request, mgr, targetCalId, organizerName, eventTimezone, now, masterEventId, occurrenceDate, parsedReminders, parsedAttachments);
            default:
                return handleNormalSave(request, mgr, targetCalId, organizerName, eventTimezone, now, recurrence, parsedReminders, parsedAttachments);
        }
    }

    /**
     * Creates a new event, or updates the existing event identified by the request id.
     *
     * @throws IOException if storage or sync-service operations fail
     */
    private SaveEventResponse handleNormalSave(SaveEventRequest request, CalendarManager mgr,
                                               GUID targetCalId, String organizerName,
                                               String eventTimezone, long now,
                                               @Nullable EventRecurrence recurrence,
                                               @Nullable List<CalendarEvent.Reminder> parsedReminders,
                                               @Nullable List<CalendarEvent.Attachment> parsedAttachments) throws IOException {
        // This is built up front but used only when creating, or when the given id matches no
        // stored event. It always gets a fresh id and a fresh uid.
        CalendarEvent event = new CalendarEvent.Builder()
                .id(GUID.generateNew())
                .uid(GUID.generateNew().toString())
                .summary(request.summary.trim())
                .start(request.startTime)
                .end(request.endTime)
                .allDay(request.allDay)
                .timezone(eventTimezone)
                .description(request.description)
                .location(request.location)
                .url(request.url)
                .organizerName(organizerName)
                .recurrence(recurrence)
                .color(request.color)
                .transparent(request.transparent)
                .categories(request.categories)
                .reminders(parsedReminders)
                .attachments(parsedAttachments)
                .build();

        // A non-empty id means an update. The event may move from the source calendar to the
        // target calendar.
        if (request.id != null && !request.id.isEmpty()) {
            GUID eventId = GUID.valueOf(request.id);
            GUID sourceCalId = resolveSourceCalendarId(request, targetCalId);
            // Write access on the source is checked before the event is looked up, so an event
            // cannot be moved out of a calendar the caller may only read.
            validateSourcePermission(mgr, sourceCalId, targetCalId);
            CalendarEvent existing = findEvent(mgr, sourceCalId, eventId);
            // A null event passes; only a stored event marked immutable blocks the save.
            checkImmutable(existing);
            // Preserve EXDATE/RDATE from the existing recurrence
            EventRecurrence merged = mergeExdatesRdates(recurrence,
                    existing != null ? existing.getRecurrence() : null);
            CalendarEvent saved;
            if (existing != null) {
                // The stored event's id, uid and organizer carry over, and the sequence goes up by
                // one (for example 3 becomes 4). A null attachment list in the request keeps the
                // stored attachments.
                saved = existing.toBuilder()
                        .summary(request.summary.trim())
                        .start(request.startTime).end(request.endTime)
                        .allDay(request.allDay).timezone(eventTimezone)
                        .description(request.description).location(request.location)
                        .url(request.url).recurrence(merged)
                        .color(request.color).transparent(request.transparent)
                        .categories(request.categories).reminders(parsedReminders)
                        .attachments(mergeAttachments(request.attachments, existing.getAttachments()))
                        .lastModified(now).sequence(existing.getSequence() + 1)
                        .build();
            } else {
                // When no stored event has this id, the new event is stored under the id the
                // client sent, not a generated one.
                saved = event.toBuilder().id(eventId).build();
            }
            if (existing != null) {
                // This runs only for events that were already stored. The event returned here, not
                // the one built above, is what gets written.
                saved = mgr.dropStaleOverrides(sourceCalId, saved);
            }
            mgr.updateEvent(sourceCalId, targetCalId, saved);
            return new SaveEventResponse(eventId.toString());
        }
        // The response reports the id returned by createEvent.
        GUID id = mgr.createEvent(targetCalId, event);
        return new SaveEventResponse(id.toString());
    }

    /**
     * Recurrence edit mode "all" — updates the master event including recurrence rule.
     *
     * @throws IOException if storage or sync-service operations fail
     */
    private SaveEventResponse handleEditAll(SaveEventRequest request, CalendarManager mgr,
                                            GUID targetCalId, String organizerName,
                                            String eventTimezone, long now,
                                            @Nullable EventRecurrence recurrence,
                                            @Nullable List<CalendarEvent.Reminder> parsedReminders,
                                            @Nullable List<CalendarEvent.Attachment> parsedAttachments) throws IOException {
        // The master is looked up only in the target calendar.
        GUID masterId = GUID.valueOf(request.masterEventId);
        CalendarEvent master = mgr.getEventById(targetCalId, masterId);
        if (master == null) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.noevent"));
        }
        checkImmutable(master);
        // Preserve EXDATE/RDATE but use the new recurrence rule
        EventRecurrence merged = mergeExdatesRdates(recurrence, master.getRecurrence());
        // Start and end are taken from the master, so an "all" edit never shifts the series in
        // time; the request's start and end are ignored. The organizer is also kept from the
        // master.
        CalendarEvent updated = master.toBuilder()
                .summary(request.summary.trim())
                .start(master.getStartTime()).end(master.getEndTime())
                .allDay(request.allDay).timezone(eventTimezone)
                .description(request.description).location(request.location)
                .url(request.url).recurrence(merged)
                .color(request.color).transparent(request.transparent)
                .categories(request.categories).reminders(parsedReminders)
                .attachments(mergeAttachments(request.attachments, master.getAttachments()))
                .lastModified(now).sequence(master.getSequence() + 1)
                .build();
        updated = mgr.dropStaleOverrides(targetCalId, updated);
        mgr.updateEvent(targetCalId, targetCalId, updated);
        return new SaveEventResponse(masterId.toString());
    }

    /**
     * Recurrence edit mode "thisandfuture" — truncates the master with UNTIL and creates a new series.
     *
     * @throws IOException if storage or sync-service operations fail
     */
    private SaveEventResponse handleThisAndFuture(SaveEventRequest request, CalendarManager mgr,
                                                  GUID targetCalId, String organizerName,
                                                  String eventTimezone, long now,
                                                  @Nullable EventRecurrence recurrence,
                                                  long occurrenceDate,
                                                  @Nullable List<CalendarEvent.Reminder> parsedReminders,
                                                  @Nullable List<CalendarEvent.Attachment> parsedAttachments) throws IOException {
        GUID masterId = GUID.valueOf(request.masterEventId);
        // Truncate the original series
        CalendarEvent master = mgr.getEventById(targetCalId, masterId);
        if (master == null) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.noevent"));
        }
        checkImmutable(master);
        EventRecurrence origRec = master.getRecurrence();
        if (origRec == null) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.noevent"));
        }
        // These are copies, so the truncated recurrence does not share its exdate and rdate lists
        // with the original.
        List<Long> keptExdates = new ArrayList<>(origRec.getExdate());
        List<Long> keptRdates = new ArrayList<>(origRec.getRdate());
        String origRrule = origRec.getRrule();
        // Truncate one day before the occurrence date
        Long until = occurrenceDate - 24 * 60 * 60 * 1000L;
        // The old series keeps its rule, exdates, rdates and overridden list; only until changes.
        // The request's recurrence is never applied to the old series.
        EventRecurrence truncatedRec = new EventRecurrence(origRrule, keptExdates, keptRdates, until, origRec.getOverridden());
        CalendarEvent truncatedMaster = master.toBuilder()
                .recurrence(truncatedRec).lastModified(now)
                .sequence(master.getSequence() + 1).build();
        // The truncated master is stored before the new series is created. If createEvent below
        // fails, the old series already ends at until.
        mgr.updateEvent(targetCalId, targetCalId, truncatedMaster);
        // Create new series starting from the occurrence date
        EventRecurrence newRecurrence = recurrence != null ? recurrence
                : origRec.withOverridden(List.of());
        // The length comes from the master and the request's start and end are ignored. A master
        // running 10:00–11:30 gives 5,400,000 ms, so the new first occurrence runs 90 minutes from
        // occurrenceDate.
        long duration = master.getEndTime() - master.getStartTime();
        // The new series gets its own id and uid, so it is not tied to the master's uid.
        CalendarEvent newEvent = new CalendarEvent.Builder()
                .id(GUID.generateNew())
                .uid(GUID.generateNew().toString())
                .summary(request.summary.trim())
                .start(occurrenceDate).end(occurrenceDate + duration)
                .allDay(request.allDay).timezone(eventTimezone)
                .description(request.description).location(request.location)
                .url(request.url).organizerName(organizerName)
                .recurrence(newRecurrence).color(request.color)
                .transparent(request.transparent).categories(request.categories)
                .reminders(parsedReminders != null ? parsedReminders : master.getReminders())
                .attachments(mergeAttachments(request.attachments, master.getAttachments()))
                .build();
        // The transfer below needs newId, so it has to run after the create.
        GUID newId = mgr.createEvent(targetCalId, newEvent);
        // Move the master's overrides from the occurrence date on to the new series
        mgr.transferOverridesFrom(targetCalId, master.getUid(), occurrenceDate, newId);
        return new SaveEventResponse(newId.toString());
    }

    /**
     * Recurrence edit mode "onlythis" — creates or updates an overridden instance.
     *
     * @throws IOException if storage or sync-service operations fail
     */
    private SaveEventResponse handleOnlyThis(SaveEventRequest request, CalendarManager mgr,
                                             GUID targetCalId, String organizerName,
                                             String eventTimezone, long now,
                                             String masterEventIdStr, long occurrenceDate,
                                             @Nullable List<CalendarEvent.Reminder> parsedReminders,
                                             @Nullable List<CalendarEvent.Attachment> parsedAttachments) throws IOException {
        GUID masterId = GUID.valueOf(masterEventIdStr);
        CalendarEvent master = mgr.getEventById(targetCalId, masterId);
        if (master == null) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.noevent"));
        }
        checkImmutable(master);
        // Only a recurring master can have an overridden instance. A non-recurring master gets the
        // same "noevent" message as a missing one.
        if (master.getRecurrence() == null) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.noevent"));
        }
        return saveOverride(request, mgr, targetCalId, organizerName, eventTimezone, now,
                master, occurrenceDate, parsedReminders);
    }

    /**
     * Creates or updates an overridden instance for "onlythis" recurrence edits.
     *
     * @throws IOException if storage or sync-service operations fail
     */
    private SaveEventResponse saveOverride(SaveEventRequest request, CalendarManager mgr,
                                           GUID calId, String organizerName, String eventTimezone, long now,
                                           CalendarEvent master, long occurrenceDate,
                                           @Nullable List<CalendarEvent.Reminder> parsedReminders) throws IOException {
        // The occurrence date in epoch ms is the recurrence id. An existing override matches only
        // on exactly the same millisecond value.
        Long recurrenceId = occurrenceDate;
        // Check if an override already exists for this occurrence
        CalendarEvent existingOverride = null;
        // Overrides are found through the master's uid, and the first one with a matching
        // recurrence id wins.
        List<CalendarEvent> related = EventIndex.findByUid(calId, master.getUid());
        for (CalendarEvent e : related) {
            if (recurrenceId.equals(e.getRecurrenceId())) {
                existingOverride = e;
                break;
            }
        }
        CalendarEvent.Builder overrideBuilder;
        if (existingOverride != null) {
            // An existing override keeps its id, uid, recurrence id and organizer; its sequence
            // goes up by one.
            overrideBuilder = existingOverride.toBuilder()
                    .lastModified(now)
                    .sequence(existingOverride.getSequence() + 1);
        } else {
            // A new override shares the master's uid, which ties it to the series, but gets its
            // own id.
            overrideBuilder = new CalendarEvent.Builder()
                    .id(GUID.generateNew())
                    .uid(master.getUid())
                    .recurrenceId(recurrenceId)
                    .organizerName(organizerName);
        }
        CalendarEvent override = overrideBuilder
                .summary(request.summary.trim())
                .start(request.startTime).end(request.endTime)
                .allDay(request.allDay).timezone(eventTimezone)
                .description(request.description).location(request.location)
                .url(request.url)
                .recurrence(null) // Override instances don't have a recurrence rule
                .color(request.color).transparent(request.transparent)
                .categories(request.categories)
                .reminders(parsedReminders != null ? parsedReminders : master.getReminders())
                .attachments(mergeAttachments(request.attachments,
                        existingOverride != null ? existingOverride.getAttachments() : master.getAttachments()))
                .build();
        // An update answers with the override's own id; a create answers with the id returned by
        // createEvent.
        if (existingOverride != null) {
            mgr.updateEvent(calId, calId, override);
            return new SaveEventResponse(override.getId().toString());
        } else {
            GUID id = mgr.createEvent(calId, override);
            return new SaveEventResponse(id.toString());
        }
    }

    /**
     * Resolves the source calendar owning the event being edited. Falls back to the target
     * calendar when no source calendar is supplied.
     *
     * @param request the save request
     * @param targetCalId the calendar the event belongs to after the save
     * @return the source calendar id, or {@code targetCalId} if it isn't supplied
     */
    private GUID resolveSourceCalendarId(SaveEventRequest request, GUID targetCalId) {
        if (request.sourceCalendarId != null && !request.sourceCalendarId.isEmpty()) {
            return GUID.valueOf(request.sourceCalendarId);
        }
        return targetCalId;
    }

    /**
     * When the source calendar differs from the target, the caller must also hold at least write
     * access on the source calendar.
     *
     * @throws ClientMessageException if the event cannot be written to from the source calendar
     * @throws IOException if the calendar lookup fails
     */
    private void validateSourcePermission(CalendarManager mgr, GUID sourceCalId, GUID targetCalId) throws IOException {
        // The target calendar's permission was already checked in invoke, so the same calendar
        // needs no second check.
        if (sourceCalId.equals(targetCalId)) {
            return;
        }
        CalendarMeta sourceCal = mgr.getCalendar(sourceCalId);
        if (sourceCal == null) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.notfound"));
        }
        CalendarPermission sourcePerm = mgr.computePermission(sourceCal);
        if (sourcePerm == null || sourcePerm == CalendarPermission.READ) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.readonly"));
        }
    }

    /**
     * Finds an event by id in the range from epoch to the far future.
     *
     * @return the event, or {@code null} if not found
     */
    @Nullable
    private CalendarEvent findEvent(CalendarManager mgr, GUID calId, GUID eventId) {
        // The stored event first: the expanded list holds a series master only as its first
        // occurrence, which carries the occurrence's uid and a master id.
        CalendarEvent stored = mgr.getEventById(calId, eventId);
        if (stored != null) {
            return stored;
        }
        // Otherwise this loads every event of the calendar from epoch 0 to Long.MAX_VALUE ms and
        // scans them one by one for the id.
        List<CalendarEvent> events = mgr.getEvents(calId, Instant.ofEpochMilli(0), Instant.ofEpochMilli(Long.MAX_VALUE));
        return events.stream().filter(e -> eventId.equals(e.getId())).findFirst().orElse(null);
    }

    /**
     * Throws if the event is marked immutable and must therefore not be edited.
     *
     * @throws ClientMessageException when the event is immutable
     */
    private void checkImmutable(@Nullable CalendarEvent existing) {
        if (existing != null && existing.isImmutable()) {
            throw new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.immutable"));
        }
    }

    /**
     * Merges the recurrence from an edit-dialog with the existing EXDATE/RDATE and overridden
     * lists from the persisted event.
     *
     * @param newRecurrence recurrence built from the edit-dialog (may lack exceptions)
     * @param existingRecurrence recurrence of the persisted event (has exceptions)
     * @return recurrence with rrule/until from the dialog, exdates/rdates/overridden from the persisted event
     */
    @Nullable
    private static EventRecurrence mergeExdatesRdates(@Nullable EventRecurrence newRecurrence,
                                                      @Nullable EventRecurrence existingRecurrence) {
        if (newRecurrence == null || existingRecurrence == null) {
            return newRecurrence;
        }
        // If the stored recurrence has nothing to preserve, the dialog's recurrence is returned as
        // is, along with any exdates or rdates it carries. Otherwise the dialog's exdates, rdates
        // and overridden list are replaced by the stored ones.
        if (existingRecurrence.getExdate().isEmpty()
                && existingRecurrence.getRdate().isEmpty()
                && existingRecurrence.getOverridden().isEmpty()) {
            return newRecurrence;
        }
        return new EventRecurrence(newRecurrence.getRrule(),
                existingRecurrence.getExdate(), existingRecurrence.getRdate(),
                newRecurrence.getUntil(), existingRecurrence.getOverridden());
    }

    /**
     * Validates and maps the client reminders to the server model, or returns {@code null}
     * when the payload carries no reminders. Rejects a negative {@code before}, maps unknown
     * types to {@code DISPLAY}, drops duplicate {@code type}/{@code before} entries and
     * canonicalizes the order: the largest lead time first, ties broken by type.
     *
     * @param clientReminders the client DTO list, may be {@code null}
     * @return the aligned server reminder list, or {@code null} if nothing was provided
     * @throws ClientMessageException if a reminder has a negative {@code before}
     */
    @Nullable
    private static List<CalendarEvent.Reminder> parseReminders(@Nullable List<ClientReminder> clientReminders) {
        if (clientReminders == null || clientReminders.isEmpty()) {
            return null;
        }
        List<CalendarEvent.Reminder> result = new ArrayList<>(clientReminders.size());
        Set<String> seen = new HashSet<>();
        for (ClientReminder cr : clientReminders) {
            // This runs before de-duplication, so a single negative entry rejects the whole save.
            if (cr.getBefore() < 0) {
                throw new ClientMessageException(
                        CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.event.error.reminderbefore"));
            }
            CalendarEvent.ReminderType type;
            try {
                type = CalendarEvent.ReminderType.valueOf(cr.getType());
            } catch (IllegalArgumentException | NullPointerException e) {
                // Fall back to DISPLAY for unknown or missing types rather than failing the whole save.
                type = CalendarEvent.ReminderType.DISPLAY;
            }
            // De-duplicate by the (type, before) compound key.
            if (seen.add(type.name() + ":" + cr.getBefore())) {
                result.add(new CalendarEvent.Reminder(type, cr.getBefore(), null));
            }
        }
        // Sorting puts the largest lead time first: befores 5, 30, 15 become 30, 15, 5. Equal lead
        // times follow the natural order of their type.
        result.sort(Comparator
                .comparingLong(CalendarEvent.Reminder::getBefore).reversed()
                .thenComparing(CalendarEvent.Reminder::getType));
        return result;
    }

    /**
     * Maps the plain attachment-URI strings to the server model. Entries are trimmed,
     * de-duplicated and empties dropped.
     *
     * @param clientAttachments the client URI list, may be {@code null}
     * @return the server attachment list, or {@code null} when empty
     */
    @Nullable
    private static List<CalendarEvent.Attachment> parseAttachments(@Nullable List<String> clientAttachments) {
        if (clientAttachments == null || clientAttachments.isEmpty()) {
            return null;
        }
        List<CalendarEvent.Attachment> result = new ArrayList<>(clientAttachments.size());
        // Only the first copy of each trimmed URI is kept, in input order. For example, [" a ",
        // "a", ""] becomes [a], and input left with nothing after filtering returns null.
        Set<String> seen = new LinkedHashSet<>();
        for (String uri : clientAttachments) {
            if (uri == null) {
                continue;
            }
            String trimmed = uri.trim();
            if (trimmed.isEmpty() || !seen.add(trimmed)) {
                continue;
            }
            result.add(new CalendarEvent.Attachment(trimmed, null, null, null));
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Reconciles the attachment URIs submitted by the editor with the existing server entries,
     * reusing an existing entry with the same URI. The incoming list is the complete set, so the
     * result contains exactly those URIs; only new URIs get a bare entry. A {@code null} incoming
     * list returns the existing list unchanged; an empty/blank list returns {@code null}.
     *
     * @param newUris the URIs submitted by the editor, or {@code null} to leave attachments
     *        untouched
     * @param existing the attachments currently on the server for this event, may be {@code null}
     * @return the merged attachment list, or {@code null} for no attachments
     */
    @Nullable
    private static List<CalendarEvent.Attachment> mergeAttachments(@Nullable List<String> newUris,
                                                                    @Nullable List<CalendarEvent.Attachment> existing) {
        if (newUris == null) {
            // No attachment change sent: leave whatever is already stored untouched.
            return existing;
        }
        if (newUris.isEmpty()) {
            // An empty list removes all attachments.
            return null;
        }
        // The first stored entry for a URI wins. Stored URIs are not trimmed but incoming ones
        // are, so a stored entry is reused only when its URI is already trimmed.
        Map<String, CalendarEvent.Attachment> existingByUri = new LinkedHashMap<>();
        if (existing != null) {
            for (CalendarEvent.Attachment a : existing) {
                String uri = a.getUri();
                if (uri != null && !uri.isEmpty()) {
                    existingByUri.putIfAbsent(uri, a);
                }
            }
        }
        List<CalendarEvent.Attachment> result = new ArrayList<>(newUris.size());
        Set<String> seen = new LinkedHashSet<>();
        for (String uri : newUris) {
            // A list made up only of null or blank entries ends up as null, the same as an empty
            // list.
            if (uri == null || uri.trim().isEmpty()) {
                continue;
            }
            String trimmed = uri.trim();
            if (!seen.add(trimmed)) {
                continue;
            }
            CalendarEvent.Attachment match = existingByUri.get(trimmed);
            result.add(match != null ? match : new CalendarEvent.Attachment(trimmed, null, null, null));
        }
        return result.isEmpty() ? null : result;
    }

    public String getMethodName() {
        return "calendar.event.save";
    }

    public short getMethodType() {
        return 1;
    }

    /**
     * Save-event request payload.
     */
    @JsonData
    public static class SaveEventRequest {
        /**
         * A null or empty id creates a new event; any other value updates the event with that id.
         */
        private String id;
        private String sourceCalendarId;
        private String targetCalendarId;
        private String summary;
        private long startTime;
        private long endTime;
        private boolean allDay;
        private String description;
        private String location;
        private String url;
        private ClientEventRecurrence recurrence;
        /**
         * Handled values are "all", "thisandfuture" and "onlythis"; null or anything else gets a
         * normal save.
         */
        private String editMode;
        /**
         * This is the epoch-ms start of the occurrence being edited. It becomes the override's
         * recurrence id and the new series' start.
         */
        private Long occurrenceDate;
        private String color;
        private String masterEventId;
        private boolean transparent;
        private List<String> categories;
        private List<ClientReminder> reminders;
        private List<String> attachments;
    }

    /**
     * Save-event response payload.
     */
    @JsonData
    public static class SaveEventResponse {
        private String eventId;

        public SaveEventResponse() {
        }

        public SaveEventResponse(String eventId) {
            this.eventId = eventId;
        }
    }
}
