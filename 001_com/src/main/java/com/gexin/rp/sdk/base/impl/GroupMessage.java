/*
 * A Message subtype that adds no fields or methods of its own.
 */
package com.gexin.rp.sdk.base.impl;

public class GroupMessage extends Message {
}
