/*
 * Serves calendars to CalDAV clients and browsers for the logged-in user: service rejects
 * anonymous callers, splits the path into segments and dispatches on the HTTP method to static
 * handlers. The first segment names a calendar by GUID, and an optional last segment of the form
 * uid.ics names one event series. resolveCalendar, getProvider, listEvents and findEventsByUid
 * turn those segments into a CalendarMeta and its CalendarEvent groups. PROPFIND and REPORT
 * answers are 207 multistatus XML built from maps of PropWriter lambdas keyed in Clark notation,
 * PUT and DELETE change events through CalendarManager, and GET serves an HTML info page or
 * iCalendar text. The class has no fields, so every handler looks up calendars and events again on
 * each call.
 */
package com.inet.calendar.provider.caldav;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ICalConverter;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.error.BaseErrorCode;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PluginServlet exposing the CalDAV interface to clients.
 * <p>
 * The Servlet allows READ/WRITE access to all {@link CalendarMeta} that the session user has a permission for.
 */
public class CalDavServlet implements PluginServlet
{

    /**
     * Mount point of the servlet; getPathInfo in splitPath yields only the part after it, so
     * handlers see segments relative to /caldav, while hrefs in responses are rebuilt from the
     * context path plus this same prefix.
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/caldav";
    }

    /**
     * The class holds no fields and every handler is static, so there is nothing to set up here or
     * to release in destroy.
     */
    @Override
    public void init( @Nonnull ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void destroy()
    {
    }

    /**
     * Entry point for every request. Handlers signal a missing calendar, missing permission, an
     * unknown provider or an unparseable GUID by throwing, and the catch below turns all of those
     * into the same not-found answer.
     */
    @Override
    public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException
    {
        // The login check runs before any path handling, so anonymous callers get
        // AccessDeniedException even for OPTIONS or the root page.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired );
        }
        // Segments are computed once here and passed to the handlers; an empty list means the
        // request targets the server root.
        List<String> segments = splitPath( request );
        try
        {
            switch( request.getMethod() )
            {
                case "OPTIONS":
                    handleOptions( request, response, segments );
                    break;

                case "PROPFIND":
                    // With no segments the request is for the root collection, which lists
                    // calendars; with segments it is for one calendar collection and its events.
                    if( segments.isEmpty() )
                    {
                        handlePropfindRoot( request, response );
                    }
                    else
                    {
                        handlePropfindCalendar( request, response, segments );
                    }
                    break;

                case "REPORT":
                    handleReport( request, response, segments );
                    break;

                // HEAD shares the GET handler, which checks the method itself and answers HEAD
                // with a bare 200 before any body is produced.
                case "GET":
                case "HEAD":
                    handleGet( request, response, segments );
                    break;

                case "PUT":
                    handlePut( request, response, segments );
                    break;

                case "DELETE":
                    handleDelete( request, response, segments );
                    break;

                default:
                    // Methods outside this list, such as MKCALENDAR or PROPPATCH, are answered as
                    // not found rather than with a method-not-allowed status.
                    ServletUtils.sendFileNotExist( request, response );
                    break;
            }
        }
        catch( FileNotFoundException | IllegalArgumentException e )
        {
            // IllegalArgumentException is caught here because GUID.valueOf in parseCalendarId may
            // throw it for a first segment that is not a GUID, so a bad id answers the same as an
            // unknown calendar.
            ServletUtils.sendFileNotExist( request, response );
        }
    }

    /**
     * Splits the path info on slashes and drops empty parts, so "/abc//ev.ics/" gives ["abc",
     * "ev.ics"]; a null path info, as for a request to /caldav itself, gives an empty list.
     */
    @Nonnull
    private static List<@Nonnull String> splitPath( @Nonnull HttpServletRequest request )
    {
        String pathInfo = request.getPathInfo();
        List<@Nonnull String> segments = new ArrayList<>();
        if( pathInfo != null )
        {
            for( String part : pathInfo.split( "/" ) )
            {
                if( !part.isEmpty() )
                {
                    segments.add( part );
                }
            }
        }
        return segments;
    }

    /**
     * The first segment is always read as the calendar GUID; an empty list raises
     * FileNotFoundException, which service turns into a 404.
     */
    @Nonnull
    private static GUID parseCalendarId( @Nonnull List<@Nonnull String> segments ) throws FileNotFoundException, IllegalArgumentException
    {
        if( segments.isEmpty() )
        {
            throw new FileNotFoundException( "Calendar ID missing in URL" );
        }
        return GUID.valueOf( segments.get( 0 ) );
    }

    /**
     * Returns the event UID only when there are at least two segments and the last ends with
     * ".ics". For ["cal", "ev1.ics"] it returns "ev1"; for ["cal"] or ["cal", "ev1"] it returns
     * null, which callers treat as a request for the collection itself.
     */
    @Nullable
    private static String parseEventUid( List<@Nonnull String> segments )
    {
        if( segments.size() < 2 )
        {
            return null;
        }
        String last = segments.get( segments.size() - 1 );
        if( last.endsWith( ".ics" ) )
        {
            return last.substring( 0, last.length() - 4 );
        }
        return null;
    }

    /**
     * Resolves the calendar from the first segment and demands a non-null permission for the
     * current user. Both an unknown id and a calendar without permission throw the same
     * FileNotFoundException, so the client cannot tell them apart.
     */
    @Nonnull
    private static CalendarMeta resolveCalendar( @Nonnull List<@Nonnull String> segments ) throws FileNotFoundException
    {
        GUID calendarId = parseCalendarId( segments );
        CalendarMeta meta = CalendarManager.getInstance().getCalendar( calendarId );
        if( meta == null )
        {
            throw new FileNotFoundException( "Calendar not found: " + calendarId );
        }
        if( CalendarManager.getInstance().computePermission( meta ) == null )
        {
            throw new FileNotFoundException( "Calendar not found: " + calendarId );
        }
        return meta;
    }

    /**
     * Looks up the provider registered for the calendar's provider type and, when the calendar has
     * an external source, hands that config to the provider before returning it.
     */
    @Nonnull
    private static CalendarProvider getProvider( @Nonnull CalendarMeta meta ) throws FileNotFoundException
    {
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider( meta.getProviderType() );
        if( provider == null )
        {
            throw new FileNotFoundException( "Calendar provider not found: " + meta.getProviderType() );
        }

        ExternalSourceConfig externalSourceConfig = meta.getExternalSource();
        if( externalSourceConfig != null )
        {
            try
            {
                // init runs on every call for calendars with an external source, so each listing
                // or query uses the config stored on that CalendarMeta; a CalendarException is
                // logged and surfaces to the client as not found.
                provider.init( externalSourceConfig );
            }
            catch( CalendarException e )
            {
                CalendarServerPlugin.LOG.error( e );
                throw new FileNotFoundException( "Calendar provider init failed: " + meta.getProviderType() );
            }
        }

        return provider;
    }

    /**
     * Fetches every event of the calendar from its provider; provider failures are logged and
     * rethrown as FileNotFoundException so service answers 404.
     */
    @Nonnull
    private static List<CalendarEvent> listEvents( @Nonnull CalendarMeta meta ) throws FileNotFoundException
    {
        try
        {
            return getProvider( meta ).listAllEvents( meta.getId() );
        }
        catch( CalendarException e )
        {
            CalendarServerPlugin.LOG.error( e );
            throw new FileNotFoundException( "Calendar events not found: " + meta.getId() );
        }
    }

    /**
     * Collects the events whose UID equals the given one, skipping null entries, and returns the
     * first group that RecurrenceUtil.groupByUid forms from them, or an empty list when nothing
     * matched. Each call reads the full event list, so callers that loop over several UIDs list
     * the calendar once per UID.
     */
    @Nonnull
    private static List<CalendarEvent> findEventsByUid( @Nonnull CalendarMeta meta, @Nonnull String uid ) throws FileNotFoundException
    {
        List<CalendarEvent> matching = new ArrayList<>();
        for( CalendarEvent ev : listEvents( meta ) )
        {
            if( ev != null && uid.equals( ev.getUid() ) )
            {
                matching.add( ev );
            }
        }
        List<List<CalendarEvent>> groups = RecurrenceUtil.groupByUid( matching );
        return groups.isEmpty() ? List.of() : groups.get( 0 );
    }

    /**
     * Builds a quoted ETag from the first event's id, the latest modification time and, for
     * series, the group size. For a group of two events with first id X and modification times
     * 1000 and 2500 it yields "X/2500/2"; a single event gives "X/2500". The list must not be
     * empty, because get(0) is read unconditionally.
     */
    @Nonnull
    private static String buildEtag( @Nonnull List<CalendarEvent> events )
    {
        StringBuilder sb = new StringBuilder( "\"" ).append( events.get( 0 ).getId() ).append( '/' ).append( getLatestModified( events ) );
        if( events.size() > 1 )
        {
            // the series size is part of the etag
            sb.append( '/' ).append( events.size() );
        }
        return sb.append( '"' ).toString();
    }

    /**
     * Returns the largest getLastModified of the list, starting from 0, so an empty list or events
     * without a positive time give 0.
     */
    private static long getLatestModified( @Nonnull List<CalendarEvent> events )
    {
        long latest = 0;
        for( CalendarEvent ev : events )
        {
            latest = Math.max( latest, ev.getLastModified() );
        }
        return latest;
    }

    /**
     * Answers PROPFIND on a calendar collection: the collection's own properties first and, for
     * Depth 1 or more, one response per event group with the href calendarId/uid.ics.
     */
    private static void handlePropfindCalendar( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                @Nonnull List<@Nonnull String> segments ) throws IOException
    {
        CalendarMeta meta = resolveCalendar( segments );
        GUID calendarId = meta.getId();

        int depth;
        try
        {
            // A missing header makes Integer.valueOf throw, as does a value such as "infinity";
            // both fall back to Depth 0, so only explicit numbers of 1 or more list the events.
            depth = Integer.valueOf( request.getHeader( "Depth" ) );
        }
        catch( Throwable exc )
        {
            depth = 0;
        }

        // The body decides which properties are reported; parsePropFind maps an empty or malformed
        // body to allprop.
        PropFindRequest req = parsePropFind( IOFunctions.readString( request.getInputStream(), StandardCharsets.UTF_8 ) );
        // The href always ends with a slash, and event hrefs are formed by appending uid.ics to
        // it.
        String calendarHref = request.getContextPath() + "/caldav/" + calendarId + "/";

        // Events are only needed for depth >= 1
        List<CalendarEvent> events = depth >= 1 ? listEvents( meta ) : Collections.emptyList();

        // 207 Multi-Status is set before the writer opens the stream, since headers cannot change
        // once body bytes are sent.
        response.setStatus( 207 );
        response.setContentType( "text/xml; charset=utf-8" );
        try( FastXmlUtf8Writer writer = new FastXmlUtf8Writer( response.getOutputStream() ) )
        {
            writer.writeStartDocument();
            writer.writeStartElement( "D:multistatus" );
            writer.writeAttribute( "xmlns:D", "DAV:" );
            writer.writeAttribute( "xmlns:C", "urn:ietf:params:xml:ns:caldav" );
            writer.writeAttribute( "xmlns:CS", "http://calendarserver.org/ns/" );
            // The calendar response comes first and is computed for every depth; its getctag
            // writer lists all events again when it runs.
            writeResponse( writer, calendarHref, req, calendarProperties( meta ) );
            if( depth >= 1 )
            {
                for( List<CalendarEvent> eventGroup : RecurrenceUtil.groupByUid( events ) )
                {
                    // The href uses the UID of the group's first event, matching the uid.ics form
                    // that parseEventUid and extractUidFromHref read back.
                    writeResponse( writer, calendarHref + eventGroup.get( 0 ).getUid() + ".ics", req, eventProperties( eventGroup ) );
                }
            }
            writer.writeEndElement();
            writer.writeEndDocument();
        }
    }

    /**
     * Answers PROPFIND on the server root: the root's own properties and, for Depth 1 or more, one
     * response per calendar returned by listCalendars, each with the href rootHref + id + "/".
     */
    private static void handlePropfindRoot( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException
    {
        int depth;
        try
        {
            depth = Integer.valueOf( request.getHeader( "Depth" ) );
        }
        catch( Throwable exc )
        {
            depth = 0;
        }

        PropFindRequest req = parsePropFind( IOFunctions.readString( request.getInputStream(), StandardCharsets.UTF_8 ) );
        String rootHref = request.getContextPath() + "/caldav/";

        response.setStatus( 207 );
        response.setContentType( "text/xml; charset=utf-8" );
        try( FastXmlUtf8Writer writer = new FastXmlUtf8Writer( response.getOutputStream() ) )
        {
            writer.writeStartDocument();
            writer.writeStartElement( "D:multistatus" );
            writer.writeAttribute( "xmlns:D", "DAV:" );
            writer.writeAttribute( "xmlns:C", "urn:ietf:params:xml:ns:caldav" );
            writer.writeAttribute( "xmlns:CS", "http://calendarserver.org/ns/" );
            writeResponse( writer, rootHref, req, rootProperties() );
            if( depth >= 1 )
            {
                // calendarProperties checks permission per calendar and returns an empty map when
                // there is none; with allprop such a calendar gets a response with an href but no
                // propstat.
                for( CalendarMeta meta : CalendarManager.getInstance().listCalendars() )
                {
                    writeResponse( writer, rootHref + meta.getId() + "/", req, calendarProperties( meta ) );
                }
            }
            writer.writeEndElement();
            writer.writeEndDocument();
        }
    }

    /** Properties exposed for the server root collection backing the calendar list. */
    @Nonnull
    private static Map<String, PropWriter> rootProperties()
    {
        // Only the resource type and a fixed display name are offered, so a prop request for
        // anything else on the root lands in the 404 propstat.
        Map<String, PropWriter> props = new LinkedHashMap<>();
        props.put( clarkName( "DAV:", "resourcetype" ), w -> {
            w.writeStartElement( "D:resourcetype" );
            w.writeEmptyElement( "D:collection" );
            w.writeEndElement();
        } );
        props.put( clarkName( "DAV:", "displayname" ), w -> {
            w.writeStartElement( "D:displayname" );
            w.writeCharacters( "CalDAV" );
            w.writeEndElement();
        } );
        return props;
    }

    /** Collection properties advertised for a calendar collection. */
    @Nonnull
    private static Map<String, PropWriter> calendarProperties( @Nonnull CalendarMeta meta )
    {
        // Builds the property writers for one calendar collection. Map order is insertion order,
        // which fixes the order of properties in allprop and propname answers.
        GUID calendarId = meta.getId();
        Map<String, PropWriter> props = new LinkedHashMap<>();
        CalendarPermission permission = CalendarManager.getInstance().computePermission( meta );
        // Without permission no property is offered at all, not even resourcetype.
        if( permission == null )
        {
            return props;
        }

        props.put( clarkName( "DAV:", "resourcetype" ), w -> {
            w.writeStartElement( "D:resourcetype" );
            w.writeEmptyElement( "D:collection" );
            w.writeEmptyElement( "C:calendar" );
            w.writeEndElement();
        } );

        String displayName = meta.getName();
        // Falls back from the local name to the remote name; when both are null or empty no
        // displayname entry is added, and a prop request for it is reported as not found.
        if( displayName == null || displayName.isEmpty() )
        {
            displayName = meta.getRemoteName();
        }
        if( displayName != null && !displayName.isEmpty() )
        {
            final String name = displayName;
            props.put( clarkName( "DAV:", "displayname" ), w -> {
                w.writeStartElement( "D:displayname" );
                w.writeCharacters( name );
                w.writeEndElement();
            } );
        }

        String color = meta.getColor();
        // The same colour value is offered under two namespaces; each element declares its own
        // prefix because these namespaces are not declared on the multistatus root.
        if( color != null && !color.isEmpty() )
        {
            props.put( clarkName( "urn:ietf:params:xml:ns:icalendar-2.0", "calendar-color" ), w -> {
                w.writeStartElement( "ical:calendar-color" );
                w.writeAttribute( "xmlns:ical", "urn:ietf:params:xml:ns:icalendar-2.0" );
                w.writeCharacters( color );
                w.writeEndElement();
            } );
            props.put( clarkName( "http://apple.com/ns/ical/", "calendar-color" ), w -> {
                w.writeStartElement( "apple:calendar-color" );
                w.writeAttribute( "xmlns:apple", "http://apple.com/ns/ical/" );
                w.writeCharacters( color );
                w.writeEndElement();
            } );
        }

        // The ctag is computed inside the lambda, so the event list is read only when this
        // property is actually written, not when the map is built.
        props.put( clarkName( "http://calendarserver.org/ns/", "getctag" ), w -> {
            w.writeStartElement( "CS:getctag" );
            w.writeCharacters( getCtag( meta ) );
            w.writeEndElement();
        } );

        props.put( clarkName( "DAV:", "supported-report-set" ), w -> {
            w.writeStartElement( "D:supported-report-set" );
            w.writeStartElement( "D:supported-report" );
            w.writeStartElement( "D:report" );
            w.writeEmptyElement( "C:calendar-query" );
            w.writeEndElement();
            w.writeEndElement();
            w.writeStartElement( "D:supported-report" );
            w.writeStartElement( "D:report" );
            w.writeEmptyElement( "C:calendar-multiget" );
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndElement();
        } );

        props.put( clarkName( "urn:ietf:params:xml:ns:caldav", "supported-calendar-component-set" ), w -> {
            w.writeStartElement( "C:supported-calendar-component-set" );
            w.writeStartElement( "C:comp" );
            w.writeAttribute( "name", "VEVENT" );
            w.writeEndElement();
            w.writeEndElement();
        } );

        // Write privileges are offered only when the calendar is not read-only and the permission
        // is other than READ; handlePut and handleDelete test the same two conditions before
        // changing anything.
        boolean writable = !meta.isReadOnly() && permission != CalendarPermission.READ;
        props.put( clarkName( "DAV:", "current-user-privilege-set" ), w -> {
            w.writeStartElement( "D:current-user-privilege-set" );
            writePrivilege( w, "D:read" );
            if( writable )
            {
                writePrivilege( w, "D:write" );
                writePrivilege( w, "D:write-content" );
                writePrivilege( w, "D:bind" );
                writePrivilege( w, "D:unbind" );
            }
            w.writeEndElement();
        } );
        return props;
    }

    /** Resource properties advertised for the event read at {@code calendarId/eventUid.ics}. */
    @Nonnull
    private static Map<String, PropWriter> eventProperties( @Nonnull List<CalendarEvent> events )
    {
        // Builds the property writers for one event group; the etag and last-modified values are
        // computed once when the map is built and captured by the lambdas.
        Map<String, PropWriter> props = new LinkedHashMap<>();
        String etag = buildEtag( events );
        long lastModified = getLatestModified( events );

        // An event is a plain resource, so resourcetype is an empty element rather than one
        // containing collection.
        props.put( clarkName( "DAV:", "resourcetype" ), w -> w.writeEmptyElement( "D:resourcetype" ) );
        props.put( clarkName( "DAV:", "getetag" ), w -> {
            w.writeStartElement( "D:getetag" );
            w.writeCharacters( etag );
            w.writeEndElement();
        } );
        props.put( clarkName( "DAV:", "getcontenttype" ), w -> {
            w.writeStartElement( "D:getcontenttype" );
            w.writeCharacters( "text/calendar; charset=UTF-8" );
            w.writeEndElement();
        } );
        // A group whose latest modification time is 0 gets no getlastmodified entry. The formatter
        // uses Locale.ENGLISH so day and month names do not follow the server locale.
        if( lastModified > 0 )
        {
            // DAV:getlastmodified takes an HTTP-date, e.g. "Tue, 03 Jun 2008 11:05:30 GMT".
            String formatted = DateTimeFormatter.ofPattern( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH ).withZone( ZoneOffset.UTC )
                                                .format( Instant.ofEpochMilli( lastModified ) );
            props.put( clarkName( "DAV:", "getlastmodified" ), w -> {
                w.writeStartElement( "D:getlastmodified" );
                w.writeCharacters( formatted );
                w.writeEndElement();
            } );
        }
        return props;
    }

    /**
     * Writes one response element: the href followed by the propstat blocks that writePropstats
     * derives from the request and the available properties.
     */
    private static void writeResponse( @Nonnull FastXmlUtf8Writer writer, @Nonnull String href, @Nonnull PropFindRequest req,
                                       @Nonnull Map<String, PropWriter> available ) throws IOException
    {
        writer.writeStartElement( "D:response" );
        writer.writeStartElement( "D:href" );
        writer.writeCharacters( href );
        writer.writeEndElement();
        writePropstats( writer, req, available );
        writer.writeEndElement();
    }

    /** Writes the propstat elements, splitting requested properties into found and not-found. */
    private static void writePropstats( @Nonnull FastXmlUtf8Writer writer, @Nonnull PropFindRequest req,
                                        @Nonnull Map<String, PropWriter> available ) throws IOException
    {
        // For propname and allprop every available property counts as found; for prop each
        // requested Clark name is looked up, so a request for {DAV:}getetag and {DAV:}owner on an
        // event gives one found and one not-found entry.
        List<String> ok = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        switch( req.type() )
        {
            case PROPNAME:
            case ALLPROP:
                ok.addAll( available.keySet() );
                break;
            case PROP:
                for( String prop : req.props() )
                {
                    if( available.containsKey( prop ) )
                    {
                        ok.add( prop );
                    }
                    else
                    {
                        notFound.add( prop );
                    }
                }
                break;
            default:
                break;
        }

        // For propname the found properties are written as empty elements without their values.
        boolean propNameOnly = req.type() == PropType.PROPNAME;
        // Each propstat block is written only when its list has entries, so a response can contain
        // a 200 block, a 404 block, both, or neither.
        if( !ok.isEmpty() )
        {
            writer.writeStartElement( "D:propstat" );
            writer.writeStartElement( "D:prop" );
            for( String prop : ok )
            {
                if( propNameOnly )
                {
                    writeProp( writer, prop );
                }
                else
                {
                    // The map key always exists here because ok holds only keys taken from
                    // available.
                    available.get( prop ).write( writer );
                }
            }
            writer.writeEndElement();
            writeStatus( writer, "HTTP/1.1 200 OK" );
            writer.writeEndElement();
        }
        if( !notFound.isEmpty() )
        {
            writer.writeStartElement( "D:propstat" );
            writer.writeStartElement( "D:prop" );
            for( String prop : notFound )
            {
                writeProp( writer, prop );
            }
            writer.writeEndElement();
            writeStatus( writer, "HTTP/1.1 404 Not Found" );
            writer.writeEndElement();
        }
    }

    private static void writeStatus( @Nonnull FastXmlUtf8Writer writer, @Nonnull String status ) throws IOException
    {
        writer.writeStartElement( "D:status" );
        writer.writeCharacters( status );
        writer.writeEndElement();
    }

    private static void writePrivilege( @Nonnull FastXmlUtf8Writer writer, @Nonnull String privilege ) throws IOException
    {
        writer.writeStartElement( "D:privilege" );
        writer.writeEmptyElement( privilege );
        writer.writeEndElement();
    }

    /** Writes an empty element for a property given in Clark notation ({@code {namespace}localname}). */
    private static void writeProp( @Nonnull FastXmlUtf8Writer writer, @Nonnull String clarkProp ) throws IOException
    {
        // Turns a Clark name back into an element. "{DAV:}getetag" has its closing brace at index
        // 5, giving namespace "DAV:" and local name "getetag", written as D:getetag.
        int close = clarkProp.indexOf( '}' );
        // With no closing brace, or one at index 0, the string is not Clark notation and is
        // written unchanged as the element name.
        if( close < 1 )
        {
            writer.writeEmptyElement( clarkProp );
            return;
        }
        String namespace = clarkProp.substring( 1, close );
        String localName = clarkProp.substring( close + 1 );
        // "{}foo" comes from collectPropNames for elements without a namespace and is written as a
        // bare foo.
        if( namespace.isEmpty() )
        {
            writer.writeEmptyElement( localName );
            return;
        }
        String prefix = namespacePrefix( namespace );
        if( prefix != null )
        {
            writer.writeEmptyElement( prefix + ":" + localName );
        }
        else
        {
            writer.writeStartElement( localName );
            writer.writeAttribute( "xmlns", namespace );
            writer.writeEndElement();
        }
    }

    @Nullable
    private static String namespacePrefix( @Nonnull String namespace )
    {
        // Maps the three namespaces declared on the multistatus root to their prefixes; any other
        // URI returns null and writeProp declares it inline.
        switch( namespace )
        {
            case "DAV:":
                return "D";
            case "urn:ietf:params:xml:ns:caldav":
                return "C";
            case "http://calendarserver.org/ns/":
                return "CS";
            default:
                return null;
        }
    }

    /** Builds Clark notation ({@code {namespace}localname}) for map keys. */
    @Nonnull
    private static String clarkName( @Nonnull String namespace, @Nonnull String localName )
    {
        // Builds the map key format shared by the property maps, collectPropNames and writeProp;
        // "DAV:" and "getetag" give "{DAV:}getetag".
        return "{" + namespace + "}" + localName;
    }

    /**
     * Parses a PROPFIND request body. Treats allprop as the default, also for missing or malformed bodies.
     */
    @Nonnull
    private static PropFindRequest parsePropFind( @Nullable String body )
    {
        // Null and blank bodies select allprop, as the existing doc comment states.
        if( body == null || body.isBlank() )
        {
            return new PropFindRequest( PropType.ALLPROP, Collections.emptySet() );
        }
        try
        {
            Element root = CalDavClient.parseXml( body ).getDocumentElement();
            // The root is matched by local name only, so any namespace on propfind is accepted; a
            // different root element also means allprop.
            if( root == null || !"propfind".equals( root.getLocalName() ) )
            {
                return new PropFindRequest( PropType.ALLPROP, Collections.emptySet() );
            }
            NodeList children = root.getChildNodes();
            for( int i = 0; i < children.getLength(); i++ )
            {
                Node child = children.item( i );
                if( child.getNodeType() != Node.ELEMENT_NODE )
                {
                    continue;
                }
                String localName = child.getLocalName();
                if( localName == null )
                {
                    continue;
                }
                // The first recognised child decides the request type; later children are not
                // looked at, and elements such as include are skipped.
                switch( localName )
                {
                    case "allprop":
                        return new PropFindRequest( PropType.ALLPROP, Collections.emptySet() );
                    case "propname":
                        return new PropFindRequest( PropType.PROPNAME, Collections.emptySet() );
                    case "prop":
                        return new PropFindRequest( PropType.PROP, collectPropNames( (Element)child ) );
                    default:
                        break;
                }
            }
            // A propfind root with no allprop, propname or prop child is treated as allprop.
            return new PropFindRequest( PropType.ALLPROP, Collections.emptySet() );
        }
        catch( Exception e )
        {
            // Any parse failure also yields allprop, so a malformed PROPFIND still receives a 207
            // answer.
            return new PropFindRequest( PropType.ALLPROP, Collections.emptySet() );
        }
    }

    /** Collects the requested property names (Clark notation) from a prop element. */
    @Nonnull
    private static Set<String> collectPropNames( @Nonnull Element prop )
    {
        // Reads each element child of prop into a Clark name; the LinkedHashSet keeps request
        // order and drops a property named twice.
        Set<String> names = new LinkedHashSet<>();
        NodeList children = prop.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( child.getNodeType() != Node.ELEMENT_NODE )
            {
                continue;
            }
            String localName = child.getLocalName();
            if( localName != null )
            {
                String namespace = child.getNamespaceURI();
                // A child without a namespace URI becomes "{}" plus its local name, which
                // writeProp writes back without a prefix.
                names.add( clarkName( namespace == null ? "" : namespace, localName ) );
            }
        }
        return names;
    }

    /**
     * ALLPROP reports every available property with its value, PROPNAME every available property
     * as an empty element, and PROP only the named ones.
     */
    private enum PropType
    {
        ALLPROP, PROPNAME, PROP
    }

    /**
     * Parsed form of a PROPFIND body; props is filled only for PROP and is empty for the other two
     * types.
     */
    private record PropFindRequest( @Nonnull PropType type, @Nonnull Set<String> props )
    {
    }

    /** Writes the inner content of a propstat prop element for a known property. */
    @FunctionalInterface
    private interface PropWriter
    {
        /**
         * Writes one complete property element into the open D:prop element; implementations are
         * lambdas in the property maps and may read data only when invoked.
         */
        void write( @Nonnull FastXmlUtf8Writer writer ) throws IOException;
    }

    // The CTag is built from the number of events and their latest modification time.
    @Nonnull
    private static String getCtag( @Nonnull CalendarMeta meta )
    {
        // The ctag is "count/latest", for example three events with latest modification 2500 give
        // "3/2500", so it changes when events are added, removed or modified.
        long latest = 0;
        int count = 0;
        try
        {
            for( CalendarEvent event : listEvents( meta ) )
            {
                if( event == null )
                {
                    continue;
                }
                count++;
                if( event.getLastModified() > latest )
                {
                    latest = event.getLastModified();
                }
            }
        }
        catch( Exception e )
        {
            // Errors are logged and swallowed so the PROPFIND answer still completes; if listing
            // fails before the loop, the ctag becomes "0/0".
            CalendarServerPlugin.LOG.error( e );
        }
        return count + "/" + latest;
    }

    /**
     * Answers REPORT on a calendar: calendar-query and calendar-multiget bodies are resolved into
     * event groups, and each group is written with its href, etag and full iCalendar data.
     */
    private static void handleReport( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull List<@Nonnull String> segments ) throws IOException
    {
        CalendarMeta meta = resolveCalendar( segments );
        GUID calendarId = meta.getId();
        String calendarHref = request.getContextPath() + "/caldav/" + calendarId + "/";

        String body = IOFunctions.readString( request.getInputStream(), StandardCharsets.UTF_8 );

        List<List<CalendarEvent>> events;
        try
        {
            Document doc = CalDavClient.parseXml( body );
            // The report type is taken from the local name of the root element, so the namespace
            // of the root is not checked.
            String rootName = doc.getDocumentElement().getLocalName();

            if( "calendar-query".equals( rootName ) )
            {
                events = queryEvents( meta, doc );
            }
            else if( "calendar-multiget".equals( rootName ) )
            {
                events = multigetEvents( meta, doc );
            }
            else
            {
                // Report types other than the two handled ones are answered with 403 before any
                // multistatus body is written.
                response.sendError( HttpServletResponse.SC_FORBIDDEN, "Unsupported report: " + rootName );
                return;
            }
        }
        catch( FileNotFoundException e )
        {
            // A missing calendar or a provider failure is rethrown so that service answers 404
            // rather than the 400 of the generic catch below.
            throw e;
        }
        catch( Exception e )
        {
            // Every other exception, XML parse errors included, becomes 400 with the exception
            // message in the error text.
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Failed to parse report request: " + e.getMessage() );
            return;
        }

        response.setStatus( 207 );
        response.setContentType( "text/xml; charset=utf-8" );
        try( FastXmlUtf8Writer writer = new FastXmlUtf8Writer( response.getOutputStream() ) )
        {
            writer.writeStartDocument();
            writer.writeStartElement( "D:multistatus" );
            writer.writeAttribute( "xmlns:D", "DAV:" );
            writer.writeAttribute( "xmlns:C", "urn:ietf:params:xml:ns:caldav" );

            // Each group produces exactly one response; requested props in the body are not
            // consulted, and getetag and calendar-data are always sent.
            for( List<CalendarEvent> group : events )
            {
                // writeICalendar gets the whole group, so a recurring series is returned as one
                // calendar-data block with its overrides.
                String ics = ICalConverter.writeICalendar( group );
                writer.writeStartElement( "D:response" );
                writer.writeStartElement( "D:href" );
                writer.writeCharacters( calendarHref + group.get( 0 ).getUid() + ".ics" );
                writer.writeEndElement();
                writer.writeStartElement( "D:propstat" );
                writer.writeStartElement( "D:prop" );
                writer.writeStartElement( "D:getetag" );
                writer.writeCharacters( buildEtag( group ) );
                writer.writeEndElement();
                writer.writeStartElement( "C:calendar-data" );
                writer.writeCharacters( ics );
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeStartElement( "D:status" );
                writer.writeCharacters( "HTTP/1.1 200 OK" );
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndElement();
            }

            writer.writeEndElement();
            writer.writeEndDocument();
        }
    }

    /**
     * Applies the two filters understood from a calendar-query: a LAST-MODIFIED prop-filter
     * time-range and a VEVENT time-range. Without either, all event groups of the calendar are
     * returned.
     */
    @Nonnull
    private static List<List<CalendarEvent>> queryEvents( @Nonnull CalendarMeta meta, @Nonnull Document doc ) throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext( new CalDavNamespaceContext() );

        // Groups are built from the full event list once; both filters then narrow this list.
        List<List<CalendarEvent>> eventGroups = RecurrenceUtil.groupByUid( listEvents( meta ) );

        // a prop-filter on LAST-MODIFIED keeps the groups with an event modified within the range
        Element lastModifiedTimeRange = (Element)xpath.evaluate(
            "//C:comp-filter[@name='VEVENT']/C:prop-filter[@name='LAST-MODIFIED']/C:time-range", doc, XPathConstants.NODE );
        // The XPath finds only the first matching time-range anywhere in the document, and other
        // prop-filters or comp-filters are ignored.
        if( lastModifiedTimeRange != null )
        {
            TimeRange range = parseTimeRange( lastModifiedTimeRange );
            long start = range.start().toEpochMilli();
            long end = range.end().toEpochMilli();
            // The range is half-open: with start 1000 and end 2000 an event modified at 1000 keeps
            // its group, one modified at 2000 does not, and one match is enough to keep the whole
            // group.
            eventGroups.removeIf( group -> group.stream()
                                                .noneMatch( ev -> ev.getLastModified() >= start && ev.getLastModified() < end ) );
        }

        // The CalDAV comp-filter/time-range element filters by event time-range.
        Element timeRangeEl = (Element)xpath.evaluate( "//C:comp-filter[@name='VEVENT']/C:time-range", doc, XPathConstants.NODE );
        // Without a VEVENT time-range the groups are returned after the optional last-modified
        // filter only.
        if( timeRangeEl == null )
        {
            return eventGroups;
        }

        TimeRange range = parseTimeRange( timeRangeEl );

        CalendarProvider provider = getProvider( meta );

        // The provider decides which events fall into the range, and filterByMaster maps those
        // events back to whole groups so a hit on one occurrence returns the complete series.
        return filterByMaster( eventGroups, provider.getEvents( meta.getId(), range.start(), range.end() ).getEvents() );
    }

    /** Reads a CalDAV time-range element, defaulting missing bounds to open-ended. */
    @Nonnull
    private static TimeRange parseTimeRange( @Nonnull Element timeRangeEl )
    {
        // getAttribute returns an empty string for a missing attribute, which selects the open
        // bound: the epoch for start and the largest millisecond instant for end.
        String startStr = timeRangeEl.getAttribute( "start" );
        Instant start = startStr.isEmpty() ? Instant.EPOCH : parseIcalInstant( startStr );
        String endStr = timeRangeEl.getAttribute( "end" );
        Instant end = endStr.isEmpty() ? Instant.ofEpochMilli( Long.MAX_VALUE ) : parseIcalInstant( endStr );
        return new TimeRange( start, end );
    }

    /** Keeps only the event groups containing an event with the master id or the UID of one of the matching events. */
    @Nonnull
    private static List<List<CalendarEvent>> filterByMaster( @Nonnull List<List<CalendarEvent>> groups, @Nonnull List<CalendarEvent> matchingEvents )
    {
        // An event from the provider counts through its master id, or its own id when it has none,
        // and through its UID. A group is kept when any of its events has one of those ids or
        // UIDs, so a single matching occurrence keeps its entire series.
        Set<GUID> masterIds = new LinkedHashSet<>();
        Set<String> uids = new LinkedHashSet<>();
        for( CalendarEvent ev : matchingEvents )
        {
            if( ev == null )
            {
                continue;
            }
            GUID masterId = ev.getMasterId();
            // Null entries in the provider result are skipped above, so only real events
            // contribute ids and UIDs.
            masterIds.add( masterId == null ? ev.getId() : masterId );
            uids.add( ev.getUid() );
        }
        List<List<CalendarEvent>> filtered = new ArrayList<>();
        for( List<CalendarEvent> group : groups )
        {
            if( group.stream().anyMatch( e -> masterIds.contains( e.getId() ) || uids.contains( e.getUid() ) ) )
            {
                filtered.add( group );
            }
        }
        return filtered;
    }

    /**
     * Resolves each D:href anywhere in the body to the event group whose UID forms its file name.
     * Hrefs without a uid.ics name and UIDs with no events are skipped silently, so the
     * multistatus contains only groups that exist.
     */
    @Nonnull
    private static List<List<CalendarEvent>> multigetEvents( @Nonnull CalendarMeta meta, @Nonnull Document doc ) throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext( new CalDavNamespaceContext() );

        List<List<CalendarEvent>> results = new ArrayList<>();
        NodeList hrefs = (NodeList)xpath.evaluate( "//D:href", doc, XPathConstants.NODESET );
        for( int i = 0; i < hrefs.getLength(); i++ )
        {
            // Text is trimmed before the UID is cut out, so whitespace around the href in the XML
            // does not break the lookup.
            String href = hrefs.item( i ).getTextContent().trim();
            String uid = extractUidFromHref( href );
            if( uid != null && !uid.isEmpty() )
            {
                List<CalendarEvent> group = findEventsByUid( meta, uid );
                if( !group.isEmpty() )
                {
                    results.add( group );
                }
            }
        }
        return results;
    }

    /** A parsed CalDAV time-range with resolved bounds. */
    private record TimeRange( @Nonnull Instant start, @Nonnull Instant end )
    {
    }

    // -----------------------------------------------------------------------
    // PUT / DELETE
    // -----------------------------------------------------------------------

    private static void handlePut( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                   @Nonnull List<@Nonnull String> segments ) throws IOException
    {
        // Stores one event series at calendarId/uid.ics. The checks run in order: calendar access,
        // read-only state, write permission, UID in the URL, non-empty body, parsable body; the
        // first failing one ends the request.
        CalendarMeta meta = resolveCalendar( segments );
        GUID calendarId = meta.getId();

        // Both the read-only flag of the meta and CalendarManager's own read-only check refuse the
        // write.
        if( meta.isReadOnly() || CalendarManager.getInstance().isReadOnly( calendarId ) )
        {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Calendar is read-only" );
            return;
        }
        // A READ permission refuses the write; a null permission cannot reach here because
        // resolveCalendar already threw for it.
        if( CalendarManager.getInstance().computePermission( meta ) == CalendarPermission.READ )
        {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "No write permission" );
            return;
        }

        // The UID comes only from the URL; a PUT to the collection or to a name not ending in .ics
        // answers 400.
        String uid = parseEventUid( segments );
        if( uid == null || uid.isEmpty() )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Event UID missing in URL" );
            return;
        }
        String ics = IOFunctions.readString( request.getInputStream(), StandardCharsets.UTF_8 );
        if( ics == null || ics.isBlank() )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Empty request body" );
            return;
        }

        List<CalendarEvent> parsed;
        try
        {
            // A body that cannot be parsed or contains no events gets the 403 error document
            // naming C:supported-calendar-component.
            parsed = ICalConverter.parseEvents( ics, true );
        }
        catch( Exception e )
        {
            sendForbidden( response, "C:supported-calendar-component" );
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return;
        }
        if( parsed.isEmpty() )
        {
            sendForbidden( response, "C:supported-calendar-component" );
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        // Events with a UID other than the first one are ignored
        List<CalendarEvent> putEvents = new ArrayList<>();
        // The first parsed event fixes which UID counts; events with any other UID in the same
        // body are dropped, as the comment above says.
        String masterUid = parsed.get( 0 ).getUid();
        // the UID from the URL replaces the UID in the calendar data
        for( CalendarEvent ev : parsed )
        {
            if( ev.getUid().equals( masterUid ) )
            {
                // Every kept event is rebuilt with the UID from the URL, so stored events always
                // match the resource name the client used.
                putEvents.add( ev.toBuilder().uid( uid ).build() );
            }
        }
        // putEvents holds at least the first parsed event, so groupByUid yields at least one group
        // and get(0) has something to return.
        List<CalendarEvent> series = RecurrenceUtil.groupByUid( putEvents ).get( 0 );
        CalendarEvent master = RecurrenceUtil.findMasterEvent( series );
        // findMasterEvent returns null when the body holds only override instances; the first one
        // is then turned into a standalone event and the series is replaced by that single event.
        if( master == null )
        {
            // Exception without master in the PUT body: detach it from its series
            master = RecurrenceUtil.detachFromSeries( series.get( 0 ) );
            series = List.of( master );
        }

        // Existing events are looked up under the URL UID, which is also the UID now carried by
        // every event in the series.
        List<CalendarEvent> existing = findEventsByUid( meta, uid );
        CalendarManager cm = CalendarManager.getInstance();

        // revert existing overrides of the series which are missing in the PUT body
        for( CalendarEvent existingEvent : existing )
        {
            // An existing override whose recurrence id does not appear in the body is reverted, so
            // after the PUT the stored overrides match exactly those sent.
            Long existingRecurrenceId = existingEvent.getRecurrenceId();
            if( existingRecurrenceId != null
                && series.stream().noneMatch( ev -> existingRecurrenceId.equals( ev.getRecurrenceId() ) ) )
            {
                cm.revertOverride( calendarId, existingEvent.getId() );
            }
        }

        // An existing master keeps its stored id and is updated in place; otherwise a new GUID is
        // generated and the master is created.
        CalendarEvent existingMaster = RecurrenceUtil.findMasterEvent( existing );
        if( existingMaster != null )
        {
            // The calendar id is passed as both source and target calendar, so the event stays in
            // the same calendar.
            cm.updateEvent( calendarId, calendarId, master.toBuilder().id( existingMaster.getId() ).build() );
        }
        else
        {
            cm.createEvent( calendarId, master.toBuilder().id( GUID.generateNew() ).build() );
        }

        // create or update the overrides of the series
        for( CalendarEvent ev : series )
        {
            // The master was written above; only events with a recurrence id are handled as
            // overrides here.
            Long recurrenceId = ev.getRecurrenceId();
            if( recurrenceId == null )
            {
                continue;
            }
            // Overrides are matched by recurrence id, so an override sent again for the same
            // occurrence updates the stored one instead of adding a duplicate.
            CalendarEvent existingOverride = existing.stream()
                                                     .filter( other -> recurrenceId.equals( other.getRecurrenceId() ) )
                                                     .findFirst()
                                                     .orElse( null );
            if( existingOverride != null )
            {
                cm.updateEvent( calendarId, calendarId, ev.toBuilder().id( existingOverride.getId() ).build() );
            }
            else
            {
                cm.createEvent( calendarId, ev.toBuilder().id( GUID.generateNew() ).build() );
            }
        }

        // 201 Created when no event with this UID existed before the request, otherwise 204 No
        // Content.
        response.setStatus( existing.isEmpty() ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT );
    }

    /**
     * Removes the event series at calendarId/uid.ics after the same access, read-only and
     * permission checks as handlePut; a UID without events answers 404.
     */
    private static void handleDelete( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull List<@Nonnull String> segments ) throws IOException
    {
        CalendarMeta meta = resolveCalendar( segments );
        GUID calendarId = meta.getId();

        if( meta.isReadOnly() || CalendarManager.getInstance().isReadOnly( calendarId ) )
        {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Calendar is read-only" );
            return;
        }
        if( CalendarManager.getInstance().computePermission( meta ) == CalendarPermission.READ )
        {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "No write permission" );
            return;
        }

        String uid = parseEventUid( segments );
        if( uid == null || uid.isEmpty() )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Event UID missing in URL" );
            return;
        }

        List<CalendarEvent> existing = findEventsByUid( meta, uid );
        if( existing.isEmpty() )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }

        // When the series has a master only the master is deleted through CalendarManager; when
        // only overrides or standalone events exist, each of them is deleted by id.
        CalendarEvent master = RecurrenceUtil.findMasterEvent( existing );
        if( master != null )
        {
            CalendarManager.getInstance().deleteEvent( calendarId, master.getId() );
        }
        else
        {
            for( CalendarEvent ev : existing )
            {
                CalendarManager.getInstance().deleteEvent( calendarId, ev.getId() );
            }
        }
        // 204 is set only after all deletions returned; an exception from deleteEvent propagates
        // instead.
        response.setStatus( HttpServletResponse.SC_NO_CONTENT );
    }

    // -----------------------------------------------------------------------
    // GET / OPTIONS
    // -----------------------------------------------------------------------

    private static void handleOptions( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, List<@Nonnull String> segments )
    {
        // The DAV header is the same for every path; only Allow differs between the root and a
        // calendar path.
        response.setHeader( "DAV", "1, 2, 3, calendar-access" );
        // Runs before the login check is bypassed, so OPTIONS also needs a logged-in user; the
        // path is split again here rather than using the segments argument, with the same result.
        if( splitPath( request ).isEmpty() )
        {
            // Server root is not a calendar collection
            response.setHeader( "Allow", "OPTIONS, PROPFIND, GET, HEAD" );
        }
        else
        {
            response.setHeader( "Allow", "OPTIONS, PROPFIND, REPORT, GET, HEAD, PUT, DELETE" );
        }
        response.setStatus( HttpServletResponse.SC_OK );
    }

    /**
     * Browser GET semantics: the server root and a calendar collection serve an info page, an event resource
     * serves its iCalendar data, a {@code calendarId.ics} resource serves the whole calendar for download.
     */
    private static void handleGet( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                   @Nonnull List<@Nonnull String> segments ) throws IOException
    {
        // Decides what a GET or HEAD returns from the number and form of the segments, as
        // described in the doc comment above.
        if( segments.isEmpty() )
        {
            if( "HEAD".equals( request.getMethod() ) )
            {
                response.setStatus( HttpServletResponse.SC_OK );
                return;
            }
            sendCalendarPage( request, response, null );
            return;
        }

        // A single segment such as "id.ics" is a download of the whole calendar and bypasses
        // resolveCalendar, whose GUID parse would fail on the suffix.
        if( segments.size() == 1 && segments.get( 0 ).endsWith( ".ics" ) )
        {
            handleIcsGet( request, response, segments.get( 0 ), null );
            return;
        }

        // From here on the first segment must be a plain calendar GUID with permission; otherwise
        // service answers 404.
        CalendarMeta meta = resolveCalendar( segments );
        GUID calendarId = meta.getId();
        String uid = parseEventUid( segments );
        // Without a uid.ics last segment the request is for the calendar collection, which serves
        // the info page, or only a 200 for HEAD.
        if( uid == null )
        {
            if( "HEAD".equals( request.getMethod() ) )
            {
                response.setStatus( HttpServletResponse.SC_OK );
                return;
            }
            sendCalendarPage( request, response, meta );
            return;
        }

        List<CalendarEvent> events = findEventsByUid( meta, uid );
        // Two segments whose second names no event, such as "id/export.ics", download the whole
        // calendar with "export.ics" as the file name; deeper paths without a match answer 404.
        if( events.isEmpty() && segments.size() == 2 )
        {
            handleIcsGet( request, response, segments.get( 0 ), segments.get( 1 ) );
            return;
        }
        if( events.isEmpty() )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }

        // HEAD for an event goes through sendStaticContent as well, with the series' latest
        // modification time as the last-modified value.
        byte[] content = ICalConverter.writeICalendar( events ).getBytes( StandardCharsets.UTF_8 );
        ServletUtils.sendStaticContent( "text/calendar; charset=UTF-8", getLatestModified( events ), content.length,
                                        new FastByteArrayInputStream( content ), request, response );
    }

    /**
     * Serves all events of a calendar as one VCALENDAR.
     * The {@code calendarPath} is the calendar id, optionally followed by {@code .ics}.
     *
     * @param filename file name for the download ending with .ics, or null to use the calendar name
     */
    private static void handleIcsGet( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull String calendarPath, @Nullable String filename ) throws IOException
    {
        // "<id>.ics" and a bare "<id>" resolve the same calendar. Unparseable ids and calendars
        // without permission answer 404, for HEAD as for GET.
        String calendarIdText = calendarPath.endsWith( ".ics" ) ? calendarPath.substring( 0, calendarPath.length() - 4 ) : calendarPath;
        GUID calendarId;
        try
        {
            calendarId = GUID.valueOf( calendarIdText );
        }
        catch( IllegalArgumentException e )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }

        CalendarMeta cal = CalendarManager.getInstance().getCalendar( calendarId );
        if( cal == null || CalendarManager.getInstance().computePermission( cal ) == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        // HEAD stops after the existence and permission checks, before any event is listed.
        if( "HEAD".equals( request.getMethod() ) )
        {
            response.setStatus( HttpServletResponse.SC_OK );
            return;
        }

        List<CalendarEvent> events;
        try
        {
            events = listEvents( cal );
        }
        catch( Exception e )
        {
            CalendarServerPlugin.LOG.error( e );
            ServletUtils.sendFileNotExist( request, response );
            return;
        }

        // The events are merged into one VCALENDAR written here by hand, so the VEVENT blocks of
        // all series share one header.
        StringBuilder sb = new StringBuilder();
        sb.append( "BEGIN:VCALENDAR\r\n" );
        sb.append( "VERSION:2.0\r\n" );
        sb.append( "PRODID:-//Example Software//Calendar//EN\r\n" );
        // The calendar name falls back from the local name to the remote name and then to the
        // localised personal calendar name; the result is also used as the default download file
        // name.
        String calName = cal.getName();
        if( StringFunctions.isEmpty( calName ) && cal.getRemoteName() != null )
        {
            calName = cal.getRemoteName();
        }
        if( StringFunctions.isEmpty( calName ) )
        {
            calName = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.personal.name" );
        }
        sb.append( "X-WR-CALNAME:" ).append( calName ).append( "\r\n" );

        // Only the text from the first BEGIN:VEVENT to the end of the last END:VEVENT of each
        // fragment is kept, dropping the per-fragment VCALENDAR wrapper and anything before or
        // after the events, such as time zone blocks.
        for( List<CalendarEvent> eventGroup : RecurrenceUtil.groupByUid( events ) )
        {
            String fragment = ICalConverter.writeICalendar( eventGroup );
            int begin = fragment.indexOf( "BEGIN:VEVENT" );
            int end = fragment.lastIndexOf( "END:VEVENT" );
            // A fragment without either marker adds nothing to the download.
            if( begin >= 0 && end >= 0 )
            {
                sb.append( fragment, begin, end + "END:VEVENT".length() ).append( "\r\n" );
            }
        }
        sb.append( "END:VCALENDAR\r\n" );

        byte[] content = sb.toString().getBytes( StandardCharsets.UTF_8 );
        // The given file name ends with .ics, since handleGet only passes names that parseEventUid
        // accepted, so removing four characters and appending .ics keeps it unchanged.
        if( filename != null )
        {
            response.setHeader( "Content-Disposition", "attachment; filename=\"" + filename.substring( 0, filename.length() - 4 ) + ".ics\"" );
        }
        else
        {
            response.setHeader( "Content-Disposition", "attachment; filename=\"" + calName + ".ics\"" );
        }
        // The current time is sent as last-modified because the download is rebuilt from all
        // events on every request.
        ServletUtils.sendStaticContent( "text/calendar; charset=UTF-8", System.currentTimeMillis(), content.length,
                                        new FastByteArrayInputStream( content ), request, response );
    }

    // -----------------------------------------------------------------------
    // Server site
    // -----------------------------------------------------------------------

    /**
     * Serves the CalDAV info page for the server root or, if given, for a single calendar.
     */
    private static void sendCalendarPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable CalendarMeta meta ) throws IOException
    {

        // The replace map from AngularContentService is filled with title, colour, info text,
        // icons and stylesheet links, then applied to the caldav.html template.
        Map<String, String> replMap = AngularContentService.buildReplaceMap( request, "/caldav" );
        String calendarTitle = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.module.id" );
        String calendarColor = "#2E86C1";
        String calendarInfo = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.caldav.server.info" );
        if( meta != null )
        {
            calendarTitle = meta.getName();
            if( StringFunctions.isEmpty( calendarTitle ) )
            {
                calendarTitle = meta.getRemoteName();
            }
            // A PRIVATE calendar always shows the localised personal name, replacing whatever name
            // or remote name was chosen above.
            if( meta.getType() == CalendarType.PRIVATE )
            {
                calendarTitle = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.personal.name" );
            }
            calendarColor = meta.getColor();
            if( StringFunctions.isEmpty( calendarColor ) )
            {
                calendarColor = meta.getRemoteColor();
            }
            calendarInfo = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.caldav.info" );
        }

        // Title and colour are HTML-encoded because they come from calendar data and are inserted
        // into markup.
        replMap.put( "calendar.title", StringFunctions.encodeHTML( calendarTitle ) );
        replMap.put( "calendar.color", StringFunctions.encodeHTML( calendarColor ) );
        // The stylesheet query starts with the user id from the replace map, and the optional
        // theme parameters from the request are URL-encoded before being appended.
        String mainCSS_ParameterString = "?u=" + replMap.get( "userid" );
        String themeName = request.getParameter( "theme" );
        String themeColors = request.getParameter( "themecolors" );
        String themeTimestamp = request.getParameter( "themetimestamp" );
        if( themeName != null && !themeName.isEmpty() )
        {
            mainCSS_ParameterString += "&theme=" + EncodingFunctions.encodeUrlParameter( themeName );
        }
        if( themeColors != null && !themeColors.isEmpty() )
        {
            mainCSS_ParameterString += "&themecolors=" + EncodingFunctions.encodeUrlParameter( themeColors );
        }
        if( themeTimestamp != null && !themeTimestamp.isEmpty() )
        {
            mainCSS_ParameterString += "&themetimestamp=" + EncodingFunctions.encodeUrlParameter( themeTimestamp );
        }
        // A current timestamp is added to every stylesheet URL, so each page load requests the
        // stylesheets with a new query string.
        mainCSS_ParameterString += "&time=" + System.currentTimeMillis();
        String rootPath = replMap.get( "root_path" );
        // The values are placed into HTML markup, hence &amp; as parameter separator.
        replMap.put( "module_icon", rootPath + "start/?method=getModuleIcon&amp;modulepath=/calendar&amp;iconsize=128" );
        replMap.put( "module_icon_md", rootPath + "start/?method=getModuleIcon&amp;modulepath=/calendar&amp;iconsize=32" );
        replMap.put( "module_icon_xs", rootPath + "start/?method=getModuleIcon&amp;modulepath=/calendar&amp;iconsize=16" );
        replMap.put( "module_color", "#2E86C1" );
        replMap.put( "caldav_info", StringFunctions.encodeHTML( calendarInfo, false ) );
        String mainCSS = "<link rel=\"stylesheet\" href=\"weblib/remotegui.styles.css" + mainCSS_ParameterString + "\">";
        replMap.put( "main_css", mainCSS + "\n<link rel=\"stylesheet\" href=\"weblib/defaultfont.css" + mainCSS_ParameterString + "\">" );
        // The template is loaded as a class resource next to this class, with the values above
        // substituted into it.
        AngularContentService.serveStaticContent( request, response, CalDavServlet.class.getResource( "caldav.html" ), replMap, "/caldav", true );
    }

    /**
     * Sends 403 with a small XML error document whose only child is the given prefixed element;
     * the namespace prefixes are declared on the error element so tags such as
     * C:supported-calendar-component resolve.
     */
    private static void sendForbidden( @Nonnull HttpServletResponse resp, String tag ) throws IOException
    {
        resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
        resp.setContentType( "text/xml; charset=utf-8" );
        try (FastXmlUtf8Writer writer = new FastXmlUtf8Writer( resp.getOutputStream() ))
        {
            writer.writeStartDocument();
            writer.writeStartElement( "error" );
            writer.writeAttribute( "xmlns:D", "DAV:" );
            writer.writeAttribute( "xmlns:C", "urn:ietf:params:xml:ns:caldav" );
            writer.writeEmptyElement( tag );
            writer.writeEndElement(); // error
            writer.writeEndDocument();
        }
    }

    /** Parses iCal DATE, UTC DATE-TIME ("Z"), or local DATE-TIME (treated as UTC). */
    @Nonnull
    private static Instant parseIcalInstant( @Nonnull String value )
    {
        // Decides the format by shape: eight characters are a DATE, a trailing Z a UTC DATE-TIME,
        // anything else a local DATE-TIME read as UTC; a value matching none of them throws, which
        // handleReport answers with 400.
        String trimmed = value.trim();
        if( trimmed.length() == 8 )
        {
            // An eight-character value such as a year, month and day without separators maps to
            // midnight UTC of that day.
            return LocalDate.parse( trimmed, ICalConverter.DATE_FORMAT ).atStartOfDay( ZoneOffset.UTC ).toInstant();
        }
        if( trimmed.endsWith( "Z" ) )
        {
            return Instant.from( ICalConverter.UTC_DATE_TIME_FORMAT.parse( trimmed ) );
        }
        // When the local parse fails the value is tried once more as UTC DATE-TIME, and the
        // exception of that second attempt is the one that propagates.
        try
        {
            return LocalDateTime.parse( trimmed, ICalConverter.LOCAL_DATE_TIME_FORMAT ).toInstant( ZoneOffset.UTC );
        }
        catch( Exception e )
        {
            return Instant.from( ICalConverter.UTC_DATE_TIME_FORMAT.parse( trimmed ) );
        }
    }

    @Nullable
    private static String extractUidFromHref( @Nonnull String href )
    {
        // Takes the text after the last slash; without a slash lastIndexOf returns -1 and the
        // whole href is used. "/caldav/id/ev1.ics" gives "ev1", and a name without .ics gives
        // null, which multigetEvents skips.
        String name = href.substring( href.lastIndexOf( '/' ) + 1 );
        if( name.endsWith( ".ics" ) )
        {
            return name.substring( 0, name.length() - 4 );
        }
        return null;
    }
}
