// Stand-in for the host's com.inet.lib.json.Bon: the binary storage form, here the UTF-8 bytes of the Json mapping.
package com.inet.lib.json;

import java.io.IOException;
import java.util.Map;

/**
 * Converts objects to and from bytes, with the same field based mapping as {@link Json}.
 */
public class Bon {

    /** The type map to pass when no class names are mapped. */
    public static final Map<String, Class<?>> NULL_MAP = Map.of();

    /**
     * @param value any object
     * @return its binary form
     * @throws JsonException if it cannot be written
     */
    public byte[] toBinary( Object value ) {
        try {
            return Json.MAPPER.writeValueAsBytes( value );
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * @param data the binary form
     * @param type the class to create
     * @param typeMap class names mapped by the host (not used by the stand-in)
     * @param context a context object of the host (not used by the stand-in)
     * @param <T> the result type
     * @return the object read
     * @throws JsonException if the data is not of that type
     */
    public <T> T fromBinary( byte[] data, Class<T> type, Map<String, Class<?>> typeMap, Object context ) {
        try {
            return Json.MAPPER.readValue( data, type );
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }
}
