/*
 * Wires the calendar into the server as a plugin. registerExtension registers the UI module,
 * servlets, client scripts and styles, service methods and listeners with the plugin manager. Each
 * piece that depends on an optional plugin sits inside runIfPluginLoaded, so it is added only when
 * that plugin is present. init registers the calendar providers with the dynamic extension manager
 * and, when the task planner is present, a listener that drops stored calendar series data
 * whenever a task changes. Calendar startup waits until the plugin manager reports that vetoes
 * finished without one, and then runs off the calling thread.
 */
package com.inet.calendar;

import com.inet.calendar.client.event.InitCalendarEvent;
import com.inet.calendar.client.handler.AttachmentDownloadMethod;
import com.inet.calendar.client.handler.CalendarCategoryOptions;
import com.inet.calendar.client.handler.CalendarSearchHandler;
import com.inet.calendar.client.handler.DeleteCalendar;
import com.inet.calendar.client.handler.DeleteEvent;
import com.inet.calendar.client.handler.DetectAuth;
import com.inet.calendar.client.handler.DetectCalendar;
import com.inet.calendar.client.handler.EventIconMethod;
import com.inet.calendar.client.handler.GetCalendarSettings;
import com.inet.calendar.client.handler.GetEvent;
import com.inet.calendar.client.handler.GetUsersAndGroupsForCalendar;
import com.inet.calendar.client.handler.SaveCalendar;
import com.inet.calendar.client.handler.SaveEvent;
import com.inet.calendar.client.handler.SyncCalendar;
import com.inet.calendar.eventlog.CalendarEventLogDescription;
import com.inet.calendar.eventlog.CalendarSyncEventLogDescription;
import com.inet.calendar.integration.attachmentdisplay.AttachmentEventActionSupport;
import com.inet.calendar.integration.attachmentdisplay.AttachmentEventSave;
import com.inet.calendar.integration.attachmentdisplay.AttachmentEventStatus;
import com.inet.calendar.integration.maintenance.CalendarBackupTask;
import com.inet.calendar.integration.maintenance.CalendarCacheExtension;
import com.inet.calendar.integration.maintenance.CalendarReindexCacheAction;
import com.inet.calendar.integration.ticketlist.CalendarTicketPageExtension;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.caldav.CalDavProvider;
import com.inet.calendar.provider.caldav.CalDavServlet;
import com.inet.calendar.provider.google.GoogleCalendarProvider;
import com.inet.calendar.provider.google.GoogleListCalendarsHandler;
import com.inet.calendar.provider.ics.IcsCalendarProvider;
import com.inet.calendar.provider.outlook.OutlookListCalendarsHandler;
import com.inet.calendar.provider.outlook.OutlookProvider;
import com.inet.calendar.reminder.CalendarReminderNotificationGroup;
import com.inet.calendar.taskplanner.server.series.CalendarSeriesFactory;
import com.inet.calendar.taskplanner.server.trigger.CalendarTriggerFactory;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.file.JavaScriptModule;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.id.GUID;
import com.inet.lib.ui.UISelectOptions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent.TaskEventType;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.user.UserEventListener;

import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Calendar plugin.
 */
@PluginInfo( id = "calendar",
        version = "26.10.216",
        group = "system;applications;taskplanner",
        dependencies = "remotegui;htmlengine",
        optionalDependencies = "taskplanner;theme;oauth.connection;maintenance;helpdesk;attachments;statistics;ticketlist;webapi.core",
        external = "",
        internal = "biweekly.jar;vinnie.jar;jackson-core.jar",
        initAfter = "",
        packages = "biweekly;com.github.mangstadt.vinnie;com.inet.calendar",
        icon = "com/inet/calendar/images/calendar_48.png",
        flags = "")
public class CalendarServerPlugin implements ServerPlugin
{

    /**
     * Localized messages of the configuration structure.
     */
    @Nonnull
    public static final I18nMessages MSG = new I18nMessages( "com.inet.calendar.structure.i18n.ConfigStructure", CalendarServerPlugin.class );

    /**
     * Localized messages of the client.
     */
    @Nonnull
    public static final I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.calendar.client.i18n.LanguageResources", CalendarServerPlugin.class );

    /**
     * Localized messages of the server.
     */
    @Nonnull
    public static final I18nMessages SERVER_MSG = new I18nMessages( "com.inet.calendar.server.i18n.ServerMessages", CalendarServerPlugin.class );

    /**
     * Logger of the plugin.
     */
    @Nonnull
    public static final Logger LOG = LogManager.getLogger( "Calendar" );

    /**
     * Key that is used to set the event start date of an event as a instant.
     */
    public static final @Nonnull String PROPERTY_START_DATE_INSTANT = "calendar.event.startDate";

    /**
     * Key that is used to set the event end date of an event as a instant.
     */
    public static final @Nonnull String PROPERTY_END_DATE_INSTANT = "calendar.event.endDate";

    /**
     * Adds four help providers, each an empty anonymous subclass of HelpProviderImpl, so all
     * behaviour comes from that class.
     */
    @Override
    public void registerHelp( HelpProviderContainer helpContainer )
    {
        // The calendar help entry carries no permission, like the ticketlist entry below.
        helpContainer.add( new HelpProviderImpl( "calendar", 9471, (Permission)null )
        {
        } );

        // This entry and the maintenance entry carry a permission, and each of the last three
        // entries is also given the id of an optional plugin from the dependency list.
        helpContainer.add( new HelpProviderImpl( "taskplanner", 9472, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, "taskplanner" );

        helpContainer.add( new HelpProviderImpl( "maintenance", 9473, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        }, "maintenance" );

        helpContainer.add( new HelpProviderImpl( "ticketlist", 9474, (Permission)null )
        {
        }, "ticketlist" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The module from CalendarModule provides the name, path and icon of the calendar in the
        // GUI.
        spm.register( IModule.class, new CalendarModule() );

        // Two servlets are registered: the Angular page servlet for /calendar and the CalDAV
        // servlet.
        spm.register( PluginServlet.class, new CalendarPageServlet() );
        spm.register( PluginServlet.class, new CalDavServlet() );
        spm.register( WebSocketEvent.class, new InitCalendarEvent() );

        // The plugin class anchors every resource path below; all paths start with "/", so they
        // resolve from the classpath root.
        Class<?> plugin = getClass();
        // Each client script of the calendar application is registered as its own JavaScript
        // module.
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-data-model.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-overview.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-header.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-pane.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-yearview.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-monthview.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-app.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-settings.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-settings-item.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-external-wizard.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-dayview.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-weekview.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-timegrid-utils.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-event.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-picker.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-repeat-setting.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-reminder-setting.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-attachment-setting.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-event-editor.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-shares.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/ui-calendar-permissions.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-search-result.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-day-overview.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-event-popover.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-category-editor.js" );
        // This ticket-page script is registered unconditionally, alongside the calendar scripts;
        // the ticketlist block further down adds a separate combined bundle.
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/integration/ticketlist/calendar-ticketpage-extension.js" );

        // The OAuth client scripts are always registered, while their server handlers are added
        // only with the oauth.connection plugin.
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-oauth-google.js" );
        JavaScriptModule.registerJavaScriptModule( spm, plugin, "/com/inet/calendar/client/js/calendar-oauth-outlook.js" );

        // Service methods for calendars themselves: search, settings, save, delete, sync and the
        // users and groups that can be assigned.
        spm.register( ServiceMethod.class, new CalendarSearchHandler() );
        spm.register( ServiceMethod.class, new GetCalendarSettings() );
        spm.register( ServiceMethod.class, new SaveCalendar() );
        spm.register( ServiceMethod.class, new DeleteCalendar() );
        spm.register( ServiceMethod.class, new SyncCalendar() );
        spm.register( ServiceMethod.class, new GetUsersAndGroupsForCalendar() );

        // Service methods for single events, their icons and attachment downloads, followed by
        // category select options and the detection methods.
        spm.register( ServiceMethod.class, new SaveEvent() );
        spm.register( ServiceMethod.class, new DeleteEvent() );
        spm.register( ServiceMethod.class, new GetEvent() );
        spm.register( ServiceMethod.class, new EventIconMethod() );
        spm.register( ServiceMethod.class, new AttachmentDownloadMethod() );
        spm.register( UISelectOptions.class, new CalendarCategoryOptions() );
        spm.register( ServiceMethod.class, new DetectAuth() );
        spm.register( ServiceMethod.class, new DetectCalendar() );
        // Reminders are sent through this notification group.
        spm.register( NotificationGroup.class, new CalendarReminderNotificationGroup() );

        // This listener receives user events; going by its name, it reacts to user deletion.
        spm.register( UserEventListener.class, new UserDeletionListener() );

        // Runs the executable only if the webapi.core plugin is loaded, so the REST endpoints for
        // calendars and events exist only with the web API.
        spm.runIfPluginLoaded( "webapi.core", new Executable()
        {
            public void execute()
            {
                spm.register( ApiEndpointRegistration.class, new ApiEndpointRegistration( CalendarEndpoint.class ) );
                spm.register( ApiEndpointRegistration.class, new ApiEndpointRegistration( CalendarEventEndpoint.class ) );
            }
        } );

        // Bundles the controller and location-actions scripts with the client messages under the
        // name calendar-angular.js, the same name CalendarPageServlet adds as a script path.
        CombinedFile calscript = new CombinedFile( "application/x-javascript; charset=utf-8" );
        calscript.add( plugin, "/com/inet/calendar/client/js/calendar-controller.js" );
        calscript.add( plugin, "/com/inet/calendar/client/js/calendar-location-actions.js" );
        // Appending CLIENT_MSG gives the bundled scripts the same localized texts the server uses
        // for the module name.
        calscript.addMessages( CLIENT_MSG );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "calendar-angular.js", calscript ) );

        // The LESS sources are registered only when the theme plugin is loaded.
        spm.runIfPluginLoaded( "theme", new Executable()
        {
            public void execute()
            {
                // getClass() here is the anonymous Executable, but the resource paths are
                // absolute, so they resolve through the same class loader as the plugin.
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                                 getClass().getResource( "/com/inet/calendar/client/css/calendar.less" ) ) );
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                      getClass().getResource( "/com/inet/calendar/integration/ticketlist/calendarticketpageextension.less" ) ) );
            }
        } );
        // A plain CSS bundle is added to defaulttheme.css whether or not the theme plugin is
        // present.
        CombinedFile calstyle = new CombinedFile( "text/css" );
        calstyle.add( plugin, "/com/inet/calendar/client/css/calendar.css" );
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 110, "defaulttheme.css", calstyle ) );

        // With the task planner, the calendar provides series and trigger factories for scheduled
        // tasks.
        spm.runIfPluginLoaded( "taskplanner", new Executable()
        {

            @Override
            public void execute()
            {
                spm.register( SeriesFactory.class, new CalendarSeriesFactory() );
                spm.register( TriggerFactory.class, new CalendarTriggerFactory() );
            }

        } );

        // The handlers that list a user's remote calendars depend on OAuth connections, so they
        // exist only with oauth.connection.
        spm.runIfPluginLoaded( "oauth.connection", new Executable()
        {

            @Override
            public void execute()
            {
                spm.register( ServiceMethod.class, new GoogleListCalendarsHandler() );
                spm.register( ServiceMethod.class, new OutlookListCalendarsHandler() );
            }
        } );

        // The maintenance plugin gets a backup task and a reindex action for the calendar cache.
        spm.runIfPluginLoaded( "maintenance", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( BackupTask.class, new CalendarBackupTask() );
                // One action instance is both registered and passed to the cache extension, so the
                // extension works with the same object the manager holds.
                CalendarReindexCacheAction cacheAction = new CalendarReindexCacheAction();
                spm.register( MaintenanceCacheAction.class, cacheAction );
                spm.register( MaintenanceCacheExtension.class, new CalendarCacheExtension( cacheAction ) );
            }
        } );
        // Event log descriptions for calendar and sync events are added only with the statistics
        // plugin.
        spm.runIfPluginLoaded( "statistics", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( EventLogDescription.class, new CalendarEventLogDescription() );
                spm.register( EventLogDescription.class, new CalendarSyncEventLogDescription() );
            }
        } );
        // Nesting the check means the attachment actions are registered only when both helpdesk
        // and attachments are loaded.
        spm.runIfPluginLoaded( "helpdesk", new Executable()
        {
            @Override
            public void execute()
            {
                spm.runIfPluginLoaded( "attachments", new Executable()
                {
                    @Override
                    public void execute()
                    {
                        // Two service methods let the attachment display query and save calendar
                        // events.
                        spm.register( ServiceMethod.class, new AttachmentEventStatus() );
                        spm.register( ServiceMethod.class, new AttachmentEventSave() );
                        CombinedFile scripts = new CombinedFile( "application/x-javascript; charset=utf-8" );
                        scripts.add( CalendarServerPlugin.class, "/com/inet/calendar/integration/attachmentdisplay/calendar-attachmentdisplay-actions.js" );
                        // These scripts take their texts from
                        // AttachmentEventActionSupport.messages instead of CLIENT_MSG.
                        scripts.addMessages( AttachmentEventActionSupport.messages );
                        // The script is merged into the helpdesk.attachmentdisplay.js bundle of
                        // remotegui, so it loads with the attachment display instead of the
                        // calendar page.
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 202, "helpdesk.attachmentdisplay.js", scripts ) );
                    }
                } );
            }
        } );

        // With the ticket list, a ticket page extension is registered and its scripts are merged
        // into helpdesk.ticket.extensions.js.
        spm.runIfPluginLoaded( "ticketlist", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( TicketPageExtension.class, new CalendarTicketPageExtension() );

                CombinedFile scripts = new CombinedFile( "application/x-javascript; charset=utf-8" );
                // The location-actions script is also part of calendar-angular.js; this bundle
                // carries its own copy with the same client messages.
                scripts.add( CalendarServerPlugin.class, "/com/inet/calendar/client/js/calendar-location-actions.js" );
                scripts.add( CalendarServerPlugin.class, "/com/inet/calendar/integration/ticketlist/calendarticketpageextension.js" );
                scripts.addMessages( CLIENT_MSG );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui",
                                                           202,
                                                           "helpdesk.ticket.extensions.js",
                                                           scripts ) );
            }
        } );

        // The plugin manager calls this listener once the veto phase is over.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            public void vetoFinished( @Nullable VetoType vetoType )
            {
                // A null veto type means nothing vetoed the start; with any veto,
                // CalendarManager.startup is never called from here.
                if( vetoType == null )
                {
                    //Start asynchronously so that the caller is not blocked.
                    ForkJoinPool.commonPool().execute( () -> CalendarManager.getInstance().startup() );
                }
            }
        } );
    }

    /**
     * Registers the calendar providers with the dynamic extension manager, the registry that is
     * separate from the plugin manager used in registerExtension.
     */
    @Override
    public void init( final ServerPluginManager spm )
    {
        final DynamicExtensionManager extensionManager = DynamicExtensionManager.getInstance();
        // The internal provider is the shared static instance held by CalendarManager, while the
        // CalDAV and ICS providers are created new here.
        extensionManager.register( CalendarProvider.class, CalendarManager.internalProvider );
        extensionManager.register( CalendarProvider.class, new CalDavProvider() );
        extensionManager.register( CalendarProvider.class, new IcsCalendarProvider() );

        // The two OAuth-based providers are registered only when oauth.connection is loaded.
        spm.runIfPluginLoaded( "oauth.connection", new Executable()
        {

            @Override
            public void execute()
            {
                extensionManager.register( CalendarProvider.class, new GoogleCalendarProvider() );
                extensionManager.register( CalendarProvider.class, new OutlookProvider() );
            }
        } );

        // With the task planner present, a task event listener keeps the stored calendar series
        // data in step with the tasks.
        spm.runIfPluginLoaded( "taskplanner", new Executable()
        {
            @Override
            public void execute()
            {
                //register a listener that will drop the data in persistence
                TaskPlanner.getInstance().registerEventListener( taskEvent ->
                {
                    TaskEventType eventType = taskEvent.getType();
                    // Added, modified, deactivated and removed tasks all invalidate the entry; any
                    // other event type leaves it in place.
                    if( eventType == TaskEventType.DEACTIVATED ||
                            eventType == TaskEventType.REMOVED ||
                            eventType == TaskEventType.MODIFIED ||
                            eventType == TaskEventType.ADDED )
                    {
                        // The task GUID names the key, so each task has at most one entry under
                        // taskplanner/calendarseries.
                        GUID taskId = taskEvent.getTaskID();
                        // Deletes the value at taskplanner/calendarseries/<taskId> in persistence,
                        // so the data for that task is rebuilt from scratch the next time it is
                        // needed.
                        Persistence.getInstance()
                                .resolve( "taskplanner" )
                                .resolve( "calendarseries" )
                                .resolve( taskId.toString() )
                                .deleteValue();
                    }
                } );
            }
        } );
    }

    /**
     * Both reset and restart are empty, so neither has any effect on the plugin.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
