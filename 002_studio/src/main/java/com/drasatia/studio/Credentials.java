package com.drasatia.studio;

/**
 * Credentials.

 */
public class Credentials {
    /**
     * The user name.
     */
    private String mUserName;

    /**
     * The password.
     */
    private char[] mPassword;

    /**
     * Constructs a new <code>Credentials</code>.
     *
     * @param pUserName The user name.
     * @param pPassword The password.
     */
    public Credentials(String pUserName, char[] pPassword) {
        mUserName = pUserName;
        // The constructor keeps the caller's array itself, unlike setPassword, which stores a
        // copy. Later changes to the passed array show through here.
        mPassword = pPassword;
    }

    /**
     * Constructs a new <code>Credentials</code>.
     */
    public Credentials() {
    }

    /**
     * Returns the user name.
     *
     * @return The user name.
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Sets the user name.
     *
     * @param pUserName The user name.
     */
    public void setUserName(String pUserName) {
        mUserName = pUserName;
    }

    /**
     * Returns password.
     *
     * @return The password.
     */
    public char[] getPassword() {
        if (mPassword != null) {
            // Returns a copy, so clearing or editing the returned array leaves the stored password
            // unchanged.
            return mPassword.clone();
        }
        return null;
    }

    /**
     * Sets the password.
     *
     * @param pPassword The password, may be <code>null</code>.
     */
    public void setPassword(char[] pPassword) {
        if (pPassword != null) {
            mPassword = pPassword.clone();
        } else {
            mPassword = null;
        }
    }
}
