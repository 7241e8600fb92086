/*
 * Declares an empty public class in the LDAP package, holding no state.
 */
package org.jivesoftware.openfire.ldap;

public class LdapManager {

}
