package com.drasatia.studio.core.roaming;

import java.util.Map;

/**
 * Map store addressed by key. Storage failures surface as RoamingProfileException. Because that is
 * an IOException, handlers for IOException also catch it. DefaultRoamingProfile returns an empty
 * map, never null, for an absent key.
 */
public interface RoamingProfile
{
    /**
     * Save the given Map into storage with the key <code>pKey</code>. This will overwrite any map
     * that already exists.
     * 
     * @param pKey the key under which the map is stored within the profile.
     * @param pMap the map to store.
     */
    public void put(String pKey, Map<String, Object> pMap) throws RoamingProfileException;

    /**
     * Try retrieve the Map that is stored in the profile under the supplied <code>pKey</code>.
     * 
     * @param pKey the key used to craft the location in the persistent store.
     * @return the stored map for <code>pKey</code>
     */
    public Map<String, Object> get(String pKey) throws RoamingProfileException;

    /**
     * Try to retrieve the default Map for key pKey
     * 
     * @param pKey the key used to craft the location in the persistent store.
     * @return the stored default map for <code>pKey</code>
     */
    public Map<String, Object> getDefault(String pKey) throws RoamingProfileException;

    /**
     * Remove the given key (and its corresponding map).
     * 
     * @param pKey the key to remove.
     */
    public void remove(String pKey) throws RoamingProfileException;

    /**
     * Whether there exists roaming profile for the key.
     * 
     * @param pKey the key to check.
     * @return true if the roaming profile exists for the supplied key.
     */
    public boolean exists(String pKey) throws RoamingProfileException;
}
