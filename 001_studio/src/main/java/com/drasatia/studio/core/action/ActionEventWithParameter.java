/*
 * Wraps an existing action event together with one extra value of any type, which listeners read
 * back with getParameter.
 */
package com.drasatia.studio.core.action;

import java.awt.event.ActionEvent;

public class ActionEventWithParameter<P> extends ActionEvent {

    private final P mParam;

    /**
     * Copies source, id, command, timestamp and modifiers from pEvent, so pEvent must not be null.
     */
    public ActionEventWithParameter(final ActionEvent pEvent, final P pParam) {
        super(pEvent.getSource(), pEvent.getID(), pEvent.getActionCommand(),
                pEvent.getWhen(), pEvent.getModifiers());
        mParam = pParam;
    }

    public P getParameter() {
        return mParam;
    }

}
