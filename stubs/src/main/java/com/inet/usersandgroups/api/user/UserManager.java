// Stand-in for the host's UserManager: the accounts of the stand-in's user list and their binary data.
package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchID;
import com.inet.standin.Users;

/**
 * Gives the current user and the accounts; binary data is stored under users/&lt;id&gt;/&lt;key&gt; in the Persistence.
 */
public final class UserManager {

    /** The id of the account that {@link UserAccountScope#createPrivileged()} runs as. */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "00000000000000000000000000000001" );

    private static final UserManager INSTANCE = new UserManager();

    /**
     * The hits of a user search.
     */
    public interface SearchResult {

        /**
         * @return the hits in order
         */
        List<SearchResultEntry> getEntries();
    }

    private UserManager() {
    }

    /**
     * @return the manager
     */
    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the user of this thread (the request's or the scope's), or null if nobody is logged in
     */
    public GUID getCurrentUserAccountID() {
        return UserAccountScope.CURRENT.get();
    }

    /**
     * @return the account of the current user, or null for nobody and for the privileged account
     */
    public UserAccount getCurrentUserAccount() {
        return getUserAccount( getCurrentUserAccountID() );
    }

    /**
     * @param id the account id
     * @return the account, or null if there is none
     */
    public UserAccount getUserAccount( GUID id ) {
        return Users.account( id );
    }

    /**
     * @param userId the account id
     * @param key the data key
     * @return the stored data, or null if none is stored
     * @throws IOException if reading fails
     */
    public InputStream getBinaryData( GUID userId, BinaryDataKey key ) throws IOException {
        return binaryEntry( userId, key ).getInputStream();
    }

    /**
     * @param userId the account id
     * @param key the data key
     * @param data the data to store
     * @throws IOException if writing fails
     */
    public void setBinaryData( GUID userId, BinaryDataKey key, byte[] data ) throws IOException {
        try( OutputStream out = binaryEntry( userId, key ).getOutputStream() ) {
            out.write( data );
        }
    }

    private static PersistenceEntry binaryEntry( GUID userId, BinaryDataKey key ) {
        return Persistence.getInstance().resolve( "users" ).resolve( userId.toString() ).resolve( key.getName() );
    }

    /**
     * Finds the accounts whose display name contains the term, ignoring case, sorted by that name.
     * @param term the search term
     * @param conditions further conditions, not used by the stand-in
     * @param sorting sort orders, not used by the stand-in
     * @param max the most hits to return
     * @param searchID names the search, not used by the stand-in
     * @return the hits: the account id with the display name as first line
     */
    public SearchResult searchAsUser( String term, List<?> conditions, List<?> sorting, int max, SearchID searchID ) {
        List<SearchResultEntry> entries = Users.accounts().stream().filter( account -> account.getDisplayName().toLowerCase().contains( term.toLowerCase() ) )
                        .sorted( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() ) ).limit( max )
                        .map( account -> new SearchResultEntry( account.getID(), account.getDisplayName(), null ) ).collect( Collectors.toList() );
        return () -> entries;
    }
}
