/*
 * Checks GlobalBus.lookupSafe against a test configuration. Each path gives one shared instance,
 * and a configured service is started once. Fields marked with Inject are filled by their type,
 * either from configured values or from their annotation value. A path that is absent or whose
 * component fails to build gives null instead of an exception.
 */
package neo.nursery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.performance.TaskServiceFactory;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import neo.util.stats.CompositeStatusSource;

import org.junit.Test;

public class GlobalBusTest {

    /**
     * The bus starts this service after injection; mStarts counts the startService calls, so the
     * test can check there was exactly one.
     */
    public static class Component extends AbstractNurseryService {
        @Inject private String mName;
        @Inject private URI mWebServiceURI;
        @Inject private double mThreshold;
        @Inject private boolean mEnabled;
        @Inject private List<Object> mSources;
        /**
         * The test expects the long 10000 here, which the annotation gives as text.
         */
        @Inject("10000") private long mDelay;
        /**
         * The test expects "own" to remain, so injection leaves this field's initializer in place.
         */
        @Inject private String mUnset = "own";
        private int mStarts;

        @Override
        protected void startService() {
            mStarts++;
        }

        @Override
        protected void stopService() {
        }
    }

    @Test
    public void aConfiguredServiceIsCreatedOnceWithItsReferencesAndStarted() {
        // Two lookups of the same path return the same instance.
        TaskServiceFactory factory = (TaskServiceFactory) GlobalBus.lookupSafe("/test/TaskServiceFactory");
        assertSame(factory, GlobalBus.lookupSafe("/test/TaskServiceFactory"));

        // only a started factory with its pool sizes makes task services
        factory.createTaskService("pool");
        // Creating a task service named pool registers it with the collectors, whose JSON report
        // then contains that name.
        CompositeStatusSource collectors = (CompositeStatusSource) GlobalBus.lookupSafe("/test/Collectors");
        assertTrue(collectors.getReport("application/json").contains("\"pool\""));
    }

    @Test
    public void fieldsAreInjectedByTypeWithTheirDefaults() {
        Component component = (Component) GlobalBus.lookupSafe("/test/Component");
        assertSame(component, GlobalBus.lookupSafe("/test/Component"));
        assertEquals(1, component.mStarts);
        assertTrue(component.isServiceRunning());

        assertEquals("Google", component.mName);
        assertEquals(URI.create("http://localhost:8080/webservice/"), component.mWebServiceURI);
        assertEquals(0.5, component.mThreshold, 0.0);
        assertTrue(component.mEnabled);
        // The list holds both status sources, the collectors first and then the factory.
        assertEquals(Arrays.asList(GlobalBus.lookupSafe("/test/Collectors"), GlobalBus.lookupSafe("/test/TaskServiceFactory")),
                component.mSources);
        assertEquals(10000L, component.mDelay);
        assertEquals("own", component.mUnset);
    }

    @Test
    public void anAbsentOrFailingComponentIsNull() {
        // Neither a missing path nor a component that fails to build throws; both give null.
        assertNull(GlobalBus.lookupSafe("/test/Absent"));
        assertNull(GlobalBus.lookupSafe("/test/BadTaskServiceFactory"));
    }
}
