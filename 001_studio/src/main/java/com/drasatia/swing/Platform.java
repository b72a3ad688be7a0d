/*
 * Works out once, when the enum is loaded, which operating system the JVM reports by matching the
 * start of the os.name property, and get hands that same constant to every caller.
 */
package com.drasatia.swing;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public enum Platform {
    Windows, Mac, Linux, Other;

    /**
     * An absent os.name property gives the empty string, which matches no prefix and so yields
     * Other.
     */
    private static final Platform CURRENT = detect(System.getProperty("os.name", ""));

    public static Platform get() {
        return CURRENT;
    }

    private static Platform detect(String pOsName) {
        // Lowercasing with the English locale keeps the prefix match independent of the default
        // locale, e.g. "Windows 10" becomes "windows 10" and matches the first test.
        String name = pOsName.toLowerCase(Locale.ENGLISH);
        if (name.startsWith("windows")) {
            return Windows;
        }
        if (name.startsWith("mac")) {
            return Mac;
        }
        if (name.startsWith("linux")) {
            return Linux;
        }
        return Other;
    }
}
