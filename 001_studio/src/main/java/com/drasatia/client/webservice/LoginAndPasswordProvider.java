package com.drasatia.client.webservice;

/**
 * Gives the credentials for a proxy (the program asks the user).
 */
public interface LoginAndPasswordProvider {

    /**
     * @param pHostPort the proxy, "host:port".
     * @return the credentials, or null when there are none.
     */
    LoginAndPassword provideLoginAndPassword(String pHostPort);
}
