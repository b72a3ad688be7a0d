// Stand-in for RealObjects edit-on's StringToolkit: text search in a CharSequence.
package com.realobjects.util;

public final class StringToolkit {

    private StringToolkit() {
    }

    /**
     * Returns the index of the first match of pText at or after pFrom, or -1 (also for an empty
     * pText: nothing to find).
     */
    public static int indexOf(CharSequence pSequence, int pFrom, String pText, boolean pCaseSensitive) {
        for (int i = Math.max(pFrom, 0); !pText.isEmpty() && i + pText.length() <= pSequence.length(); i++) {
            if (matches(pSequence, i, pText, pCaseSensitive)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last match of pText starting at or before pFrom, or -1 (also for an
     * empty pText).
     */
    public static int lastIndexOf(CharSequence pSequence, int pFrom, String pText, boolean pCaseSensitive) {
        for (int i = Math.min(pFrom, pSequence.length() - pText.length()); !pText.isEmpty() && i >= 0; i--) {
            if (matches(pSequence, i, pText, pCaseSensitive)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(CharSequence pSequence, int pStart, String pText, boolean pCaseSensitive) {
        for (int i = 0; i < pText.length(); i++) {
            char a = pSequence.charAt(pStart + i);
            char b = pText.charAt(i);
            if (a != b && (pCaseSensitive || Character.toLowerCase(a) != Character.toLowerCase(b))) {
                return false;
            }
        }
        return true;
    }
}
