/*
 * Answers the calendar settings service call by building one settings entry for each calendar the
 * calendar manager lists, plus the forms and defaults for creating new calendars and for the
 * external calendar wizard. invoke walks the calendars and asks the provider registry for each
 * calendar's settings form. It computes the caller's permission, display type, share list, sync
 * state and the per-user reminder preference read from the user's stored view settings. The static
 * helpers build the shared form groups (shares, URL, auth, provider info) and are called fresh for
 * each list that needs them. Only calendars on which the caller holds ADMIN get form groups,
 * shares and initial values.
 */
package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.util.IOFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Loads the settings for all visible calendars.
 * <p>
 * Each response entry contains the calendar metadata, UI groups for editing,
 * and (for admins) the shares list. The response also contains the UI groups and
 * default values for new calendars and the configuration of the external calendar wizard.
 */
@JsonData
public class GetCalendarSettings extends ServiceMethod<GetCalendarSettings.GetCalendarSettingsRequest, GetCalendarSettings.GetCalendarSettingsResponse>
{
    /**
     * Registry key used to look up the Outlook OAuth provider among the configured OAuth provider
     * IDs; its presence sets the outlookOAuthAvailable flag.
     */
    private static final String OFFICE365_PROVIDER = "office365";

    @Nonnull
    @Override
    public GetCalendarSettingsResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, GetCalendarSettingsRequest requestData ) throws IOException
    {
        // Looked up once and reused for the permission check on every calendar in the loop below.
        CalendarManager manager = CalendarManager.getInstance();
        // May be null, for example without a logged-in user; the helpers that take it accept null
        // and then yield no preferences and no default share.
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();

        List<CalendarMeta> calendars = manager.listCalendars();
        // Loaded once before the loop and keyed by calendar ID string, so each entry can pick its
        // own preference without reading user data again.
        Map<String, Boolean> notificationPrefs = loadUserCalendarNotificationPrefs( currentUserId );
        List<CalendarSettingsEntry> calendarEntries = new ArrayList<>();

        for( CalendarMeta meta : calendars )
        {
            // Permission of the current caller for this calendar; only ADMIN makes the entry
            // editable, and every other value leaves uiGroups, shares and externalValues null.
            CalendarPermission perm = manager.computePermission( meta );
            boolean editable = perm == CalendarPermission.ADMIN;
            // PRIVATE calendars are the personal ones; they get a fixed display label and a name
            // field that is not freely editable.
            boolean personal = meta.getType() == CalendarType.PRIVATE;

            // Stays null when the calendar is not editable, when the registry has no provider for
            // its type, or when the provider offers no settings UI, and the client then receives
            // no form for it.
            List<UIGroup> uiGroups = null;
            if( editable )
            {
                CalendarProvider provider = ProviderRegistry.getInstance().getProvider( meta.getProviderType() );
                if( provider != null )
                {
                    UIBuilder providerBuilder = provider.getSettingsUI();
                    if( providerBuilder != null )
                    {
                        // Copied into a new list so the shares and provider info groups added
                        // below change only this list and not the builder's own group list.
                        uiGroups = new ArrayList<>( providerBuilder.getGroups() );

                        // Personal calendars get the name property restricted instead of the
                        // reminder default checkbox that other calendars receive.
                        if( personal )
                        {
                            disableNameProperty( uiGroups );
                        }
                        else
                        {
                            // add reminder default to the existing general group
                            UIGroup generalGroup = providerBuilder.group( "general" );
                            String label = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.reminderDefault.reminderDefault" );
                            generalGroup.checkbox().create( "reminderDefault", label );
                        }
                    }
                }

                // add shares group for shared/external calendars
                if( uiGroups != null && (meta.getType() == CalendarType.SHARED || meta.getType() == CalendarType.EXTERNAL) )
                {
                    // Added only when a form exists, so a calendar whose provider has no settings
                    // UI never receives a lone shares group.
                    uiGroups.add( buildSharesGroup() );
                }

                // add provider info group for external calendars
                if( uiGroups != null && meta.getExternalSource() != null )
                {
                    // Shows which external provider the calendar syncs from as a label in the edit
                    // form.
                    uiGroups.add( buildProviderInfoGroupForEdit( meta ) );
                }
            }

            // Null for non-editable calendars, so share lists with user and group IDs are sent
            // only to callers holding ADMIN.
            List<CalendarShareDto> shareDtos = null;
            if( editable && meta.getShares() != null )
            {
                // Each share becomes a DTO with a resolved display name, falling back to the raw
                // ID when the user or group cannot be found.
                shareDtos = meta.getShares().stream()
                                .map( GetCalendarSettings::toShareDto )
                                .collect( Collectors.toList() );
            }

            // Values that prefill the edit form. The branches below make this null exactly when
            // the calendar is not editable, and otherwise a map holding at least reminderDefault.
            Map<String, Object> externalValues = null;
            if( meta.getExternalSource() != null && editable )
            {
                CalendarProvider provider = ProviderRegistry.getInstance().getProvider( meta.getProviderType() );
                // The provider turns the external source into form values; if the provider is
                // missing or returns null, the block below still creates a map.
                externalValues = provider != null ? provider.getInitialValues( meta.getExternalSource() ) : null;
                if( externalValues != null )
                {
                    // Stores the source type and its readable name next to the provider values,
                    // and the URL group's OAuth conditions compare externalSourceType against
                    // GOOGLE and OUTLOOK.
                    externalValues.put( "externalSourceType", meta.getExternalSource().getType() );
                    externalValues.put( "externalSourceTypeDisplayName", getProviderDisplayName( meta.getExternalSource().getType() ) );
                }
            }
            else if( editable )
            {
                // Editable internal calendars start with an empty map that the next block fills.
                externalValues = new HashMap<>();
            }

            if( editable )
            {
                // Needed when the external provider is missing or returned null. Example: an
                // editable external calendar whose type is not registered reaches this line with
                // null and gets a map holding only reminderDefault.
                if( externalValues == null )
                {
                    externalValues = new HashMap<>();
                }
                externalValues.put( "reminderDefault", meta.isReminderDefault() );
            }

            // The readOnly key is added only when true, so the form sees it missing rather than
            // false for writable calendars.
            if( editable && meta.isReadOnly() )
            {
                if( externalValues == null )
                {
                    externalValues = new HashMap<>();
                }
                externalValues.put( "readOnly", Boolean.TRUE );
            }

            // Fallback label for calendars that match none of the branches below is the plain enum
            // name of their type.
            String displayType = meta.getType().name();
            // Priority: an external source wins over the personal label, and the personal label
            // wins over the shared/local split for SHARED calendars.
            if( meta.getExternalSource() != null )
            {
                displayType = getProviderDisplayName( meta.getExternalSource().getType() );
            }
            else if( personal )
            {
                displayType = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.personal.name" );
            }
            else if( meta.getType() == CalendarType.SHARED )
            {
                // Example: a SHARED calendar whose only share names the current user is labelled
                // local. Adding any group share, or a share for another user, switches it to
                // shared.
                if( isSharedWithOthers( meta, currentUserId ) )
                {
                    displayType = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.type.shared" );
                }
                else
                {
                    displayType = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.type.local" );
                }
            }

            // Name and color reported by the remote source, sent next to the local name and color
            // so the client can show both.
            String remoteName = meta.getRemoteName();
            String remoteColor = meta.getRemoteColor();

            // The permission is sent as its enum name, or null when none was computed. The
            // reminder preference is null when the user has no stored preference for this calendar
            // ID or no preferences could be read.
            calendarEntries.add( new CalendarSettingsEntry(
                    meta.getId().toString(),
                    meta.getName(),
                    meta.getColor(),
                    displayType,
                    perm != null ? perm.name() : null,
                    editable,
                    personal,
                    meta.getExternalSource() != null,
                    canSync( meta ),
                    uiGroups,
                    externalValues,
                    getSyncStatus( meta ),
                    getSyncLastSync( meta ),
                    getSyncLastError( meta ),
                    shareDtos,
                    remoteName,
                    remoteColor,
                    meta.isReadOnly(),
                    meta.isReminderDefault(),
                    notificationPrefs != null ? notificationPrefs.get( meta.getId().toString() ) : null ) );
        }

        // UI groups for new calendars from the internal provider
        CalendarProvider internalProvider = CalendarManager.internalProvider;
        // New calendars are built on the internal provider's form, whatever provider the listed
        // calendars use.
        UIBuilder baseUi = internalProvider.getSettingsUI();
        // Copied so that adding the shares group does not alter the provider builder's own list.
        List<UIGroup> newCalendarGroups = new ArrayList<>( baseUi.getGroups() );
        // add shares group for the wizard
        newCalendarGroups.add( buildSharesGroup() );
        // add reminder default to the existing general group
        UIGroup generalGroup = baseUi.group( "general" );
        String reminderLabel = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.reminderDefault.reminderDefault" );
        generalGroup.checkbox().create( "reminderDefault", reminderLabel );

        // The creation form's shares field starts with the caller as ADMIN, so a new calendar is
        // not created without an administrator; without a current user the list stays empty.
        List<CalendarShareDto> defaultShares = new ArrayList<>();
        Map<String, Object> defaultValues = new HashMap<>();
        if( currentUserId != null )
        {
            UserManager um = UserManager.getInstance();
            UserAccount currentUser = um.getUserAccount( currentUserId );
            // Falls back to the GUID string when the account cannot be found, so the share row
            // still has a label.
            String displayname = currentUser != null ? currentUser.getDisplayName() : currentUserId.toString();
            defaultShares.add( new CalendarShareDto( currentUserId.toString(), "user", displayname, CalendarPermission.ADMIN.name() ) );
        }
        // The key matches the shares custom property that buildSharesGroup binds to "shares", so
        // the wizard opens with this list filled in.
        defaultValues.put( "shares", defaultShares );
        // New calendars default to reminders on; the wizard's per-provider defaults set this to
        // true as well.
        defaultValues.put( "reminderDefault", Boolean.TRUE );

        // The same defaults are the base for every external provider's initial values in the
        // wizard.
        ExternalWizardConfig wizardConfig = buildExternalWizardConfig( defaultValues );

        return new GetCalendarSettingsResponse( calendarEntries, newCalendarGroups, wizardConfig, defaultValues );
    }

    /**
     * Returns the registry's display name, or the raw type string when no provider is registered
     * for it, so the result is never null.
     */
    @Nonnull
    private static String getProviderDisplayName( @Nonnull String providerType )
    {
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider( providerType );
        return provider != null ? provider.getDisplayName() : providerType;
    }

    /**
     * Decides whether a SHARED calendar is shown as shared or local by looking for any share that
     * is not the current user.
     */
    private static boolean isSharedWithOthers( @Nonnull CalendarMeta meta, @Nullable GUID currentUserId )
    {
        // Empty share list means nobody else can see it, so it is local.
        if( meta.getShares().isEmpty() )
        {
            return false;
        }
        for( ShareEntry entry : meta.getShares() )
        {
            // Any group share counts as shared, even if the current user belongs to that group.
            if( entry.getGroupId() != null )
            {
                return true;
            }
            // A user share counts only if it names someone other than the caller; with a null
            // caller every user share counts.
            if( entry.getUserId() != null && !entry.getUserId().equals( currentUserId ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the enabled-when condition of the name property so personal calendars cannot freely
     * rename it.
     */
    private static void disableNameProperty( @Nonnull List<UIGroup> groups )
    {
        for( UIGroup group : groups )
        {
            for( UIProperty prop : group.getProperties() )
            {
                if( "name".equals( prop.getKey() ) )
                {
                    // Replaces any enabled condition the provider set on that property with this
                    // comparison against the name field itself.
                    prop.setEnabledWhen( new UICondition( UIConditionOperator.LT, "name", "" ) );
                    // Stops at the first match, so only the first property keyed "name" across all
                    // groups is changed.
                    return;
                }
            }
        }
    }

    /**
     * Built from a new builder on every call, so each form list receives its own group instance
     * rather than one shared object.
     */
    private static @Nonnull UIGroup buildSharesGroup()
    {
        UIGroup group = new UIBuilder( CalendarServerPlugin.CLIENT_MSG, "calendar.settings.shares." ).group( "label" );
        // Custom component bound to the "shares" value, which holds the CalendarShareDto list from
        // the calendar entry or the creation defaults.
        group.custom( new UIProperty( "ui-calendar-permissions", "shares", null, null ) );
        return group;
    }

    @SuppressWarnings("squid:S5146")
    private static @Nonnull ExternalWizardConfig buildExternalWizardConfig( @Nonnull Map<String, Object> defaultValues )
    {
        List<UIGroup> urlStepGroups = new ArrayList<>();
        urlStepGroups.add( buildUrlGroup() );

        List<UIGroup> authStepGroups = new ArrayList<>();
        authStepGroups.add( buildAuthGroup() );

        // Insertion-ordered so the first entry is the first provider in registry order that passed
        // the filters, which the fallback values below rely on.
        Map<String, List<UIGroup>> providerSettingsGroups = new LinkedHashMap<>();
        Map<String, Map<String, Object>> providerDefaults = new LinkedHashMap<>();

        // Every registered type except INTERNAL gets its own wizard form, and types without a
        // provider or without a settings UI are skipped silently.
        for( String providerType : ProviderRegistry.getInstance().getProviderTypes() )
        {
            if( "INTERNAL".equals( providerType ) )
            {
                continue;
            }
            CalendarProvider provider = ProviderRegistry.getInstance().getProvider( providerType );
            if( provider == null )
            {
                continue;
            }
            UIBuilder builder = provider.getSettingsUI();
            if( builder == null )
            {
                continue;
            }
            // Copied so the shares group is added only to this wizard list and not to the
            // provider's builder.
            List<UIGroup> groups = new ArrayList<>( builder.getGroups() );
            // add shares group for each provider
            groups.add( buildSharesGroup() );
            // add reminder default to the existing general group
            UIGroup generalGroup = builder.group( "general" );
            String reminderLabel = CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.reminderDefault.reminderDefault" );
            generalGroup.checkbox().create( "reminderDefault", reminderLabel );
            providerSettingsGroups.put( providerType, groups );
            // Layering order: the creation defaults (shares, reminderDefault) first, then the
            // provider's own defaults overwrite any matching key, then reminderDefault is forced
            // back to true.
            Map<String, Object> initialValues = new HashMap<>( defaultValues );
            initialValues.putAll( builder.getDefaultValues() );
            initialValues.put( "reminderDefault", Boolean.TRUE );
            providerDefaults.put( providerType, initialValues );
        }

        // settingsGroups and defaultValues hold the first provider's values
        List<UIGroup> settingsGroups = providerSettingsGroups.values().iterator().hasNext()
                ? providerSettingsGroups.values().iterator().next()
                : new ArrayList<>();
        // When at least one provider qualified, this is the very map stored for the first
        // provider, not a copy, so flags put here also appear in that provider's defaults.
        // Otherwise it is a fresh copy of the creation defaults.
        Map<String, Object> mergedDefaults = providerDefaults.values().iterator().hasNext()
                ? providerDefaults.values().iterator().next()
                : new HashMap<>( defaultValues );

        // Determine which OAuth providers are available
        Map<String, Boolean> availableOauthProviders = new HashMap<>();
        // Stays null when the OAuth plugin is missing or the lookup fails before reaching the
        // redirect URL.
        String oauthRedirectUrl = null;
        // The OAuth token manager is queried only when its plugin is loaded.
        if( ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" ) )
        {
            try
            {
                // Any exception here ends the lookup: IDs added before it stay marked available,
                // and the redirect URL stays null if getRedirectUrl was not reached.
                for( String id : OauthAccessTokenManager.getConfiguredProviderIDs() )
                {
                    availableOauthProviders.put( id, Boolean.TRUE );
                }
                oauthRedirectUrl = OauthAccessTokenManager.getRedirectUrl();
            }
            catch( Exception e )
            {
                // ignore - OAuth providers stay unavailable
            }
        }
        // Add OAuth availability flags to merged defaults so visibleWhen/enabledWhen can evaluate them
        boolean googleOAuthAvailable = availableOauthProviders.containsKey( "google" );
        // The two flags feed the EQ conditions in buildUrlGroup, which show each OAuth button only
        // when its provider is configured.
        boolean outlookOAuthAvailable = availableOauthProviders.containsKey( OFFICE365_PROVIDER );
        // The fallback defaults need the flags too, for the case where no provider qualified and
        // mergedDefaults is a standalone copy.
        mergedDefaults.put( "googleOAuthAvailable", googleOAuthAvailable );
        mergedDefaults.put( "outlookOAuthAvailable", outlookOAuthAvailable );
        // Every provider's defaults get the same flags, so the URL step behaves the same whichever
        // provider the wizard switches to.
        for( Map<String, Object> values : providerDefaults.values() )
        {
            values.put( "googleOAuthAvailable", googleOAuthAvailable );
            values.put( "outlookOAuthAvailable", outlookOAuthAvailable );
        }

        return new ExternalWizardConfig( urlStepGroups, authStepGroups, settingsGroups, mergedDefaults, providerSettingsGroups, providerDefaults, availableOauthProviders, oauthRedirectUrl );
    }

    /**
     * Builds the wizard's first step, where the user either enters a calendar URL or picks one of
     * the two OAuth buttons, and each choice hides the others.
     */
    private static @Nonnull UIGroup buildUrlGroup()
    {
        UIGroup group = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." ).group( "externalUrl" );
        // The URL field is shown only while neither OAuth button property holds a value, so
        // starting an OAuth flow hides manual URL entry.
        group.input().text( "url" ).setVisibleWhen(
                new UICondition( UIConditionOperator.AND,
                        new UICondition( UIConditionOperator.EMPTY, "wizard.oauth.or" ),
                        new UICondition( UIConditionOperator.EMPTY, "wizard.oauth.outlook" ) ) );

        // OR + Google OAuth button (only visible when Google OAuth is configured)
        UIProperty googleProp = group.custom( new UIProperty( "calendar-oauth-google", "wizard.oauth.or", CalendarServerPlugin.MSG.getMsg( "calendar.settings.provider.google" ), null ) );
        // Google button: the Google OAuth flag must be true and the Outlook button must be unused,
        // and either no URL is typed yet or the calendar already has source type GOOGLE.
        googleProp.setVisibleWhen( new UICondition( UIConditionOperator.AND,
                new UICondition( UIConditionOperator.EQ, "googleOAuthAvailable", true ),
                new UICondition( UIConditionOperator.EMPTY, "wizard.oauth.outlook" ),
                new UICondition( UIConditionOperator.OR,
                        new UICondition( UIConditionOperator.EMPTY, "url" ),
                        new UICondition( UIConditionOperator.EQ, "externalSourceType", "GOOGLE" ) ) ) );
        // Uses the same condition as visibility, so the button is never shown disabled.
        googleProp.setEnabledWhen( new UICondition( UIConditionOperator.AND,
                new UICondition( UIConditionOperator.EQ, "googleOAuthAvailable", true ),
                new UICondition( UIConditionOperator.EMPTY, "wizard.oauth.outlook" ),
                new UICondition( UIConditionOperator.OR,
                        new UICondition( UIConditionOperator.EMPTY, "url" ),
                        new UICondition( UIConditionOperator.EQ, "externalSourceType", "GOOGLE" ) ) ) );

        // OR + Outlook OAuth button (only visible when Outlook OAuth is configured)
        UIProperty outlookProp = group.custom( new UIProperty( "calendar-oauth-outlook", "wizard.oauth.outlook", CalendarServerPlugin.MSG.getMsg( "calendar.settings.provider.outlook" ), null ) );
        // Mirror of the Google rule: needs the Outlook flag, an unused Google button, and either
        // an empty URL or source type OUTLOOK.
        outlookProp.setVisibleWhen( new UICondition( UIConditionOperator.AND,
                new UICondition( UIConditionOperator.EQ, "outlookOAuthAvailable", true ),
                new UICondition( UIConditionOperator.EMPTY, "wizard.oauth.or" ),
                new UICondition( UIConditionOperator.OR,
                        new UICondition( UIConditionOperator.EMPTY, "url" ),
                        new UICondition( UIConditionOperator.EQ, "externalSourceType", "OUTLOOK" ) ) ) );
        // Again the same condition as visibility.
        outlookProp.setEnabledWhen( new UICondition( UIConditionOperator.AND,
                new UICondition( UIConditionOperator.EQ, "outlookOAuthAvailable", true ),
                new UICondition( UIConditionOperator.EMPTY, "wizard.oauth.or" ),
                new UICondition( UIConditionOperator.OR,
                        new UICondition( UIConditionOperator.EMPTY, "url" ),
                        new UICondition( UIConditionOperator.EQ, "externalSourceType", "OUTLOOK" ) ) ) );

        return group;
    }

    /**
     * Credentials step of the wizard; the password key is a form field name for the password
     * input.
     */
    @SuppressFBWarnings( value = "HARD_CODE_PASSWORD", justification = "It's a field key and not a password." )
    private static @Nonnull UIGroup buildAuthGroup()
    {
        UIGroup group = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." ).group( "auth" );
        group.input().text( "username" );
        group.input().password( "password" );
        return group;
    }

    /**
     * Requires a non-null external source, which the caller ensures before adding this group.
     */
    private static @Nonnull UIGroup buildProviderInfoGroupForEdit( @Nonnull CalendarMeta meta )
    {
        String displayName = getProviderDisplayName( meta.getExternalSource().getType() );
        UIGroup group = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." ).group( "providerInfo", (String)null );
        // A label rather than an input, so the provider type is shown in the edit form but cannot
        // be changed.
        group.label().text( "providerType", CalendarServerPlugin.MSG.getMsg( "calendar.settings.wizard.provider" ), null, displayName );
        return group;
    }

    /**
     * A share holds either a user or a group; the user ID is checked first, and otherwise the
     * group ID is used.
     */
    private static @Nonnull CalendarShareDto toShareDto( @Nonnull ShareEntry entry )
    {
        String id;
        String type;
        String displayname;
        if( entry.getUserId() != null )
        {
            id = entry.getUserId().toString();
            type = "user";
            displayname = resolveUserDisplayName( entry.getUserId() );
        }
        else
        {
            id = entry.getGroupId().toString();
            type = "group";
            displayname = resolveGroupDisplayName( entry.getGroupId() );
        }
        // When the user or group can no longer be resolved, the ID string is shown so the row is
        // not left blank.
        if( displayname == null )
        {
            displayname = id;
        }
        // The type string "user" or "group" and the permission enum name are what the client's
        // permissions component reads.
        return new CalendarShareDto( id, type, displayname, entry.getPermission().name() );
    }

    /**
     * Null when the account does not exist; toShareDto then falls back to the ID.
     */
    @Nullable
    private static String resolveUserDisplayName( @Nonnull GUID userId )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userId );
        return account != null ? account.getDisplayName() : null;
    }

    /**
     * Returns the full group display name, or null if the group is missing or the lookup throws.
     * Any exception is swallowed so one bad group does not fail the whole settings call.
     */
    @Nullable
    private static String resolveGroupDisplayName( @Nonnull GUID groupId )
    {
        try
        {
            UserGroupManager gm = UserGroupManager.getInstance();
            UserGroupInfo group = gm.getGroup( groupId );
            return group != null ? UsersAndGroups.getFullGroupDisplayName( group ) : null;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * True only for EXTERNAL calendars with a source whose type has a sync driver; a source alone
     * is not enough.
     */
    private static boolean canSync( @Nonnull CalendarMeta meta )
    {
        if( meta.getType() != CalendarType.EXTERNAL || meta.getExternalSource() == null )
        {
            return false;
        }
        return CalendarManager.getInstance().getSyncService().hasDriver( meta.getExternalSource().getType() );
    }

    /**
     * The sync getters below each return null for non-EXTERNAL calendars and otherwise query the
     * sync service state again.
     */
    @Nullable
    private static String getSyncStatus( @Nonnull CalendarMeta meta )
    {
        if( meta.getType() != CalendarType.EXTERNAL )
        {
            return null;
        }
        // Reported as the status enum name.
        return CalendarManager.getInstance().getSyncService().getState( meta.getId() ).getStatus().name();
    }

    @Nullable
    private static String getSyncLastSync( @Nonnull CalendarMeta meta )
    {
        if( meta.getType() != CalendarType.EXTERNAL )
        {
            return null;
        }
        var state = CalendarManager.getInstance().getSyncService().getState( meta.getId() );
        // Null when the calendar has never been synced.
        return state.getLastRun() != null ? state.getLastRun().toString() : null;
    }

    @Nullable
    private static String getSyncLastError( @Nonnull CalendarMeta meta )
    {
        if( meta.getType() != CalendarType.EXTERNAL )
        {
            return null;
        }
        var state = CalendarManager.getInstance().getSyncService().getState( meta.getId() );
        // The sync service's stored error text, sent to the client as it is.
        return state.getLastError();
    }

    /**
     * Name under which the client calls this service method.
     */
    @Override
    public String getMethodName()
    {
        return "calendar.getsettings";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @JsonData
    public static class GetCalendarSettingsRequest
    {
        /**
         * Read from the request JSON; invoke does not use it and always returns every listed
         * calendar.
         */
        private String calendarId;
    }

    @JsonData
    public static class GetCalendarSettingsResponse
    {
        /**
         * One entry per calendar, in the order listManagers order from listCalendars.
         */
        private List<CalendarSettingsEntry> calendars;
        /**
         * Form for creating a new internal calendar, including the shares group and the reminder
         * checkbox.
         */
        private List<UIGroup> newCalendarUiGroups;
        private ExternalWizardConfig externalWizard;
        /**
         * Holds the initial shares list and reminderDefault true for the creation form.
         */
        private Map<String, Object> newCalendarDefaultValues;

        /**
         * For serialization purpose only
         */
        public GetCalendarSettingsResponse()
        {
        }

        public GetCalendarSettingsResponse( List<CalendarSettingsEntry> calendars, List<UIGroup> newCalendarUiGroups, ExternalWizardConfig externalWizard, Map<String, Object> newCalendarDefaultValues )
        {
            this.calendars = calendars;
            this.newCalendarUiGroups = newCalendarUiGroups;
            this.externalWizard = externalWizard;
            this.newCalendarDefaultValues = newCalendarDefaultValues;
        }
    }

    @JsonData
    public static class CalendarSettingsEntry
    {
        private String id;
        private String name;
        private String color;
        /**
         * Holds the display label chosen in invoke, such as a provider name or a localized
         * shared/local text, not always the enum name.
         */
        private String type;
        /**
         * Permission enum name, or null when none was computed.
         */
        private String permission;
        private boolean editable;
        private boolean personal;
        private boolean external;
        private boolean canSync;
        private List<UIGroup> uiGroups;
        /**
         * Initial values for the edit form; null for non-editable calendars.
         */
        private Map<String, Object> externalValues;
        private String syncStatus;
        private String syncLastSync;
        private String syncLastError;
        private List<CalendarShareDto> shares;
        private String remoteName;
        private String remoteColor;
        private boolean readOnly;
        private boolean reminderDefault;
        /**
         * Null means the user has no stored preference for this calendar, which is different from
         * an explicit false.
         */
        @Nullable
        private Boolean reminderUserEnabled;

        /**
         * For serialization purpose only
         */
        public CalendarSettingsEntry()
        {
        }

        public CalendarSettingsEntry( String id, String name, String color, String type, String permission, boolean editable, boolean personal, boolean external, boolean canSync, List<UIGroup> uiGroups, Map<String, Object> externalValues, String syncStatus, String syncLastSync, String syncLastError, List<CalendarShareDto> shares, String remoteName, String remoteColor, boolean readOnly, boolean reminderDefault, @Nullable Boolean reminderUserEnabled )
        {
            this.id = id;
            this.name = name;
            this.color = color;
            this.type = type;
            this.permission = permission;
            this.editable = editable;
            this.personal = personal;
            this.external = external;
            this.canSync = canSync;
            this.uiGroups = uiGroups;
            this.externalValues = externalValues;
            this.syncStatus = syncStatus;
            this.syncLastSync = syncLastSync;
            this.syncLastError = syncLastError;
            this.shares = shares;
            this.remoteName = remoteName;
            this.remoteColor = remoteColor;
            this.readOnly = readOnly;
            this.reminderDefault = reminderDefault;
            this.reminderUserEnabled = reminderUserEnabled;
        }
    }

    @JsonData
    public static class ExternalWizardConfig
    {
        /**
         * Holds the single URL group with the OAuth buttons.
         */
        private List<UIGroup> urlStepGroups;
        /**
         * Holds the username and password group.
         */
        private List<UIGroup> authStepGroups;
        /** Fallback settings groups (first provider). */
        private List<UIGroup> settingsGroups;
        /** Fallback default values (first provider). */
        private Map<String, Object> defaultValues;
        /** Settings groups per provider type. */
        private Map<String, List<UIGroup>> providerSettingsGroups;
        /** Default values per provider type. */
        private Map<String, Map<String, Object>> providerDefaults;
        /** IDs of the configured OAuth providers, each mapped to true. */
        private Map<String, Boolean> availableOauthProviders;
        /** OAuth callback redirect URL. */
        private String oauthRedirectUrl;

        /**
         * For serialization purpose only
         */
        public ExternalWizardConfig()
        {
        }

        public ExternalWizardConfig( List<UIGroup> urlStepGroups, List<UIGroup> authStepGroups, List<UIGroup> settingsGroups, Map<String, Object> defaultValues, Map<String, List<UIGroup>> providerSettingsGroups, Map<String, Map<String, Object>> providerDefaults, Map<String, Boolean> availableOauthProviders, String oauthRedirectUrl )
        {
            this.urlStepGroups = urlStepGroups;
            this.authStepGroups = authStepGroups;
            this.settingsGroups = settingsGroups;
            this.defaultValues = defaultValues;
            this.providerSettingsGroups = providerSettingsGroups;
            this.providerDefaults = providerDefaults;
            this.availableOauthProviders = availableOauthProviders;
            this.oauthRedirectUrl = oauthRedirectUrl;
        }
    }

    /**
     * Share row exchanged with the client; type is "user" or "group", and permission is a
     * CalendarPermission name.
     */
    @JsonData
    public static class CalendarShareDto
    {
        private String id;
        private String type;
        /**
         * Resolved user or group name, or the raw ID when it could not be resolved.
         */
        private String displayname;
        private String permission;

        public CalendarShareDto()
        {
        }

        public CalendarShareDto( String id, String type, String displayname, String permission )
        {
            this.id = id;
            this.type = type;
            this.displayname = displayname;
            this.permission = permission;
        }

        public String getId()
        {
            return id;
        }

        public void setId( String id )
        {
            this.id = id;
        }

        public String getType()
        {
            return type;
        }

        public void setType( String type )
        {
            this.type = type;
        }

        public String getDisplayname()
        {
            return displayname;
        }

        public void setDisplayname( String displayname )
        {
            this.displayname = displayname;
        }

        public String getPermission()
        {
            return permission;
        }

        public void setPermission( String permission )
        {
            this.permission = permission;
        }
    }

    /**
     * Reads the user's stored view settings and returns their calendarNotificationsEnabled map.
     * Null is returned for a null user, missing or empty data, a missing or non-map entry, or any
     * error, which is logged.
     */
    @Nullable
    private static Map<String, Boolean> loadUserCalendarNotificationPrefs( @Nullable GUID userId )
    {
        if( userId == null )
        {
            return null;
        }
        try
        {
            // Key of the user's stored view settings blob.
            BinaryDataKey key = new BinaryDataKey( "globalUserViewSettings", false, false );
            try( InputStream data = UserManager.getInstance().getBinaryData( userId, key ) )
            {
                if( data == null )
                {
                    return null;
                }
                // Blob is decoded as UTF-8 JSON text.
                String json = IOFunctions.readString( data, StandardCharsets.UTF_8 );
                if( json == null || json.isEmpty() )
                {
                    return null;
                }
                // Parsed loosely into a raw map because only one nested key is needed from the
                // stored settings.
                HashMap<?, ?> root = new Json().fromJson( json, HashMap.class );
                Object notifRaw = root.get( "calendarNotificationsEnabled" );
                // Example: {"calendarNotificationsEnabled":{"a1":true,"b2":"yes"}} yields
                // {a1=true}; values that are not booleans are dropped.
                if( notifRaw instanceof Map )
                {
                    Map<String, Boolean> result = new HashMap<>();
                    for( Map.Entry<?, ?> entry : ((Map<?, ?>)notifRaw).entrySet() )
                    {
                        // Keys are turned into strings so lookups with calendar ID strings in
                        // invoke match.
                        if( entry.getValue() instanceof Boolean )
                        {
                            result.put( String.valueOf( entry.getKey() ), (Boolean)entry.getValue() );
                        }
                    }
                    return result;
                }
            }
        }
        catch( Exception e )
        {
            // Failures are logged and end in the null return below, so broken stored data never
            // stops the settings call.
            CalendarServerPlugin.LOG.error( "Failed to load user calendar notification prefs for user " + userId, e );
        }
        // Also reached when the notifications entry exists but is not a map.
        return null;
    }
}
