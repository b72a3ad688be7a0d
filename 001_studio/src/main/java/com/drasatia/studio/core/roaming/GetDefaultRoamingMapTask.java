/*
 * Background task that fetches the default map stored for its resource prefix, reusing the retry
 * and confirm loop of AbstractRoamingMapTask.
 */
package com.drasatia.studio.core.roaming;

import java.util.Map;

public class GetDefaultRoamingMapTask extends AbstractRoamingMapTask
{
    public GetDefaultRoamingMapTask(String pResourcePrefix)
    {
        super(pResourcePrefix, false); // do not ask before cancelling
    }

    @Override
    protected Map<String, Object> doInBackGroundImpl() throws RoamingProfileException
    {
        return mRoamingProfile.getDefault(mPrefix);
    }
}
