// Stand-in for TeamDev JNIWrapper's OleFunctions. The studio calls it only on Windows, to set up COM for
// the thread; the stand-in sets up nothing, so on every system the studio runs as it does without COM.
package com.jniwrapper.win32.ole;

public final class OleFunctions {

    private OleFunctions() {
    }

    public static void oleInitialize() {
    }

    public static void oleUninitialize() {
    }
}
