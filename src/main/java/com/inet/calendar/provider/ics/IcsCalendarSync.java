package com.inet.calendar.provider.ics;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.ICalConverter;
import com.inet.calendar.provider.detect.CalendarProviderDetector;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.calendar.sync.SyncDriver;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link SyncDriver} implementation for ICS (iCalendar)
 *
 * <p>The calendar URL can be a standard http(s) link or any protocol supported by {@link FileSystemService}
 * extensions. The ICS file is downloaded from the URL (with basic auth if
 * configured) and the events are matched using the UID with the existing calendar entry. If no matching event is found a
 * new one is created, otherwise it is updated.</p>
 */
public class IcsCalendarSync implements SyncDriver
{
  /**
   * MULTILINE lets ^ and $ match at each line of the feed. The name ends at the line end, so only
   * the first physical line of the property is captured.
   */
  private static final Pattern calNamePattern = Pattern.compile( "^X-WR-CALNAME:(.+)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE );

  /**
   * Fetches the feed under the creator's account to check it and derive a display name. IO
   * failures become a CalendarException that carries the cause message.
   */
  @Override
  public @Nonnull CalendarStyle fetchCalendarStyle( @Nonnull ExternalSourceConfig config ) throws CalendarException
  {
    try( UserAccountScope scope = createScope(config)) {
      String content = fetchContent( config.getUrl(), config.getAuthData() );

      String name = extractName( content, config.getUrl() );
      return new CalendarStyle( name, null, null, true );
    } catch( IOException ex ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.ics.validate.failed", ex.getMessage() ),
                                   ex );
    }
  }

  @Override
  public @Nonnull CalendarSyncService.SyncResult runSync( @Nonnull ExternalSourceConfig config )
  {
    // Never throws: every failure becomes an ERROR result. IOException messages are passed
    // through; other errors get a user-friendly message.
    try( UserAccountScope scope = createScope(config)) {
      GUID calendarId = config.getCalendarId();
      String content = fetchContent( config.getUrl(), config.getAuthData() );

      boolean indexChanged = false;
      List<CalendarEvent> remoteEvents = ICalConverter.parseEvents( content, false );

      // stored events of this calendar by their unique key
      EventIndex localIndex = EventIndex.buildIndex(calendarId, remoteEvents);
      Map<String, CalenderEventId> index = localIndex.getIndex();

      Set<String> processedKeys = new HashSet<>();

      for( CalendarEvent remote : remoteEvents ) {
        String uid = remote.getUid();
        // Events without a UID are neither stored nor marked as processed.
        if( uid == null || uid.isEmpty() ) {
          // not supported when not having a UID
          continue;
        }
        String uniqueKey = EventIndex.uniqueKey(remote);
        if( !processedKeys.add( uniqueKey ) ) {
          // skip duplicate events with the same key, the first one wins
          continue;
        }
        CalenderEventId existing = index.get( uniqueKey );
        if( existing == null ) {
          CalendarStorage.INSTANCE.saveExternalEvent( calendarId, remote );
          indexChanged = true;
          continue;
        }
        // Reuses the stored id so the save overwrites the existing event instead of adding a
        // second copy.
        if( !remote.getId().equals( existing.getEventId() ) ) {
          // reuse the id of the stored event
          remote = remote.toBuilder().id( existing.getEventId() ).build();
        }
        CalendarEvent local = CalendarStorage.INSTANCE.loadEvent( calendarId, existing.getEventId() );
        // if color and transparent setting is still set in local event, we should keep it
        if( local != null && remote.getColor() == null && local.getColor() != null ) {
          remote = remote.toBuilder().color( local.getColor() ).build();
        }
        if( local != null && !remote.isTransparent() && local.isTransparent() ) {
          remote = remote.toBuilder().transparent( local.isTransparent() ).build();
        }
        // Compares after the merge, so local-only color or transparency does not cause a rewrite
        // on every run.
        if( !remote.equals( local ) ) {
          CalendarStorage.INSTANCE.saveExternalEvent( calendarId, remote );
          indexChanged = true;
        }
      }

      // remove any events that are no longer present in the ICS file
      for( Map.Entry<String, CalenderEventId> entry : index.entrySet() ) {
        // Every indexed key not seen in this feed is deleted, including events that were dropped
        // from the file.
        if( !processedKeys.contains( entry.getKey() ) ) {
          CalendarStorage.INSTANCE.deleteEvent( calendarId, entry.getValue().getEventId() );
          indexChanged = true;
        }
      }

      return new CalendarSyncService.SyncResult( JobState.OK, null );
    } catch( IOException ex ) {
      CalendarServerPlugin.LOG.warn( ex );
      return new CalendarSyncService.SyncResult( JobState.ERROR, ex.getMessage() );
    } catch( Throwable ex ) {
      CalendarServerPlugin.LOG.warn( ex );
      return new CalendarSyncService.SyncResult( JobState.ERROR, StringFunctions.getUserFriendlyErrorMessage( ex ) );
    }
  }

  /**
   * Running as the creator makes permission checks, such as the file system extension check, apply
   * to that user; a config without creator runs privileged.
   */
  private static @Nonnull UserAccountScope createScope( @Nonnull ExternalSourceConfig config )
  {
    GUID creatorId = config.getCreatorId();
    if( creatorId != null ) {
      return UserAccountScope.create( creatorId );
    }
    return UserAccountScope.createPrivileged();
  }

  /**
   * Fetches the ICS content from the calendar url. If the url uses a protocol supported by a
   * {@link FileSystemService} extension, the file is opened via the registered extension. Otherwise a regular http(s)
   * request is performed with the optional basic auth credentials.
   *
   * @param urlString the calendar url
   * @param authData the encrypted credentials as stored in the {@link ExternalSourceConfig}, may be {@code null}
   * @return the ICS content as string
   * @throws IOException on any io error
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Opening this URL is the whole point of syncing an ICS calendar." )
  private static @Nonnull String fetchContent( @Nonnull String urlString, @Nullable String authData ) throws IOException
  {
    // Extension protocols are checked first; any other URL must be plain http or https.
    FileSystemService fileSystemService = CalendarProviderDetector.findFileSystemService( urlString );
    if( fileSystemService != null ) {
      if( fileSystemService.getRequiredPermission() != null
          && !SystemPermissionChecker.checkAccess( fileSystemService.getRequiredPermission() ) ) {
        throw new IOException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.ics.permission.denied",
                                                                       fileSystemService.getExtensionName() ) );
      }
      URL url = IOFunctions.getURLFromString( urlString );
      if( url == null ) {
        throw new IOException(
            CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.ics.cannot.parse.url", urlString ) );
      }
      try( InputStream in = url.openStream() ) {
        return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
      }
    }
    URI uri = URI.create( urlString );
    String scheme = uri.getScheme();
    if( scheme == null || !( scheme.equalsIgnoreCase( "http" ) || scheme.equalsIgnoreCase( "https" ) ) ) {
      throw new IOException(
          CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.ics.cannot.parse.url", urlString ) );
    }
    URLConnection connection = uri.toURL().openConnection();
    // The connect timeout is 15 s and the read timeout is 60 s, so a stalled server cannot block
    // the sync indefinitely.
    connection.setConnectTimeout( 15000 );
    connection.setReadTimeout( 60000 );
    connection.setRequestProperty( "User-Agent", "i-net-software-calendar-client/1.0" );
    if( authData != null && !authData.isEmpty() ) {
      try {
        // The decoded "username:password" form is already the user-pass format Basic auth encodes.
        // If decoding fails, the request goes out without credentials.
        String decoded = Encryption.decodePassword( authData );
        connection.setRequestProperty( "Authorization",
                                       "Basic " + Base64.getEncoder().encodeToString( decoded.getBytes() ) );
      } catch( IOException ex ) {
        // request without credentials
      }
    }
    try( InputStream in = connection.getInputStream() ) {
      // The body is always read as UTF-8, whatever charset the server declares.
      return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
    }
  }

  private @Nullable String extractName( @Nonnull String content, @Nonnull String urlString )
  {
    Matcher matcher = calNamePattern.matcher( content );
    if( matcher.find() ) {
      String name = matcher.group( 1 ).trim();
      if( !name.isEmpty() ) {
        return name;
      }
    }
    // Falls back to the last path segment of the URL; returns null when the path is empty or just
    // "/".
    String path = URI.create( urlString ).getPath();
    if( path == null || path.isEmpty() || path.equals( "/" ) ) {
      return null;
    }
    int index = path.lastIndexOf( '/' );
    String fileName = index >= 0 ? path.substring( index + 1 ) : path;
    return formatName( fileName );
  }

  /**
   * Example: "team_holiday-plan.ics" becomes "Team Holiday Plan". A leading dot is kept (".ics"
   * stays ".ics"), and null is returned when nothing remains, as for "---.ics".
   */
  private static String formatName( String fileName )
  {
    String withoutExtension = fileName;
    int index = fileName.lastIndexOf( '.' );
    if( index > 0 ) {
      withoutExtension = fileName.substring( 0, index );
    }
    String[] split = withoutExtension.replaceAll( "[_\\-+]+", " " ).trim().split( " " );
    StringBuilder buffer = new StringBuilder();
    for( String s : split ) {
      if( s.isEmpty() ) {
        continue;
      }
      if( buffer.length() > 0 ) {
        buffer.append( ' ' );
      }
      buffer.append( Character.toUpperCase( s.charAt( 0 ) ) );
      if( s.length() > 1 ) {
        buffer.append( s.substring( 1 ).toLowerCase() );
      }
    }
    return buffer.length() > 0 ? buffer.toString() : null;
  }

}
