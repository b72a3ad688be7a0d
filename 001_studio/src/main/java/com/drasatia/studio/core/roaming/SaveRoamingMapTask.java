/*
 * Background task that writes a map to the roaming profile under its resource prefix; the task's
 * resources use the prefix plus ".saveTask".
 */
package com.drasatia.studio.core.roaming;

import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;

import java.util.Map;

public class SaveRoamingMapTask extends StudioTask<Void, Object> {

    private final RoamingProfile mRoamingProfile = ContentStudio.getInstance().getRoamingProfile();
    private final Map mMap;
    private final String mFilename;

    public SaveRoamingMapTask(final String pResourcePrefix, final Map pMap) {
        super(pResourcePrefix + ".saveTask", false);
        mMap = pMap;
        // The prefix is also the storage key, so it must match the key pattern in put or the task
        // fails with IllegalArgumentException.
        mFilename = pResourcePrefix;
    }

    @Override
    protected Void doInBackground() throws Exception {
        mRoamingProfile.put(mFilename, mMap);
        return null;
    }
}
