// Stand-in for RealObjects edit-on's FindPanel: only its text interface, which the studio's find and
// replace works through.
package com.realobjects.util.swing;

public final class FindPanel {

    private FindPanel() {
    }

    /**
     * The text searched, with the means to select and replace parts of it.
     */
    public interface EditableCharSequence extends CharSequence {

        void select(int pStart, int pEnd);

        void replaceSingle(int pStart, int pEnd, String pSearch, String pReplace);

        void startMultiReplacement(String pSearch, String pReplace);

        void replaceMulti(int pStart, int pEnd, String pReplace);

        void endMultiReplacement();
    }
}
