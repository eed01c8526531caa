// Stand-in for the host's help desk: turns attachment URLs into keys.
package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Attachment paths end with {@code <owner type>/<owner id>/<file name>}, e.g. {@code attachments/TicketAttachment/42/invite.ics}.
 */
public class AttachmentFilePathBuilder {

    /**
     * @param path a decoded attachment path
     * @return the key
     * @throws IllegalArgumentException if the path has no owner type, owner id and name
     */
    public static AttachmentKey convertRestfulPathToKey( String path ) {
        String[] parts = path.split( "/" );
        if( parts.length < 3 ) {
            throw new IllegalArgumentException( "Not an attachment path: " + path );
        }
        int n = parts.length;
        return new AttachmentKey( AttachmentOwnerType.valueOf( parts[n - 3] ), Integer.valueOf( parts[n - 2] ), parts[n - 1] );
    }
}
