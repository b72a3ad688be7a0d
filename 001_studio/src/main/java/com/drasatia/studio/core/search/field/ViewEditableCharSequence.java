/*
 * Extends the FindPanel editable character sequence with a lookup of view information for an index
 * range and with applying a style map to a span.
 */
package com.drasatia.studio.core.search.field;

import com.realobjects.util.swing.FindPanel;
import com.realobjects.util.text.Span;

import java.util.Collection;
import java.util.Map;

public interface ViewEditableCharSequence extends FindPanel.EditableCharSequence {

	public Collection getViewInfoForIndex(int pStartIndex, int pEndIndex);

	public void applyStyles(Span pSpan, Map pStyles);
}
