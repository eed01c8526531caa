// Stand-in for the host's help desk: an extra section on the ticket page.
package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

/**
 * A section of the ticket page.
 */
public interface TicketPageExtension {

    /**
     * @return the unique name
     */
    String getExtensionName();

    /**
     * @return the name shown to the user
     */
    String getDisplayName();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the HTML template of the section
     */
    URL getTemplateURL();

    /**
     * @return true if shown until the user hides it
     */
    boolean isDefaultVisible();

    /**
     * @param ticketID the ticket
     * @return true if shown for this ticket
     */
    boolean isVisibleForTicket( int ticketID );

    /**
     * @param userAccount the user
     * @return true if the user may use the section
     */
    boolean isAvailable( UserAccount userAccount );
}
