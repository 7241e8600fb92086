/*
 * Gives a GroupProvider that is read-only and has no sharing or search: every write method throws
 * UnsupportedOperationException, the capability flags report that, and every name lookup returns
 * an empty list. A concrete provider extends it and overrides only what its store supports. A
 * subclass that implements writes still reports read-only unless it also overrides isReadOnly.
 */
package org.jivesoftware.openfire.group;

import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.util.PersistableMap;
import org.xmpp.packet.JID;

/**
 * Read-only defaults of the project's GroupProvider: writes throw UnsupportedOperationException,
 * sharing and search are not supported, lookups give empty results.
 */
public abstract class AbstractGroupProvider implements GroupProvider {

    @Override
    public Group createGroup(String name, String description) throws GroupAlreadyExistsException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteGroup(String groupName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setName(String oldName, String newName) throws GroupAlreadyExistsException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDescription(String name, String description) throws GroupNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addMember(String groupName, JID user, boolean administrator, long lasttime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateMember(String groupName, JID user, boolean administrator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteMember(String groupName, JID user) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isSharingSupported() {
        return false;
    }

    @Override
    public Collection<String> getSharedGroupNames() {
        // Collections.emptyList is immutable, so callers cannot add to the result.
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getSharedGroupNames(JID user) {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getPublicSharedGroupNames() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getVisibleGroupNames(String userName) {
        return Collections.emptyList();
    }

    @Override
    public boolean isSearchSupported() {
        return false;
    }

    @Override
    public Collection<String> search(String query) {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> search(String query, int startIndex, int numResults) {
        // The paging arguments are ignored; any range gives the same empty result.
        return Collections.emptyList();
    }

    @Override
    public Collection<String> search(String field, String query) {
        return Collections.emptyList();
    }

    @Override
    public PersistableMap<String, String> loadProperties(Group group) {
        // Each call returns a new, empty map for the group. Only the three-argument put is
        // overridden to throw, so the other methods behave as PersistableMap itself defines them.
        return new PersistableMap<String, String>() {
            @Override
            public String put(String key, String value, boolean persist) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
