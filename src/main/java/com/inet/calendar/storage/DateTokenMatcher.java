/*
 * Turns input for the date search tag into conditions on the "start" and "end" entry fields, using
 * the client's locale and time zone. Input can be a predefined period name, a single date combined
 * with an operator, or a range of two dates joined by '-'. Every range is tested for overlap, so
 * an event that touches any part of it matches. Suggestions are the period names plus example
 * inputs built from today's date.
 */
package com.inet.calendar.storage;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * The {@link ConditionTokenMatcher} for the {@code date} tag.
 */
public class DateTokenMatcher implements ConditionTokenMatcher<CalenderEventId> {

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTag() {
    return "date";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDisplayName() {
    return CalendarServerPlugin.SERVER_MSG.getMsg("date");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSuggestedTag() {
    return true;
  }

  /**
   * Creates a search expression for a date, a date range or one of the predefined periods.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public @Nonnull SearchExpression createSearchExpression(@Nonnull String value,
                                                       @Nonnull SearchCondition.SearchTermOperator operator,
                                                       boolean isQuoted,
                                                       boolean isGeneric) {
    // Trimming first lets padded input match the period names and parse as a date.
    value = value.trim();
    Locale locale = ClientLocale.getThreadLocale();
    ZoneId zoneId = ClientTimezone.getTimeZone().toZoneId();
    // Generic input is parsed as ISO year-month-day; anything else uses the client locale's short
    // date style.
    DateTimeFormatter format = isGeneric ? DateTimeFormatter.ISO_LOCAL_DATE
                                         : DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
                                                            .withLocale(locale);
    // "Today" is taken in the client zone, so period boundaries follow the client's calendar and
    // not the server's.
    LocalDate today = LocalDate.now(zoneId);

    if (value.equalsIgnoreCase(CalendarServerPlugin.SERVER_MSG.getMsg("currentWeek"))) {
      // previousOrSame keeps today when it already is the locale's first day of the week; the end
      // is seven days later and exclusive.
      LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(WeekFields.of(locale).getFirstDayOfWeek()));
      return createDateRangeExpression(weekStart, weekStart.plusDays(7));
    }
    if (value.equalsIgnoreCase(CalendarServerPlugin.SERVER_MSG.getMsg("nextWeek"))) {
      // The next week starts exactly one week after the start of the current week.
      LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(WeekFields.of(locale).getFirstDayOfWeek())).plusWeeks(1);
      return createDateRangeExpression(weekStart, weekStart.plusDays(7));
    }
    if (value.equalsIgnoreCase(CalendarServerPlugin.SERVER_MSG.getMsg("currentMonth"))) {
      LocalDate monthStart = today.withDayOfMonth(1);
      // Using plusMonths(1) as the exclusive end covers months of 28 to 31 days without any day
      // counting.
      return createDateRangeExpression(monthStart, monthStart.plusMonths(1));
    }
    if (value.equalsIgnoreCase(CalendarServerPlugin.SERVER_MSG.getMsg("nextMonth"))) {
      // Adding the month before setting day 1 avoids overflow; from day 31, plusMonths clamps to
      // the last day of the next month, then moves to its first day.
      LocalDate monthStart = today.plusMonths(1).withDayOfMonth(1);
      return createDateRangeExpression(monthStart, monthStart.plusMonths(1));
    }
    if (value.equalsIgnoreCase(CalendarServerPlugin.SERVER_MSG.getMsg("currentYear"))) {
      LocalDate yearStart = today.withDayOfYear(1);
      return createDateRangeExpression(yearStart, yearStart.plusYears(1));
    }
    if (value.equalsIgnoreCase(CalendarServerPlugin.SERVER_MSG.getMsg("nextYear"))) {
      LocalDate yearStart = today.plusYears(1).withDayOfYear(1);
      return createDateRangeExpression(yearStart, yearStart.plusYears(1));
    }

    try {
      // If this fails, the input is tried as a range below.
      LocalDate date = LocalDate.parse(value, format);
      // Comparing operators only bound one side of the day
      return switch (operator) {
        // GE and GT give the same result: any event still running after midnight of that day, so
        // events on that day also match.
        case GE, GT -> new SearchCondition("end", SearchCondition.SearchTermOperator.GT, toEpochMillis(date));
        // LE and LT give the same result: any event starting before the next midnight, so the
        // whole given day is included.
        case LE, LT -> new SearchCondition("start", SearchCondition.SearchTermOperator.LT, toEpochMillis(date.plusDays(1)));
        // Any other operator matches events that overlap the given day.
        default -> createDateRangeExpression(date, date.plusDays(1));
      };
    } catch (DateTimeParseException e) {
      // try a range of two dates separated by '-'; the dates may hold '-' themselves, so each '-'
      // is tried as the separator. index > 0 requires text before the '-', so a leading '-' is
      // never read as a range.
      for (int index = value.indexOf('-'); index > 0; index = value.indexOf('-', index + 1)) {
        // The first split where both halves parse wins. With ISO dates, the '-' signs inside the
        // first date fail and the one between the dates succeeds. The end gets one day added, so
        // the last date is included.
        try {
          return createDateRangeExpression(
            LocalDate.parse(value.substring(0, index), format),
            LocalDate.parse(value.substring(index + 1), format).plusDays(1));
        } catch (DateTimeParseException dateTimeParseException) {
        }
      }
    }

    // Reached only when nothing parsed: empty input becomes a condition on "end" being at least 0,
    // and any other text becomes a "calendar" IN condition with an empty list.
    if (value.isEmpty()) {
      return new SearchCondition("end", SearchCondition.SearchTermOperator.GE, 0);
    } else {
      return new SearchCondition("calendar", SearchCondition.SearchTermOperator.IN, List.of());
    }
  }

  /**
   * @param start the start date of the range
   * @param end the exclusive end date of the range
   * @return the range condition for this date range
   */
  private static @Nonnull SearchExpression createDateRangeExpression(@Nonnull LocalDate start,
                                                                  @Nonnull LocalDate end) {
    // An event overlaps the range when it starts before the exclusive end and ends after the
    // start.
    long startMs = toEpochMillis(start);
    long endMs = toEpochMillis(end);
    AndSearchExpression expression = new AndSearchExpression();
    expression.add(new SearchCondition("start",
                                     SearchCondition.SearchTermOperator.LT, endMs));
    expression.add(new SearchCondition("end",
                                     SearchCondition.SearchTermOperator.GT, startMs));
    return expression;
  }

  private static long toEpochMillis(@Nonnull LocalDate localDate) {
    // Midnight is taken in the client zone; atStartOfDay uses the first valid time of day when
    // midnight falls into a daylight-saving gap.
    return localDate.atStartOfDay(ClientTimezone.getTimeZone().toZoneId()).toInstant().toEpochMilli();
  }

  /**
   * Suggests the predefined periods and example date expressions.
   */
  @Override
  public @Nonnull Iterator<String> createDisplayValuesIterator(String str,
                                                               Predicate<CalenderEventId> test) {
    // The examples use the same short localized format as non-generic parsing; both parameters are
    // ignored.
    DateTimeFormatter format = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
                                                .withLocale(ClientLocale.getThreadLocale());
    LocalDate today = LocalDate.now(ClientTimezone.getTimeZone().toZoneId());
    LocalDate nextMonth = today.plusMonths(1);

    // The range example joins its dates with '-', the separator the range parsing splits on, and
    // the '>' and '<' examples match the comparing-operator cases.
    return List.of(CalendarServerPlugin.SERVER_MSG.getMsg("currentWeek"),
                   CalendarServerPlugin.SERVER_MSG.getMsg("nextWeek"),
                   CalendarServerPlugin.SERVER_MSG.getMsg("currentMonth"),
                   CalendarServerPlugin.SERVER_MSG.getMsg("nextMonth"),
                   CalendarServerPlugin.SERVER_MSG.getMsg("currentYear"),
                   CalendarServerPlugin.SERVER_MSG.getMsg("nextYear"),
                   format.format(today) + "-" + format.format(nextMonth),
                   ">" + format.format(today),
                   "<" + format.format(today)).iterator();
  }
}
