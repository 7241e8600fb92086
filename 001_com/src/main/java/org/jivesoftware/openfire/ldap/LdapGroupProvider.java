/*
 * Group provider for the LDAP package, built on AbstractGroupProvider; as written, each lookup
 * returns null or zero and addMembers ignores its arguments, so it keeps no state.
 */
package org.jivesoftware.openfire.ldap;

import java.util.Collection;

import org.jivesoftware.openfire.group.AbstractGroupProvider;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.xmpp.packet.JID;

public class LdapGroupProvider extends AbstractGroupProvider {
	
	

	@Override
	public Group getGroup(String name) throws GroupNotFoundException {
		// Returns null for every name instead of throwing GroupNotFoundException.
		return null;
	}

	@Override
	public void addMembers(String groupName, Collection<JID> users, boolean adminstrator, long lasttime) {

	}

	@Override
	public int getGroupCount() {
		return 0;
	}


	@Override
	public Collection<String> getGroupNames() {
		return null;
	}

	@Override
	public Collection<String> getGroupNames(int startIndex, int numResults) {
		return null;
	}

	@Override
	public Collection<String> getGroupNames(JID user) {
		return null;
	}


}
