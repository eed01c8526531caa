// Stand-in for the host's help desk: what an attachment belongs to.
package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The owners of attachments.
 */
public enum AttachmentOwnerType {
    TicketAttachment;

    /**
     * Only the users who attached files to the owner may read its attachments.
     * @param account the user, or null if nobody is logged in
     * @param key the attachment
     * @throws SecurityException if the user may not read the attachment
     */
    public void checkPermission( UserAccount account, AttachmentKey key ) {
        AttachmentService service = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        if( account == null || service == null || !service.mayRead( key, account.getID() ) ) {
            throw new SecurityException( "No access to attachment " + key.name() );
        }
    }
}
