package com.inet.calendar.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Recurrence information of an event.
 */
@JsonData
public final class EventRecurrence {

  /** Creates an empty recurrence, used for deserialization. */
  private EventRecurrence() {
  }

  /**
   * These defaults apply to instances made by the private constructor. The getters still map null
   * to empty in case deserialization writes null.
   */
  @Nonnull
  private String rrule = "";

  @Nonnull
  private List<Long> exdate = List.of();

  @Nonnull
  private List<Long> rdate = List.of();

  @Nullable
  private Long until;

  @Nullable
  private List<Long> overridden;

  /**
   * Creates a new recurrence without overridden occurrences.
   */
  public EventRecurrence(@Nonnull String rrule,
                         @Nonnull List<Long> exdate,
                         @Nonnull List<Long> rdate,
                         @Nullable Long until) {
    this(rrule, exdate, rdate, until, List.of());
  }

  /**
   * Creates a new recurrence.
   *
   * @param overridden overridden occurrences. Empty means there are no overridden occurrences.
   */
  public EventRecurrence(@Nonnull String rrule,
                         @Nonnull List<Long> exdate,
                         @Nonnull List<Long> rdate,
                         @Nullable Long until,
                         @Nonnull List<Long> overridden) {
    // Needs a rule or at least one extra date. This is checked only when assertions are enabled;
    // otherwise an empty recurrence is built.
    assert !rrule.isEmpty() || !rdate.isEmpty();
    this.rrule = Objects.requireNonNull(rrule);
    // Defensive unmodifiable copies. A null list throws NullPointerException at once.
    this.exdate = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(exdate)));
    this.rdate = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(rdate)));
    this.until = until;
    // An empty list is stored as null and getOverridden turns it back into an empty list. A null
    // argument throws here.
    this.overridden = overridden.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(overridden));
  }

  /**
   * RRULE string, may be empty when {@link #getRdate()} carries the occurrences.
   */
  public @Nonnull String getRrule() {
    return rrule == null ? "" : rrule;
  }

  /**
   * Excluded occurrence times.
   */
  public @Nonnull List<Long> getExdate() {
    return exdate == null ? List.of() : exdate;
  }

  /**
   * Additional occurrence times.
   */
  public @Nonnull List<Long> getRdate() {
    return rdate == null ? List.of() : rdate;
  }

  /**
   * Last occurrence, or {@code null} if unbounded.
   */
  public @Nullable Long getUntil() {
    return until;
  }

  /**
   * Overridden occurrence times.
   */
  public @Nonnull List<Long> getOverridden() {
    return overridden == null ? List.of() : overridden;
  }

  /**
   * Returns a copy with the same recurrence rule but changed overridden occurrences.
   */
  public @Nonnull EventRecurrence withOverridden(@Nonnull List<Long> overridden) {
    // Passes the field directly because until may be null.
    return new EventRecurrence(getRrule(), getExdate(), getRdate(), until, overridden);
  }

  /**
   * @return true if the given occurrence start time is excluded or overridden
   */
  public boolean isExcluded(long occurrenceStart) {
    // Exact match on the start time: exdate [1000] excludes occurrence 1000 but not 1001.
    return getExdate().contains(occurrenceStart) || getOverridden().contains(occurrenceStart);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof EventRecurrence that)) {
      return false;
    }
    // Compares through the getters, so a null field equals an empty list. List order counts.
    return getRrule().equals(that.getRrule()) && getExdate().equals(that.getExdate()) &&
            getRdate().equals(that.getRdate()) && Objects.equals(until, that.until) &&
            getOverridden().equals(that.getOverridden());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getRrule(), getExdate(), getRdate(), until, getOverridden());
  }
}
