package com.drasatia.studio.core.roaming;

import java.util.Map;

/**
 * In a task, retrieve a Map from the roaming profile service, using doInBackground. Restore
 * operations will either succeed or ask for re-attempts and/or cancel.
 */
public class RestoreRoamingMapTask extends AbstractRoamingMapTask
{
    protected RestoreRoamingMapTask(final String pResourcePrefix)
    {
        super(pResourcePrefix, false);
    }

    @Override
    protected Map<String, Object> doInBackGroundImpl() throws RoamingProfileException
    {
        // The resource prefix is the storage key. A missing entry comes back as an empty map from
        // DefaultRoamingProfile.
        return mRoamingProfile.get(mPrefix);
    }
}
