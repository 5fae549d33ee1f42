package com.blogspot.dordenix.underground;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part for the platform's Apache HTTP client. On Android (an app targeting SDK 22 gets
 * the platform's org.apache.http), DefaultHttpClient plans its routes with a
 * ProxySelectorRoutePlanner on the default ProxySelector, so it goes through the proxy the system
 * properties name (http.proxyHost, http.proxyPort). httpclient 4.5.14, which stands in for the
 * platform's library here, plans direct routes only; this shadow gives its clients (the program
 * makes only DefaultHttpClient) the platform's route planner. Named in robolectric.properties,
 * with org.apache.http.impl.client among the instrumented packages.
 */
@Implements(AbstractHttpClient.class)
public class PlatformHttpClient {
    @RealObject
    AbstractHttpClient real;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(real.getConnectionManager().getSchemeRegistry(), null);
    }
}
