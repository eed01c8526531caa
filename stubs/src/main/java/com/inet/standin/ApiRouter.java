// Stand-in for the host's web API: serves the registered ApiEndpoint classes under /api by their annotations.
package com.inet.standin;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The registered ApiEndpoint classes below /api: GET and POST on /&lt;path&gt;, GET, PATCH and DELETE on
 * /&lt;path&gt;/{id}, the actions at /&lt;path&gt;/{id}/&lt;action&gt;, and below a resource the endpoints whose statics
 * take it as their first parameter. An ApiException answers its status with {code, message}.
 */
final class ApiRouter extends HttpServlet {

    private static final Json JSON = new Json();

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String[] path = ( request.getPathInfo() == null ? "" : request.getPathInfo() ).split( "/" );
        try {
            Object parent = null;
            for( int i = 1; i < path.length; i += 2 ) {
                Method action = parent != null && i + 1 == path.length ? action( parent.getClass(), path[i], request.getMethod() ) : null;
                if( action != null ) {
                    answer( response, 200, action.invoke( parent ) );
                    return;
                }
                Class<?> type = endpoint( path[i], parent );
                if( type == null ) {
                    break;
                }
                if( i + 1 == path.length ) {
                    collection( request, response, type, parent );
                    return;
                }
                Object resource = resolve( type, parent, path[i + 1] );
                if( i + 2 == path.length ) {
                    resource( request, response, resource );
                    return;
                }
                parent = resource;
            }
            response.sendError( 404 );
        } catch( Exception e ) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if( !( cause instanceof ApiException error ) ) {
                throw new ServletException( cause );
            }
            response.resetBuffer();
            response.setStatus( error.getStatus() );
            HostServer.writeJson( response, Map.of( "code", error.getCode(), "message", String.valueOf( error.getMessage() ) ) );
        }
    }

    /** GET lists the resources, POST creates one from the body. */
    private static void collection( HttpServletRequest request, HttpServletResponse response, Class<?> type, Object parent ) throws Exception {
        switch( request.getMethod() ) {
            case "GET" -> {
                List<Object> list = new ArrayList<>();
                for( Object resource : (List<?>)call( type, Get.class, parent ) ) {
                    list.add( properties( resource ) );
                }
                answer( response, 200, list );
            }
            case "POST" -> {
                Object resource = call( type, Create.class, parent );
                save( request, resource );
                answer( response, 201, properties( resource ) );
            }
            default -> response.sendError( 405 );
        }
    }

    /** GET reads, PATCH changes and DELETE deletes one resource. */
    private static void resource( HttpServletRequest request, HttpServletResponse response, Object resource ) throws Exception {
        switch( request.getMethod() ) {
            case "GET" -> answer( response, 200, properties( resource ) );
            case "PATCH" -> {
                save( request, resource );
                answer( response, 200, properties( resource ) );
            }
            case "DELETE" -> answer( response, 200, method( resource.getClass(), Delete.class, false ).invoke( resource ) );
            default -> response.sendError( 405 );
        }
    }

    /** The endpoint with this path below the parent's class, or at the top for no parent. */
    private static Class<?> endpoint( String name, Object parent ) {
        for( ApiEndpointRegistration registration : ServerPluginManager.getInstance().get( ApiEndpointRegistration.class ) ) {
            Class<?> type = registration.getEndpointClass();
            Class<?>[] parameters = method( type, Resolve.class, true ).getParameterTypes();
            Class<?> parentType = parameters[0].isAnnotationPresent( ApiEndpoint.class ) ? parameters[0] : null;
            if( type.getAnnotation( ApiEndpoint.class ).path().equals( "/" + name ) && parentType == ( parent == null ? null : parent.getClass() ) ) {
                return type;
            }
        }
        return null;
    }

    private static Object resolve( Class<?> type, Object parent, String id ) throws Exception {
        GUID guid;
        try {
            guid = GUID.valueOf( id );
        } catch( IllegalArgumentException e ) {
            guid = null;
        }
        Object resource = guid == null ? null : call( type, Resolve.class, parent, guid );
        if( resource == null ) {
            throw ApiException.notFound( "resource_not_found", "There is no " + type.getAnnotation( ApiEndpoint.class ).path().substring( 1 ) + " with the id " + id + "." );
        }
        return resource;
    }

    private static Method action( Class<?> type, String name, String httpMethod ) {
        for( Method method : type.getMethods() ) {
            Action action = method.getAnnotation( Action.class );
            if( action != null && action.path().equals( name ) && action.method().name().equals( httpMethod ) ) {
                return method;
            }
        }
        return null;
    }

    /** The first public method with the annotation, static or not. */
    private static Method method( Class<?> type, Class<? extends Annotation> annotation, boolean isStatic ) {
        for( Method method : type.getMethods() ) {
            if( method.isAnnotationPresent( annotation ) && Modifier.isStatic( method.getModifiers() ) == isStatic ) {
                return method;
            }
        }
        throw new IllegalStateException( type + " has no method @" + annotation.getSimpleName() );
    }

    /** Calls the static method with the annotation, with the parent resource first where there is one. */
    private static Object call( Class<?> type, Class<? extends Annotation> annotation, Object parent, Object... args ) throws Exception {
        return method( type, annotation, true ).invoke( null, Stream.concat( Stream.ofNullable( parent ), Stream.of( args ) ).toArray() );
    }

    /** Sets the @Set fields and setters named in the JSON body, then calls @Commit. */
    private static void save( HttpServletRequest request, Object resource ) throws Exception {
        JsonNode values;
        try {
            String body = HostServer.body( request );
            values = JSON.fromJson( body.isBlank() ? "{}" : body, JsonNode.class );
        } catch( JsonException e ) {
            throw ApiException.badRequest( "body_invalid", "The body is no valid JSON.", "body", null );
        }
        for( Field field : resource.getClass().getDeclaredFields() ) {
            if( field.isAnnotationPresent( Set.class ) && values.has( field.getName() ) ) {
                field.setAccessible( true );
                field.set( resource, value( values, field.getName(), field.getGenericType() ) );
            }
        }
        for( Method method : resource.getClass().getMethods() ) {
            if( method.isAnnotationPresent( Set.class ) && values.has( property( method ) ) ) {
                method.invoke( resource, value( values, property( method ), method.getGenericParameterTypes()[0] ) );
            }
        }
        method( resource.getClass(), Commit.class, false ).invoke( resource );
    }

    /** The JSON value of the property as the given type. */
    private static Object value( JsonNode values, String name, Type type ) {
        try {
            return JSON.fromJson( values.get( name ).toString(), type );
        } catch( JsonException e ) {
            throw ApiException.badRequest( "value_invalid", "The value of " + name + " is not valid.", "body", name );
        }
    }

    /** The @Get fields and getters by name. */
    private static Map<String, Object> properties( Object resource ) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        for( Field field : resource.getClass().getDeclaredFields() ) {
            if( field.isAnnotationPresent( Get.class ) ) {
                field.setAccessible( true );
                values.put( field.getName(), field.get( resource ) );
            }
        }
        for( Method method : resource.getClass().getMethods() ) {
            if( method.isAnnotationPresent( Get.class ) && !Modifier.isStatic( method.getModifiers() ) ) {
                values.put( property( method ), method.invoke( resource ) );
            }
        }
        return values;
    }

    /** getDisplayName, isShared, setName: displayName, shared, name. */
    private static String property( Method method ) {
        String name = method.getName().replaceFirst( "^(get|is|set)", "" );
        return Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 );
    }

    /** Writes the value as JSON, or 204 for none. */
    private static void answer( HttpServletResponse response, int status, Object value ) throws IOException {
        response.setStatus( value == null ? 204 : status );
        if( value != null ) {
            HostServer.writeJson( response, value );
        }
    }
}
