// Stand-in for the host's user directory: the shipped user list, sign-in, permissions and account deletion.
package com.inet.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The users and groups of com/inet/standin/users.properties, kept in memory.
 */
public final class Users {

    private static final Properties LIST = new Properties();

    private static final Map<GUID, UserAccount> ACCOUNTS = new ConcurrentHashMap<>();

    private static final Map<GUID, Set<String>> PERMISSIONS = new ConcurrentHashMap<>();

    private static final Map<GUID, UserGroupInfo> GROUPS = new ConcurrentHashMap<>();

    static {
        try( InputStream in = Users.class.getResourceAsStream( "users.properties" ) ) {
            LIST.load( in );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        for( String login : LIST.getProperty( "users" ).split( "," ) ) {
            GUID id = id( login );
            ACCOUNTS.put( id, new UserAccount( id, LIST.getProperty( login + ".name" ) ) );
            PERMISSIONS.put( id, names( LIST.getProperty( login + ".permissions" ) ).collect( Collectors.toSet() ) );
        }
        for( String group : LIST.getProperty( "groups" ).split( "," ) ) {
            Set<GUID> members = names( LIST.getProperty( group + ".members" ) ).map( Users::id ).collect( Collectors.toCollection( ConcurrentHashMap::newKeySet ) );
            GROUPS.put( id( group ), new UserGroupInfo( id( group ), LIST.getProperty( group + ".name" ), members ) );
        }
    }

    private Users() {
    }

    private static GUID id( String key ) {
        return GUID.valueOf( LIST.getProperty( key + ".id" ) );
    }

    private static Stream<String> names( String commaList ) {
        return Arrays.stream( commaList.split( "," ) ).map( String::trim ).filter( name -> !name.isEmpty() );
    }

    /**
     * @param id an account id, may be null
     * @return the account, or null if there is none with the id
     */
    public static UserAccount account( GUID id ) {
        return id == null ? null : ACCOUNTS.get( id );
    }

    /**
     * @return the existing accounts
     */
    public static Collection<UserAccount> accounts() {
        return ACCOUNTS.values();
    }

    /**
     * @param id a group id, may be null
     * @return the group, or null if there is none with the id
     */
    public static UserGroupInfo group( GUID id ) {
        return id == null ? null : GROUPS.get( id );
    }

    /**
     * @return the groups
     */
    public static Collection<UserGroupInfo> groups() {
        return GROUPS.values();
    }

    /**
     * Checks HTTP Basic credentials.
     * @param login the login name
     * @param password the password
     * @return the id of the existing account, or null if the credentials are wrong
     */
    public static GUID authenticate( String login, String password ) {
        String stored = LIST.getProperty( login + ".password" );
        return stored != null && stored.equals( password ) && account( id( login ) ) != null ? id( login ) : null;
    }

    /**
     * @param permission a system permission
     * @return true if the current user (see UserAccountScope) has it; the privileged account and "*" have all
     */
    public static boolean hasPermission( Permission permission ) {
        GUID current = UserManager.getInstance().getCurrentUserAccountID();
        Set<String> granted = current == null ? null : PERMISSIONS.get( current );
        return UserManager.PRIVILEGED_ACCOUNT_ID.equals( current ) || granted != null && ( granted.contains( "*" ) || granted.contains( permission.toString() ) );
    }

    /**
     * Deletes an account until the next start, drops it from its groups and tells the registered UserEventListeners.
     * @param id the account id
     * @return false if there was no such account
     */
    public static boolean delete( GUID id ) {
        UserAccount account = ACCOUNTS.remove( id );
        if( account == null ) {
            return false;
        }
        PERMISSIONS.remove( id );
        GROUPS.values().forEach( group -> group.getMemberIDs().remove( id ) );
        ServerPluginManager.getInstance().get( UserEventListener.class ).forEach( listener -> listener.userAccountDeleted( account ) );
        return true;
    }
}
