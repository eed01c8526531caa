// Stand-in for the host's com.inet.classloader.LoaderUtils.
package com.inet.classloader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Class loading and XML helpers.
 */
public final class LoaderUtils {

    private LoaderUtils() {
    }

    /**
     * @return a DOM parser factory with DOCTYPE declarations and external entities disabled
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
        factory.setExpandEntityReferences( false );
        return factory;
    }
}
