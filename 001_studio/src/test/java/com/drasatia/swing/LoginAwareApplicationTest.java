/*
 * Checks that exit in LoginAwareApplication asks the logout listeners through canLogout. Only when
 * they allow it does exit call willLogout, log the user out with the shutting-down flag and end
 * the application. The Application subclass records each hook call in mCalls, so the order can be
 * compared at the end.
 */
package com.drasatia.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;

public class LoginAwareApplicationTest {

    private static class Application extends LoginAwareApplication<String> {
        final List<String> mCalls = new ArrayList<String>();

        @Override
        protected void startup() {
        }

        @Override
        protected void userLoggedIn(String pUser) {
            mCalls.add("in " + pUser);
        }

        @Override
        protected void userLoggedOut(String pUser, boolean pIsShuttingDown) {
            mCalls.add("out " + pUser + " " + pIsShuttingDown);
        }

        @Override
        protected void end() {
            mCalls.add("end");
        }
    }

    @Test
    public void exitLogsOutWhenTheLogoutListenersLetIt() {
        final Application application = new Application();
        // A one-element array, so the anonymous listener reads the value that the test flips
        // between exits.
        final boolean[] canLogout = { false };
        application.addLogoutListener(new LoginAwareApplication.LogoutListener() {
            public boolean canLogout(EventObject pEvent) {
                application.mCalls.add("can logout");
                return canLogout[0];
            }

            public void willLogout(EventObject pEvent) {
                application.mCalls.add("will logout");
                // The listener removes itself on logout, so the third exit asks no listener.
                application.removeLogoutListener(this);
            }
        });

        application.login("anna");
        assertEquals("anna", application.getUser());

        // Refused: only "can logout" is recorded and the user stays logged in.
        application.exit(new EventObject(this));
        canLogout[0] = true;
        application.exit(new EventObject(this));
        assertNull(application.getUser());

        // No user is logged in and no listener remains, so only "end" is recorded, with no second
        // logout call.
        application.exit(new EventObject(this));
        assertEquals(java.util.Arrays.asList("in anna", "can logout", "can logout", "will logout",
                "out anna true", "end", "end"), application.mCalls);
    }
}
