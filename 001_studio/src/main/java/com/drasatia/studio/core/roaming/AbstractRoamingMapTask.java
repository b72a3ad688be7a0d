package com.drasatia.studio.core.roaming;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.swing.application.StandardDialogs;

import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * In a task, retrieve a Map from the roaming profile service, using doInBackground. Restore
 * operations will either succeed or ask for re-attempts and/or cancel.
 */
public abstract class AbstractRoamingMapTask extends StudioTask<Map<String, Object>, Void>
{
    protected final RoamingProfile mRoamingProfile;
    protected final String mPrefix;
    protected final ContentStudio mInstance = ContentStudio.getInstance();

    /**
     * The resource prefix is used both for the task's resources (with ".restoreTask" appended)
     * and, in the subclasses, as the storage key.
     */
    protected AbstractRoamingMapTask(final String pResourcePrefix, final boolean pAskBeforeCancel)
    {
        super(pResourcePrefix + ".restoreTask", pAskBeforeCancel);
        mRoamingProfile = mInstance.getRoamingProfile();
        mPrefix = pResourcePrefix;
    }

    /**
     * Load the map from storage, retrying until it succeeds or the user cancels via the restore
     * dialog.
     */
    @Override
    protected final Map<String, Object> doInBackground() throws Exception
    {
        // retry twice with a 30s countdown, then ask the user
        boolean ok = false;
        // Counts attempts since the last time the user was asked. Attempts 1 and 2 are followed by
        // an automatic wait; the third failure brings up the dialog.
        int counter = 0;
        Map<String, Object> returnedObject = null;
        while (!ok)
        {
            counter++;
            try
            {
                returnedObject = doInBackGroundImpl();
                ok = true;
            }
            catch (Exception e)
            {
                if (counter < 3)
                {
                    mInstance.getLogger()
                            .log(Level.WARNING, "Restore of roaming object failed temporarily", e);
                    // Counts 30 down to 0 inclusive, so the wait is 31 ticks of one second each.
                    for (int i = 30; i >= 0; i--)
                    {
                        setMessage(getResourceMap().getString(getResourcePrefix() + ".restore.failed",
                                new Object[] { i, e.getLocalizedMessage() }));
                        // An interrupt during the countdown ends the task with
                        // InterruptedException.
                        Thread.sleep(1000);
                    }
                }
                else
                {
                    // One-element array so the Runnable can hand the answer back. invokeAndWait
                    // blocks until the dialog closes, so the value is set before it is read.
                    final boolean[] confirmed = new boolean[1];
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final int result = StandardDialogs.ask(AbstractRoamingMapTask.this.getResourcePrefix()
                                    + ".confirm", mInstance.getMainFrame(), null, null);
                            // Only answer 1 means retry. Any other result rethrows the failure.
                            confirmed[0] = result == 1;
                        }
                    });
                    // Allows two more automatic retries before the user is asked again.
                    counter = 0;
                    if (!confirmed[0])
                    {
                        mInstance.getLogger().log(Level.SEVERE, "Restore of roaming object failed", e);
                        throw e;
                    }
                }
            }
        }
        return returnedObject;
    }

    /**
     * Do the actual work to retrieve the map from storage.
     * 
     * @return the map
     */
    protected abstract Map<String, Object> doInBackGroundImpl() throws RoamingProfileException;
}
