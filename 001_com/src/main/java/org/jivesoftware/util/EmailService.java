/*
 * Declares an empty public utility class with no fields or methods.
 */
package org.jivesoftware.util;

public class EmailService  {

}
