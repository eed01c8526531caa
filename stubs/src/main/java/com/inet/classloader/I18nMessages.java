// Stand-in for the host's com.inet.classloader.I18nMessages: a .properties bundle with MessageFormat arguments.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.http.servlet.ClientLocale;

/**
 * The messages of one resource bundle. A missing bundle or key gives the key back.
 */
public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the base name of the bundle, e.g. "com.example.i18n.Messages"
     * @param anchor a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> anchor ) {
        this.bundleName = bundleName;
        this.loader = anchor.getClassLoader();
    }

    /**
     * @param key the message key
     * @param args the MessageFormat arguments
     * @return the message in the locale of the current client, or the key if there is none
     */
    public String getMsg( String key, Object... args ) {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    /**
     * @param locale the locale
     * @return the bundle, for the server to hand all messages to the web client
     * @throws MissingResourceException if there is no bundle
     */
    public ResourceBundle getBundle( Locale locale ) {
        return ResourceBundle.getBundle( bundleName, locale, loader );
    }

    /**
     * @param locale the locale
     * @param key the message key
     * @param args the MessageFormat arguments; without arguments the text is returned as stored
     * @return the message, or the key if there is none
     */
    public String getMsg( Locale locale, String key, Object... args ) {
        try {
            String text = ResourceBundle.getBundle( bundleName, locale, loader ).getString( key );
            return args == null || args.length == 0 ? text : new MessageFormat( text, locale ).format( args );
        } catch( MissingResourceException | IllegalArgumentException e ) {
            return key;
        }
    }
}
