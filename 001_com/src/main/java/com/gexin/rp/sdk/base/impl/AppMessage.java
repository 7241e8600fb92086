/*
 * A Message with nothing added; IGtPush takes it for an app-wide push.
 */
package com.gexin.rp.sdk.base.impl;

public class AppMessage extends Message {
}
