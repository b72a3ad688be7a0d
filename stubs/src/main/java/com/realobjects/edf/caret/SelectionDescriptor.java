// Stand-in for RealObjects edit-on's SelectionDescriptor: a saved caret and selection.
package com.realobjects.edf.caret;

public class SelectionDescriptor {

    final int mDot;
    final int mMark;

    SelectionDescriptor(int pDot, int pMark) {
        mDot = pDot;
        mMark = pMark;
    }
}
