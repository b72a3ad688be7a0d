package com.drasatia.client.webservice;

/**
 * Credentials, e.g. for a proxy.
 */
public interface LoginAndPassword {

    String getLogin();

    /**
     * A char array, which a holder can overwrite after use, unlike a String.
     */
    char[] getPassword();
}
