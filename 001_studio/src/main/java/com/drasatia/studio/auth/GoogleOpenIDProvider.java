/*
 * Concrete provider that inherits its injected name and authentication URI from the base class.
 */
package com.drasatia.studio.auth;

import com.drasatia.studio.core.User;

public class GoogleOpenIDProvider extends AbstractOpenIDProvider {

    @Override
    public User authenticate() {
        return null;
    }

}
