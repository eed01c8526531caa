package com.inet.calendar.storage;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Owns the full-text search index for calendar events.
 * <p>
 * Tags are defined in terms of {@link CalendarEvent} fields.
 */
@InternalApi
public class CalendarSearch {

	public static final String UID = "uid";
	public static final String START = "start";
	public static final String END = "end";
	public static final String CALENDAR = "calendar";
	public static final String SUMMARY = "summary";
	public static final String DESCRIPTION = "description";
	public static final String LOCATION = "location";
	public static final String CATEGORY_NAME = "categoryname";
	public static final String CATEGORY_ID = "categoryid";
	public static final String HAS_REMINDER = "hasReminder";

	/**
	 * Search tag for the uid.
	 */
	@Nonnull
	public static final SearchTag CALENDAR_UID = new SearchTag(UID, SearchDataType.ID, false, new GuidTokenizer(), 0);

	/**
	 * The id of the calendar
	 */
	@Nonnull
	public static final SearchTag CALENDAR_TAG = new SearchTag(CALENDAR, SearchDataType.ID, false, new GuidTokenizer(), 0);

	/**
	 * Category name search tag. Matches against display names.
	 */
	@Nonnull
	public static final SearchTag CATEGORY_TAG = new SearchTag(CATEGORY_NAME, SearchDataType.String, true,
			new CollectionSearchTokenizer(), 4,
			() -> CalendarServerPlugin.SERVER_MSG.getMsg("calendar.search.field.category"),
			false);

	/**
	 * Category id search tag. Matches against internal IDs.
	 */
	@Nonnull
	public static final SearchTag CATEGORY_ID_TAG = new SearchTag(CATEGORY_ID, SearchDataType.ID, false,
			new CollectionSearchTokenizer(), 0);

	@Nonnull
	private static final SearchTag startTag = new SearchTag(START, SearchDataType.Date, false, 0);

	/**
	 * Declared after the tag constants so they are already set when the constructor runs. Moved
	 * above them, it would pass null tags to the engine.
	 */
	@Nonnull
	public static final CalendarSearch INSTANCE = new CalendarSearch();

	@Nonnull
	private final IndexSearchEngine<CalenderEventId> searchEngine;

	private CalendarEventSearchCache searchData;
	private CategoryTokenMatcher categoryMatcher;

	/**
	 * Builds and configures the engine once, in the static INSTANCE initializer. An IOException is
	 * turned into an unchecked throw, so a failure here fails the initialization of this class.
	 */
	private CalendarSearch() {
		try {
			// Sorted so that the same set of provider types always gives the same string, e.g.
			// "[a, b]", whatever order the extensions are registered in.
			String providers = DynamicExtensionManager.getInstance().get(CalendarProvider.class).stream()
					.map(CalendarProvider::getProviderType).sorted().toList().toString();

			searchData = new CalendarEventSearchCache();
			IndexSearchEngine<CalenderEventId> engine = new IndexSearchEngine<>("calendar", providers, false, CalenderEventId.class, false);
			engine.addTag(CALENDAR_UID);
			engine.addTag(startTag);
			engine.addTag(new SearchTag(END, SearchDataType.Date, false, 0));
			engine.addTag(CALENDAR_TAG);

			engine.addTag(new SearchTag(SUMMARY, TextSearchTokenizer.DEFAULT, 3,
					() -> CalendarServerPlugin.SERVER_MSG.getMsg("calendar.search.field.summary")));
			engine.addTag(new SearchTag(DESCRIPTION, TextSearchTokenizer.DEFAULT, 2,
					() -> CalendarServerPlugin.SERVER_MSG.getMsg("calendar.search.field.description")));
			engine.addTag(new SearchTag(LOCATION, TextSearchTokenizer.DEFAULT, 1,
					() -> CalendarServerPlugin.SERVER_MSG.getMsg("calendar.search.field.location")));
			engine.addTag(CATEGORY_TAG);
			engine.addTag(CATEGORY_ID_TAG);
			engine.addTag(new SearchTag(HAS_REMINDER, SearchDataType.Integer, false, 0));
			// startTag was added above before it is made the primary tag.
			engine.setPrimaryTag(startTag);

			engine.addTokenMatcher(new CalendarTokenMatcher());
			engine.addTokenMatcher(new DateTokenMatcher());
			// Kept in a field because getCategorySuggestions delegates to this same matcher
			// instance.
			categoryMatcher = new CategoryTokenMatcher(engine);
			engine.addTokenMatcher(categoryMatcher);
			// The engine reads from searchData. The onEvent methods below change it through the
			// same reference, so it must not be replaced after this call.
			engine.setData(searchData, 4);
			searchEngine = engine;
		} catch (IOException e) {
			throw (RuntimeException) ErrorCode.throwAny(e);
		}
	}

	@Nonnull
	public IndexSearchEngine<CalenderEventId> getSearch() {
		return this.searchEngine;
	}

	/**
	 * Returns the matching category values for a search term.
	 *
	 * @param searchTerm       the typed search term
	 * @param visibilityFilter predicate returning {@code true} if the current user may see the event
	 * @return list of matching category values
	 */
	@Nonnull
	public List<String> getCategorySuggestions(@Nonnull String searchTerm, @Nonnull Predicate<CalenderEventId> visibilityFilter) {
		// categoryMatcher is always assigned once the constructor completes, so it is not null
		// here.
		return categoryMatcher.getCategorySuggestions(searchTerm, visibilityFilter);
	}

	/**
	 * Called after a new event has been written to the storage.
	 *
	 * @param calendarId The calendar it belongs to.
	 * @param event      the full event object.
	 */
	void onEventCreated(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
		// CalendarStorage calls this after writing the entry. If this throws, it puts the previous
		// stored bytes back.
		this.searchData.notifyEntryAdded(calendarId, event);
	}

	/**
	 * Called after an existing event has been overwritten in the storage.
	 *
	 * @param calendarId The calendar it belongs to.
	 * @param oldEvent   the previous state of the event (for removing old index entries).
	 * @param newEvent   the new state of the event.
	 */
	void onEventUpdated(@Nonnull GUID calendarId, @Nonnull CalendarEvent oldEvent, @Nonnull CalendarEvent newEvent) {
		this.searchData.notifyEntryChanged(calendarId, oldEvent, newEvent);
	}

	/**
	 * Called after an event has been removed from the storage.
	 *
	 * @param calendarId The calendar it belonged to.
	 * @param event      the removed event.
	 */
	void onEventDeleted(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
		this.searchData.notifyEntryRemoved(calendarId, event);
	}

}
