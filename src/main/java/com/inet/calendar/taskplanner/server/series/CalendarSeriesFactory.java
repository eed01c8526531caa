package com.inet.calendar.taskplanner.server.series;

import com.inet.annotations.PublicApi;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for a calendar series.
 * Calendar series are reading the items in a calendar (iCal) format.
 * For each event (or occurrence) in the calendar a task is generated.
 */
@PublicApi
public class CalendarSeriesFactory extends SeriesFactory<CalendarSeries> {

    /** The file */
    public static final String PROPERTY_FILE  = "file";

    /**
     * Create a new instance.
     */
    public CalendarSeriesFactory() {
        // Extension key of this series; getInformation passes it on through getExtensionName().
        super("series.calendar");
    }

    /** {@inheritDoc} */
    @Override
    public SeriesInfo getInformation(@Nullable GUID taskID) {
        URL icon = getClass().getResource("calendar_32.png");
        List properties = new ArrayList<>();

        // file
        FileField field = new FileField(PROPERTY_FILE, CalendarServerPlugin.MSG.getMsg("series.calendar.file"));
        // A protected hook so subclasses can narrow or widen the protocols the file field accepts.
        field.setProtocols(getAllAvailableProtocols());
        List<String> filter = new ArrayList<>();
        filter.add("*.ics"); //standard format
        filter.add("*.cal");
        // The catch-all filter lets calendar files with any extension be chosen; the reader parses
        // by content, not by name.
        filter.add("*.*");
        field.setFilter(filter);
        properties.add(field);

        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // The factors are relative to days: 8/56 is 1/7 and 2/56 is 1/28, so a week counts as 7
        // days and a month as 28. The stored value stays in days, which is what CalendarSeries
        // expects.
        units.add(new UnitConfigProperty.Unit(2d / 56d, CalendarServerPlugin.MSG.getMsg("series.calendar.months")));
        units.add(new UnitConfigProperty.Unit(8d / 56d, CalendarServerPlugin.MSG.getMsg("series.calendar.weeks")));
        units.add(new UnitConfigProperty.Unit(1d, CalendarServerPlugin.MSG.getMsg("series.calendar.days")));

        // from :: relative lower end of the time range where the task planer looks for events
        properties.add(new NumberField("from", CalendarServerPlugin.MSG.getMsg("series.calendar.from"), units));

        // until :: relative end of the time range, where the task planer looks for events
        properties.add(new NumberField("until", CalendarServerPlugin.MSG.getMsg("series.calendar.until"), units));

        return new SeriesInfo(getExtensionName(),
                CalendarServerPlugin.MSG.getMsg("series.calendar.displayname"),
                CalendarServerPlugin.MSG.getMsg("series.calendar.description"),
                icon,
                "taskplanner.series.calendar",
                properties);
    }

    /**
     * @return the list of all protocol installed in the system that we process as file access.
     */
    protected List<String> getAllAvailableProtocols() {
        return FileField.getAllAvailableProtocols();
    }

    /** {@inheritDoc} */
    @Override
    public void validate(@Nonnull SeriesDefinition sd, GUID id) throws ValidationException {
        String propFile = sd.getProperty(PROPERTY_FILE);
        String propFrom = sd.getProperty("from");
        String propUntil = sd.getProperty("until");

        if (propFile == null || propFile.isEmpty()) {
            throw new ValidationException(CalendarServerPlugin.MSG.getMsg("series.calendar.nofile"));
        }
        if (propFrom == null || propFrom.isEmpty()) {
            throw new ValidationException(CalendarServerPlugin.MSG.getMsg("series.calendar.nofrom"));
        }
        if (propUntil == null || propUntil.isEmpty()) {
            throw new ValidationException(CalendarServerPlugin.MSG.getMsg("series.calendar.nountil"));
        }
        try {
            // A field holding a trigger placeholder is only resolved later, so it cannot be parsed
            // as an integer yet.
            if (!hasTriggerPlaceholder(sd, "from")) {
                // (if the @timestamp trigger key is not used) test if propFrom is an integer
                Integer.valueOf(propFrom);
            }

            if (!hasTriggerPlaceholder(sd, "until")) {
                // (if the @timestamp trigger key is not used) test if propUntil is an integer
                Integer.valueOf(propUntil);
            }

            // With any placeholder the calendar is not read, because the final values are unknown
            // until a trigger fires.
            if (hasTriggerPlaceholders(sd)) {
                // setting properties with available triggers is expected to fail in first validation and may fail on later creations
                // if values depends on clock time or data/content w/e and we don't want to demand new input because of this
                return;
            }

            // Try to read basic values from the calendar
            CalendarSeries calendarSeries = new CalendarSeries(id, propFile, Integer.valueOf(propFrom), Integer.valueOf(propUntil));
            // Calling iterator() opens and parses the source, so unreachable or malformed
            // calendars fail validation here. It also writes the temporary seen-dates entry for
            // this id.
            calendarSeries.iterator();
        } catch (Throwable e) {
            // Catching Throwable turns anything into a validation message, including
            // NumberFormatException and the permission RuntimeException from the constructor. The
            // cause is kept for logging.
            ValidationException validationException = new ValidationException(StringFunctions.getUserFriendlyErrorMessage(e));
            validationException.initCause(e);
            throw validationException;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected CalendarSeries createInstanceFrom(@Nonnull SeriesDefinition sd, @Nullable GUID taskId) {
        String sFrom = sd.getProperty("from");
        String sUntil = sd.getProperty("until");
        // Throws NumberFormatException if a value is null or not an integer. Nothing here checks
        // that validate() passed.
        Integer from = Integer.valueOf(sFrom);
        Integer until = Integer.valueOf(sUntil);
        return new CalendarSeries(taskId, sd.getProperty(PROPERTY_FILE), from, until);
    }

    /** {@inheritDoc} */
    @Override
    public SummaryInfo getSummary(@Nonnull SeriesDefinition sd) {
        // Placeholder values would break the integer parsing below, so they get the generic
        // trigger summary instead.
        if (hasTriggerPlaceholders(sd)) {
            return getTriggerPlaceholderSummary(sd);
        }

        List<SummaryEntry> entries = new ArrayList<>();
        String file = sd.getProperty(PROPERTY_FILE);
        String from = sd.getProperty("from");
        String until = sd.getProperty("until");

        if (file != null && !file.isEmpty()) {
            entries.add(new SummaryEntry(null, file));
        }
        if (from != null && !from.isEmpty()) {
            Integer fromInt = Integer.valueOf(from);
            // The message gets both the signed and the absolute value. For example, -3 passes -3
            // and "3", so the text can say "3 days ago".
            entries.add(new SummaryEntry(null, CalendarServerPlugin.MSG.getMsg("series.calendar.from.description", fromInt, Math.abs(fromInt.intValue()) + "")));
        }
        if (until != null && !until.isEmpty()) {
            Integer untilInt = Integer.valueOf(until);
            entries.add(new SummaryEntry(null, CalendarServerPlugin.MSG.getMsg("series.calendar.until.description", untilInt, Math.abs(untilInt.intValue()) + "")));
        }
        return new SummaryInfo(entries);
    }

    /** {@inheritDoc} */
    public boolean isAvailable() {
        return true;
    }

    /** {@inheritDoc} */
    public @Nonnull Set<String> getKeys(@Nonnull SeriesDefinition sd) {
        // These are the keys a task can reference. They match the map keys filled by
        // CalendarSeries.toEventMap.
        Set<String> keys = new HashSet<>();
        keys.add("calendar.event.summary");
        keys.add("calendar.event.description");
        keys.add("calendar.event.comments");
        keys.add("calendar.event.creationDate");
        keys.add("calendar.event.startDate");
        keys.add("calendar.event.endDate");
        keys.add("calendar.event.startDatePretty");
        keys.add("calendar.event.endDatePretty");
        keys.add("calendar.event.duration");
        keys.add("calendar.event.organizerName");
        keys.add("calendar.event.organizerEmail");
        keys.add("calendar.event.priority");
        keys.add("calendar.event.attendee");
        return keys;
    }
}
