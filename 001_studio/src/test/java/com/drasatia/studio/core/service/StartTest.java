/*
 * Starts the studio and asks the global bus for three services by path, checking that each reports
 * running. It then checks that the authentication service's "webservice" entry is the started
 * service URI and that it counts the model URL under that URI as authenticated.
 */
package com.drasatia.studio.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.drasatia.studio.core.RunningStudio;

import neo.nursery.AbstractNurseryService;
import neo.nursery.GlobalBus;

public class StartTest {

    @Test
    public void theStartRunsTheConfiguredServicesAndLaunchesContentStudioAtTheStandIn() throws Exception {
        RunningStudio studio = RunningStudio.start();

        for (String path : new String[] { "/JDKLogConfig", "/com/drasatia/studio/service/TaskServiceFactory",
                "/com/drasatia/studio/service/ContentStudioBootstrapper" }) {
            assertTrue(path, ((AbstractNurseryService) GlobalBus.lookupSafe(path)).isServiceRunning());
        }
        AuthenticationService authentication =
                (AuthenticationService) GlobalBus.lookupSafe("/com/drasatia/studio/service/AuthenticationService");
        // The model URL is resolved against the same service URI that the webservice entry must
        // equal.
        assertEquals(studio.serviceURI(), authentication.getServices().get("webservice"));
        assertTrue(authentication.isAuthenticated(studio.serviceURI().resolve("drasatia/model").toURL()));
    }
}
