// Stand-in for the host's help desk: identifies an attachment.
package com.inet.helpdesk.plugins.attachments.shared.model;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

/**
 * An attachment: the kind and id of its owner and its file name.
 * @param type the kind of owner
 * @param ownerId the owner, e.g. the ticket id
 * @param name the file name
 */
public record AttachmentKey( AttachmentOwnerType type, Integer ownerId, String name ) {

    /**
     * @return the kind of owner
     */
    public AttachmentOwnerType getType() {
        return type;
    }

    /**
     * @return the owner, e.g. the ticket id
     */
    public Integer getOwnerId() {
        return ownerId;
    }
}
