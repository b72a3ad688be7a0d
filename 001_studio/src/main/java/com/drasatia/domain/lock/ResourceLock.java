package com.drasatia.domain.lock;

import java.net.URI;

/**
 * A lock of a fragment of a resource (or of all of it), with a description of who made it.
 */
public class ResourceLock implements Lock {

    private final String mFragment;
    private final String mDescription;
    private final URI mPublicURI;
    private final String mOwnerName;
    /**
     * The only field that can change; null until setPrivateURI is called.
     */
    private URI mPrivateURI;

    /**
     * Creates a lock to be requested.
     */
    public ResourceLock(String pFragment, String pDescription) {
        // A requested lock has no public URI or owner yet; the server reports those.
        this(null, pFragment, pDescription, null);
    }

    /**
     * Creates a lock as the server reports it.
     */
    public ResourceLock(URI pPublicURI, String pFragment, String pDescription, String pOwnerName) {
        mPublicURI = pPublicURI;
        mFragment = pFragment;
        mDescription = pDescription;
        mOwnerName = pOwnerName;
    }

    public String getFragment() {
        return mFragment;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public URI getPublicURI() {
        return mPublicURI;
    }

    public URI getPrivateURI() {
        return mPrivateURI;
    }

    public void setPrivateURI(URI pPrivateURI) {
        mPrivateURI = pPrivateURI;
    }

    /**
     * A lock of the whole resource locks every fragment; a fragment lock locks its fragment.
     */
    public boolean impliesLockOf(String pFragment) {
        // A null fragment means the whole resource. A fragment lock doesn't imply a lock of the
        // whole item, because a null argument never equals its fragment.
        return mFragment == null || mFragment.equals(pFragment);
    }

    @Override
    public String toString() {
        // The public URI prints as null for a lock that is still to be requested.
        return "lock of " + (mFragment == null ? "the resource" : mFragment) + " at " + mPublicURI;
    }
}
