// Stand-in for the host's com.inet.file.FileCombiner (only its CombinedFile is used).
package com.inet.file;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.inet.classloader.I18nMessages;

/**
 * Combines resources into one served file.
 */
public class FileCombiner {

    /**
     * The parts of one combined file.
     */
    public static class CombinedFile {

        private final String contentType;

        private final List<URL> resources = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file
         */
        public CombinedFile( String contentType ) {
            this.contentType = contentType;
        }

        /**
         * Adds a resource; one that does not exist is skipped.
         * @param anchor the class that loads the resource
         * @param path the resource path
         */
        public void add( Class<?> anchor, String path ) {
            URL url = anchor.getResource( path );
            if( url != null ) {
                resources.add( url );
            }
        }

        /**
         * @param msg messages the client script needs
         */
        public void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }

        /**
         * @return the content type
         */
        public String getContentType() {
            return contentType;
        }

        /**
         * @return the existing resources, in the order added
         */
        public List<URL> getResources() {
            return resources;
        }

        /**
         * @return the added messages
         */
        public List<I18nMessages> getMessages() {
            return messages;
        }
    }
}
