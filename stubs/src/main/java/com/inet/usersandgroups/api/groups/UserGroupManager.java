// Stand-in for the host's UserGroupManager: the groups of the stand-in's user list.
package com.inet.usersandgroups.api.groups;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.standin.Users;

/**
 * Gives the groups, the memberships and a search over the group names.
 */
public final class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    /**
     * Searches the groups.
     */
    public interface SearchEngine {

        /**
         * @param command conditions whose values must each be contained in the group name, ignoring case
         * @return the ids of the matching groups
         */
        Set<GUID> simpleSearch( SearchCommand command );
    }

    private UserGroupManager() {
    }

    /**
     * @return the manager
     */
    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param id the group id
     * @return the group, or null if there is none
     */
    public UserGroupInfo getGroup( GUID id ) {
        return Users.group( id );
    }

    /**
     * @param userId the account id
     * @return the groups the user is a member of
     */
    public Collection<UserGroupInfo> getGroupsForUser( GUID userId ) {
        return Users.groups().stream().filter( group -> group.getMemberIDs().contains( userId ) ).collect( Collectors.toList() );
    }

    /**
     * @return the search over the group display names
     */
    public SearchEngine getSearchEngine() {
        return command -> Users.groups().stream()
                        .filter( group -> command.getSearchExpression().stream().allMatch( expression -> !( expression instanceof SearchCondition condition )
                                        || group.getDisplayName().toLowerCase().contains( String.valueOf( condition.getRightOperand() ).toLowerCase() ) ) )
                        .map( UserGroupInfo::getID ).collect( Collectors.toSet() );
    }
}
