package com.inet.calendar.client.handler;

import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.provider.outlook.OutlookProvider;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Serves an attachment of an Outlook calendar event as a download. Other provider types are
 * rejected before any header or body is written.
 */
@SuppressWarnings("unused")
public class AttachmentDownloadMethod extends ServiceMethod<Void, Void> {

    /**
     * Downloads an attachment from an Outlook calendar event and serves it as a file to the browser.
     *
     * @param request  the HTTP request, query parameters: {@code calendarid}, {@code eventid}, {@code attachmentid}, {@code name}
     * @param response the HTTP response where the attachment is written
     * @param voided   no body
     * @return null (response is written directly)
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void voided ) throws IOException {
        // All three ids are required. The file name is optional and only changes the
        // Content-Disposition header.
        String calendarIdValue = request.getParameter( "calendarid" );
        if( calendarIdValue == null || calendarIdValue.isEmpty() ) {
            throw new ClientMessageException( "Missing calendarid" );
        }
        String eventIdValue = request.getParameter( "eventid" );
        if( eventIdValue == null || eventIdValue.isEmpty() ) {
            throw new ClientMessageException( "Missing eventid" );
        }
        String attachmentIdValue = request.getParameter( "attachmentid" );
        if( attachmentIdValue == null || attachmentIdValue.isEmpty() ) {
            throw new ClientMessageException( "Missing attachmentid" );
        }
        String fileName = request.getParameter( "name" );

        GUID calendarId = GUID.valueOf( calendarIdValue );
        CalendarMeta meta = CalendarManager.getInstance().getCalendar( calendarId );
        // A missing calendar is reported to the client as a permission error.
        if( meta == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.error.nopermission" ) );
        }

        CalendarProvider provider = ProviderRegistry.getInstance().getProvider( meta.getProviderType() );
        // The instanceof test also rejects a null provider, so no separate null check is needed.
        if( !( provider instanceof OutlookProvider ) ) {
            throw new ClientMessageException( "Attachment download is only supported for Outlook calendars" );
        }
        OutlookProvider outlookProvider = (OutlookProvider)provider;

        try( InputStream inputStream = outlookProvider.openAttachment( calendarId, meta.getExternalSource().getUrl(), eventIdValue, attachmentIdValue ) ) {

            // quotes and line breaks would break out of the header value
            String disposition = fileName != null && !fileName.isEmpty() ? "attachment; filename=\"" + fileName.replaceAll( "[\"\\r\\n]", "_" ) + "\"" : "attachment";
            // Both headers must be set before the first write, because once the response is
            // committed they can no longer be changed.
            response.setContentType( "application/octet-stream" );
            response.setHeader( "Content-Disposition", disposition );

            // Copies in 8 KB chunks (8192 bytes), so the attachment is never held in memory as a
            // whole.
            byte[] buffer = new byte[8192];
            int bytesRead;
            OutputStream outputStream = response.getOutputStream();
            while( ( bytesRead = inputStream.read( buffer ) ) != -1 ) {
                outputStream.write( buffer, 0, bytesRead );
            }
            outputStream.flush();
        } catch( CalendarException e ) {
            // Only CalendarException is turned into a client message. An IOException while copying
            // propagates out of invoke.
            CalendarServerPlugin.LOG.warn( e );
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noattachment" ) );
        }

        return null;
    }

    /**
     * @return the ngweb method name code to invoke this method from the client
     */
    @Override
    public String getMethodName() {
        // This is the name the client uses to call this handler, so renaming it breaks existing
        // callers.
        return "attachmentdownload";
    }

    /**
     * @return the type of the method
     */
    @Override
    public short getMethodType() {
        return 2;
    }
}
