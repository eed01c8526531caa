package com.inet.calendar.provider.caldav;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.ICalConverter;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.Encryption;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.Builder;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Low-level CalDAV client that handles HTTP communication with the CalDAV server.
 * Responsible for sending WebDAV requests (REPORT calendar-query, PROPFIND, PUT, DELETE),
 * parsing multistatus XML responses, and authentication.
 *
 * <p>This class does not manage state or persistence - it is a pure HTTP client.
 * The {@link CalDavSyncProvider} uses it to perform sync operations.</p>
 */
class CalDavClient
{

  /** CalDAV server URL (calendar collection endpoint) */
  private final String serverUrl;

  /** Pre-configured HTTP client with timeouts and redirect policy */
  private final HttpClient httpClient;

  /** Encrypted HTTP Basic authentication credentials (may be null for unauthenticated access) */
  @Nullable
  private final String authData;

  /**
   * Creates a new CalDAV client for the given server URL and credentials.
   *
   * @param serverUrl the CalDAV server's calendar collection URL
   * @param authData encrypted "username:password" string, or null for no auth
   */
  CalDavClient( @Nonnull String serverUrl, @Nullable String authData )
  {
    this.serverUrl = serverUrl;
    this.authData = authData;
    // The 30 second limit covers only connection setup; each request sets its own 60 second
    // timeout. Redirect.NORMAL follows redirects except from HTTPS to HTTP.
    this.httpClient = HttpClient.newBuilder().connectTimeout( Duration.ofSeconds( 30 ) )
        .followRedirects( HttpClient.Redirect.NORMAL ).build();
  }

  /** Get the configured server URL. */
  @Nullable Object getServerUrl()
  {
    return serverUrl;
  }

  /** Get the raw (encrypted) authentication data. */
  @Nullable Object getAuthData()
  {
    return authData;
  }

  /**
   * Queries the CalDAV server for events modified since the given state.
   * Sends a CALDAV-QUERY REPORT with a time-range filter on LAST-MODIFIED.
   *
   * @param state the last-seen state with the timestamp of the last sync
   * @return list of parsed calendar events
   * @throws CalendarException if the server is unreachable, returns an error, or the response is unparseable
   */
  @Nonnull
  List<CalendarEvent> queryEvents( @Nonnull CalDavState state ) throws CalendarException
  {
    try
    {
      // Build CalDAV REPORT request to fetch events modified since last sync
      String xml = String.format( """
          <?xml version="1.0" encoding="UTF-8"?>
          <C:calendar-query xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav">
            <D:prop>
              <D:getetag/>
              <C:calendar-data/>
            </D:prop>
            <C:filter>
              <C:comp-filter name="VCALENDAR">
                <C:comp-filter name="VEVENT">
                  <C:prop-filter name="LAST-MODIFIED">
                    <C:time-range start="%s"/>
                  </C:prop-filter>
                </C:comp-filter>
              </C:comp-filter>
            </C:filter>
          </C:calendar-query>""", ICalConverter.UTC_DATE_TIME_FORMAT.format( Instant.ofEpochMilli( state.lastModfied ) ) );

      // Depth 1 applies the query to the members of the collection. When lastModfied is 0, the
      // time range starts at the epoch, so every event with a LAST-MODIFIED property can match.
      HttpResponse<String> response = sendRequest( "REPORT", xml, "1" );
      return parseMultiStatus( response );
    }
    catch( CalendarException ex )
    {
      // Rethrown unchanged so that a status message from checkStatus is not replaced by the
      // generic query failure.
      throw ex;
    }
    catch( Exception ex )
    {
      throw new CalendarException.WrappedCalendarException(
          CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.query.failed", serverUrl ), ex );
    }
  }

  /**
   * Lists all calendar object paths from the CalDAV server via PROPFIND Depth:1.
   * Used to detect remotely deleted events by comparing server paths with local index.
   * Only requests etag property (lightweight) instead of full calendar-data.
   *
   * @return list of UID path segments on the server
   * @throws CalendarException if the server is unreachable or the response is unparseable
   */
  @Nonnull
  List<String> listCalendarPaths() throws CalendarException
  {
    try
    {
      String xml = """
          <?xml version="1.0" encoding="UTF-8"?>
          <D:propfind xmlns:D="DAV:">
            <D:prop>
              <D:getetag/>
            </D:prop>
          </D:propfind>""";
      // Depth 1 returns the collection itself plus one response per member resource.
      HttpResponse<String> response = sendRequest( "PROPFIND", xml, "1" );
      List<String> paths = new ArrayList<>();
      try
      {
        Document doc = toDocument( response );
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext( new CalDavNamespaceContext() );
        NodeList responses = (NodeList)xpath.evaluate( "//D:multistatus/D:response", doc, XPathConstants.NODESET );
        // The collection's own response may come at any place or be missing; it is skipped by its
        // href below, e.g. "/cal/" for the server URL "https://host/cal/".
        String collectionPath = URI.create( serverUrl ).getRawPath();
        for( int i = 0; i < responses.getLength(); i++ )
        {
          String href = (String)xpath.evaluate( "D:href", responses.item( i ), XPathConstants.STRING );
          if( href == null || href.trim().isEmpty() )
          {
            continue;
          }
          // The href is usually a server-relative path. It equals serverUrl only when the server
          // answers with the same absolute form.
          href = href.trim();
          // Skip the collection URL itself, absolute or as its path, with or without the closing slash
          if( href.equals( serverUrl ) || href.equals( serverUrl + "/" ) || href.equals( collectionPath ) || href.equals( collectionPath + "/" )
              || ( href + "/" ).equals( collectionPath ) )
          {
            continue;
          }
          // The UID is the last path segment without ".ics", e.g. "/cal/abc.ics" gives "abc". A
          // member href ending in "/" gives "" and is dropped below.
          String uid = extractUid( href );
          if( !uid.isEmpty() )
          {
            paths.add( uid );
          }
        }
      }
      catch( Exception ex )
      {
        // Any failure while reading the body gets the parse message. Network and status errors
        // from sendRequest get the propfind message in the outer catch.
        throw new CalendarException(
            CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.propfind.parse.failed" ), ex );
      }
      return paths;
    }
    catch( CalendarException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw new CalendarException.WrappedCalendarException(
          CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.propfind.failed", serverUrl ), ex );
    }
  }

  /**
   * Fetches calendar metadata via PROPFIND Depth:0.
   * Used during calendar creation to discover display name, description, color, and permissions.
   * Also rejects responses that are HTML pages or whose resource type is not a calendar.
   */
  @Nonnull
  CalendarStyle fetchCalendarInfo() throws CalendarException
  {
    try
    {
      String xml = """
          <?xml version="1.0" encoding="UTF-8"?>
          <D:propfind xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav" xmlns:ical="urn:ietf:params:xml:ns:icalendar-2.0" xmlns:apple="http://apple.com/ns/ical/">
            <D:prop>
              <D:displayname/>
              <D:resourcetype/>
              <D:supported-report-set/>
              <D:current-user-privilege-set/>
              <C:calendar-description/>
              <ical:calendar-color/>
              <apple:calendar-color/>
            </D:prop>
          </D:propfind>""";
      // Depth 0 returns only the properties of the collection, not of its events.
      HttpResponse<String> response = sendRequest( "PROPFIND", xml, "0" );

      // Reject HTML responses, e.g. a login page returned for the URL
      Optional<String> contentType = response.headers().firstValue( "Content-Type" );
      // Checked before parsing, so an HTML login page returned with a 2xx status reports "not a
      // calendar" instead of an XML parse error.
      if( contentType.isPresent() && contentType.get().toLowerCase().contains( "text/html" ) )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG
            .getMsg( "calendar.error.caldav.not.calendar", serverUrl, contentType.get() ) );
      }

      Document doc = toDocument( response );

      String displayName = getElementText( doc, "DAV:", "displayname" );
      String description = getElementText( doc, "urn:ietf:params:xml:ns:caldav", "calendar-description" );
      // Try icalendar-2.0 namespace first, then Apple namespace as fallback
      String color = getElementText( doc, "urn:ietf:params:xml:ns:icalendar-2.0", "calendar-color" );
      // getElementText returns null for a missing or blank element, so a blank icalendar-2.0 color
      // also falls back to the Apple namespace.
      if( color == null )
      {
        color = getElementText( doc, "http://apple.com/ns/ical/", "calendar-color" );
      }

      // Parse supported CalDAV report types
      Set<String> capabilities = new LinkedHashSet<>();
      // Only the first supported-report-set is read. For each report, only its first child element
      // counts, and only by local name.
      NodeList reportSets = doc.getElementsByTagNameNS( "DAV:", "supported-report-set" );
      if( reportSets.getLength() > 0 )
      {
        NodeList supportedReports = ( (Element)reportSets.item( 0 ) ).getElementsByTagNameNS( "DAV:",
                                                                                              "supported-report" );
        for( int i = 0; i < supportedReports.getLength(); i++ )
        {
          NodeList reportElements = ( (Element)supportedReports.item( i ) ).getElementsByTagNameNS( "DAV:",
                                                                                                    "report" );
          if( reportElements.getLength() > 0 )
          {
            // The child element of <D:report> is the report type (e.g. <C:calendar-query/>)
            Element reportType = (Element)reportElements.item( 0 );
            NodeList children = reportType.getChildNodes();
            for( int j = 0; j < children.getLength(); j++ )
            {
              Node child = children.item( j );
              if( child.getNodeType() == Node.ELEMENT_NODE )
              {
                capabilities.add( child.getLocalName() );
                break;
              }
            }
          }
        }
      }

      // Verify that the collection has the calendar resourcetype, if any resourcetype is given
      Set<String> resourceTypes = new HashSet<>();
      NodeList resourceTypeNodes = doc.getElementsByTagNameNS( "DAV:", "resourcetype" );
      if( resourceTypeNodes.getLength() > 0 )
      {
        Element resourceTypeElement = (Element)resourceTypeNodes.item( 0 );
        NodeList children = resourceTypeElement.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
          Node child = children.item( i );
          if( child.getNodeType() == Node.ELEMENT_NODE )
          {
            resourceTypes.add( child.getLocalName() );
          }
        }
      }
      // An absent or empty resourcetype is accepted. Only a non-empty set without the local name
      // "calendar" is rejected, whatever its namespace.
      if( resourceTypes.size() > 0 && !resourceTypes.contains( "calendar" ) )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG
            .getMsg( "calendar.error.caldav.not.calendar", serverUrl, resourceTypes ) );
      }

      // Parse the read-only flag from current-user-privilege-set; a "write" privilege clears it
      boolean readOnly = true;
      // Read-only unless some privilege has "write" as its first child element. A response without
      // current-user-privilege-set therefore yields a read-only calendar.
      NodeList privilegeSets = doc.getElementsByTagNameNS( "DAV:", "current-user-privilege-set" );
      if( privilegeSets.getLength() > 0 )
      {
        NodeList privileges = ( (Element)privilegeSets.item( 0 ) ).getElementsByTagNameNS( "DAV:", "privilege" );
        for( int i = 0; i < privileges.getLength(); i++ )
        {
          NodeList children = ( (Element)privileges.item( i ) ).getChildNodes();
          for( int j = 0; j < children.getLength(); j++ )
          {
            Node child = children.item( j );
            if( child.getNodeType() == Node.ELEMENT_NODE )
            {
              switch( child.getLocalName() )
              {
                case "write":
                  readOnly = false;
                  break;
                default:
                  break;
              }
              // Only the first element child of each privilege is examined.
              break;
            }
          }
        }
      }

      return new CalendarStyle( displayName, description, color, readOnly );
    }
    catch( CalendarException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      // Network and parse failures end up here with the cause's message. CalendarExceptions from
      // status or type checks keep their own message.
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG
          .getMsg( "calendar.error.caldav.connection.failed", ex.getMessage() ), ex );
    }
  }

  /**
   * Stores a calendar event on the CalDAV server via HTTP PUT.
   *
   * @param uid the UID of the event (used as the resource filename: {uid}.ics)
   * @param icalData the iCalendar data to store
   * @throws CalendarException if the server is unreachable or returns an error
   */
  void putEvent( @Nonnull String uid, @Nonnull String icalData ) throws CalendarException
  {
    try
    {
      // The resource name must stay "{uid}.ics" so that extractUid on the server's href gives back
      // the same UID, e.g. ".../cal" and "abc" give ".../cal/abc.ics". The UID is not URL-encoded,
      // so characters invalid in a URI make URI.create throw, which is reported as a put failure.
      String url = ( serverUrl.endsWith( "/" ) ? serverUrl : serverUrl + "/" ) + uid + ".ics";

      Builder builder = HttpRequest.newBuilder().uri( URI.create( url ) )
          .PUT( HttpRequest.BodyPublishers.ofString( icalData ) )
          .header( "Content-Type", "text/calendar; charset=UTF-8" ).timeout( Duration.ofSeconds( 60 ) );
      applyAuthHeader( builder );

      HttpRequest request = builder.build();

      // No If-Match or If-None-Match header is sent, so the PUT replaces whatever resource exists
      // at this URL.
      HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
      checkStatus( response );
    }
    catch( CalendarException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw new CalendarException(
          CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.put.failed", uid ), ex );
    }
  }

  /**
   * Deletes an event from the CalDAV server via HTTP DELETE.
   *
   * @param uid the UID of the event to delete
   * @throws CalendarException if the server is unreachable or returns an error
   */
  void deleteEvent( @Nonnull String uid ) throws CalendarException
  {
    try
    {
      String url = ( serverUrl.endsWith( "/" ) ? serverUrl : serverUrl + "/" ) + uid + ".ics";

      Builder builder = HttpRequest.newBuilder().uri( URI.create( url ) ).DELETE()
          .timeout( Duration.ofSeconds( 60 ) );
      applyAuthHeader( builder );

      HttpRequest request = builder.build();

      HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
      // Every status of 400 or above fails, including 404 for an event already gone on the server.
      checkStatus( response );
    }
    catch( CalendarException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw new CalendarException(
          CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.delete.failed", uid ), ex );
    }
  }

  /**
   * Parses an HTTP response body into a namespace-aware DOM Document.
   */
  private static @Nonnull Document toDocument( HttpResponse<String> response ) throws Exception
  {
    return parseXml( response.body() );
  }

  /**
   * Parses an XML string into a namespace-aware DOM Document.
   * Centralizes the DocumentBuilderFactory creation required by CalDAV.
   * The factory is pre-configured with XXE protection by {@link LoaderUtils#newDocumentBuilderFactory()}.
   *
   * @param xml the XML string to parse
   * @return the parsed document
   * @throws Exception if the XML cannot be parsed
   */
  @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is already disabled in the factory")
  static @Nonnull Document parseXml( @Nonnull String xml ) throws Exception
  {
    DocumentBuilderFactory factory = LoaderUtils.newDocumentBuilderFactory();
    // Namespace awareness is required because all lookups use getElementsByTagNameNS or prefixed
    // XPath. Without it they would find nothing.
    factory.setNamespaceAware( true );
    return factory.newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
  }

  /**
   * Sends an HTTP request to the CalDAV server with proper headers and authentication.
   */
  private @Nonnull HttpResponse<String> sendRequest( @Nonnull String method, @Nonnull String body,
                                                      @Nonnull String depth ) throws Exception
  {
    // REPORT and PROPFIND both target the collection URL itself. Only the Depth header and the
    // body differ.
    Builder builder = HttpRequest.newBuilder().uri( URI.create( serverUrl ) )
        .method( method, HttpRequest.BodyPublishers.ofString( body ) )
        .header( "Content-Type", "application/xml; charset=UTF-8" ).header( "Depth", depth )
        .timeout( Duration.ofSeconds( 60 ) );
    applyAuthHeader( builder );
    HttpRequest request = builder.build();

    HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
    checkStatus( response );
    return response;
  }

  /**
   * Applies HTTP Basic Auth header to the request builder.
   */
  private void applyAuthHeader( @Nonnull Builder builder ) throws CalendarException
  {
    // Null or empty authData sends the request without an Authorization header.
    if( authData != null && !authData.isEmpty() )
    {
      try
      {
        String decoded = Encryption.decodePassword( authData );
        // Splits at the first colon so passwords may contain colons, e.g. "bob:a:b" gives user
        // "bob" and password "a:b". Without a colon the whole string is the user and "user:" is
        // sent.
        int colonIndex = decoded.indexOf( ':' );
        String username, password;
        if( colonIndex > 0 )
        {
          username = decoded.substring( 0, colonIndex );
          password = decoded.substring( colonIndex + 1 );
        }
        else
        {
          username = decoded;
          password = "";
        }
        String credentials = username + ":" + password;
        String encoded = Base64.getEncoder().encodeToString( credentials.getBytes() );
        builder.header( "Authorization", "Basic " + encoded );
      }
      catch( IOException ex )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.decrypt.credentials" ),
                                     ex );
      }
    }
  }

  /**
   * Checks the HTTP response status and throws appropriate {@link CalendarException} on failure.
   * Attempts to extract a human-readable error message from the XML response body
   * (e.g. {@code <s:message>The config "release" is already used by 1 file...</s:message>}).
   */
  private void checkStatus( @Nonnull HttpResponse<String> response ) throws CalendarException
  {
    int status = response.statusCode();
    // Statuses below 400 pass, including 207 Multi-Status. Redirects have already been followed by
    // the client.
    if( status >= HttpURLConnection.HTTP_BAD_REQUEST )
    {
      String defaultMessage;
      switch( status )
      {
        case HttpURLConnection.HTTP_UNAUTHORIZED ->
            defaultMessage = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.auth.failed", serverUrl );
        case HttpURLConnection.HTTP_FORBIDDEN ->
            defaultMessage = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.access.denied", serverUrl );
        default -> defaultMessage =
            CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.server.error", status, serverUrl );
      }

      // Try to extract a more specific error message from the XML response body
      String serverMessage = extractErrorMessage( response );
      String message = defaultMessage;
      // A message from the server body replaces the default message entirely, shown as "[host]
      // text". The default only remains when the body yields nothing.
      if( serverMessage != null )
      {
        String prefix;
        try
        {
          // The prefix is left empty when serverUrl cannot be parsed as a URL, so building the
          // error message never fails.
          prefix = "[" + new URL( serverUrl ).getHost() + "] ";
        }
        catch( Throwable th )
        {
          prefix = "";
        }
        message = prefix + serverMessage;
      }

      throw new CalendarException( message );
    }
  }

  /**
   * Tries to extract a human-readable error message from the XML response body.
   * Looks for &lt;message&gt; or &lt;exception&gt; elements in any namespace.
   *
   * @param response the HTTP response
   * @return the extracted error message, or null if none found
   */
  private @Nullable String extractErrorMessage( @Nonnull HttpResponse<String> response )
  {
    try
    {
      CalendarServerPlugin.LOG.debug( response.body() );
      Document doc = toDocument( response );
      // Look for a <message> element
      NodeList messages = doc.getElementsByTagNameNS( "*", "message" );
      // Matches in any namespace, first element in document order. The exception element is used
      // only when no non-blank message exists.
      if( messages.getLength() > 0 )
      {
        String text = messages.item( 0 ).getTextContent();
        if( text != null && !text.trim().isEmpty() )
        {
          return text.trim();
        }
      }

      // Fallback: look for <s:exception> element
      NodeList exceptions = doc.getElementsByTagNameNS( "*", "exception" );
      if( exceptions.getLength() > 0 )
      {
        String text = exceptions.item( 0 ).getTextContent();
        if( text != null && !text.trim().isEmpty() )
        {
          return text.trim();
        }
      }
    }
    catch( Exception ex )
    {
      // Parsing failed - just use the default message
    }
    // Also reached when the body is not XML, e.g. an HTML error page, which fails to parse.
    return null;
  }

  /**
   * Parses a 207 Multi-Status XML response into a list of CalendarEvents.
   * Each response contains one or more C:calendar-data elements with iCalendar data.
   */
  @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is already disabled in the factory")
  private @Nonnull List<CalendarEvent> parseMultiStatus( @Nonnull HttpResponse<String> response )
      throws CalendarException
  {
    List<CalendarEvent> events = new ArrayList<>();
    try
    {
      Document doc = toDocument( response );

      XPath xpath = XPathFactory.newInstance().newXPath();
      xpath.setNamespaceContext( new CalDavNamespaceContext() );

      // Every response contains calendar-data as subelement, because we fetch it
      NodeList responses = (NodeList)xpath.evaluate( "//D:multistatus/D:response", doc, XPathConstants.NODESET );
      // Unlike listCalendarPaths, no response is skipped, because a calendar-query returns only
      // matching resources.
      for( int i = 0; i < responses.getLength(); i++ )
      {
        Node responseNode = responses.item( i );
        // A response without href yields "", so its events get an empty UID.
        String href = (String)xpath.evaluate( "D:href", responseNode, XPathConstants.STRING );

        // Extract calendar-data content
        NodeList calendarDataNodes = (NodeList)xpath.evaluate( ".//C:calendar-data", responseNode,
                                                               XPathConstants.NODESET );
        // All calendar-data elements of one response share the same href and therefore the same
        // UID.
        for( int j = 0; j < calendarDataNodes.getLength(); j++ )
        {
          String icalData = calendarDataNodes.item( j ).getTextContent();
          if( icalData != null && !icalData.trim().isEmpty() )
          {
            events.addAll( parseCalendarData( icalData, href ) );
          }
        }
      }
    }
    catch( Exception ex )
    {
      // Any failure, including one from ICalConverter, fails the whole query. No partial list is
      // returned.
      throw new CalendarException(
          CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.parse.response.failed" ), ex );
    }
    return events;

  }

  /**
   * Extracts the UID from a CalDAV resource href path.
   * CalDAV resources are typically named {uid}.ics, so the UID is the filename without the .ics extension.
   * If the href does not end with .ics, the full path segment is used as UID.
   */
  private static @Nonnull String extractUid( @Nonnull String href )
  {
    // "/cal/abc.ics": slash 4, end 11, gives "abc". "abc" has no slash, so slash + 1 is 0 and the
    // whole string is kept. "/cal/sub/" gives "". The ".ics" match is case-sensitive.
    int slash = href.lastIndexOf( '/' );
    int end = href.endsWith( ".ics" ) ? href.length() - 4 : href.length();
    return href.substring( slash + 1, end );
  }

  /**
   * Parses iCalendar data from a CalDAV response using {@link ICalConverter}.
   * The UID is taken from the DAV:href path instead of the iCal UID.
   */
  private static @Nonnull List<CalendarEvent> parseCalendarData( @Nonnull String icalData, @Nonnull String href )
  {
    // The UID from the href overrides the iCal UID, so the master and its recurrence exceptions
    // share one UID that matches listCalendarPaths and the names used by putEvent and deleteEvent.
    List<CalendarEvent> parsed = ICalConverter.parseEvents( icalData, false );
    String uidFromHref = extractUid( href );
    List<CalendarEvent> result = new ArrayList<>( parsed.size() );
    for( CalendarEvent event : parsed )
    {
      result.add( event.toBuilder().uid( uidFromHref ).build() );
    }
    return result;
  }

  /**
   * Gets text content of the first element with the given namespace and local name.
   */
  private static @Nullable String getElementText( @Nonnull Document doc, @Nonnull String namespace,
                                                  @Nonnull String localName )
  {
    // Returns the first match anywhere in the document, not per response. Whitespace-only text
    // counts as missing.
    NodeList nodes = doc.getElementsByTagNameNS( namespace, localName );
    if( nodes.getLength() > 0 )
    {
      String text = nodes.item( 0 ).getTextContent();
      if( text != null )
      {
        text = text.trim();
        if( !text.isEmpty() )
          return text.trim();
      }
    }
    return null;
  }
}
