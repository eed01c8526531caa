// Stand-in for the host's help desk: the stored record of an attachment.
package com.inet.helpdesk.plugins.attachments.server.model;

/**
 * An attachment record, pointing at its file by checksum and length.
 */
public class AttachmentRow {

    private final String checksum;

    private final long fileLength;

    /**
     * @param checksum the checksum of the file
     * @param fileLength the file length in bytes
     */
    public AttachmentRow( String checksum, long fileLength ) {
        this.checksum = checksum;
        this.fileLength = fileLength;
    }

    /**
     * @return the checksum of the file
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @return the file length in bytes
     */
    public long getFileLength() {
        return fileLength;
    }
}
