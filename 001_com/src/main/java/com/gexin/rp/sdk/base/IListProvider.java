/*
 * A single-method interface, so a lambda can serve as the page provider.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.Target;

import java.util.List;

/**
 * Hands the targets of a list push out page by page, starting at page 0; null ends the list.
 */
public interface IListProvider {

	List<Target> getClientList(int page);
}
