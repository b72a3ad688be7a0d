package com.drasatia.studio.core.preview;

import com.drasatia.studio.browser.BrowserComponent;

/**
 * Emits preview events to the scripts of the page shown in a preview browser (the
 * {@code preview-events} module).
 */
public interface PreviewEventEmitter {

    /**
     * Whether the page's scripts can take events yet.
     */
    enum ScriptExecuteState {
        /**
         * The state passed to ScriptExecuteStateChangeListener.stateChange.
         */
        SCHEDULED, READY
    }

    void emitEvent(Object pEventType, Object... pArgs);

    void setBrowserComponent(BrowserComponent pBrowserComponent);

    void dispose();

    /**
     * The listener hears each change of ScriptExecuteState.
     */
    void addScriptExecuteStateChangeListener(ScriptExecuteStateChangeListener pScriptExecuteStateChangeListener);

    void removeScriptExecuteStateChangeListener(ScriptExecuteStateChangeListener pScriptExecuteStateChangeListener);
}
