/*
 * Base for login providers that returns an injected display name and proxy authentication URI,
 * leaving authenticate to subclasses.
 */
package com.drasatia.studio.auth;

import com.drasatia.nursery.Inject;

public abstract class AbstractOpenIDProvider implements OpenIDProvider {
    @Inject
    private String mName;

    @Inject
    private String mProxyAuthURI;

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getAuthURI() {
        return mProxyAuthURI;
    }

}
