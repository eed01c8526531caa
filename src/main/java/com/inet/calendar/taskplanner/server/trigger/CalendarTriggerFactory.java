/*
 * Turns a calendar into a task-planner trigger that fires a set number of minutes before or after
 * the start or end of matching events. The events come from an ICS file or URL, or from an
 * internal calendar chosen by id. buildInfo builds the configuration form. checkDefinition
 * validates a stored TriggerDefinition and test-loads its events. buildSummary describes the
 * definition in words. getNextExecutionTimes and createTrigger turn it into run times and a
 * CalendarTrigger. Each of these paths reads the same property keys through parseTiming,
 * isInternalSource, getCalendarId and createFilter, so a key renamed in the form must be renamed
 * in every reader.
 */
package com.inet.calendar.taskplanner.server.trigger;

import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.taskplanner.server.series.CalendarSeries;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.DateField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileNotFoundException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Its public overrides delegate to the package-level build, check and create methods, casting each
 * AbstractDefinition to TriggerDefinition.
 */
public class CalendarTriggerFactory extends TriggerFactory<Trigger> {

    /**
     * The internal key.
     */
    public static final String KEY = "taskplanner.calendar.trigger";

    /**
     * Property holding the source select; its value is SOURCE_URL or SOURCE_INTERNAL, and
     * isInternalSource treats anything but SOURCE_INTERNAL, including a missing value, as the URL
     * source.
     */
    static final String SOURCE_KEY = "source";

    static final String SOURCE_URL = "url";

    static final String SOURCE_INTERNAL = "internal";

    /**
     * Property holding the calendar file location for the URL source; checkDefinition requires it
     * to be non-blank when the URL source is selected.
     */
    static final String FILE_KEY = "file";

    /**
     * Property holding an internal calendar id as its string form; getCalendarId parses it back
     * with GUID.valueOf.
     */
    static final String CALENDAR_ID_KEY = "calendarId";

    /**
     * Property choosing the event reference and direction; parseTiming maps each of the six values
     * below to a signed offset, and a missing or unknown value is read as BEFORE_KEY_VALUE_BEFORE.
     */
    static final String BEFORE_KEY = "beforeOrAfter";

    static final String BEFORE_KEY_VALUE_BEFORE = "before";

    static final String BEFORE_KEY_VALUE_AT = "at";

    static final String BEFORE_KEY_VALUE_AFTER = "after";

    static final String BEFORE_KEY_VALUE_BEFORE_END = "beforeEnd";

    static final String BEFORE_KEY_VALUE_AT_END = "atEnd";

    static final String BEFORE_KEY_VALUE_AFTER_END = "afterEnd";

    /**
     * Offset in minutes used for the before and beforeEnd modes; the unit select in the form only
     * scales its display.
     */
    static final String HOW_FAR_BEFORE_KEY = "howFarBefore";

    /**
     * Offset in minutes used for the after and afterEnd modes; parseTiming negates it.
     */
    static final String HOW_FAR_AFTER_KEY = "howFarAfter";

    /**
     * Property holding the first filtered placeholder name, or FILTER_TYPE_NONE when no filter is
     * set.
     */
    static final String FILTER_TYPE_KEY = "FilterType";

    static final String FILTER_TYPE_NONE = "FilterTypeNone";

    /**
     * Generic operator and value keys, read only as a fallback when the kind-specific key below is
     * absent from the definition.
     */
    static final String FILTER_OPERATOR_KEY = "FilterOperator";

    static final String FILTER_VALUE_KEY = "FilterValue";

    /**
     * Kind-specific operator and value keys; the placeholder's kind (text, date or duration)
     * decides which pair is read, so the form and both readers must agree on isDateField and the
     * duration check.
     */
    static final String FILTER_TEXT_OPERATOR_KEY = "FilterTextOperator";

    static final String FILTER_TEXT_VALUE_KEY = "FilterTextValue";

    static final String FILTER_DATE_OPERATOR_KEY = "FilterDateOperator";

    static final String FILTER_DATE_VALUE_KEY = "FilterDateValue";

    static final String FILTER_DURATION_OPERATOR_KEY = "FilterDurationOperator";

    static final String FILTER_DURATION_VALUE_KEY = "FilterDurationValue";

    /**
     * Property holding how the second criterion joins the first: SECOND_FILTER_NONE,
     * SECOND_FILTER_AND or SECOND_FILTER_OR.
     */
    static final String SECOND_FILTER_COMBINE_KEY = "SecondFilterAndOrNone";

    static final String SECOND_FILTER_NONE = "SecondFilterNone";

    static final String SECOND_FILTER_AND = "SecondFilterAnd";

    static final String SECOND_FILTER_OR = "SecondFilterOr";

    /**
     * Prepended to every filter key of the second criterion, e.g. FILTER_TYPE_KEY becomes
     * "Second.FilterType".
     */
    static final String SECOND_FILTER_PREFIX = "Second.";

    /**
     * The two pretty date placeholders are supplied to tasks but removed by
     * getFilterablePlaceholders, so they can't be filtered on.
     */
    private static final String PLACEHOLDER_START_PRETTY = "calendar.event.startDatePretty";

    private static final String PLACEHOLDER_END_PRETTY = "calendar.event.endDatePretty";

    /**
     * Operator keys shared by the form options, validateFilter and parseOperator; they also
     * complete the "trigger.calendar.filter.operator." message keys.
     */
    private static final String OPERATOR_CONTAINS = "contains";

    private static final String OPERATOR_EQUALS = "equals";

    private static final String OPERATOR_EMPTY = "empty";

    private static final String OPERATOR_NOT_EMPTY = "notEmpty";

    private static final String OPERATOR_BEFORE = "before";

    private static final String OPERATOR_AFTER = "after";

    private static final String OPERATOR_GREATER = "greater";

    private static final String OPERATOR_LESS = "less";

    /**
     * Registers the factory under KEY, the same key passed to TriggerInfo in buildInfo.
     */
    public CalendarTriggerFactory() {
        super(KEY);
    }

    public TriggerInfo buildInfo(@Nullable GUID triggerID) {
        // getResource resolves the icon relative to this class's package and yields null when the
        // file isn't there.
        URL image = getClass().getResource("calendar_32.png");
        return new TriggerInfo(KEY, CalendarServerPlugin.MSG.getMsg("CalendarTrigger.name"),
                CalendarServerPlugin.MSG.getMsg("CalendarTrigger.desc"),
                image, "taskplanner.trigger.calendar", createSourceFields(), getEventPlaceholders());
    }

    /**
     * The calendar event placeholders supplied to the task, including the pretty date strings.
     *
     * @return the placeholders
     */
    static @Nonnull List<String> getEventPlaceholders() {
        // Thirteen placeholders; getFilterablePlaceholders and the form derive their option lists
        // from this order.
        return List.of("calendar.event.summary", "calendar.event.description",
                "calendar.event.comments", "calendar.event.creationDate",
                "calendar.event.startDate", "calendar.event.endDate",
                "calendar.event.startDatePretty", "calendar.event.endDatePretty",
                "calendar.event.organizerName", "calendar.event.organizerEmail",
                "calendar.event.priority", "calendar.event.attendee", "calendar.event.duration");
    }

    /**
     * The placeholders that may be filtered on. The pretty date strings are excluded.
     *
     * @return the filterable placeholders
     */
    static @Nonnull List<String> getFilterablePlaceholders() {
        // Drops the two pretty dates, leaving eleven placeholders: two dates, the duration and
        // eight compared as text, including creationDate.
        return getEventPlaceholders().stream()
                .filter(placeholder -> !PLACEHOLDER_START_PRETTY.equals(placeholder))
                .filter(placeholder -> !PLACEHOLDER_END_PRETTY.equals(placeholder))
                .collect(Collectors.toList());
    }

    /**
     * Builds the form top to bottom: source select, file field, internal calendar select, timing
     * mode, the two offset fields, then the filter fields. Each dependent field is shown through
     * FieldCondition on an earlier select, so the selects must be created before the fields that
     * reference them.
     */
    private List<Field> createSourceFields() {
        final List<Field> fields = new ArrayList<>();

        List<LocalizedKey> sourceOptions = new ArrayList<>();
        sourceOptions.add(new LocalizedKey(SOURCE_URL, CalendarServerPlugin.MSG.getMsg("trigger.calendar.source.url")));
        sourceOptions.add(new LocalizedKey(SOURCE_INTERNAL, CalendarServerPlugin.MSG.getMsg("trigger.calendar.source.internal")));
        SelectField sourceField = new SelectField(SOURCE_KEY,
                CalendarServerPlugin.MSG.getMsg("trigger.calendar.source"),
                sourceOptions);
        // URL is the default source, so the file field is the one shown first.
        sourceField.setValue(SOURCE_URL);
        fields.add(sourceField);

        FileField fileField = new FileField(FILE_KEY, CalendarServerPlugin.MSG.getMsg("series.calendar.file"));
        // Protocols come from the overridable getAllAvailableProtocols so a subclass can narrow
        // them.
        fileField.setProtocols(getAllAvailableProtocols());
        List<String> filetypes = new ArrayList<>();
        filetypes.add("*.ics");
        filetypes.add("*.cal");
        filetypes.add("*.*");
        fileField.setFilter(filetypes);
        List<FieldCondition> fieldConditions = new ArrayList<>();
        fieldConditions.add(FieldCondition.visible(sourceField, FieldCondition.OP.equals, SOURCE_URL));
        fileField.setConditions(fieldConditions);
        fields.add(fileField);

        List<LocalizedKey> options = new ArrayList<>();
        // Each option key is the calendar id string that getCalendarId parses back; the label
        // comes from CalendarEventSupport.
        for (CalendarMeta calendar : getCalendars()) {
            options.add(new LocalizedKey(calendar.getId().toString(), CalendarEventSupport.getCalendarDisplayName(calendar)));
        }
        SelectField calendarField = new SelectField(CALENDAR_ID_KEY,
                CalendarServerPlugin.MSG.getMsg("trigger.calendar.internal"),
                options);
        List<FieldCondition> calendarConditions = new ArrayList<>();
        calendarConditions.add(FieldCondition.visible(sourceField, FieldCondition.OP.equals, SOURCE_INTERNAL));
        calendarField.setConditions(calendarConditions);
        fields.add(calendarField);

        List<LocalizedKey> beforeOrAfterOptions = new ArrayList<>();
        beforeOrAfterOptions.add(new LocalizedKey(BEFORE_KEY_VALUE_BEFORE, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter.before")));
        beforeOrAfterOptions.add(new LocalizedKey(BEFORE_KEY_VALUE_AT, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter.at")));
        beforeOrAfterOptions.add(new LocalizedKey(BEFORE_KEY_VALUE_AFTER, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter.after")));
        beforeOrAfterOptions.add(new LocalizedKey(BEFORE_KEY_VALUE_BEFORE_END, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter.beforeEnd")));
        beforeOrAfterOptions.add(new LocalizedKey(BEFORE_KEY_VALUE_AT_END, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter.atEnd")));
        beforeOrAfterOptions.add(new LocalizedKey(BEFORE_KEY_VALUE_AFTER_END, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter.afterEnd")));
        SelectField beforeOrAfterField = new SelectField(BEFORE_KEY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.beforeOrAfter"), beforeOrAfterOptions);
        // "before" is preselected, which matches parseTiming's reading of a missing mode.
        beforeOrAfterField.setValue(BEFORE_KEY_VALUE_BEFORE);
        fields.add(beforeOrAfterField);

        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // Each unit factor converts minutes to that unit, e.g. 1/60/24 turns 1440 minutes into 1
        // day; a month is counted as 28 days, so 1 month is 40320 minutes.
        units.add(new UnitConfigProperty.Unit(1.0 / 60.0 / 24 / 28, CalendarServerPlugin.MSG.getMsg("series.calendar.months")));
        units.add(new UnitConfigProperty.Unit(1.0 / 60.0 / 24 / 7, CalendarServerPlugin.MSG.getMsg("series.calendar.weeks")));
        units.add(new UnitConfigProperty.Unit(1.0 / 60.0 / 24, CalendarServerPlugin.MSG.getMsg("series.calendar.days")));
        units.add(new UnitConfigProperty.Unit(1.0 / 60.0, CalendarServerPlugin.MSG.getMsg("trigger.calendar.hours")));
        units.add(new UnitConfigProperty.Unit(1.0, CalendarServerPlugin.MSG.getMsg("trigger.calendar.minutes")));
        NumberField beforeField = new NumberField(HOW_FAR_BEFORE_KEY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.howfarbefore"), units);
        // Default offset of 60 minutes, stored as text since the definition keeps every property
        // as a string.
        beforeField.setValue("60");
        List<FieldCondition> beforeConditions = new ArrayList<>();
        // One condition per mode that uses a before offset: before start and before end.
        beforeConditions.add(FieldCondition.visible(beforeOrAfterField, FieldCondition.OP.equals, BEFORE_KEY_VALUE_BEFORE));
        beforeConditions.add(FieldCondition.visible(beforeOrAfterField, FieldCondition.OP.equals, BEFORE_KEY_VALUE_BEFORE_END));
        beforeField.setConditions(beforeConditions);
        fields.add(beforeField);

        NumberField afterField = new NumberField(HOW_FAR_AFTER_KEY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.howfarafter"), units);
        afterField.setValue("60");
        List<FieldCondition> afterConditions = new ArrayList<>();
        // One condition per mode that uses an after offset: after start and after end.
        afterConditions.add(FieldCondition.visible(beforeOrAfterField, FieldCondition.OP.equals, BEFORE_KEY_VALUE_AFTER));
        afterConditions.add(FieldCondition.visible(beforeOrAfterField, FieldCondition.OP.equals, BEFORE_KEY_VALUE_AFTER_END));
        afterField.setConditions(afterConditions);
        fields.add(afterField);

        // Filter fields come last so they follow the timing fields in the form.
        fields.addAll(createFilterFields());

        return fields;
    }

    /**
     * Builds the filter fields: a first criterion and an optional second one combined with AND or
     * OR. The operator and value inputs are adapted to the selected placeholder: date comparisons
     * for the start and end date, numeric comparisons for the event duration and text comparisons
     * for all other placeholders.
     *
     * @return the filter fields
     */
    private @Nonnull List<Field> createFilterFields() {
        // The same option list and helper build both criteria; only the key prefix and the
        // visibility of the second block differ.
        List<Field> fields = new ArrayList<>();

        List<LocalizedKey> filterTypeOptions = new ArrayList<>();
        filterTypeOptions.add(new LocalizedKey(FILTER_TYPE_NONE, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.none")));
        // Option labels use "trigger.calendar.filter.placeholder." plus the placeholder, the same
        // key describeCondition uses for the summary.
        for (String placeholder : getFilterablePlaceholders()) {
            filterTypeOptions.add(new LocalizedKey(placeholder,
                    CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.placeholder." + placeholder)));
        }

        SelectField filterTypeField = new SelectField(FILTER_TYPE_KEY,
                CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.type"), filterTypeOptions);
        filterTypeField.setValue(FILTER_TYPE_NONE);
        fields.add(filterTypeField);
        // Adds the operator and value controls for the first criterion without a prefix.
        addFilterFields(fields, filterTypeField, false);

        // Optional second criterion, combined with AND or OR.
        List<LocalizedKey> secondFilterOptions = new ArrayList<>();
        secondFilterOptions.add(new LocalizedKey(SECOND_FILTER_NONE, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.second.none")));
        secondFilterOptions.add(new LocalizedKey(SECOND_FILTER_AND, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.second.and")));
        secondFilterOptions.add(new LocalizedKey(SECOND_FILTER_OR, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.second.or")));
        SelectField secondCombineField = new SelectField(SECOND_FILTER_COMBINE_KEY, "", secondFilterOptions);
        secondCombineField.setValue(SECOND_FILTER_NONE);
        // The combine select only appears once a first placeholder other than FILTER_TYPE_NONE is
        // chosen.
        secondCombineField.setConditions(List.of(FieldCondition.visible(filterTypeField, FieldCondition.OP.notequal, FILTER_TYPE_NONE)));
        fields.add(secondCombineField);

        // The second placeholder offers the same options.
        SelectField secondFilterTypeField = new SelectField(SECOND_FILTER_PREFIX + FILTER_TYPE_KEY,
                CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.type.second"), filterTypeOptions);
        secondFilterTypeField.setValue(FILTER_TYPE_NONE);
        List<FieldCondition> secondFilterTypeConditions = new ArrayList<>();
        // The second placeholder select only appears when the combine select is AND or OR.
        secondFilterTypeConditions.add(FieldCondition.visible(secondCombineField, FieldCondition.OP.notequal, SECOND_FILTER_NONE));
        secondFilterTypeField.setConditions(secondFilterTypeConditions);
        fields.add(secondFilterTypeField);
        addFilterFields(fields, secondFilterTypeField, true);

        return fields;
    }

    /**
     * Adds the placeholder-adapted operator and value controls for one criterion.
     *
     * @param fields the field list the controls are appended to
     * @param selectField the placeholder select the controls depend on
     * @param second {@code true} for the second criterion, {@code false} for the first
     */
    private void addFilterFields(List<Field> fields, SelectField selectField, boolean second) {
        // The prefix keeps the second criterion's controls under separate keys, so both criteria
        // can hold different operators and values.
        String prefix = second ? SECOND_FILTER_PREFIX : "";
        List<FieldCondition> textConditions = new ArrayList<>();
        List<FieldCondition> dateConditions = new ArrayList<>();
        List<FieldCondition> durationConditions = new ArrayList<>();
        // Sorts the visibility conditions into the three kinds; the split must match the kind
        // tests in validateFilter and buildFilterCondition.
        for (String placeholder : getFilterablePlaceholders()) {
            FieldCondition condition = FieldCondition.visible(selectField, FieldCondition.OP.equals, placeholder);
            if (isDateField(placeholder)) {
                dateConditions.add(condition);
            } else if ("calendar.event.duration".equals(placeholder)) {
                durationConditions.add(condition);
            } else {
                textConditions.add(condition);
            }
        }
        // Three control pairs are added per criterion, each shown only for its own placeholders:
        // text operators with a text input, date operators with a date picker, and duration
        // operators with a number input.
        addOperatorAndValueFields(fields, prefix + FILTER_TEXT_OPERATOR_KEY, textConditions, getTextOperators(),
                new TextField(prefix + FILTER_TEXT_VALUE_KEY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.value")));
        addOperatorAndValueFields(fields, prefix + FILTER_DATE_OPERATOR_KEY, dateConditions, getDateOperators(),
                new DateField(prefix + FILTER_DATE_VALUE_KEY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.value")));
        addOperatorAndValueFields(fields, prefix + FILTER_DURATION_OPERATOR_KEY, durationConditions, getDurationOperators(),
                new NumberField(prefix + FILTER_DURATION_VALUE_KEY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.value")));
    }

    /**
     * Adds one operator select and one value control, both only visible for their placeholder
     * group.
     */
    private void addOperatorAndValueFields(List<Field> fields, String operatorKey, List<FieldCondition> groupConditions,
            List<LocalizedKey> operators, Field valueField) {
        // A kind with no placeholder adds no controls at all.
        if (groupConditions.isEmpty()) {
            return;
        }
        SelectField operatorField = new SelectField(operatorKey,
                CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator"), new ArrayList<>(operators));
        // The first operator in the list is the default, e.g. "contains" for text and "equals" for
        // dates and durations.
        operatorField.setValue(operators.get(0).getKey());
        operatorField.setConditions(groupConditions);
        fields.add(operatorField);

        // The value is hidden while the selected operator does not look at a value.
        List<FieldCondition> valueConditions = new ArrayList<>();
        // Only operators that compare against a value get a visibility condition on the value
        // field. For durations all three operators qualify, so the value field appears with any of
        // them.
        for (LocalizedKey operator : operators) {
            if (!OPERATOR_EMPTY.equals(operator.getKey()) && !OPERATOR_NOT_EMPTY.equals(operator.getKey())) {
                valueConditions.add(FieldCondition.visible(operatorField, FieldCondition.OP.equals, operator.getKey()));
            }
        }
        valueField.setConditions(valueConditions);
        fields.add(valueField);
    }

    /** Operators for text placeholders. */
    private List<LocalizedKey> getTextOperators() {
        // Order sets the default: "contains" comes first, so it is preselected.
        return List.of(new LocalizedKey(OPERATOR_CONTAINS, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.contains")),
                new LocalizedKey(OPERATOR_EQUALS, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.equals")),
                new LocalizedKey(OPERATOR_EMPTY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.empty")),
                new LocalizedKey(OPERATOR_NOT_EMPTY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.notEmpty")));
    }

    /** Operators for the date placeholders, comparing against the entered date. */
    private List<LocalizedKey> getDateOperators() {
        // These five keys must match the date list checked in validateFilter.
        return List.of(new LocalizedKey(OPERATOR_EQUALS, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.equals")),
                new LocalizedKey(OPERATOR_BEFORE, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.before")),
                new LocalizedKey(OPERATOR_AFTER, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.after")),
                new LocalizedKey(OPERATOR_EMPTY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.empty")),
                new LocalizedKey(OPERATOR_NOT_EMPTY, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.notEmpty")));
    }

    /** Operators for the numeric duration placeholder. */
    private List<LocalizedKey> getDurationOperators() {
        // No empty or notEmpty for durations, so a duration filter always needs a numeric value.
        return List.of(new LocalizedKey(OPERATOR_EQUALS, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.equals")),
                new LocalizedKey(OPERATOR_GREATER, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.greater")),
                new LocalizedKey(OPERATOR_LESS, CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator.less")));
    }

    /** @return {@code true} for the timed placeholders, which get a date picker */
    private static boolean isDateField(String placeholder) {
        // Only start and end dates count as dates; creationDate is filtered as text.
        return "calendar.event.startDate".equals(placeholder) || "calendar.event.endDate".equals(placeholder);
    }

    /** @return list of all available protocols, overwritable */
    protected List<String> getAllAvailableProtocols() {
        return FileField.getAllAvailableProtocols();
    }

    /** @return list of all internal calendars, overwritable */
    protected List<CalendarMeta> getCalendars() {
        return CalendarManager.getInstance().listCalendars();
    }

    /**
     * Runs the checks in order, cheapest first. The timing is checked before anything parses it,
     * so a bad number surfaces as the localized message. Filters are checked next. Last, the
     * events are actually loaded, so a calendar that can't be read fails validation.
     */
    public void checkDefinition(@Nonnull TriggerDefinition definition, GUID id) throws ValidationException {
        // validateTiming only throws NumberFormatException when Long.valueOf hits non-numeric
        // text; that case gets the same message as a negative offset.
        try {
            validateTiming(definition);
        } catch (NumberFormatException e) {
            throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.beforemustbezeroorpositive"));
        }
        validateFilters(definition);
        // The internal source needs a parseable id that CalendarManager still resolves; an unknown
        // or hidden id is reported separately from a missing one.
        if (isInternalSource(definition)) {
            GUID calendarId = getCalendarId(definition);
            if (calendarId == null) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.nocalendar"));
            }
            if (CalendarManager.getInstance().getCalendar(calendarId) == null) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.calendarnovisible"));
            }
            try {
                TriggerTiming timing = parseTiming(definition);
                Instant now = Instant.now();
                // Test-loads a 30-day window: 30*24*3600 is 2,592,000 seconds, times 1000L gives
                // 2,592,000,000 ms, computed in long. The start is shifted by the offset as
                // findEvents does, and a load or parse failure becomes a ValidationException with
                // the cause's message.
                CalendarEventSupport.loadEvents(calendarId, applyOffset(now, timing), now.plusMillis(30 * 24 * 3600 * 1000L));
            } catch (CalendarException | RuntimeException e) {
                throw new ValidationException(e.getMessage());
            }
            return;
        }
        String url = definition.getProperty(FILE_KEY);
        if (url == null || url.trim().isEmpty()) {
            throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.nocal"));
        }
        try {
            // Same 30-day window as for the internal source, here going through findEvents, which
            // also applies the filter.
            findEvents(Instant.now(), definition, 30 * 24 * 3600 * 1000L);
        } catch (RuntimeException | CalendarException e) {
            // A missing resource behind an http or https location gets a dedicated message; every
            // other failure passes its own message through.
            if (e.getCause() instanceof FileNotFoundException && url.startsWith("http")) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.urlnotaccessible"));
            }
            throw new ValidationException(e.getMessage());
        }
    }

    /**
     * Checks the configured filters: the placeholders must be known, the combine operator must be
     * AND or OR, a second placeholder is required when combining, and the selected operator and
     * value must match the placeholder's kind.
     *
     * @param definition the definition to check
     * @throws ValidationException when the filter combination is not valid
     */
    private void validateFilters(@Nonnull TriggerDefinition definition) throws ValidationException {
        // A missing type property counts as FILTER_TYPE_NONE, and a blank one also disables
        // filtering.
        String first = Objects.requireNonNullElse(definition.getProperty(FILTER_TYPE_KEY), FILTER_TYPE_NONE);
        if (FILTER_TYPE_NONE.equals(first) || first.isBlank()) {
            return;
        }
        // Only the eleven filterable placeholders are accepted, so a stored pretty date or an
        // unknown name is rejected here.
        if (!getFilterablePlaceholders().contains(first)) {
            throw new ValidationException(
                    CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.unknownplaceholder", first));
        }
        validateFilter(definition, false, first);

        String combine = Objects.requireNonNullElse(definition.getProperty(SECOND_FILTER_COMBINE_KEY), SECOND_FILTER_NONE);
        if (SECOND_FILTER_NONE.equals(combine)) {
            return;
        }
        // Unlike createFilter, which reads anything other than AND as OR, validation accepts only
        // the two known combine values.
        if (!SECOND_FILTER_AND.equals(combine) && !SECOND_FILTER_OR.equals(combine)) {
            throw new ValidationException(
                    CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.unknowncombine", combine));
        }

        String second = Objects.requireNonNullElse(definition.getProperty(SECOND_FILTER_PREFIX + FILTER_TYPE_KEY), FILTER_TYPE_NONE);
        // When combining, the second placeholder is mandatory; createFilter and
        // buildFilterSummary, by contrast, fall back to the first condition alone.
        if (FILTER_TYPE_NONE.equals(second) || second.isBlank()) {
            throw new ValidationException(
                    CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.secondrequired"));
        }
        if (!getFilterablePlaceholders().contains(second)) {
            throw new ValidationException(
                    CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.unknownplaceholder", second));
        }
        validateFilter(definition, true, second);
    }

    /**
     * Validates one criterion against its placeholder's kind.
     *
     * @param definition the definition to check
     * @param second {@code true} for the second criterion
     * @param placeholder the selected placeholder
     * @throws ValidationException when operator or value are not valid for the placeholder
     */
    private void validateFilter(TriggerDefinition definition, boolean second, String placeholder)
            throws ValidationException {
        // Works out the kind of the placeholder first, then reads the operator and value from the
        // keys of that kind.
        String prefix = second ? SECOND_FILTER_PREFIX : "";
        boolean date = isDateField(placeholder);
        boolean duration = "calendar.event.duration".equals(placeholder);
        String operatorKey = prefix + (date ? FILTER_DATE_OPERATOR_KEY : duration ? FILTER_DURATION_OPERATOR_KEY : FILTER_TEXT_OPERATOR_KEY);
        String valueKey = prefix + (date ? FILTER_DATE_VALUE_KEY : duration ? FILTER_DURATION_VALUE_KEY : FILTER_TEXT_VALUE_KEY);
        String operator = definition.getProperty(operatorKey);
        String value = definition.getProperty(valueKey);
        // The operator and value each fall back to the generic keys on their own, so a definition
        // may mix specific and generic keys.
        if (operator == null) {
            operator = definition.getProperty(prefix + FILTER_OPERATOR_KEY);
        }
        if (value == null) {
            value = definition.getProperty(prefix + FILTER_VALUE_KEY);
        }
        // A missing operator becomes "", which is in none of the lists and is reported as an
        // unknown operator. buildFilterCondition would instead default it to CONTAINS.
        operator = Objects.requireNonNullElse(operator, "");

        boolean operatorValid = date
                ? List.of(OPERATOR_EQUALS, OPERATOR_BEFORE, OPERATOR_AFTER, OPERATOR_EMPTY, OPERATOR_NOT_EMPTY).contains(operator)
                : duration
                        ? List.of(OPERATOR_EQUALS, OPERATOR_GREATER, OPERATOR_LESS).contains(operator)
                        : List.of(OPERATOR_CONTAINS, OPERATOR_EQUALS, OPERATOR_EMPTY, OPERATOR_NOT_EMPTY).contains(operator);
        if (!operatorValid) {
            throw new ValidationException(
                    CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.unknownoperator", operator));
        }
        // empty and notEmpty ignore the value; every other operator needs a non-blank one.
        boolean needsValue = !OPERATOR_EMPTY.equals(operator) && !OPERATOR_NOT_EMPTY.equals(operator);
        if (needsValue && (value == null || value.isBlank())) {
            throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.valueblank"));
        }
        if (date && needsValue) {
            try {
                // Called only to test the value; the same parse is done again when the filter is
                // built.
                parseInstant(value);
            } catch (IllegalArgumentException e) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.invaliddate"));
            }
        }
        if (duration && needsValue) {
            try {
                // Any text Double.parseDouble accepts after trimming passes, e.g. "1.5" or "90".
                Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.error.invalidduration"));
            }
        }
    }

    /**
     * Parses a stored filter date, given either as epoch milliseconds or as an ISO instant.
     *
     * @param text the stored value
     * @return the instant the value denotes
     * @throws IllegalArgumentException when the value contains no date
     */
    static @Nonnull Instant parseInstant(String text) {
        // Epoch milliseconds are tried first, e.g. "12345" gives 12.345 seconds after the epoch.
        // Text that isn't a long is then parsed as an ISO-8601 instant ending in Z. If both fail,
        // the IllegalArgumentException wraps the first, numeric parse error.
        try {
            return Instant.ofEpochMilli(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            try {
                return Instant.parse(text.trim());
            } catch (DateTimeParseException fallback) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Only the offset of the active mode is checked, which is the same field parseTiming reads.
     * The at and atEnd modes need no offset. A missing or unknown mode is checked like before.
     */
    private void validateTiming(@Nonnull TriggerDefinition definition) throws ValidationException {
        final String howFarBeforeValue = definition.getProperty(HOW_FAR_BEFORE_KEY);
        final String howFarAfterValue = definition.getProperty(HOW_FAR_AFTER_KEY);
        final String beforeOrAfter = definition.getProperty(BEFORE_KEY);
        if (BEFORE_KEY_VALUE_AFTER.equals(beforeOrAfter) || BEFORE_KEY_VALUE_AFTER_END.equals(beforeOrAfter)) {
            // Long.valueOf rejects negative amounts here. Text that is not a number throws
            // NumberFormatException, which checkDefinition turns into the same ValidationException.
            if (howFarAfterValue == null || howFarAfterValue.trim().isEmpty() || Long.valueOf(howFarAfterValue) < 0) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.beforemustbezeroorpositive"));
            }
        } else if (!BEFORE_KEY_VALUE_AT.equals(beforeOrAfter) && !BEFORE_KEY_VALUE_AT_END.equals(beforeOrAfter)) {
            // A missing mode lands here, so an absent BEFORE_KEY still requires a non-negative
            // before offset.
            if (howFarBeforeValue == null || howFarBeforeValue.trim().isEmpty() || Long.valueOf(howFarBeforeValue) < 0) {
                throw new ValidationException(CalendarServerPlugin.MSG.getMsg("trigger.calendar.error.beforemustbezeroorpositive"));
            }
        }
    }

    /**
     * parseTiming runs outside any try, so a non-numeric offset in the active field propagates as
     * NumberFormatException. The source line is added only when the calendar still resolves or the
     * URL parses.
     */
    public SummaryInfo buildSummary(@Nonnull TriggerDefinition definition) {
        final List<SummaryEntry> entries = new ArrayList<>();

        TriggerTiming timing = parseTiming(definition);
        if (isInternalSource(definition)) {
            GUID calendarId = getCalendarId(definition);
            CalendarMeta calendar = calendarId == null ? null : CalendarManager.getInstance().getCalendar(calendarId);
            if (calendar != null) {
                entries.add(new SummaryEntry(null, CalendarServerPlugin.MSG.getMsg("trigger.calendar.internal.summary",
                        CalendarEventSupport.getCalendarDisplayName(calendar))));
            }
        } else {
            String url = definition.getProperty(FILE_KEY);
            if (url != null && !url.isEmpty() && IOFunctions.getURLFromString(url) != null) {
                entries.add(new SummaryEntry(null, CalendarServerPlugin.MSG.getMsg("trigger.calendar.url", url)));
            }
        }

        // A negative offset means "after", so its absolute value is shown with an after text, e.g.
        // -30 becomes 30 with howFarAfter.
        int offset = (int)Math.abs(timing.getOffsetMinutes());
        boolean after = timing.getOffsetMinutes() < 0;
        String descriptionKey;
        // Picks one of six message keys from sign, zero and reference. A zero offset uses the
        // before-zero keys, which matches the at and atEnd modes.
        if (offset > 0 && after && timing.isRelativeToEnd()) {
            descriptionKey = "trigger.calendar.howFarAfterEnd.description";
        } else if (offset > 0 && after) {
            descriptionKey = "trigger.calendar.howFarAfter.description";
        } else if (offset > 0 && timing.isRelativeToEnd()) {
            descriptionKey = "trigger.calendar.howFarBeforeEnd.description";
        } else if (offset > 0) {
            descriptionKey = "trigger.calendar.howFarBefore.description";
        } else if (timing.isRelativeToEnd()) {
            descriptionKey = "trigger.calendar.howFarBeforeEnd.zero.description";
        } else {
            descriptionKey = "trigger.calendar.howFarBefore.zero.description";
        }
        // The offset passed on is already non-negative.
        entries.add(describeOffset(definition, offset, descriptionKey));

        String filter = buildFilterSummary(definition);
        if (filter != null) {
            entries.add(new SummaryEntry(null, filter));
        }

        return new SummaryInfo(entries);
    }

    /**
     * The human readable summary of the configured filters, or {@code null} when no placeholder
     * is selected.
     *
     * @param definition the definition to describe
     * @return the summary text or {@code null}
     */
    private @Nullable String buildFilterSummary(@Nonnull TriggerDefinition definition) {
        // Uses the same null, NONE and blank rules as createFilter, so the text describes the
        // filter that is actually applied.
        String first = Objects.requireNonNullElse(definition.getProperty(FILTER_TYPE_KEY), FILTER_TYPE_NONE);
        if (FILTER_TYPE_NONE.equals(first) || first.isBlank()) {
            return null;
        }
        // The description goes through buildFilterCondition, so the generic-key fallback and the
        // CONTAINS default also show in the text.
        String firstText = describeCondition(buildFilterCondition(definition, false, first));

        String combine = Objects.requireNonNullElse(definition.getProperty(SECOND_FILTER_COMBINE_KEY), SECOND_FILTER_NONE);
        if (SECOND_FILTER_NONE.equals(combine)) {
            return CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary", firstText);
        }
        String second = Objects.requireNonNullElse(definition.getProperty(SECOND_FILTER_PREFIX + FILTER_TYPE_KEY), FILTER_TYPE_NONE);
        // Without a second placeholder createFilter uses the first condition alone.
        if (FILTER_TYPE_NONE.equals(second) || second.isBlank()) {
            return CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary", firstText);
        }
        String secondText = describeCondition(buildFilterCondition(definition, true, second));
        // Any combine value other than AND is described as OR, as in createFilter.
        String combineText = SECOND_FILTER_AND.equals(combine)
                ? CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary.and")
                : CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary.or");
        return CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary.combined", firstText, combineText, secondText);
    }

    /**
     * The human readable description of one condition, e.g. "Summary contains Release".
     *
     * @param condition the condition to describe
     * @return the description
     */
    private @Nonnull String describeCondition(CalendarEventFilter.@Nonnull FilterCondition condition) {
        // The placeholder label uses the same message keys as the form's option labels.
        String placeholderName = CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.placeholder." + condition.getKey());
        // Lowercasing the enum name gives the operator's message suffix, e.g. EQUALS becomes
        // "equals". NOT_EMPTY would become "not_empty", so it is mapped to "notEmpty" explicitly.
        String operatorKey = switch (condition.getOperator()) {
            case NOT_EMPTY -> OPERATOR_NOT_EMPTY;
            default -> condition.getOperator().name().toLowerCase(Locale.ROOT);
        };
        String operatorName = CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.operator." + operatorKey);
        // Valueless operators use a two-argument message with no value slot.
        if (condition.getOperator() == CalendarEventFilter.ComparisonOperator.EMPTY
                || condition.getOperator() == CalendarEventFilter.ComparisonOperator.NOT_EMPTY) {
            return CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary.conditionNoValue", placeholderName, operatorName);
        }
        return CalendarServerPlugin.MSG.getMsg("trigger.calendar.filter.summary.condition", placeholderName, operatorName,
                formatConditionValue(condition));
    }

    /**
     * A date filter value is shown formatted in the summary; other values as they are.
     *
     * @param condition the condition holding the value
     * @return the displayable value
     */
    private @Nonnull String formatConditionValue(CalendarEventFilter.FilterCondition condition) {
        // Date values are rendered in the client's locale and time zone with medium date and time
        // styles. A value parseInstant rejects is shown as stored instead of failing the summary.
        if (isDateField(condition.getKey())) {
            try {
                DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                        ClientLocale.getThreadLocale());
                format.setTimeZone(ClientTimezone.getTimeZone());
                return format.format(Date.from(parseInstant(condition.getValue())));
            } catch (IllegalArgumentException e) {
                return condition.getValue();
            }
        }
        return condition.getValue();
    }

    /**
     * Reduces the minutes to the largest unit that divides them exactly and adds a hint about the
     * next run. getNextExecutionTimes loads up to ten years of events, so every summary reads the
     * calendar.
     */
    private SummaryEntry describeOffset(TriggerDefinition definition, int minutes, String descriptionKey) {
        int absolute = Math.abs(minutes);
        String unit = "trigger.calendar.description.minute";
        // Each step only applies when the count is an exact multiple: 90 stays 90 minutes, 120
        // becomes 2 hours, 1440 becomes 1 day and 10080 becomes 1 week.
        if (absolute >= 60 && absolute % 60 == 0) {
            unit = "trigger.calendar.description.hour";
            absolute = absolute / 60;
            if (absolute >= 24 && absolute % 24 == 0) {
                unit = "trigger.calendar.description.day";
                absolute = absolute / 24;
                if (absolute >= 7 && absolute % 7 == 0) {
                    unit = "trigger.calendar.description.week";
                    absolute = absolute / 7;
                }
            }
        }
        // Appends "s" to the unit key for plurals, so the message keys must exist with and without
        // the s.
        if (absolute > 1) {
            unit += "s";
        }

        // getNextExecutionTimes already drops past times; the extra isAfter check compares with
        // the current time again.
        Optional<ZonedDateTime> firstNextEvent = getNextExecutionTimes(definition).stream()
                .filter(d -> d.isAfter(ZonedDateTime.now())).findFirst();
        String firstNextEventHint = " ";
        if (firstNextEvent.isPresent()) {
            // Builds a java.time formatter from the pattern of the legacy locale format: medium
            // date and short time. It formats in the zone the times were made in, which is the
            // system default.
            DateTimeFormatter dtf = DateTimeFormatter
                    .ofPattern(((SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(
                            SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, ClientLocale.getThreadLocale())).toPattern());
            firstNextEventHint += CalendarServerPlugin.MSG.getMsg("trigger.calendar.nextEvent", firstNextEvent.get().format(dtf));
        } else {
            firstNextEventHint += CalendarServerPlugin.MSG.getMsg("trigger.calendar.noNextEvents");
        }

        // A count of 1 is left out of the text, giving e.g. "1 day" as "day" inside the message.
        String offsetText = absolute == 1 ? "" : absolute + " ";
        // For zero the message takes no arguments, since the zero keys carry no amount.
        String description = minutes == 0 ? CalendarServerPlugin.MSG.getMsg(descriptionKey)
                : CalendarServerPlugin.MSG.getMsg(descriptionKey,  offsetText, CalendarServerPlugin.MSG.getMsg(unit));
        return new SummaryEntry(null, description + firstNextEventHint);
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes(TriggerDefinition definition) {
        TriggerTiming timing = parseTiming(definition);
        Instant now = Instant.now();
        // Any load or parse failure is logged and yields an empty list, which describeOffset
        // reports as having no next events.
        try {
            List<Map<String, String>> events = findEvents(now, definition, 10 * 365 * 24 * 3600L * 1000);
            ZonedDateTime nowZoned = ZonedDateTime.ofInstant(now, ZoneId.systemDefault());
            // Drops run times that are already past, e.g. an "after" event found through the
            // widened window whose run time is before now.
            return toExecutionTimes(timing, events).stream()
                    .filter(eventTime -> eventTime.isAfter(nowZoned))
                    .collect(Collectors.toList());
        } catch (RuntimeException | CalendarException e) {
            LogManager.getApplicationLogger().error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Converts the matching events to their execution times: the chosen event instant - start or
     * end, depending on the reference of the trigger - minus the configured offset.
     *
     * @param timing the timing to apply
     * @param events the matching events
     * @return the execution times, earliest first
     */
    static List<ZonedDateTime> toExecutionTimes(TriggerTiming timing, List<Map<String, String>> events) {
        // Events without the chosen date are skipped. The offset is subtracted, so with before 60
        // an event at 10:00 runs at 09:00, and with after 30 (offset -30) it runs at 10:30. The
        // times are sorted, since the source order isn't relied on.
        return events.stream()
                .map(event -> parseEventInstant(event, timing.isRelativeToEnd()))
                .filter(Objects::nonNull)
                .map(eventTime -> eventTime.minusSeconds(timing.getOffsetMinutes() * 60))
                .map(eventTime -> ZonedDateTime.ofInstant(eventTime, ZoneId.systemDefault()))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Parses the date of one event - its end for an end reference, its start otherwise.
     *
     * @param event the event placeholders as produced by the series reader
     * @param end {@code true} to use the end date
     * @return the event instant or {@code null} when the date is missing
     */
    static @Nullable Instant parseEventInstant(@Nonnull Map<String, String> event, boolean end) {
        // Expects ISO instant text; other text makes Instant.parse throw DateTimeParseException,
        // which getNextExecutionTimes catches as a RuntimeException.
        String date = event.get(end ? "calendar.event.endDate" : "calendar.event.startDate");
        if (date == null || date.isEmpty()) {
            return null;
        }
        return Instant.parse(date);
    }

    /**
     * Loads all matching events within the given timeframe from the configured source.
     *
     * @param start start of the timeframe
     * @param definition the definition to take the source and timing from
     * @param msecTimeframe the length of the timeframe
     * @return the matching events, empty when no calendar is selected
     * @throws CalendarException when a calendar could not be loaded
     */
    @Nonnull List<Map<String, String>> findEvents(Instant start, TriggerDefinition definition, long msecTimeframe) throws CalendarException {
        // The window runs from start shifted by the offset to start plus the timeframe. The shift
        // only moves the beginning, so the end stays the same.
        TriggerTiming timing = parseTiming(definition);
        Instant begin = applyOffset(start, timing);
        Instant end = start.plusMillis(msecTimeframe);
        if (isInternalSource(definition)) {
            GUID calendarId = getCalendarId(definition);
            // Without a valid calendar id the result is empty rather than an error;
            // checkDefinition reports this case before it gets here.
            if (calendarId == null) {
                return List.of();
            }
            return createFilter(definition).filterEvents(CalendarEventSupport.loadEvents(calendarId, begin, end));
        }
        final String url = definition.getProperty(FILE_KEY);
        // The event reference is passed to the series reader, and the filter is applied after
        // reading in both branches.
        return createFilter(definition).filterEvents(
                CalendarSeries.readEventsWithDuration(IOFunctions.getURLFromString(url), begin, end, timing.isRelativeToEnd()));
    }

    /**
     * Shifts the start of the read window by the configured offset.
     *
     * @param start the start of the calendar read window
     * @param timing the configured timing
     * @return shifted read window start
     */
    static Instant applyOffset(Instant start, TriggerTiming timing) {
        // Moves the window start so that events found there give run times from start onward. With
        // before 60, begin is start plus 60 minutes. With after 30 (offset -30), begin is start
        // minus 30 minutes, so events that began up to half an hour ago still count.
        return start.plusSeconds(timing.getOffsetMinutes() * 60);
    }

    /**
     * The trigger gets the signed offset in minutes, the reference flag and the built filter. For
     * the internal source the id may be null when none parses.
     */
    protected Trigger createTrigger(@Nonnull TriggerDefinition definition, @Nullable GUID id) {
        TriggerTiming timing = parseTiming(definition);
        long offsetMinute = timing.getOffsetMinutes();
        CalendarEventFilter filter = createFilter(definition);
        if (isInternalSource(definition)) {
            return new CalendarTrigger(getCalendarId(definition), offsetMinute, timing.isRelativeToEnd(), filter);
        }
        return new CalendarTrigger(definition.getProperty(FILE_KEY), offsetMinute, timing.isRelativeToEnd(), filter);
    }

    /**
     * @param definition the definition to take the filters from
     * @return the created filter, {@link CalendarEventFilter#noFilter()} when no placeholder is set
     */
    static @Nonnull CalendarEventFilter createFilter(@Nonnull TriggerDefinition definition) {
        // Returns noFilter for a missing or blank type or FILTER_TYPE_NONE, matching
        // validateFilters' early return.
        String first = Objects.requireNonNullElse(definition.getProperty(FILTER_TYPE_KEY), FILTER_TYPE_NONE);
        if (FILTER_TYPE_NONE.equals(first) || first.isBlank()) {
            return CalendarEventFilter.noFilter();
        }
        CalendarEventFilter.FilterCondition firstCondition = buildFilterCondition(definition, false, first);

        String combine = Objects.requireNonNullElse(definition.getProperty(SECOND_FILTER_COMBINE_KEY), SECOND_FILTER_NONE);
        if (SECOND_FILTER_NONE.equals(combine)) {
            // A single condition uses LogicalOperator.NONE with no second condition.
            return new CalendarEventFilter(firstCondition, CalendarEventFilter.LogicalOperator.NONE, null);
        }
        // Every combine value other than SECOND_FILTER_AND, including unknown text, becomes OR.
        CalendarEventFilter.LogicalOperator combineOperator = SECOND_FILTER_AND.equals(combine)
                ? CalendarEventFilter.LogicalOperator.AND : CalendarEventFilter.LogicalOperator.OR;

        String second = Objects.requireNonNullElse(definition.getProperty(SECOND_FILTER_PREFIX + FILTER_TYPE_KEY), FILTER_TYPE_NONE);
        // Combining without a second placeholder drops the combine operator and keeps the first
        // condition alone.
        if (FILTER_TYPE_NONE.equals(second) || second.isBlank()) {
            return new CalendarEventFilter(firstCondition, CalendarEventFilter.LogicalOperator.NONE, null);
        }
        CalendarEventFilter.FilterCondition secondCondition = buildFilterCondition(definition, true, second);
        return new CalendarEventFilter(firstCondition, combineOperator, secondCondition);
    }

    /**
     * Reads one criterion and picks the operator and value fields matching its placeholder's kind.
     *
     * @param definition the definition to take the fields from
     * @param second {@code true} for the second criterion
     * @param placeholder the selected placeholder
     * @return the created condition
     */
    private static CalendarEventFilter.@Nonnull FilterCondition buildFilterCondition(TriggerDefinition definition,
            boolean second, String placeholder) {
        // The same key selection as validateFilter: the kind chooses the specific keys, with the
        // generic keys as fallback.
        String prefix = second ? SECOND_FILTER_PREFIX : "";
        boolean date = isDateField(placeholder);
        boolean duration = "calendar.event.duration".equals(placeholder);
        String operator = definition.getProperty(prefix
                + (date ? FILTER_DATE_OPERATOR_KEY : duration ? FILTER_DURATION_OPERATOR_KEY : FILTER_TEXT_OPERATOR_KEY));
        String value = definition.getProperty(prefix
                + (date ? FILTER_DATE_VALUE_KEY : duration ? FILTER_DURATION_VALUE_KEY : FILTER_TEXT_VALUE_KEY));
        // fall back to the generic operator and value keys
        if (operator == null) {
            operator = definition.getProperty(prefix + FILTER_OPERATOR_KEY);
        }
        if (value == null) {
            value = definition.getProperty(prefix + FILTER_VALUE_KEY);
        }
        // A missing value becomes "", and a missing or unknown operator becomes CONTAINS through
        // parseOperator.
        return new CalendarEventFilter.FilterCondition(placeholder,
                parseOperator(operator),
                Objects.requireNonNullElse(value, ""));
    }

    /**
     * Maps an operator key to its enum. null and unknown keys fall through to CONTAINS, so this
     * never fails.
     */
    private static CalendarEventFilter.@Nonnull ComparisonOperator parseOperator(@Nullable String key) {
        if (OPERATOR_EQUALS.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.EQUALS;
        }
        if (OPERATOR_EMPTY.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.EMPTY;
        }
        if (OPERATOR_NOT_EMPTY.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.NOT_EMPTY;
        }
        if (OPERATOR_BEFORE.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.BEFORE;
        }
        if (OPERATOR_AFTER.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.AFTER;
        }
        if (OPERATOR_GREATER.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.GREATER;
        }
        if (OPERATOR_LESS.equals(key)) {
            return CalendarEventFilter.ComparisonOperator.LESS;
        }
        return CalendarEventFilter.ComparisonOperator.CONTAINS;
    }

    /** @return {@code true} when the internal calendar source is selected */
    static boolean isInternalSource(TriggerDefinition definition) {
        // Only the exact value "internal" selects the internal calendar.
        return SOURCE_INTERNAL.equals(definition.getProperty(SOURCE_KEY));
    }

    /** @return the selected internal calendar id or {@code null} when none or no valid one is selected */
    static @Nullable GUID getCalendarId(TriggerDefinition definition) {
        // A blank id or one GUID.valueOf rejects gives null; the callers treat null as "no
        // calendar".
        String value = definition.getProperty(CALENDAR_ID_KEY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return GUID.valueOf(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @param definition the definition to parse
     * @return the parsed timing with event reference, empty values count as 0
     */
    static @Nonnull TriggerTiming parseTiming(TriggerDefinition definition) {
        // Missing offsets become "", which counts as 0. Other text is parsed untrimmed with
        // Long.parseLong and throws NumberFormatException when it isn't a whole number.
        String howFarBeforeValue = Objects.requireNonNullElse(definition.getProperty(HOW_FAR_BEFORE_KEY), "");
        String howFarAfterValue = Objects.requireNonNullElse(definition.getProperty(HOW_FAR_AFTER_KEY), "");
        String beforeOrAfter = definition.getProperty(BEFORE_KEY);
        // Positive offsets mean before and negative ones after; the flag picks the end date
        // instead of the start. For example afterEnd with 15 gives (-15, true) and before with 60
        // gives (60, false).
        if (BEFORE_KEY_VALUE_AFTER_END.equals(beforeOrAfter)) {
            long howFarAfter = howFarAfterValue.isEmpty() ? 0 : Long.parseLong(howFarAfterValue);
            return new TriggerTiming(-howFarAfter, true);
        }
        if (BEFORE_KEY_VALUE_AT_END.equals(beforeOrAfter)) {
            return new TriggerTiming(0, true);
        }
        if (BEFORE_KEY_VALUE_BEFORE_END.equals(beforeOrAfter)) {
            long howFarBefore = howFarBeforeValue.isEmpty() ? 0 : Long.parseLong(howFarBeforeValue);
            return new TriggerTiming(howFarBefore, true);
        }
        if (BEFORE_KEY_VALUE_AFTER.equals(beforeOrAfter)) {
            long howFarAfter = howFarAfterValue.isEmpty() ? 0 : Long.parseLong(howFarAfterValue);
            return new TriggerTiming(-howFarAfter, false);
        }
        if (BEFORE_KEY_VALUE_AT.equals(beforeOrAfter)) {
            return new TriggerTiming(0, false);
        }
        // A missing or unknown mode falls through to before with the before offset.
        long howFarBefore = howFarBeforeValue.isEmpty() ? 0 : Long.parseLong(howFarBeforeValue);
        return new TriggerTiming(howFarBefore, false);
    }

    @Override
    public boolean isAvailable() {
        // The trigger is offered only while a user account is current.
        return UserManager.getInstance().getCurrentUserAccount() != null;
    }

    @Override
    public void validate(@Nonnull AbstractDefinition definition, GUID subject) throws ValidationException {
        // Expects a TriggerDefinition; the cast throws ClassCastException for any other definition
        // type.
        checkDefinition((TriggerDefinition)definition, subject);
    }

    @Override
    public SummaryInfo getSummary(@Nonnull AbstractDefinition definition) {
        return buildSummary((TriggerDefinition)definition);
    }

    @Override
    protected Object createInstanceFrom(@Nonnull AbstractDefinition definition, @Nullable GUID subject) {
        return createTrigger((TriggerDefinition)definition, subject);
    }

    @Override
    public AbstractInfo getInformation(@Nullable GUID uuid) {
        return buildInfo(uuid);
    }

    /**
     * Holds the signed offset in minutes (positive before, negative after) and whether the event
     * end is the reference. It is shared by summary, search and trigger creation so that all three
     * interpret the timing the same way.
     */
    record TriggerTiming(long offsetMinutes, boolean relativeToEnd) {
        /**
         * These getter-style accessors return the same values as the record's own offsetMinutes()
         * and relativeToEnd().
         */
        public long getOffsetMinutes() {
            return offsetMinutes;
        }

        public boolean isRelativeToEnd() {
            return relativeToEnd;
        }
    }
}
