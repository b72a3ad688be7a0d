/*
 * Builds Apache HTTP clients that take their proxy settings from the JVM system properties. Their
 * credentials provider first asks the given store, and only for a proxy host falls back to asking
 * the user. Both shorter factory methods end in the two-argument one. The one without arguments
 * passes no provider, so its clients never ask for proxy credentials.
 */
package com.drasatia.client.webservice;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Makes Apache HTTP clients that use the system's proxy settings and ask for proxy credentials.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static HttpClient createHttpClient() {
        return createHttpClient(new BasicCredentialsProvider(), null);
    }

    public static HttpClient createHttpClient(LoginAndPasswordProvider pProxyCredentials) {
        return createHttpClient(new BasicCredentialsProvider(), pProxyCredentials);
    }

    /**
     * @param pCredentials the credentials for the servers.
     * @param pProxyCredentials asked for a proxy's credentials, may be null.
     */
    public static HttpClient createHttpClient(final CredentialsProvider pCredentials,
            final LoginAndPasswordProvider pProxyCredentials) {
        return HttpClientBuilder.create().useSystemProperties().setDefaultCredentialsProvider(new CredentialsProvider() {

            @Override
            public Credentials getCredentials(AuthScope pScope) {
                Credentials credentials = pCredentials.getCredentials(pScope);
                // The fallback runs only when the store has nothing, a provider was given, and the
                // challenging host is the configured HTTP or HTTPS proxy. Challenges from other
                // servers never reach the prompt.
                if (credentials == null && pProxyCredentials != null && isProxy(pScope.getHost())) {
                    // The wrapper stores no answer, so every lookup that falls through asks the
                    // provider again. A proxy on port 3128 is asked for as its host name, a colon
                    // and 3128.
                    LoginAndPassword login = pProxyCredentials.provideLoginAndPassword(pScope.getHost() + ":" + pScope.getPort());
                    // A null answer or a null login means no credentials are returned, so the
                    // proxy's challenge goes unanswered.
                    if (login != null && login.getLogin() != null) {
                        credentials = new UsernamePasswordCredentials(login.getLogin(), new String(login.getPassword()));
                    }
                }
                return credentials;
            }

            @Override
            public void setCredentials(AuthScope pScope, Credentials pValue) {
                // Stored credentials go to the wrapped store, where later lookups find them before
                // any prompt.
                pCredentials.setCredentials(pScope, pValue);
            }

            @Override
            public void clear() {
                pCredentials.clear();
            }
        }).build();
    }

    private static boolean isProxy(String pHost) {
        // Compares host names ignoring case, against both proxy properties.
        return StringUtils.equalsIgnoreCase(pHost, System.getProperty("http.proxyHost"))
               || StringUtils.equalsIgnoreCase(pHost, System.getProperty("https.proxyHost"));
    }
}
