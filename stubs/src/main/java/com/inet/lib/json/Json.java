// Stand-in for the host's com.inet.lib.json.Json: field based JSON on Jackson databind.
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Type;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.inet.id.GUID;

/**
 * Converts objects to and from JSON by their fields (any visibility, inherited ones included), using the runtime
 * class. Objects are created with their no-arg constructor, so fields absent from the data keep their initial value.
 * Unknown keys are ignored; GUIDs are written as their string; integral numbers in untyped data are read as Long.
 * Thread-safe.
 */
public class Json {

    /** The mapper shared by Json and Bon. */
    static final ObjectMapper MAPPER = JsonMapper.builder()
                    .visibility( PropertyAccessor.ALL, Visibility.NONE )
                    .visibility( PropertyAccessor.FIELD, Visibility.ANY )
                    .disable( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES )
                    .enable( DeserializationFeature.USE_LONG_FOR_INTS )
                    .disable( SerializationFeature.FAIL_ON_EMPTY_BEANS )
                    .addModule( new SimpleModule().addSerializer( GUID.class, ToStringSerializer.instance )
                                    .addDeserializer( GUID.class, new FromStringDeserializer<GUID>( GUID.class ) {
                                        @Override
                                        protected GUID _deserialize( String value, DeserializationContext ctxt ) {
                                            return GUID.valueOf( value );
                                        }
                                    } ).addKeyDeserializer( GUID.class, new KeyDeserializer() {
                                        @Override
                                        public Object deserializeKey( String key, DeserializationContext ctxt ) {
                                            return GUID.valueOf( key );
                                        }
                                    } ) )
                    .build();

    /**
     * @param value any object
     * @return its JSON text
     * @throws JsonException if it cannot be written
     */
    public String toJson( Object value ) {
        try {
            return MAPPER.writeValueAsString( value );
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * @param json JSON text
     * @param type the class to create
     * @param <T> the result type
     * @return the object read
     * @throws JsonException if the text is no valid JSON for the type
     */
    public <T> T fromJson( String json, Class<T> type ) {
        return fromJson( json, (Type)type );
    }

    /**
     * @param json JSON text
     * @param type the type to create, also a generic one
     * @param <T> the result type
     * @return the object read
     * @throws JsonException if the text is no valid JSON for the type
     */
    public <T> T fromJson( String json, Type type ) {
        try {
            return MAPPER.readValue( json, MAPPER.constructType( type ) );
        } catch( IOException e ) {
            throw new JsonException( e );
        }
    }
}
