/*
 * Tells listeners when a page's scripts become ready for events.
 */
package com.drasatia.studio.core.preview;

import java.util.EventListener;

public interface ScriptExecuteStateChangeListener extends EventListener {

    void stateChange(PreviewEventEmitter.ScriptExecuteState pState);
}
