// Stand-in for the host: the routes that call the plug-in's maintenance, event log, user, help desk and help extensions as the host would.
package com.inet.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.id.GUID;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Routes below /standin/ for what the host's maintenance page, event log viewer, user manager, help desk and help do with the plug-in:
 * <ul>
 * <li>POST backup: runs every BackupTask into a new folder; POST restore?dir=&amp;version=: restores it if each task supports the version;</li>
 * <li>GET cache: the cache extensions after updateAction; POST cache/&lt;key&gt;: runs that cache action;</li>
 * <li>GET eventlog[/&lt;name&gt;]: the event logs, or one log's entries by column label;</li>
 * <li>POST deleteuser/&lt;id&gt;: deletes a user account;</li>
 * <li>GET ticketpage/&lt;ticket id&gt;: the ticket page extensions shown for the ticket, with their templates;</li>
 * <li>GET help: the registered help providers;</li>
 * <li>POST attachment/&lt;owner type&gt;/&lt;owner id&gt;/&lt;name&gt;: attaches the body as a file;</li>
 * <li>GET, PUT usersettings: the current user's global view settings (JSON).</li>
 * </ul>
 */
final class StandinMaintenance {

    private static final BinaryDataKey USER_SETTINGS = new BinaryDataKey( "globalUserViewSettings", false, false );

    private StandinMaintenance() {
    }

    /**
     * Registers the routes and the help desk's attachment service.
     * @param help the help container the plug-in registered its help with
     */
    static void register( HelpProviderContainer help ) {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.register( AttachmentService.class, new AttachmentService() );
        HostServer.ROUTES.put( "backup", ( request, response ) -> HostServer.writeJson( response, backup() ) );
        HostServer.ROUTES.put( "restore", ( request, response ) -> HostServer.writeJson( response, restore( Path.of( request.getParameter( "dir" ) ), request.getParameter( "version" ) ) ) );
        HostServer.ROUTES.put( "cache", ( request, response ) -> {
            String key = tail( request );
            List<Map<String, Object>> caches = new ArrayList<>();
            for( MaintenanceCacheExtension cache : spm.get( MaintenanceCacheExtension.class ) ) {
                MaintenanceCacheAction action = cache.getCacheAction();
                if( key.equals( action.getKey() ) ) {
                    HostServer.writeJson( response, Map.of( "message", action.executeAction() ) );
                    return;
                }
                action.updateAction();
                caches.add( map( "title", cache.getTitle(), "description", cache.getDescription(), "details", cache.getDetailsMessage(),
                                 "detailsLink", cache.getDetailsLink(), "polling", cache.getNeedsPolling(), "progress", cache.getProgress(), "action", action ) );
            }
            HostServer.writeJson( response, caches );
        } );
        HostServer.ROUTES.put( "eventlog", ( request, response ) -> {
            List<Map<String, Object>> logs = new ArrayList<>();
            for( EventLogDescription log : spm.get( EventLogDescription.class ) ) {
                if( log.getExtensionName().equals( tail( request ) ) ) {
                    HostServer.writeJson( response, map( "name", log.getExtensionName(), "title", log.getTitle(), "entries", log.getEntries() ) );
                    return;
                }
                logs.add( map( "name", log.getExtensionName(), "title", log.getTitle() ) );
            }
            HostServer.writeJson( response, logs );
        } );
        HostServer.ROUTES.put( "deleteuser", ( request, response ) -> HostServer.writeJson( response, Map.of( "deleted", Users.delete( GUID.valueOf( tail( request ) ) ) ) ) );
        HostServer.ROUTES.put( "ticketpage", ( request, response ) -> {
            List<Map<String, Object>> extensions = new ArrayList<>();
            for( TicketPageExtension extension : spm.get( TicketPageExtension.class ) ) {
                if( extension.isAvailable( UserManager.getInstance().getCurrentUserAccount() ) && extension.isVisibleForTicket( Integer.parseInt( tail( request ) ) ) ) {
                    extensions.add( map( "name", extension.getExtensionName(), "displayName", extension.getDisplayName(), "description", extension.getDescription(),
                                         "defaultVisible", extension.isDefaultVisible(), "template", read( extension.getTemplateURL() ) ) );
                }
            }
            HostServer.writeJson( response, extensions );
        } );
        HostServer.ROUTES.put( "help", ( request, response ) -> HostServer.writeJson( response, help.getProviders() ) );
        HostServer.ROUTES.put( "attachment", ( request, response ) -> {
            try( InputStream in = request.getInputStream() ) {
                spm.getSingleInstance( AttachmentService.class ).addAttachment( AttachmentFilePathBuilder.convertRestfulPathToKey( tail( request ) ), in.readAllBytes() );
            }
            HostServer.writeJson( response, Map.of( "attachmentPath", "attachments/" + tail( request ) ) );
        } );
        HostServer.ROUTES.put( "usersettings", ( request, response ) -> {
            if( "PUT".equals( request.getMethod() ) ) {
                UserManager.getInstance().setBinaryData( HostServer.user( request ), USER_SETTINGS, HostServer.body( request ).getBytes( StandardCharsets.UTF_8 ) );
            }
            try( InputStream in = UserManager.getInstance().getBinaryData( HostServer.user( request ), USER_SETTINGS ) ) {
                response.setContentType( "application/json; charset=utf-8" );
                response.getOutputStream().write( in == null ? "{}".getBytes( StandardCharsets.UTF_8 ) : in.readAllBytes() );
            }
        } );
    }

    /** The path below /standin/&lt;route&gt;/, or "". */
    private static String tail( HttpServletRequest request ) {
        String[] parts = request.getPathInfo().split( "/", 3 );
        return parts.length > 2 ? parts[2] : "";
    }

    /** A map that keeps its order and allows null values. */
    private static Map<String, Object> map( Object... keysAndValues ) {
        Map<String, Object> map = new LinkedHashMap<>();
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            map.put( (String)keysAndValues[i], keysAndValues[i + 1] );
        }
        return map;
    }

    private static String read( URL url ) throws IOException {
        try( InputStream in = url.openStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /** Runs every backup task into a new folder, as the maintenance plug-in's backup does. */
    private static Map<String, Object> backup() throws IOException {
        Path dir = Files.createTempDirectory( "calendar-backup" );
        List<Map<String, Object>> tasks = new ArrayList<>();
        for( BackupTask task : ServerPluginManager.getInstance().get( BackupTask.class ) ) {
            BackupContentInformation info = new BackupContentInformation();
            List<Integer> progress = new ArrayList<>();
            try {
                task.execute( dir, new BackupRunningStatus(), info, progress::add );
            } catch( Throwable e ) {
                throw new IllegalStateException( task.getKey() + ": " + e, e );
            }
            tasks.add( map( "key", task.getKey(), "title", task.getTitle(), "description", task.getDescription(), "content", info, "progress", progress ) );
        }
        return map( "dir", dir.toString(), "version", ApplicationDescription.get().getVersion().toString(), "tasks", tasks );
    }

    /** Restores a backup folder with every backup task, refusing it if a task does not support the backup's version. */
    private static Map<String, Object> restore( Path dir, String version ) {
        Version backupVersion = version == null ? ApplicationDescription.get().getVersion() : new Version( version );
        List<BackupTask> tasks = ServerPluginManager.getInstance().get( BackupTask.class );
        for( BackupTask task : tasks ) {
            if( !task.isVersionSupportedForRestore( backupVersion ) ) {
                throw new IllegalArgumentException( "The backup task " + task.getKey() + " cannot restore a backup of version " + backupVersion + "." );
            }
        }
        Map<String, Object> progress = new LinkedHashMap<>();
        for( BackupTask task : tasks ) {
            List<Integer> steps = new ArrayList<>();
            try {
                task.restore( dir, new BackupRunningStatus(), steps::add, backupVersion );
            } catch( Throwable e ) {
                throw new IllegalStateException( task.getKey() + ": " + e, e );
            }
            progress.put( task.getKey(), steps );
        }
        return progress;
    }
}
