/*
 * Contract that pairs an action key with a handler for a list of entry references.
 */
package com.drasatia.studio;

import com.drasatia.domain.OpenSearchSyndEntryReference;

import java.util.List;

public interface SearchMenuAction {

	String getActionKey();

	void actionPerformed(List<OpenSearchSyndEntryReference> pReferences);
}
