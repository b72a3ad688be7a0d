package com.drasatia.swing;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.jdesktop.application.SingleFrameApplication;

/**
 * A single frame application with a login session. {@link #login(Object)} keeps the user and calls
 * {@link #userLoggedIn(Object)}. Exiting while a user is logged in first asks the
 * {@link LogoutListener}s whether the user may log out (any of them can veto the exit), tells them
 * the user logs out and calls {@link #userLoggedOut(Object, boolean)}, before the exit listeners
 * added later are told that the application exits.
 *
 * @param <U> the type of the user.
 */
public abstract class LoginAwareApplication<U> extends SingleFrameApplication {

    /**
     * Is asked before the user logs out.
     */
    public interface LogoutListener {

        /**
         * @return false to keep the user from logging out.
         */
        boolean canLogout(EventObject pEvent);

        void willLogout(EventObject pEvent);
    }

    private final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Copy-on-write lets listeners add or remove themselves while they are being asked during
     * exit.
     */
    private final List<LogoutListener> mLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

    private U mUser;

    protected LoginAwareApplication() {
        // Registered in the constructor, so this listener is asked and told before any exit
        // listener a subclass adds later.
        addExitListener(new ExitListener() {
            public boolean canExit(EventObject pEvent) {
                // Without a logged in user there is nothing to veto.
                if (mUser != null) {
                    for (LogoutListener listener : mLogoutListeners) {
                        // The first veto stops the exit; the listeners after it are not asked.
                        if (!listener.canLogout(pEvent)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            public void willExit(EventObject pEvent) {
                // The user is kept locally, so userLoggedOut still receives it after the field is
                // cleared.
                final U user = mUser;
                if (user != null) {
                    for (LogoutListener listener : mLogoutListeners) {
                        listener.willLogout(pEvent);
                    }
                    // Cleared first so that getUser answers null inside userLoggedOut.
                    mUser = null;
                    // Always true here, since the session ends only on exit.
                    userLoggedOut(user, true);
                }
            }
        });
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * @return the logged in user, or null.
     */
    public U getUser() {
        return mUser;
    }

    /**
     * Starts the session of the given user.
     */
    public void login(U pUser) {
        // Replaces any previous user without telling the logout listeners.
        mUser = pUser;
        userLoggedIn(pUser);
    }

    public void addLogoutListener(LogoutListener pListener) {
        mLogoutListeners.add(pListener);
    }

    public void removeLogoutListener(LogoutListener pListener) {
        mLogoutListeners.remove(pListener);
    }

    /**
     * Called when a user has logged in.
     */
    protected void userLoggedIn(U pUser) {
    }

    /**
     * Called when the user has logged out.
     *
     * @param pIsShuttingDown true if the application is shutting down.
     */
    protected void userLoggedOut(U pUser, boolean pIsShuttingDown) {
    }
}
