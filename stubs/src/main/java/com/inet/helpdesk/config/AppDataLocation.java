// Stand-in for the host's help desk: where application data is stored.
package com.inet.helpdesk.config;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

/**
 * Locations of the help desk data.
 */
public class AppDataLocation {

    /**
     * @param filePath the file path of an attachment file row
     * @return the persistence entry holding the file's bytes
     */
    public static PersistenceEntry getAttachmentFile( String filePath ) {
        return Persistence.getInstance().resolve( "attachments" ).resolve( filePath );
    }
}
