/*
 * Contract for a user store that looks up, creates, deletes, pages and searches User records, and
 * updates single fields of a user identified by username.
 */
package org.jivesoftware.openfire.user;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public interface UserProvider {
	
    User loadUser(String username) throws UserNotFoundException;
    User createUser(String username, String password, String name, String email) throws UserAlreadyExistsException;
    void deleteUser(String username);
    int getUserCount();
    Collection<User> getUsers();
    Collection<String> getUsernames();
    /**
     * Paged form of getUsers, taking a start offset and a maximum number of results.
     */
    Collection<User> getUsers(int startIndex, int numResults);
    /**
     * Each setter names the user by username and declares UserNotFoundException for an unknown
     * one; deleteUser declares no exception.
     */
    void setName(String username, String name) throws UserNotFoundException;
    void setIsTurnOver(String username,boolean isturnover) throws UserNotFoundException;
    void setIsExternal(String username,boolean isexternal) throws UserNotFoundException;
    void setServerUrl(String username,String serverUrl) throws UserNotFoundException;
    void setEmail(String username, String email) throws UserNotFoundException;
    void setCreationDate(String username, Date creationDate) throws UserNotFoundException;
    void setModificationDate(String username, Date modificationDate) throws UserNotFoundException;
    /**
     * The search methods declare UnsupportedOperationException, which leaves implementations free
     * to offer no search.
     */
    Set<String> getSearchFields() throws UnsupportedOperationException;
    Collection<User> findUsers(Set<String> fields, String query) throws UnsupportedOperationException;
    Collection<User> findUsers(Set<String> fields, String query, int startIndex, int numResults) throws UnsupportedOperationException;
    boolean isReadOnly();
    boolean isNameRequired();
    boolean isEmailRequired();
}
