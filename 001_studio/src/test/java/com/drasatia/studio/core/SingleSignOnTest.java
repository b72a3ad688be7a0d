/*
 * Starts the program with single sign-on switched on and a fresh home directory. It then waits
 * until the main view is the JavaFX browser showing a sign-in form, fills in and submits that
 * form, and checks that the program is logged in through an OAuth client. That client's
 * current-user address must point at the signed-in account's content item. The system properties
 * are set in the class setup, before the program is started in the test.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drasatia.client.webservice.OAuthWebClient;
import com.drasatia.studio.core.browser.javafx.JavaFXBrowserComponent;

/**
 * Single sign-on through the stand-in's sign-in page, as README "Start" switches it on.
 */
public class SingleSignOnTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void setUp() {
        // Points the home directory at the class's temporary folder, so the run starts from an
        // empty home.
        System.setProperty("user.home", HOME.getRoot().getPath());
        System.setProperty("com.drasatia.sso.enabled", "true");
        System.setProperty("com.drasatia.sso.base.url", "sso");
    }

    @Test
    public void theSignInPageGivesACodeForTheTokenTheProgramLogsInWith() throws Exception {
        final RunningStudio studio = RunningStudio.start();
        waitFor(() -> studio.studio().getMainView().getComponent() instanceof JavaFXBrowserComponent);
        JavaFXBrowserComponent browser =
                onEdt(() -> (JavaFXBrowserComponent) studio.studio().getMainView().getComponent());
        // Polls every 200 ms for up to 60 seconds until the page has exactly one element named
        // password. Once the deadline passes, the assertion fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (!Boolean.TRUE.equals(browser.executeJavaScriptWithResult(
                "document.getElementsByName('password').length == 1"))) {
            assertTrue("no sign-in page", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        // Fills in both fields and submits the page's first form. The test then waits for the
        // logged-in root UI rather than for any page.
        browser.executeJavaScript("document.getElementsByName('username')[0].value = 'john';"
                + "document.getElementsByName('password')[0].value = 'john'; document.forms[0].submit();");

        waitFor(() -> studio.studio().getContentStudioRootUI() != null);
        // A current-user address that resolves to the account's content item shows the client is
        // logged in as the user who filled in the form.
        assertTrue(studio.studio().getClient() instanceof OAuthWebClient);
        assertEquals(studio.serviceURI().resolve("drasatia/content/john"),
                studio.studio().getClient().getServiceURI("current-user"));
    }
}
