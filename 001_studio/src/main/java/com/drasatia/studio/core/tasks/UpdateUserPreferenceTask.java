package com.drasatia.studio.core.tasks;

import com.drasatia.common.util.JSONMap;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.roaming.RoamingProfile;

import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * This task adds or replaces user preferences in the roaming profile
 */
public class UpdateUserPreferenceTask extends StudioTask<Boolean, Void> {

	private final RoamingProfile mRoamingProfile;
	private final boolean mReplaceOldPreferences;
	private final Map<String, Object> mUserPreferences;
	
	/**
	 * Create a task that updates the User Preferences
	 * @param pUserPreferences the user preferences to add/update (if they already exist)
	 * @param pReplaceOldPreferences if <code>true</code> the old configuration will be completely removed,
	 * otherwise the new configuration will be added to the old.
	 */
	public UpdateUserPreferenceTask(final Map<String, Object> pUserPreferences, final boolean pReplaceOldPreferences) {
		super("com.drasatia.studio.core.tasks.UpdateUserPreferenceTask", true);
		
		Validate.notNull(pUserPreferences, "Preferences may not be null");
		mUserPreferences = pUserPreferences;
		mReplaceOldPreferences = pReplaceOldPreferences;
		
		// The roaming profile is taken when the task is constructed, not when it runs.
		this.mRoamingProfile = ContentStudio.getInstance().getRoamingProfile();
	}
	
	@Override
	protected Boolean doInBackground() throws Exception {
	    JSONMap preferences = new JSONMap();
	    
	    // In merge mode the stored values go in first, then the new ones overwrite matching keys.
	    // In replace mode the map starts empty, so stored keys missing from the new map are
	    // dropped.
	    if (!mReplaceOldPreferences && mRoamingProfile.exists("com.drasatia.studio.userpreference")) {
            preferences.putAll(mRoamingProfile.get("com.drasatia.studio.userpreference"));
        } 
        
	    preferences.putAll(new JSONMap(mUserPreferences));
	    // The whole map is written back under the single preference key.
	    mRoamingProfile.put("com.drasatia.studio.userpreference", preferences);

		return Boolean.TRUE;
	}

}
