package com.inet.calendar.client.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Client-side DTO for a reminder alert trigger, immutable after construction.
 * Serialized directly as JSON, required getters are annotated with {@link Nonnull}.
 */
@JsonData
public final class ClientReminder
{

  /**
   * The fields are not final so that the private no-arg constructor can leave them unset.
   */
  @Nonnull
  private String type;

  /**
   * Not validated, so a negative value is stored as is.
   */
  private long before;

  /**
   * Constructor for framework deserialization only.
   */
  private ClientReminder()
  {
  }

  public ClientReminder( @Nonnull String type, long before )
  {
    this.type = type;
    this.before = before;
  }

  /**
   * @return the trigger type
   */
  @Nonnull
  public String getType()
  {
    return type;
  }

  /**
   * @return the time before the event
   */
  public long getBefore()
  {
    return before;
  }
}
