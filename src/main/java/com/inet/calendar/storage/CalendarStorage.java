package com.inet.calendar.storage;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.ShareEntry;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence layer for calendar data (metadata, events, reminders).
 * <p>
 * Uses {@link Persistence} for all storage.
 */
public final class CalendarStorage {

	/** The serializer for long-term storage. */
	private final Bon binarySerializer = new Bon();

	/** Singleton instance. */
	public static final CalendarStorage INSTANCE = new CalendarStorage();

	private CalendarStorage() {
		// singleton
	}

	// ==================== Path Helpers ====================

	/**
	 * Splits the GUID string after its first 4 characters into two path elements.
	 *
	 * @param id The id to get the path for.
	 * @return The {@link PersistenceEntry} for the given GUID, never {@code null}.
	 */
	@Nonnull
	PersistenceEntry calendarEntry(@Nonnull GUID id) {
		// The id string is split after 4 characters, e.g. "abcd1234" resolves to
		// /calendar/abcd/1234.
		String guid = id.toString();
		return Persistence.getInstance().resolve("/calendar")
				.resolve(guid.substring(0, 4)).resolve(guid.substring(4));
	}

	/**
	 * Gets the entry of the calendar metadata.
	 *
	 * @param id The id to get the path for.
	 * @return The {@link PersistenceEntry} for the calendar metadata, never {@code null}.
	 */
	@Nonnull
	PersistenceEntry calendarDataEntry(@Nonnull GUID id) {
		return calendarEntry(id).resolve("calendar.data");
	}

	/**
	 * Splits the event GUID string after its first 4 characters into two path elements.
	 *
	 * @param eventId The id to get the path for.
	 * @return The {@link PersistenceEntry} for the event, never {@code null}.
	 */
	@Nonnull
	PersistenceEntry eventEntry(@Nonnull GUID calendarId, @Nonnull GUID eventId) {
		String guid = eventId.toString();
		// The event id is split the same way under the calendar, e.g. event "abcd1234" becomes
		// events/abcd/1234.data. eventIds joins the folder and file names to get the id back.
		return calendarEntry(calendarId).resolve("events")
				.resolve(guid.substring(0, 4)).resolve(guid.substring(4) + ".data");
	}

	/**
	 * Gets the entry that holds the events of a calendar.
	 *
	 * @param id The id to get the path for.
	 * @return The {@link PersistenceEntry} for the events, never {@code null}.
	 */
	@Nonnull
	PersistenceEntry eventsEntry(@Nonnull GUID id) {
		return calendarEntry(id).resolve("events");
	}

	// ==================== Calendar Metadata ====================

	/**
	 * Gets all calendars.
	 *
	 * @return The iterable to visit all calendars, never {@code null}.
	 */
	@Nonnull
	public Iterable<@Nonnull GUID> getCalendarIds() {
		PersistenceEntry calendarsEntry = Persistence.getInstance().resolve("/calendar");
		// A missing root gives an empty list, and nothing is created.
		if (!calendarsEntry.exists()) {
			return new ArrayList<>();
		}

		// Each iterator() call starts a fresh walk over the children present at that time.
		return new Iterable<GUID>() {

			@Override
			public Iterator<GUID> iterator() {
				return new Iterator<>() {

					private final Iterator<PersistenceEntry> prefixFolders = childrenIterator(calendarsEntry);
					private Iterator<PersistenceEntry> calendarFolders;
					private String prefix;
					// Must stay after prefixFolders because field initializers run in declaration order and
					// nextId() reads prefixFolders. The next id is fetched one step ahead, so hasNext is
					// just a null check.
					private GUID next = nextId();

					@Override
					public boolean hasNext() {
						return next != null;
					}

					@Override
					public GUID next() {
						GUID ret = next;
						next = nextId();
						return ret;
					}

					// Walks the first-level entries. Each child is a calendar folder named "<rest>"
					// and yields the GUID of the first-level name plus rest. Returns null once both
					// levels are used up.
					private GUID nextId() {
						while (true) {
							if (calendarFolders != null && calendarFolders.hasNext()) {
								String name = calendarFolders.next().getName();
								return GUID.valueOf(prefix + name);
							} else {
								if (prefixFolders.hasNext()) {
									PersistenceEntry folder = prefixFolders.next();
									prefix = folder.getName();
									calendarFolders = childrenIterator(folder);
								} else {
									return null;
								}
							}
						}
					}
				};
			}
		};
	}

	@Nonnull
	private static Iterator<PersistenceEntry> childrenIterator(@Nonnull PersistenceEntry entry) {
		return entry.getChildren().iterator();
	}

	/**
	 * Loads calendar metadata from the calendar.data entry.
	 *
	 * @param id The calendar uid to load the meta data for.
	 * @return The {@link CalendarStoreData} object or null if no meta data is stored.
	 * @throws IOException   If there was an exception during file access.
	 * @throws JsonException If the json could not be read.
	 */
	@Nullable
	public CalendarStoreData loadCalendarData(@Nonnull GUID id) throws IOException, JsonException {
		PersistenceEntry entry = calendarDataEntry(id);
		if (!entry.exists()) {
			return null;
		}
		try (InputStream in = entry.getInputStream()) {
			// A null stream is treated like a missing entry.
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Decodes the whole entry into memory first, because fromBinary takes a byte array.
			try (EncodedReader reader = new EncodedReader(in)) {
				int val;
				while ((val = reader.read()) != -1) {
					out.write(val);
				}
			}
			return binarySerializer.fromBinary(out.toByteArray(), CalendarStoreData.class, Bon.NULL_MAP, null);
		}
	}

	/**
	 * Saves calendar metadata to the calendar.data entry.
	 *
	 * @param id   The id of the calendar to store the data into.
	 * @param data The data to store into this calendar.
	 * @throws IOException   If there was an exception during file access.
	 * @throws JsonException If the data could not be serialized as json.
	 */
	public void saveCalendarData(@Nonnull GUID id, @Nonnull CalendarStoreData data) throws IOException, JsonException {
		try (OutputStream out = calendarDataEntry(id).getOutputStream();
			 EncodedWriter writer = new EncodedWriter(out)) {
			byte[] bytes = binarySerializer.toBinary(data);
			for (byte b : bytes) {
				// The & 0xff passes each byte as 0..255 (e.g. -1 becomes 255), so no data byte
				// equals the -1 end marker the reader returns.
				writer.write(b & 0xff);
			}
		}
	}

	/**
	 * Loads calendar metadata from the calendar.data entry.
	 *
	 * @param id The id of the calendar to load the data from.
	 * @return The {@link CalendarMeta} object or null if no meta data is stored.
	 * @throws CalendarException If any error occurs.
	 */
	@Nullable
	public CalendarMeta getCalendarMeta(@Nonnull GUID id) throws CalendarException {
		try {
			CalendarStoreData data = loadCalendarData(id);
			if (data == null) {
				return null;
			}
			return new CalendarMeta(data.getId(), data.getName(), data.getColor(),
					data.getRemoteName(), data.getRemoteColor(), data.isReadOnly(), data.getType(), data.getShares(),
					data.getExternalSource(), data.isReminderDefault());
		} catch (IOException | JsonException e) {
			// I/O and JSON failures both surface as CalendarException with the localized message,
			// and the cause is kept.
			throw new CalendarException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.storage.load.calendar.failed"), e);
		}
	}

	// ==================== Calendar State ====================

	@Nonnull
	private PersistenceEntry stateEntry(@Nonnull GUID id) {
		return calendarEntry(id).resolve("calendar.state");
	}

	/**
	 * Saves calendar state to the state entry.
	 *
	 * @param id     The id of the calendar to store the state into.
	 * @param state  The state object to serialize.
	 * @throws IOException   If there was an exception during file access.
	 * @throws JsonException If the data could not be serialized as json.
	 */
	public void saveCalendarState(@Nonnull GUID id, @Nonnull Object state) throws IOException, JsonException {
		try (OutputStream out = stateEntry(id).getOutputStream(); EncodedWriter writer = new EncodedWriter(out)) {
			byte[] bytes = binarySerializer.toBinary(state);
			for (byte b : bytes) {
				writer.write(b & 0xff);
			}
		}
	}

	/**
	 * Loads calendar state from the state entry.
	 *
	 * @param id          The id of the calendar to load the state from.
	 * @param stateClass  The class to deserialize the state into.
	 * @param <T>         The state type.
	 * @return The deserialized state, or null if no state is stored or it could not be read.
	 */
	@Nullable
	public <T> T loadCalendarState(@Nonnull GUID id, @Nonnull Class<T> stateClass) {
		PersistenceEntry entry = stateEntry(id);
		// There is no exists() check. A null stream and zero decoded bytes both mean no stored
		// state.
		try (InputStream in = entry.getInputStream()) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (EncodedReader reader = new EncodedReader(in)) {
				int val;
				while ((val = reader.read()) != -1) {
					out.write(val);
				}
			}
			byte[] data = out.toByteArray();
			if (data.length == 0) {
				return null;
			}
			return binarySerializer.fromBinary(data, stateClass, Bon.NULL_MAP, null);
		} catch (Exception e) {
			// Any failure, including unreadable data, is logged and reported as no state, so
			// callers start over instead of failing.
			CalendarServerPlugin.LOG.error("Failed to load calendar state for " + id + ", resetting state", e);
			return null;
		}
	}

	/**
	 * Deletes calendar state from the state entry.
	 *
	 * @param id The id of the calendar whose state should be deleted.
	 */
	public void deleteCalendarState(@Nonnull GUID id) {
		PersistenceEntry entry = stateEntry(id);
		// Deleting a state that is not stored does nothing.
		if (entry.exists()) {
			entry.deleteValue();
		}
	}

	// ==================== Events ====================

	/**
	 * Get the event with the given id.
	 *
	 * @param id The EventID to get the event for.
	 * @return The event or {@code null} if it is not stored.
	 */
	@Nullable
	public CalendarEvent getEvent(@Nonnull CalenderEventId id) throws IOException, JsonException {
		return loadEvent(id.getCalendarId(), id.getEventId());
	}

	@Nullable
	public CalendarEvent loadEvent(@Nonnull GUID calendarId, @Nonnull GUID eventId) throws IOException, JsonException {
		return readEvent(eventEntry(calendarId, eventId));
	}

	/**
	 * Reads the calendar event from the event storage.
	 *
	 * @param entry The {@link PersistenceEntry} to read from.
	 * @return The event or {@code null} if nothing is stored.
	 * @throws IOException   If there was an exception during file access.
	 * @throws JsonException If the json could not be read.
	 */
	@Nullable
	private CalendarEvent readEvent(PersistenceEntry entry) throws IOException, JsonException {
		try (InputStream in = entry.getInputStream()) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (EncodedReader reader = new EncodedReader(in)) {
				int val;
				while ((val = reader.read()) != -1) {
					out.write(val);
				}
			}
			byte[] bytes = out.toByteArray();
			// An entry that decodes to zero bytes counts as no event.
			if (bytes.length == 0) {
				return null;
			}
			return binarySerializer.fromBinary(bytes, CalendarEvent.class, Bon.NULL_MAP, null);
		}
	}

	/**
	 * Saves a calendar event to the event entry.
	 * <p>
	 * The event is overwritten if it already exists.
	 *
	 * @param calendarId The calendar it belongs to.
	 * @param event      The event to write.
	 * @throws IOException   If there was an exception during file access.
	 * @throws JsonException If the event could not be serialized as json.
	 */
	public void saveValidatedEvent(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) throws IOException, JsonException {
		CalendarManager.getInstance().validateEvent(event);
		writeEvent(calendarId, event);
	}

	/**
	 * Saves an event from an external source without the strict validation. Only the
	 * {@link CalendarManager#sanitizeExternalEvent(CalendarEvent)} step is run and its result is written.
	 *
	 * @param calendarId The calendar it belongs to.
	 * @param event      The event as received from the external source.
	 * @throws IOException   If there was an exception during file access.
	 * @throws JsonException If the event could not be serialized as json.
	 */
	public void saveExternalEvent(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) throws IOException, JsonException {
		writeEvent(calendarId, CalendarManager.getInstance().sanitizeExternalEvent(event));
	}

	private void writeEvent(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) throws IOException, JsonException {
		// Order is write, then index update, then listener notification. Each step runs only if
		// the previous one succeeded, and a failure in the first two puts back the old bytes or
		// removes the new entry.
		PersistenceEntry entry = eventEntry(calendarId, event.getId());
		CalendarEvent oldEvent = readEvent(entry);
		// Skip the write if the event has not changed
		if (event.equals(oldEvent)) {
			// An equal event causes no write, no index update and no notification.
			return;
		}
		byte[] newBytes = binarySerializer.toBinary(event);
		// The previous event is serialized before the overwrite because it cannot be read back
		// afterwards.
		byte[] oldBytes = oldEvent == null ? null : binarySerializer.toBinary(oldEvent);
		try {
			writeBytes(entry, newBytes);
		} catch (RuntimeException | IOException | Error e) {
			// The original exception is rethrown, and any rollback failure is attached to it as
			// suppressed.
			restoreEntry(entry, oldBytes, e);
			throw e;
		}
		// update the search index, restore the stored data on failure
		try {
			if (oldEvent == null) {
				CalendarSearch.INSTANCE.onEventCreated(calendarId, event);
			} else {
				CalendarSearch.INSTANCE.onEventUpdated(calendarId, oldEvent, event);
			}
		} catch (RuntimeException | Error e) {
			restoreEntry(entry, oldBytes, e);
			throw e;
		}
		// Listeners hear only of changes that both storage and index already reflect. Whether it
		// counts as created or updated depends on whether an event was stored before.
		if (oldEvent == null) {
			CalendarManager.getInstance().fireEventCreated(calendarId, event, null);
		} else {
			CalendarManager.getInstance().fireEventUpdated(calendarId, event, null);
		}
	}

	/** Writes already-serialized event data to its persistence entry. */
	private static void writeBytes(@Nonnull PersistenceEntry entry, byte[] data) throws IOException {
		try (OutputStream out = entry.getOutputStream(); EncodedWriter writer = new EncodedWriter(out)) {
			for (byte b : data) {
				writer.write(b & 0xff);
			}
		}
	}

	/**
	 * Restores an event's persistence entry to its pre-write state. If there was no previous
	 * data the entry is deleted. A failure during rollback is attached to the original exception.
	 */
	private static void restoreEntry(@Nonnull PersistenceEntry entry, byte[] oldBytes, @Nonnull Throwable failure) {
		// A rollback failure is added as suppressed, so the caller still sees the original cause.
		try {
			if (oldBytes == null) {
				entry.deleteValue();
			} else {
				writeBytes(entry, oldBytes);
			}
		} catch (RuntimeException | IOException e) {
			failure.addSuppressed(e);
		}
	}

	/**
	 * Deletes the calendar event.
	 *
	 * @param calendarId The calendar it belongs to.
	 * @param eventId    The id of the event to delete.
	 */
	public void deleteEvent(@Nonnull GUID calendarId, @Nonnull GUID eventId) {
		PersistenceEntry entry = eventEntry(calendarId, eventId);
		CalendarEvent event;
		try {
			// An unreadable event counts as absent: its entry is still deleted, but it gets no
			// index removal and no notification.
			event = readEvent(entry);
		} catch (Exception e) {
			event = null;
		}
		entry.deleteValue();
		if (event != null) {
			CalendarSearch.INSTANCE.onEventDeleted(calendarId, event);
			CalendarManager.getInstance().fireEventDeleted(calendarId, event, null);
		}
	}


	/**
	 * Deletes all events for a calendar.
	 *
	 * @param id The calendar uid to delete all events from.
	 */
	public void deleteAllEvents(@Nonnull GUID id) {
		PersistenceEntry eventsEntry = eventsEntry(id);
		// Read all existing events so they can be removed from the search
		// before the storage tree is deleted.
		List<CalendarEvent> existingEvents = new ArrayList<>();
		for (PersistenceEntry entry : eventsEntry.search("*")) {
			// Only paths ending in ".data" are read as events. An unreadable one is logged and
			// skipped, so it is not removed from the index.
			if (entry.getPath().endsWith(".data")) {
				try {
					CalendarEvent event = readEvent(entry);
					if (event != null) {
						existingEvents.add(event);
					}
				} catch (Exception e) {
					CalendarServerPlugin.LOG.error("Failed to read event for bulk deletion", e);
				}
			}
		}
		// Remove all events from the search before deleting them
		for (CalendarEvent event : existingEvents) {
			CalendarSearch.INSTANCE.onEventDeleted(id, event);
		}
		// Delete all event files by deleting the events tree
		eventsEntry.deleteTree();
		// One cleared notification is sent for the whole calendar rather than one deletion per
		// event.
		CalendarManager.getInstance().fireCalendarEventsCleared(id);
	}

	/**
	 * Iterates all event IDs for a calendar by scanning the events directory tree.
	 *
	 * @param id The calendar uid.
	 * @return Iterator over event IDs, never {@code null}.
	 */
	@Nonnull
	public Iterator<GUID> eventIds(@Nonnull GUID id) {
		PersistenceEntry eventsFolder = eventsEntry(id);
		if (!eventsFolder.exists()) {
			return Collections.emptyIterator();
		}
		return new Iterator<>() {
			private final Iterator<PersistenceEntry> folders = childrenIterator(eventsFolder);
			private Iterator<PersistenceEntry> files;
			private String prefix;
			// Must stay after folders because the initializer reads it. Example: folder "abcd"
			// holding "1234.data" yields id "abcd1234".
			private GUID nextId = findNext();

			@Override
			public boolean hasNext() {
				return nextId != null;
			}

			@Override
			public GUID next() {
				GUID result = nextId;
				nextId = findNext();
				return result;
			}

			@Nullable
			private GUID findNext() {
				while (true) {
					if (files != null && files.hasNext()) {
						String name = files.next().getName();
						if (name.endsWith(".data")) {
							return GUID.valueOf(prefix + name.substring(0, name.length() - ".data".length()));
						}
					} else if (folders.hasNext()) {
						PersistenceEntry entry = folders.next();
						prefix = entry.getName();
						files = childrenIterator(entry);
					} else {
						return null;
					}
				}
			}
		};
	}


	/**
	 * Deletes a calendar.
	 * <p>
	 * This also deletes all events in the calendar (via deleteAllEvents) and all calendar metadata.
	 *
	 * @param id The calendar uid.
	 */
	public void deleteCalendar(@Nonnull GUID id) {
		// Events go first, so they are removed from the index while still readable. The whole
		// calendar tree, including metadata and state, is removed after that.
		deleteAllEvents(id);
		calendarEntry(id).deleteTree();
	}

	/**
	 * Loads the reminder state if it exists.
	 *
	 * @return The reminder state, or null if not found.
	 */
	@Nullable
	public ReminderState loadReminderState() {
		PersistenceEntry reminderEntry = Persistence.getInstance().resolve("/calendar")
				.resolve("reminder.state");

		// The reminder state is a single entry for all calendars, stored directly under /calendar.
		if (!reminderEntry.exists()) {
			return null;
		}

		try (InputStream is = reminderEntry.getInputStream();
			 EncodedReader reader = new EncodedReader(is)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int val;
			while ((val = reader.read()) != -1) {
				out.write(val);
			}
			byte[] bytes = out.toByteArray();
			if (bytes.length == 0) {
				return null;
			}
			return binarySerializer.fromBinary(bytes, ReminderState.class, Bon.NULL_MAP, null);
		} catch (Exception e) {
			// Read or decode failures are logged and reported as no state.
			CalendarServerPlugin.LOG.error("Failed to load reminder state", e);
			return null;
		}
	}

	/**
	 * Saves the reminder state.
	 *
	 * @param state The state to save.
	 */
	public void saveReminderState(@Nonnull ReminderState state) {
		PersistenceEntry reminderEntry = Persistence.getInstance().resolve("/calendar")
				.resolve("reminder.state");

		try (OutputStream os = reminderEntry.getOutputStream();
			 EncodedWriter writer = new EncodedWriter(os)) {
			byte[] bytes = binarySerializer.toBinary(state);
			for (byte b : bytes) {
				writer.write(b & 0xff);
			}
		} catch (Exception e) {
			// Failures are only logged, so a caller cannot tell whether the state was saved.
			CalendarServerPlugin.LOG.error("Failed to save reminder state", e);
		}
	}

	/**
	 * Stores the metadata of a calendar.
	 */
	@JsonData
	public static final class CalendarStoreData {

		@Nonnull
		private GUID id;

		@Nonnull
		private String name;

		@Nullable
		private String color;

		@Nullable
		private String remoteName;

		@Nullable
		private String remoteColor;

		private boolean readOnly;

		@Nonnull
		private CalendarType type;

		@Nonnull
		private List<ShareEntry> shares;

		@Nullable
		private ExternalSourceConfig externalSource;
		/**
		 * This initializer also runs in the no-arg constructor, so data read without this field
		 * ends up true.
		 */
		private boolean reminderDefault = true;

		@SuppressWarnings("unused") // called by json
		private CalendarStoreData() {
			// default constructor for Json
		}

		/**
		 * Create a new object.
		 *
		 * @param id              The uid of the calendar
		 * @param name            The user defined calendar name.
		 * @param color           The color of the calendar.
		 * @param remoteName      the name of the calendar on the remote server
		 * @param remoteColor     the color of the calendar on the remote server
		 * @param readOnly        The access type.
		 * @param type            The calendar type.
		 * @param shares          The sharing information.
		 * @param externalSource  The configuration for external calendars or <code>null</code>.
		 * @param reminderDefault The reminder default of the calendar.
		 */
		public CalendarStoreData(@Nonnull GUID id, @Nonnull String name, @Nullable String color,
								 @Nullable String remoteName, @Nullable String remoteColor,
								 boolean readOnly, @Nonnull CalendarType type, @Nonnull List<ShareEntry> shares,
								 @Nullable ExternalSourceConfig externalSource, boolean reminderDefault) {
			this.id = id;
			this.name = name;
			this.color = color;
			this.remoteName = remoteName;
			this.remoteColor = remoteColor;
			this.readOnly = readOnly;
			this.type = type;
			// Copied and wrapped, so later changes to the caller's list do not reach the stored
			// metadata and getShares cannot be used to modify it.
			this.shares = Collections.unmodifiableList(new ArrayList<>(shares));
			this.externalSource = externalSource;
			this.reminderDefault = reminderDefault;
		}

		@Nonnull
		public GUID getId() {
			return id;
		}

		@Nonnull
		public String getName() {
			return name;
		}

		@Nullable
		public String getColor() {
			return color;
		}

		@Nullable
		public String getRemoteName() {
			return remoteName;
		}

		@Nullable
		public String getRemoteColor() {
			return remoteColor;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		@Nonnull
		public CalendarType getType() {
			return type;
		}

		@Nonnull
		public List<ShareEntry> getShares() {
			return shares;
		}

		@Nullable
		public ExternalSourceConfig getExternalSource() {
			return externalSource;
		}

		public boolean isReminderDefault() {
			return reminderDefault;
		}
	}

	/**
	 * Tracks the global reminder scanning progress.
	 */
	@JsonData
	public static final class ReminderState {
		private long lastProcessedTime;

		private ReminderState() {
			// default constructor for Json
		}

		public ReminderState(long lastProcessedTime) {
			this.lastProcessedTime = lastProcessedTime;
		}

		public long getLastProcessedTime() {
			return lastProcessedTime;
		}

		public void setLastProcessedTime(long lastProcessedTime) {
			this.lastProcessedTime = lastProcessedTime;
		}
	}
}
