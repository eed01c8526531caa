package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Returns users and groups from the UsersAndGroups system.
 */
@JsonData
public class GetUsersAndGroupsForCalendar
    extends ServiceMethod<GetUsersAndGroupsForCalendar.GetUsersAndGroupsRequest, GetUsersAndGroupsForCalendar.GetUsersAndGroupsResponse> {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    return "calendar_getusersandgroups";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GetUsersAndGroupsResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           GetUsersAndGroupsRequest payload ) throws IOException {

    String searchTerm = payload.getSearchTerm();
    if( searchTerm == null ) {
      searchTerm = "";
    }

    int targetSize = payload.getTargetSize();
    if( targetSize <= 0 ) {
      targetSize = 50;
    }

    HashMap<Hash, Long> knownLastModifieds = payload.getKnownLastModifieds();
    ArrayList<Hash> orderedList = new ArrayList<>();
    HashMap<Hash, Long> lastModifieds = new HashMap<>();
    HashMap<Hash, Details> details = new HashMap<>();
    int numResults = 0;
    boolean hasMore = false;
    boolean limitExceeded = false;
    SearchID id = new SearchID( getMethodName() + '_' + request.getSession().getId()
                                + ( payload.getSearchID() != null ? payload.getSearchID() : "" ) );

    UserGroupManager groupManager = UserGroupManager.getInstance();
    UserManager userManager = UserManager.getInstance();

    // search for groups
    SearchCommand cmd = new SearchCommand( new SearchExpression[] { new SearchCondition( "groupname",
                                                                SearchCondition.SearchTermOperator.Contains, searchTerm,
                                                                true ) } );
    Set<GUID> results = groupManager.getSearchEngine().simpleSearch( cmd );
    List<UserGroupInfo> foundGroups = new ArrayList<>();
    for( GUID guid : results ) {
      UserGroupInfo userGroupInfo = groupManager.getGroup( guid );
      if( userGroupInfo != null && userGroupInfo.isActive() ) {
        foundGroups.add( userGroupInfo );
      }
    }
    foundGroups.sort( ( g1, g2 ) -> String.CASE_INSENSITIVE_ORDER.compare(
        UsersAndGroups.getFullGroupDisplayName( g1 ), UsersAndGroups.getFullGroupDisplayName( g2 ) ) );

    // add groups to result list
    for( UserGroupInfo option : foundGroups ) {
      if( numResults >= targetSize ) {
        hasMore = true;
        break;
      }
      if( option != null && option.isActive() ) {
        Hash key = new Hash( Type.group, option.getID() );
        orderedList.add( key );
        long lastModified = option.getLastModified();
        lastModifieds.put( key, lastModified );
        Long knownLastModified = knownLastModifieds == null ? null : knownLastModifieds.get( key );
        if( knownLastModified == null || knownLastModified.longValue() != lastModified ) {
          GroupType type = option.getType();
          Details entryDetails = new Details( option.getDisplayName(), null, lastModified, type.getName(),
                                              option.getParentID() == null ? 0 : 1 );
          entryDetails.setFullDisplayName( UsersAndGroups.getFullGroupDisplayName( option ) );
          details.put( key, entryDetails );
        }
        numResults++;
      }
    }

    if( numResults <= targetSize ) {
      // use remaining targetSize for user search and load one more search result to know
      // if there are more after the target size is reached
      List<SearchResultEntry> searchResultEntries = userManager.searchAsUser( searchTerm, Collections.emptyList(),
                                                              Collections.emptyList(), targetSize - numResults + 1,
                                                              id ).getEntries();
      if( searchResultEntries.size() > targetSize - numResults ) {
        hasMore = true;
      }
      int listLength = searchResultEntries.size() > targetSize - numResults ? targetSize - numResults
                                                                            : searchResultEntries.size();
      // add users to result list
      for( int i = 0; i < listLength; i++ ) {
        SearchResultEntry searchResultEntry = searchResultEntries.get( i );

        GUID guid = (GUID)searchResultEntry.getId();
        UserAccount userAccount = userManager.getUserAccount( guid );
        if( userAccount != null && userAccount.isActive() && userAccount.getAccountType() != UserAccountType.Temp ) {
          Hash key = new Hash( Type.user, guid );
          orderedList.add( key );
          long lastModified = userAccount.getLastModified();
          lastModifieds.put( key, lastModified );
          Long knownLastModified = knownLastModifieds == null ? null : knownLastModifieds.get( key );
          if( knownLastModified == null || knownLastModified.longValue() != lastModified ) {
            UserAccountType userAccountType = userAccount.getAccountType();
            Details entryDetails = new Details( searchResultEntry.getFirstResultLine(),
                                                searchResultEntry.getSecondResultLine(), lastModified,
                                                userAccountType.name(), 0 );
            entryDetails.setFullDisplayName( searchResultEntry.getFirstResultLine() );
            details.put( key, entryDetails );
          }
          numResults++;
        }
      }
    }

    return new GetUsersAndGroupsResponse( payload.getRequestNumber(), hasMore, limitExceeded, orderedList,
                                          lastModifieds, details );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Request for {@link GetUsersAndGroupsForCalendar}.
   */
  @JsonData
  public static class GetUsersAndGroupsRequest {

    private int requestNumber;

    private HashMap<Hash, Long> knownLastModifieds;

    private String searchTerm;

    private int targetSize;

    private String searchID;

    private GetUsersAndGroupsRequest() {
      // default
    }

    /**
     * @return the requestNumber
     */
    public int getRequestNumber() {
      return requestNumber;
    }

    /**
     * @return a list of all user and group keys and their lastModified date
     */
    public HashMap<Hash, Long> getKnownLastModifieds() {
      return knownLastModifieds;
    }

    /**
     * @return the searchTerm
     */
    public String getSearchTerm() {
      return searchTerm;
    }

    /**
     * @return the targetSize
     */
    public int getTargetSize() {
      return targetSize;
    }

    /**
     * @return the searchID
     */
    public String getSearchID() {
      return searchID;
    }

  }

  /**
   * Response for {@link GetUsersAndGroupsForCalendar}.
   */
  @JsonData
  public static class GetUsersAndGroupsResponse {

    private ArrayList<Hash> orderedList;

    private HashMap<Hash, Long> lastModifieds;

    private HashMap<Hash, Details> details;

    private int responseNumber;

    private boolean hasMore;

    private boolean limitExceeded;

    private GetUsersAndGroupsResponse() {
      // default
    }

    /**
     * @param responseNumber the requestNumber received in the request
     * @param hasMore indicates there are more results that did not fit into the target size
     * @param limitExceeded total user and group count exceeds maximum
     * @param orderedList List of all keys in order. This list has to be present in each reply even if details are
     *            partial
     * @param lastModifieds map of keys to their lastModified dates
     * @param details map of keys to their details if they were not known at creation time of the request
     */
    public GetUsersAndGroupsResponse( int responseNumber, boolean hasMore, boolean limitExceeded,
                                      ArrayList<Hash> orderedList, HashMap<Hash, Long> lastModifieds,
                                      HashMap<Hash, Details> details ) {
      this.responseNumber = responseNumber;
      this.hasMore = hasMore;
      this.limitExceeded = limitExceeded;
      this.orderedList = orderedList;
      this.lastModifieds = lastModifieds;
      this.details = details;
    }
  }

  /**
   * Details for users and groups
   */
  @JsonData
  public static class Details {

    private String displayName;

    private String fullDisplayName;

    private long lastModified;

    private String groupType;

    private int level;

    @SuppressWarnings("unused")
    private Details() {
      // default
    }

    /**
     * @param displayName displayName for the object
     * @param additionalName null or an additional name line; not stored
     * @param lastModified the time stamp of lastModification
     * @param groupType group type, either user account type or group type
     * @param level order depth, 0 for users and top groups
     */
    public Details( String displayName, String additionalName, long lastModified, String groupType, int level ) {
      this.displayName = displayName;
      this.lastModified = lastModified;
      this.groupType = groupType;
      this.level = level;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setFullDisplayName( String fullDisplayName ) {
      this.fullDisplayName = fullDisplayName;
    }
  }
}
