package com.inet.calendar;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import javax.annotation.Nonnull;

/**
 * Removes calendar data if a user is removed.
 */
public class UserDeletionListener extends UserEventAdapter {

  /**
   * Lets the calendar manager clean up the data of the deleted user.
   */
  @Override
  public void userAccountDeleted(@Nonnull UserAccount account) {
    // Only the account ID is passed on. The manager decides which calendar data to remove.
    CalendarManager.getInstance().handleUserDeleted(account.getID());
  }

}
