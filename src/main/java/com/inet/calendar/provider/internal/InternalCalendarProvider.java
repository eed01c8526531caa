/*
 * Stores events of local calendars through the shared CalendarStorage singleton and keeps
 * recurring series consistent when single occurrences change. Saving an occurrence override first
 * lets RecurrenceUtil regenerate the master, which is found by UID via EventIndex, and then saves
 * the override. Deleting an override records its recurrence id as excluded on the master, while
 * deleting a master also deletes every stored override with the same UID. Storage and JSON
 * failures are wrapped in CalendarException with localized messages. Initialization and closing
 * need no work.
 */
package com.inet.calendar.provider.internal;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for INTERNAL calendars whose events are kept in the local {@link CalendarStorage}.
 */
public class InternalCalendarProvider implements CalendarProvider {

	/**
	 * Shared singleton, so all instances of this provider read and write the same store.
	 */
	private final CalendarStorage storage = CalendarStorage.INSTANCE;

	@Override
	public @Nonnull String getProviderType() {
		return "INTERNAL";
	}

	@Override
	public void init(@Nonnull ExternalSourceConfig config) throws CalendarException {
		// nothing to initialize for internal calendars
	}

	@Override
	public void createEvent(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) throws CalendarException {
		try {
			// A non-null recurrence id marks the event as an override of one occurrence in the
			// series that shares its UID.
			Long recurrenceId = event.getRecurrenceId();
			if (recurrenceId != null) {
				CalendarEvent series = RecurrenceUtil.findMasterEvent(EventIndex.findByUid(calendarId, event.getUid()));
				if (series != null) {
					CalendarEvent regenerated = RecurrenceUtil.addOverridden(series, recurrenceId);
					// The master is written back only when the helper returns a different
					// instance; getting the same reference back means there is nothing to save.
					if (regenerated != series) {
						storage.saveValidatedEvent(calendarId, regenerated);
					}
				}
			}

			// The event itself is saved in every case, even when no master exists for its UID.
			storage.saveValidatedEvent(calendarId, event);
		} catch (IOException | JsonException e) {
			throw new CalendarException(
				CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.internal.save.event.failed"), e);
		}
	}

	@Override
	public void updateEvent(@Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent event)
			throws CalendarException {
		try {
			storage.saveValidatedEvent(calendarId, event);
		} catch (IOException | JsonException e) {
			// A missing summary becomes an empty string, so the message parameter is never null.
			String summary = event.getSummary() != null ? event.getSummary() : "";
			throw new CalendarException(
				CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.internal.update.event.failed", summary), e);
		}
	}

	@Override
	public void deleteEvent(@Nonnull GUID calendarId, @Nonnull GUID eventId) throws CalendarException {
		try {
			CalendarEvent event = storage.loadEvent(calendarId, eventId);
			// Only overrides and events with a recurrence rule need series work; a missing or
			// plain event goes straight to the final delete.
			if (event != null && (event.getRecurrenceId() != null || event.getRecurrence() != null)) {
				List<CalendarEvent> series = EventIndex.findByUid(calendarId, event.getUid());
				Long recurrenceId = event.getRecurrenceId();
				if (recurrenceId != null) {
					CalendarEvent master = RecurrenceUtil.findMasterEvent(series);
					if (master != null) {
						// Deleting one override keeps the series and stores that recurrence id as
						// an excluded date on the master.
						storage.saveValidatedEvent(calendarId, RecurrenceUtil.addExcludedDate(master, recurrenceId));
					}
				} else if (event.getRecurrence() != null) {
					// Deleting a master removes each stored override of the same UID. The master
					// has no recurrence id, so it is skipped here and deleted below.
					for (CalendarEvent candidate : series) {
						if (candidate.getRecurrenceId() != null) {
							storage.deleteEvent(calendarId, candidate.getId());
						}
					}
				}
			}
		} catch (IOException | JsonException e) {
			throw new CalendarException(
				CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.provider.load.event.failed"), e);
		}

		// This runs outside the try, so it happens whatever the series handling found. It is
		// skipped only when loading or saving threw above.
		storage.deleteEvent(calendarId, eventId);
	}

	@Override
	public void revertOverride(@Nonnull GUID calendarId, @Nonnull GUID eventId) throws CalendarException {
		try {
			CalendarEvent event = storage.loadEvent(calendarId, eventId);
			// A missing event yields a null recurrence id, which skips the series step but still
			// reaches the delete.
			Long recurrenceId = event != null ? event.getRecurrenceId() : null;
			if (recurrenceId != null) {
				CalendarEvent master = RecurrenceUtil.findMasterEvent(EventIndex.findByUid(calendarId, event.getUid()));
				if (master != null) {
					// The master is saved only if the helper hands back a different instance; the
					// override record itself is removed below in every case.
					CalendarEvent regenerated = RecurrenceUtil.removeOverridden(master, recurrenceId);
					if (regenerated != master) {
						storage.saveValidatedEvent(calendarId, regenerated);
					}
				}
			}
		} catch (IOException | JsonException e) {
			throw new CalendarException(
				CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.provider.load.event.failed"), e);
		}

		storage.deleteEvent(calendarId, eventId);
	}

	@Override
	public void close(@Nonnull GUID calendarId) {
		// nothing to close for internal calendars
	}

	@Nullable
	@Override
	public UIBuilder getSettingsUI() {
		// Builds one group with a text input for the name and a color chooser; the names are
		// resolved with the calendar.settings. prefix against the plugin message bundle.
		UIBuilder builder = new UIBuilder(CalendarServerPlugin.MSG, "calendar.settings.");
		UIGroup general = builder.group("general");
		general.input().text("name");
		general.chooser().color("color", false);
		return builder;
	}
}
