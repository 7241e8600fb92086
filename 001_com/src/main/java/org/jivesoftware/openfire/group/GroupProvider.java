package org.jivesoftware.openfire.group;

import java.util.Collection;

import org.jivesoftware.util.PersistableMap;
import org.xmpp.packet.JID;

/**
 * Interface to provide Group and GroupManager with data. Implementations of the interface are not
 * required to be concerned with caching. All notification events should throw PropertyEvents
 * so that caching can employ those events.
 *
 */
public interface GroupProvider {

    /**
     * Creates a new group.
     *
     * @param name        the name of the group.
     * @param description the description of the group.
     * @return the newly created Group.
     * @throws GroupAlreadyExistsException if the group already exists based on the group
     *                                     name) or the group object already exists).
     */
	Group createGroup(String name, String description) throws GroupAlreadyExistsException;

    /**
     * Deletes the specified group.
     *
     * @param groupName the group to delete.
     */
    void deleteGroup(String groupName);

    /**
     * Returns the group with the specified name.
     *
     * @param name the name of the group to load.
     * @return the group with the given name.
     * @throws GroupNotFoundException if the group could not be found.
     */
    Group getGroup(String name) throws GroupNotFoundException;

    /**
     * Sets the name of a group.
     *
     * @param oldName the current name of the group.
     * @param newName the desired new name for the group.
     * @throws GroupAlreadyExistsException if a group with the given name already exists.
     */
    void setName(String oldName, String newName) throws GroupAlreadyExistsException;

    /**
     * Sets the description of a group.
     *
     * @param name        the name of the group.
     * @param description the desired new description for the group.
     * @throws GroupNotFoundException if the group object could not be found.
     */
    void setDescription(String name, String description) throws GroupNotFoundException;

    /**
     * Returns the number of groups in the database.
     *
     * @return the number of groups in the database.
     */
    int getGroupCount();

    /**
     * Returns all the group names available.
     *
     * @return a collection of all group names.
     */
    Collection<String> getGroupNames();

    /**
     * Checks if this group provider supports the retrieval of shared groups.
     *
     * @return true if the retrieval of shared groups is supported.
     */
    boolean isSharingSupported();

    /**
     * Retrieves a Collection with all the shared groups present in the system. The collection only
     * contains the names (unique identifier) of the shared groups. The caller of this method can
     * then call {@link #getGroup(String)} to retrieve the information of a given
     * group.
     * <p/>
     * Shared groups are groups that are shared with all the users in the entire system. Each user
     * may have their own sharing strategy so that 1) share with all users 2) selected users or
     * 3) selected group of users.
     *
     * @return a collection with all the shared groups present in the system.
     */
    Collection<String> getSharedGroupNames();

    /**
     * Retrieves a Collection with all the shared groups visible to the specified user. The collection 
     * only contains the names (unique identifier) of the shared groups. The caller of this method can
     * then call {@link #getGroup(String)} to retrieve the information of a given
     * group.
     * <p/>
     * Shared groups are groups that are shared with all the users in the entire system. Each user
     * may have their own sharing strategy so that 1) share with all users 2) selected users or
     * 3) selected group of users.
     *
     * @return a collection with all the shared groups present in the system.
     */
    Collection<String> getSharedGroupNames(JID user);
    
    /**
     * Retrieves a Collection with all the public shared groups present in the system. The collection
     * only contains the names (unique identifier) of the shared groups. The caller of this method
     * can then call {@link #getGroup(String)} to retrieve the information of a given group.
     * <p/>
     * Shared groups are groups that are shared with all the users in the entire system. Each user may
     * have their own sharing strategy so that 1) share with all users 2) selected users or 3)
     * selected group of users.
     * <p/>
     * The goal of this method is to filter shared groups so that only the ones visible to everybody
     * are returned.
     *
     * @return a collection with all the public shared groups present in the system.
     */
    Collection<String> getPublicSharedGroupNames();
    
    /**
     * Retrieves the Collection of names of all public and logged-in shared groups.
     * If the userName is null, only the public shared groups should be returned,
     * else, the logged-in shared groups for the specified username are retrieved.
     * 
     * @param userName The name of the user to look up.
     * @return the Collection of public and logged-in shared groups for the specified user.
     */
    Collection<String> getVisibleGroupNames(String userName);

    /**
     * Returns all of the group names available between an inclusive start index and
     * end index. The group names are returned in sorted order (ascending
     * alphabetical order) based on the group name. If the maximum number of
     * results are exceeded, the end result set should be truncated. If the start
     * index is past the end of the end result set, an empty collection should
     * be returned.
     *
     * @param startIndex the starting index in the search result to return.
     * @param numResults the number of results to return. If more results exist than are
     *                   request, the results should be truncated.
     * @return all user groups.
     */
    Collection<String> getGroupNames(int startIndex, int numResults);

    /**
     * Retrieves the Collection of names of all groups that the specified user belongs to.
     *
     * @param user the user to return their groups.
     * @return the Collection of names of all groups that the specified user belongs to.
     */
    Collection<String> getGroupNames(JID user);
    
    /**
     * Adds a member to a group.
     *
     * @param groupName the name of the group.
     * @param user the user to add to the group.
     * @param administrator true if the user will be an administrator.
     */
    boolean addMember(String groupName, JID user, boolean administrator, long lasttime);

    /**
     * Adds a collection of users to the group.
     *
     * @param groupName The name of the group.
     * @param users     The collection of user to add to the group.
     * @param adderAdmin Is the Adder of the users a group admin. If false, then the users
     *           are only added as simple Group members.
     */
    void addMembers(final String groupName, final Collection<JID> users, boolean adderAdmin, final long lasttime);

    /**
     * Updates the indication of whether the user is an administrator or member only.
     *
     * @param groupName the name of the group.
     * @param user the name of the user.
     * @param administrator true if the user will be an administrator.
     */
    void updateMember(String groupName, JID user, boolean administrator);

    /**
     * Deletes a JID from a group.
     *
     * @param groupName   the name of the group.
     * @param user the user to delete.
     */
    void deleteMember(String groupName, JID user);

    /**
     * Returns true if the provider is read-only and can't be modified. <b>NOTE:</b>
     * It's possible for provider implementations to allow group and member additions,
     * but not modifications nor deletions. Therefore, this property should be used
     * to guide the user interface -- not to determine whether addition, modification,
     * and deletion is actually possible.
     *
     * @return true if the provider is read-only.
     */
    boolean isReadOnly();

    /**
     * Returns a collection of all group names that match the search query. The query
     * string allow for simple "starts with" matching like "jive*".
     *
     * @param query the search string.
     * @return a collection of all group names that match the search query.
     */
    Collection<String> search(String query);

    /**
     * Returns a collection of group names that match the search query between an inclusive
     * start index and end index. The group names are returned in sorted order (ascending
     * alphabetical order) based on the group name. The query
     * string allow for simple "starts with" matching like "jive*".
     * <p>
     * Not all <code>GroupProvider</code> implementations support searching. The
     * {@link #isSearchSupported() isSearchSupported} method can be used to determine if searching
     * is supported.
     *
     * @param query      the search string.
     * @param startIndex the starting index in the search result to return.
     * @param numResults the number of results to return. If more results exist than are request,
     *                   the results should be truncated.
     * @return a collection of all group names that match the search query.
     */
    Collection<String> search(String query, int startIndex, int numResults);

    /**
     * Returns a collection of all group names that match the search query. The query
     * string allow for simple "starts with" matching like "jive*".
     *
     * @param field The field to search
     * @param query the search string.
     * @return a collection of all group names that match the search query.
     */
	Collection<String> search(String field, String query);

    /**
     * Returns true if the implementation supports search queries using
     * {@link #search(String, int, int)}.<p>
     * <p>
     * For JDBC providers this method might investigate the configuration to see if it
     * refers to the correct database driver.
     *
     * @return true if the GroupProvider implementation supports searching.
     */
    boolean isSearchSupported();

    /**
     * Loads all the custom properties from the backend store.
     *
     * @param group the group object to use for loading properties. The ID, name, and description properties
     *              will be present.
     * @return the newly loaded map of properties
     */
    PersistableMap<String,String> loadProperties(Group group);

}
