package com.drasatia.abdera.metadata;

import com.drasatia.abdera.vaext.VizAtomExtensionConstants;

import org.apache.abdera.model.Control;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the workflow state of an entry: the {@code vaext:state} in its {@code app:control}.
 */
public class StateConverter {

    /**
     * @return the state name, or {@code null} if the entry has no state.
     */
    public String toValue(Entry pEntry) {
        Control control = pEntry.getControl();
        // Having no control and having no state in the control both give null.
        Element state = control == null ? null : control.getExtension(VizAtomExtensionConstants.STATE);
        if (state == null) {
            return null;
        }
        // The text wins; blank text falls back to the name attribute, which may also be null.
        String name = StringUtils.trimToNull(state.getText());
        return name != null ? name : state.getAttributeValue("name");
    }
}
