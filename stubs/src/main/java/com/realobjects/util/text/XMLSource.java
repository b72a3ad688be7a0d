// Stand-in for RealObjects edit-on's XMLSource: the markup that XMLLoader read, ready for XMLProcessor.
package com.realobjects.util.text;

public class XMLSource {

    private final String mText;

    public XMLSource(String pText) {
        mText = pText;
    }

    public String getText() {
        return mText;
    }
}
