/*
 * Contract for a login provider: display name, authentication URI, and an authentication step that
 * yields a User.
 */
package com.drasatia.studio.auth;

import com.drasatia.studio.core.User;

public interface OpenIDProvider {

    String getName();

    String getAuthURI();

    User authenticate();

}
