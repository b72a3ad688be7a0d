package com.drasatia.domain.lock;

import java.net.URI;

/**
 * A lock on a content item or on one of its fragments (a property or an area). Everybody sees a
 * lock at its public URI; its owner holds it at its private URI.
 */
public interface Lock {

    /**
     * @return the locked fragment, or {@code null} for the whole item.
     */
    String getFragment();

    String getOwnerName();

    URI getPublicURI();

    /**
     * Unlike the public URI, this can be set after the lock is created.
     */
    URI getPrivateURI();

    void setPrivateURI(URI pPrivateURI);

    /**
     * @return whether holding this lock locks the given fragment.
     */
    boolean impliesLockOf(String pFragment);
}
