// Stand-in for RealObjects edit-on's ExportParam: the ranges exported (and their text as the view shows
// it).
package com.realobjects.edf.transfer;

import com.realobjects.util.dom.BoundaryContainer;

public class ExportParam {

    private final BoundaryContainer[] mRanges;
    final String mText;

    ExportParam(BoundaryContainer[] pRanges, String pText) {
        mRanges = pRanges;
        mText = pText;
    }

    public BoundaryContainer[] getRanges() {
        return mRanges;
    }
}
