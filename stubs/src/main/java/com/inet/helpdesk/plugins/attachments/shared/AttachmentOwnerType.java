// Stand-in for the host's help desk: what an attachment belongs to.
package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The owners of attachments.
 */
public enum AttachmentOwnerType {
    TicketAttachment;

    /**
     * @param account the user, or null if nobody is logged in
     * @param key the attachment
     * @throws SecurityException if the user may not read the attachment
     */
    public void checkPermission( UserAccount account, AttachmentKey key ) {
        if( account == null ) {
            throw new SecurityException( "No access to attachment " + key.name() );
        }
    }
}
