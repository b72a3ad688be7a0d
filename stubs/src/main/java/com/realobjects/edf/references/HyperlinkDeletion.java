// Stand-in for RealObjects edit-on's HyperlinkDeletion: takes the links out of hyperlink elements. It
// removes their href and the attributes its format descriptors name, and unwraps the elements left
// without attributes (an element that still has an id or a class stays, as an anchor).
package com.realobjects.edf.references;

import com.realobjects.edf.XMLEditorKit;
import com.realobjects.edf.editop.ElementList;
import com.realobjects.edf.format.AttributeFormatDescriptor;
import com.realobjects.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class HyperlinkDeletion {

    private final XMLEditorKit mKit;
    private final List<AttributeFormatDescriptor> mDescriptors = new ArrayList<AttributeFormatDescriptor>();
    private ElementList mHyperlinks;
    private boolean mRecorded;

    public HyperlinkDeletion(XMLEditorKit pKit) {
        mKit = pKit;
    }

    public void setHyperlinkList(ElementList pHyperlinks) {
        mHyperlinks = pHyperlinks;
    }

    public void addFormatDescriptor(AttributeFormatDescriptor pDescriptor) {
        mDescriptors.add(pDescriptor);
    }

    /**
     * Makes the deletion an undo step of its own (else it joins the open one).
     */
    public void setRecorderByChangeToolkit() {
        mRecorded = true;
    }

    public void perform() {
        if (mRecorded) {
            mKit.edit("Remove Link", this::delete);
        } else {
            mKit.change(this::delete);
        }
    }

    private BoundaryPoint delete() {
        for (Element hyperlink : mHyperlinks.getElements()) {
            hyperlink.removeAttribute("href");
            for (AttributeFormatDescriptor descriptor : mDescriptors) {
                descriptor.apply(hyperlink);
            }
            if (!hyperlink.hasAttributes()) {
                XMLEditorKit.unwrap(hyperlink);
            }
        }
        return null;
    }
}
