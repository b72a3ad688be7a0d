/*
 * Holds a user name and password in a Credentials object and persists it through the application's
 * local storage file "userinfo.xml". store writes the current credentials, and restore reads them
 * back into a new User.
 */
package com.drasatia.studio.core;

import com.drasatia.studio.Credentials;

import java.io.IOException;

import org.jdesktop.application.Application;

public class User {
    private Credentials mCredentials = new Credentials();
    
    public User() {}
    
    public User(String pUserName, char[] pPassword) {
        this();
        setUserName(pUserName);
        setPassword(pPassword);
    }
    
    public void setUserName(String pUserName) {
        mCredentials.setUserName(pUserName);
    }
    
    public String getUserName() {
        return mCredentials.getUserName();
    }
    
    public void setPassword(char[] pPassword) {
        mCredentials.setPassword(pPassword);
    }
    
    public char[] getPassword() {
        return mCredentials.getPassword();
    }
    
    /**
     * Clears the password by storing null in the credentials.
     */
    public void resetPassword() {
        setPassword(null);
    }
    
    /**
     * Overwrites "userinfo.xml" with the current credentials, password included.
     */
    public void store() throws IOException {
        Application.getInstance().
            getContext().
                getLocalStorage().
                    save(mCredentials, "userinfo.xml");
    }
    
    /**
     * Always returns a User; if local storage yields null, the user keeps the empty Credentials
     * from field initialisation, so both name and password are whatever a new Credentials holds.
     */
    public static User restore() throws IOException {
        User user = new User();
        Credentials credentials = 
            (Credentials) Application.getInstance().
                getContext().
                    getLocalStorage().
                        load("userinfo.xml");
        if (credentials != null) {
            user.mCredentials = credentials;
        }
        return user;
    }
}
