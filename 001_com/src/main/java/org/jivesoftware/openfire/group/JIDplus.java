package org.jivesoftware.openfire.group;

import org.xmpp.packet.JID;

/**
 * A JID class for use in Groups.
 * Field lasttime holds the time of the last operation on the group.
 *
 */
public class JIDplus extends JID {
	/**
	 * Stays 0 unless given to the five-argument constructor or set through setLasttime; no other
	 * constructor assigns it.
	 */
	private long lasttime;

	public JIDplus(String jid) {
		super(jid);
	}

	public JIDplus(String jid, boolean skipStringPrep) {
		super(jid, skipStringPrep);
	}

	public JIDplus(String node, String domain, String resource) {
		super(node, domain, resource);
	}

	/**
	 * The only constructor that records lasttime.
	 */
	public JIDplus(String node, String domain, String resource, long lasttime, boolean skipStringprep) {
		super(node, domain, resource, skipStringprep);
		this.lasttime = lasttime;
	}
	public JIDplus(String node, String domain, String resource,boolean skipStringprep) {
		super(node, domain, resource, skipStringprep);
	}
	public long getLasttime() {
		return lasttime;
	}

	public void setLasttime(long lasttime) {
		this.lasttime = lasttime;
	}


}
