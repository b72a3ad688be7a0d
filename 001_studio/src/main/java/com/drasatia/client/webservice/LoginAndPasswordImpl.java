package com.drasatia.client.webservice;

/**
 * Credentials given for a context (the proxy's host:port; only the credentials are kept).
 */
public class LoginAndPasswordImpl implements LoginAndPassword {

    private final String mLogin;
    private final char[] mPassword;

    /**
     * pContext is not stored.
     */
    public LoginAndPasswordImpl(String pContext, String pLogin, char[] pPassword) {
        mLogin = pLogin;
        // The array is kept, not copied: changing it later changes these credentials.
        mPassword = pPassword;
    }

    @Override
    public String getLogin() {
        return mLogin;
    }

    @Override
    public char[] getPassword() {
        return mPassword;
    }
}
