// Stand-in for the host's help desk: the attachments, records in memory and files in persistence.
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.id.GUID;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds attachments and their files.
 */
public class AttachmentService {

    private final Map<AttachmentKey, AttachmentRow> attachments = new ConcurrentHashMap<>();

    private final Map<String, AttachmentFileRow> files = new ConcurrentHashMap<>();

    /** Per owner ("type/id"): the users who attached files to it, the only ones who may read its attachments. */
    private final Map<String, Set<GUID>> participants = new ConcurrentHashMap<>();

    /**
     * @param key the attachment
     * @return its record, or null if unknown
     * @throws SQLException if reading fails
     */
    public AttachmentRow getAttachment( AttachmentKey key ) throws SQLException {
        return attachments.get( key );
    }

    /**
     * @param checksum the checksum of the file
     * @param fileLength the file length in bytes
     * @return the file record, or null if unknown
     * @throws SQLException if reading fails
     */
    public AttachmentFileRow getAttachmentFile( String checksum, long fileLength ) throws SQLException {
        return files.get( checksum + ':' + fileLength );
    }

    /**
     * Stores a file and attaches it under the key; the current user may read the owner's attachments from now on.
     * @param key the attachment
     * @param content the file's bytes
     * @throws IOException if storing fails
     */
    public void addAttachment( AttachmentKey key, byte[] content ) throws IOException {
        String checksum = UUID.nameUUIDFromBytes( content ).toString();
        try( OutputStream out = AppDataLocation.getAttachmentFile( checksum ).getOutputStream() ) {
            out.write( content );
        }
        files.put( checksum + ':' + content.length, new AttachmentFileRow( checksum ) );
        attachments.put( key, new AttachmentRow( checksum, content.length ) );
        participants.computeIfAbsent( key.getType() + "/" + key.getOwnerId(), owner -> ConcurrentHashMap.newKeySet() ).add( UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * @param key an attachment
     * @param user a user
     * @return true if the user attached a file to the attachment's owner
     */
    public boolean mayRead( AttachmentKey key, GUID user ) {
        return participants.getOrDefault( key.getType() + "/" + key.getOwnerId(), Set.of() ).contains( user );
    }
}
