// Stand-in for the host's group.
package com.inet.usersandgroups.api.groups;

import java.util.Set;

import com.inet.id.GUID;

/**
 * A group of the stand-in's user list.
 */
public final class UserGroupInfo {

    private final GUID id;

    private final String displayName;

    private final Set<GUID> memberIDs;

    private final long lastModified = System.currentTimeMillis();

    /**
     * @param id the group id
     * @param displayName the name shown for the group
     * @param memberIDs the ids of the members; a live set
     */
    public UserGroupInfo( GUID id, String displayName, Set<GUID> memberIDs ) {
        this.id = id;
        this.displayName = displayName;
        this.memberIDs = memberIDs;
    }

    /**
     * @return the group id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the name shown for the group
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the ids of the members
     */
    public Set<GUID> getMemberIDs() {
        return memberIDs;
    }

    /**
     * @return true: the stand-in's groups are all active
     */
    public boolean isActive() {
        return true;
    }

    /**
     * @return the kind of the group
     */
    public GroupType getType() {
        return GroupType.Standard;
    }

    /**
     * @return null: the stand-in's groups are not nested
     */
    public GUID getParentID() {
        return null;
    }

    /**
     * @return when the group was last changed (loaded)
     */
    public long getLastModified() {
        return lastModified;
    }
}
