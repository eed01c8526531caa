// Stand-in for the host's help desk: the stored record of an attachment file.
package com.inet.helpdesk.plugins.attachments.server.model;

/**
 * A stored file, shared by attachments with the same content.
 */
public class AttachmentFileRow {

    private final String filePath;

    /**
     * @param filePath the path for AppDataLocation.getAttachmentFile
     */
    public AttachmentFileRow( String filePath ) {
        this.filePath = filePath;
    }

    /**
     * @return the path for AppDataLocation.getAttachmentFile
     */
    public String getFilePath() {
        return filePath;
    }
}
