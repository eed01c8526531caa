/*
 * Serves an event's icon to the browser. It checks the calendarid, eventid and icon query
 * parameters, then looks up the calendar's metadata and its provider, asks the provider for the
 * icon's URL, and hands that URL to the shared static-content server. A missing parameter, a null
 * calendar, a null provider, a provider error or a null URL each end in a ClientMessageException
 * carrying a localized message. The method returns null because the icon is written straight to
 * the response.
 */
package com.inet.calendar.client.handler;

import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

@SuppressWarnings("unused")
public class EventIconMethod extends ServiceMethod<Void, Void> {

    /**
     * Resolves the icon URL for an event and serves it as static content.
     *
     * @param request  the HTTP request, query parameters: {@code calendarid}, {@code eventid}, {@code icon}
     * @param response the HTTP response where the icon is written
     * @param voided   no body
     * @return null (response is written directly)
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void voided ) throws IOException {
        String calendarIdValue = request.getParameter( "calendarid" );
        if( calendarIdValue == null || calendarIdValue.isEmpty() ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.nocalendar" ) );
        }
        String eventIdValue = request.getParameter( "eventid" );
        if( eventIdValue == null || eventIdValue.isEmpty() ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noevent" ) );
        }
        String iconValue = request.getParameter( "icon" );
        if( iconValue == null || iconValue.isEmpty() ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noicon" ) );
        }

        // Both ids are parsed only after all three parameters are known to be present and
        // non-empty.
        GUID calendarId = GUID.valueOf( calendarIdValue );
        GUID eventId = GUID.valueOf( eventIdValue );

        CalendarMeta meta = CalendarManager.getInstance().getCalendar( calendarId );
        // Any null result here is reported with the no-permission message, whatever its cause.
        if( meta == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.error.nopermission" ) );
        }

        CalendarProvider provider = ProviderRegistry.getInstance().getProvider( meta.getProviderType() );
        // A calendar without a registered provider gets the same no-icon message as a missing
        // icon, so the client sees one error for both.
        if( provider == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noicon" ) );
        }

        URL iconUrl;
        try {
            // The icon parameter is passed through unchanged, and the provider decides what it
            // names.
            iconUrl = provider.getEventIcon( calendarId, eventId, iconValue );
        } catch( CalendarException e ) {
            // The exception is logged here, and the client receives only the generic no-icon
            // message, not the exception text.
            CalendarServerPlugin.LOG.error( e );
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noicon" ) );
        }

        if( iconUrl == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noicon" ) );
        }

        AngularContentService.serveStaticContent( request, response, iconUrl, null, true );
        return null;
    }

    /**
     * @return the ngweb method name code to invoke this method from the client
     */
    @Override
    public String getMethodName() {
        return "geteventicon";
    }

    /**
     * @return the type of the method
     */
    @Override
    public short getMethodType() {
        // Type 2 is the same value AttachmentDownloadMethod uses, which also writes its response
        // directly.
        return 2;
    }
}
