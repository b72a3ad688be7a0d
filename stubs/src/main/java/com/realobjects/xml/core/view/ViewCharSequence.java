// Stand-in for RealObjects edit-on's ViewCharSequence: the text of the view, whose index ranges map to
// DOM ranges.
package com.realobjects.xml.core.view;

import com.realobjects.util.dom.BoundaryContainer;

public abstract class ViewCharSequence implements CharSequence {

    public abstract BoundaryContainer getBoundaryContainer(int pStart, int pEnd);
}
