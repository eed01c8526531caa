// Stand-in for the host's task planner: a file or URL input field.
package com.inet.taskplanner.server.api.field;

import java.util.List;

/**
 * A field for a file location.
 */
public class FileField extends Field {

    private List<String> protocols;

    private List<String> filter;

    /**
     * @param key the property key
     * @param label the label
     */
    public FileField( String key, String label ) {
        super( key, label );
    }

    /**
     * @return the URL protocols this server reads files from
     */
    public static List<String> getAllAvailableProtocols() {
        return List.of( "file", "http", "https", "ftp" );
    }

    /**
     * @param protocols the protocols the field accepts
     */
    public void setProtocols( List<String> protocols ) {
        this.protocols = protocols;
    }

    /**
     * @param filter file name patterns such as "*.ics"
     */
    public void setFilter( List<String> filter ) {
        this.filter = filter;
    }
}
