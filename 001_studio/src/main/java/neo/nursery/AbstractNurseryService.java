package neo.nursery;

import org.apache.commons.lang.Validate;

/**
 * A component with a life cycle: the container ({@link GlobalBus}) starts it after its fields are
 * injected and stops it when the program shuts down.
 */
public abstract class AbstractNurseryService {

    /**
     * Volatile so that isServiceRunning on any thread sees the value last written by start or
     * stop, without a lock.
     */
    private volatile boolean mServiceRunning;

    protected abstract void startService() throws Exception;

    protected abstract void stopService() throws Exception;

    public boolean isServiceRunning() {
        return mServiceRunning;
    }

    /**
     * @throws IllegalStateException if the service is not running.
     */
    protected void assertServiceRunning() {
        if (!mServiceRunning) {
            throw new IllegalStateException(getClass().getName() + " is not running");
        }
    }

    protected void validateIsTrue(boolean pCondition, String pMessage) {
        Validate.isTrue(pCondition, pMessage);
    }

    protected void validateNotNull(Object pObject, String pName) {
        Validate.notNull(pObject, pName + " is not set");
    }

    /**
     * The flag is set only after startService returns, so a service whose start throws never
     * reports itself running.
     */
    final void start() throws Exception {
        startService();
        mServiceRunning = true;
    }

    final void stop() throws Exception {
        // The flag is cleared before stopService runs, so assertServiceRunning already fails for
        // calls made while the service is stopping.
        mServiceRunning = false;
        stopService();
    }
}
