package com.inet.calendar.client.model;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client-side DTO for a recurrence rule, immutable after construction.
 * Serialized directly as JSON, required getters are annotated with {@link Nonnull}.
 */
@JsonData
public final class ClientEventRecurrence
{

  /**
   * The fields are not final so that the private no-arg constructor compiles without assigning
   * them. Immutability rests on the class having no setters.
   */
  @Nonnull
  private String frequency;

  /**
   * Not validated, so 0 or a negative interval is stored as given.
   */
  private long interval;

  @Nullable
  private List<String> byDay;

  @Nullable
  private List<Integer> byMonthDay;

  /**
   * Boxed so that null can mean "not set". Nothing here stops count and until from both being set.
   */
  @Nullable
  private Long count;

  @Nullable
  private Long until;

  /**
   * Constructor for framework deserialization only.
   */
  private ClientEventRecurrence()
  {
  }

  public ClientEventRecurrence( @Nonnull String frequency, long interval, @Nullable List<String> byDay, @Nullable List<Integer> byMonthDay,
                                @Nullable Long count, @Nullable Long until )
  {
    this.frequency = frequency;
    this.interval = interval;
    // These are unmodifiable views. The getters cannot change the lists, but the caller's original
    // list still can.
    this.byDay = byDay != null ? Collections.unmodifiableList( byDay ) : null;
    this.byMonthDay = byMonthDay != null ? Collections.unmodifiableList( byMonthDay ) : null;
    this.count = count;
    this.until = until;
  }

  /**
   * @return the frequency
   */
  @Nonnull
  public String getFrequency()
  {
    return frequency;
  }

  /**
   * @return the repeat interval
   */
  public long getInterval()
  {
    return interval;
  }

  /**
   * @return the weekdays or null
   */
  @Nullable
  public List<String> getByDay()
  {
    return byDay;
  }

  /**
   * @return the days of the month or null
   */
  @Nullable
  public List<Integer> getByMonthDay()
  {
    return byMonthDay;
  }

  /**
   * @return number of occurrences or null
   */
  @Nullable
  public Long getCount()
  {
    return count;
  }

  /**
   * @return the end or null
   */
  @Nullable
  public Long getUntil()
  {
    return until;
  }

  /**
   * Returns true if the given object is also a <code>ClientEventRecurrence</code> and the corresponding fields have the same value.
   *
   * @param o the reference object with which to compare.
   * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
   */
  @Override
  public boolean equals( @Nullable Object o )
  {
    if( this == o )
    {
      return true;
    }
    // A null o fails the instanceof test and returns false.
    if( o instanceof ClientEventRecurrence other )
    {
      // frequency is dereferenced directly, so this side needs a non-null frequency. The other
      // fields are compared null-safely.
      return interval == other.interval &&
             frequency.equals( other.frequency ) &&
             Objects.equals( byDay, other.byDay ) &&
             Objects.equals( byMonthDay, other.byMonthDay ) &&
             Objects.equals( count, other.count ) &&
             Objects.equals( until, other.until );
    }
    return false;
  }

  /**
   * Returns a hash code for this <code>ClientEventRecurrence</code>.
   *
   * @return a hash code value for this object.
   */
  @Override
  public int hashCode()
  {
    // Uses the same six fields as equals, so equal objects always get equal hashes.
    return Objects.hash( frequency, interval, byDay, byMonthDay, count, until );
  }

}
