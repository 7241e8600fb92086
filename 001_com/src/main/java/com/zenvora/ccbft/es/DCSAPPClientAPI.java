package com.zenvora.ccbft.es;

import com.zenvora.ccbft.es.impl.DCSAPPClientAPIImpl;

/**
 * The name callers use for the DCS client API; the work is in DCSAPPClientAPIImpl.
 */
public class DCSAPPClientAPI extends DCSAPPClientAPIImpl {
}
