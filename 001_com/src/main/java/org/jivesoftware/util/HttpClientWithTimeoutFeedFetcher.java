/*
 * Abstract feed fetcher base that declares a callback interface for obtaining HTTP credentials per
 * feed URL and authentication realm.
 */
package org.jivesoftware.util;

import com.sun.syndication.fetcher.impl.AbstractFeedFetcher;

import org.apache.commons.httpclient.Credentials;

public abstract class HttpClientWithTimeoutFeedFetcher extends AbstractFeedFetcher {
    public interface CredentialSupplier {
        Credentials getCredentials(String feedUrl, String realm);
    }
}
