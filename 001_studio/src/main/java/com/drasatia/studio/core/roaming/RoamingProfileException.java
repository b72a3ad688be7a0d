/*
 * Checked exception for roaming profile storage failures; as an IOException subclass, any
 * IOException handler also catches it.
 */
package com.drasatia.studio.core.roaming;

import java.io.IOException;

public class RoamingProfileException extends IOException {

    public RoamingProfileException() {
    }

    public RoamingProfileException(String message) {
        super(message);
    }

    public RoamingProfileException(String message, Throwable cause) {
        super(message, cause);
    }

    public RoamingProfileException(Throwable cause) {
        super(cause);
    }
}
