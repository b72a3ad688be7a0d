// Stand-in for RealObjects edit-on's ImportFilter: changes the document an import flavor created before
// its content goes into the editor.
package com.realobjects.edf.transfer;

import org.w3c.dom.Document;

public interface ImportFilter {

    void filter(Document pDocument);
}
