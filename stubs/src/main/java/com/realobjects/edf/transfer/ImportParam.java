// Stand-in for RealObjects edit-on's ImportParam: where an import goes.
package com.realobjects.edf.transfer;

import com.realobjects.edf.JXMLComponent;

public class ImportParam {

    private final JXMLComponent mComponent;

    ImportParam(JXMLComponent pComponent) {
        mComponent = pComponent;
    }

    public JXMLComponent getComponent() {
        return mComponent;
    }
}
