// Stand-in for the host's task planner: calls the registered series and trigger factories as the host would.
package com.inet.standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The routes /standin/taskplanner/&lt;op&gt;/&lt;extension&gt;[/&lt;taskId&gt;], with the definition's properties as a JSON
 * object in the body: fields, validate, summary, keys (series), run (series), next (trigger), activate (trigger).
 * /standin/taskplanner/task: POST adds a task of the user; PUT .../&lt;taskId&gt; changes it, DELETE removes it,
 * GET gives the placeholder maps its activated trigger handed to the action.
 */
final class StandinTaskPlanner {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The active trigger of a task and the placeholders its action received. */
    private record Active( Trigger trigger, List<Map<String, String>> received ) {
    }

    private static final Map<GUID, Active> ACTIVE = new ConcurrentHashMap<>();

    private StandinTaskPlanner() {
    }

    /** Registers the route; URL reads (e.g. the plug-in's own .ics download) sign in with the URL's user info. */
    static void register() {
        HostServer.ROUTES.put( "taskplanner", StandinTaskPlanner::handle );
        Authenticator.setDefault( new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String[] login = String.valueOf( getRequestingURL().getUserInfo() ).split( ":", 2 );
                return login.length == 2 ? new PasswordAuthentication( login[0], login[1].toCharArray() ) : null;
            }
        } );
    }

    private static void handle( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String[] path = request.getPathInfo().split( "/" );
        String op = path.length > 2 ? path[2] : "";
        if( op.equals( "task" ) ) {
            task( request, response, path.length > 3 ? GUID.valueOf( path[3] ) : GUID.generateNew() );
            return;
        }
        GUID taskId = path.length > 4 ? GUID.valueOf( path[4] ) : GUID.generateNew();
        String name = path.length > 3 ? path[3] : "";
        String body = HostServer.body( request );
        Map<String, String> properties = body.isBlank() ? Map.of() : MAPPER.readValue( body, new TypeReference<Map<String, String>>() {} );
        try {
            for( SeriesFactory<?> factory : ServerPluginManager.getInstance().get( SeriesFactory.class ) ) {
                if( factory.getExtensionName().equals( name ) ) {
                    series( response, op, factory, new SeriesDefinition( properties ), taskId );
                    return;
                }
            }
            for( TriggerFactory<?> factory : ServerPluginManager.getInstance().get( TriggerFactory.class ) ) {
                if( factory.getExtensionName().equals( name ) ) {
                    trigger( response, op, factory, new TriggerDefinition( properties ), taskId );
                    return;
                }
            }
            response.sendError( 404 );
        } catch( ValidationException e ) {
            HostServer.writeError( response, 400, e.getMessage() );
        }
    }

    /** The validation of a series or trigger definition. */
    private interface Validation {
        void validate() throws ValidationException;
    }

    /** Answers the operations that series and trigger factories share. @return false for another operation */
    private static boolean shared( HttpServletResponse response, String op, Supplier<Object> fields, Validation validation, Supplier<Object> summary ) throws IOException, ValidationException {
        switch( op ) {
            case "fields" -> HostServer.writeJson( response, fields.get() );
            case "validate" -> {
                validation.validate();
                HostServer.writeJson( response, Map.of( "valid", true ) );
            }
            case "summary" -> HostServer.writeJson( response, summary.get() );
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void series( HttpServletResponse response, String op, SeriesFactory<?> factory, SeriesDefinition definition, GUID taskId ) throws IOException, ValidationException {
        if( shared( response, op, () -> factory.getInformation( null ), () -> factory.validate( definition, taskId ), () -> factory.getSummary( definition ) ) ) {
            return;
        }
        switch( op ) {
            case "keys" -> HostServer.writeJson( response, new TreeSet<>( factory.getKeys( definition ) ) );
            case "run" -> {
                Series series = (Series)create( SeriesFactory.class, SeriesDefinition.class, factory, definition, taskId );
                List<Map<String, String>> items = new ArrayList<>();
                series.forEach( items::add );
                try {
                    series.cleanUp( false );
                } catch( Exception e ) {
                    throw new IllegalStateException( e.getMessage(), e );
                }
                HostServer.writeJson( response, items );
            }
            default -> response.sendError( 404 );
        }
    }

    private static void trigger( HttpServletResponse response, String op, TriggerFactory<?> factory, TriggerDefinition definition, GUID taskId ) throws IOException, ValidationException {
        if( shared( response, op, () -> factory.getInformation( null ), () -> factory.validate( definition, taskId ), () -> factory.getSummary( definition ) ) ) {
            return;
        }
        switch( op ) {
            case "next" -> HostServer.writeJson( response, factory.getNextExecutionTimes( definition ).stream().map( ZonedDateTime::toString ).toList() );
            case "activate" -> {
                Active active = new Active( (Trigger)create( TriggerFactory.class, AbstractDefinition.class, factory, definition, taskId ), new CopyOnWriteArrayList<>() );
                active.trigger().activate( taskId, active.received()::add );
                deactivate( ACTIVE.put( taskId, active ) );
                HostServer.writeJson( response, Map.of( "activated", true ) );
            }
            default -> response.sendError( 404 );
        }
    }

    private static void task( HttpServletRequest request, HttpServletResponse response, GUID taskId ) throws IOException {
        switch( request.getMethod() ) {
            case "POST" -> TaskPlanner.getInstance().addTask( taskId, HostServer.user( request ) );
            case "PUT" -> TaskPlanner.getInstance().modifyTask( taskId );
            case "DELETE" -> {
                deactivate( ACTIVE.remove( taskId ) );
                TaskPlanner.getInstance().removeTask( taskId );
            }
            default -> {
                Active active = ACTIVE.get( taskId );
                HostServer.writeJson( response, active == null ? List.of() : active.received() );
                return;
            }
        }
        HostServer.writeJson( response, Map.of( "taskId", taskId ) );
    }

    private static void deactivate( Active active ) {
        if( active != null ) {
            active.trigger().deactivate();
        }
    }

    /** The factory's protected createInstanceFrom, which the host's task planner calls. */
    private static Object create( Class<?> factoryType, Class<?> definitionType, Object factory, AbstractDefinition definition, GUID taskId ) {
        try {
            Method method = factoryType.getDeclaredMethod( "createInstanceFrom", definitionType, GUID.class );
            method.setAccessible( true );
            return method.invoke( factory, definition, taskId );
        } catch( InvocationTargetException e ) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException( e.getCause() );
        } catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }
}
