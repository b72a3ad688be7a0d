package com.drasatia.studio.core.editors.updateservice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Timer;

/**
 * Provide efficient invocation of a {@link FieldUpdateService} instance.
 * In order to only support the aggregated state of changes, this class employs a
 * delayed invocation mechanism.
 */
public class FieldUpdateServiceDelegator implements PropertyChangeListener {

    /*
     * Add a small delay for the listeners..
     */
    private static final int DELAY = 250;

    private final Timer mTimer;
    private final FieldUpdateService mFieldUpdateService;

    private boolean mIsValueChanged = true;

    /**
     * Constructs an <code>FieldUpdateServiceDelegator</code> instance.
     * @param pFieldUpdateService field update service, may not be <code>null</code>.
     */
    public FieldUpdateServiceDelegator(FieldUpdateService pFieldUpdateService) {
        mFieldUpdateService = pFieldUpdateService;

        // This is a single-shot Swing timer. Each event restarts it, so a burst of changes less
        // than 250 ms apart gives one call, 250 ms after the last change, on the event thread.
        mTimer = new Timer(DELAY, null);
        mTimer.setRepeats(false);
        mTimer.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent pEvent) {
                // Only the kind of the last event in a burst counts. A "value" change followed by
                // a "domainValue" change within 250 ms calls only domainValueChanged.
                if (mIsValueChanged) {
                    mFieldUpdateService.valueChanged();
                } else {
                    mFieldUpdateService.domainValueChanged();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void propertyChange(PropertyChangeEvent pEvt) {
        /*
         * Use a delayed value mechanism invoked by the timer component.
         */
        if ("value".equals(pEvt.getPropertyName())) {
            // Events with any other property name neither set the flag nor restart the timer.
            mIsValueChanged = true;
            mTimer.restart();
        } else if ("domainValue".equals(pEvt.getPropertyName())) {
            mIsValueChanged = false;
            mTimer.restart();
        }
    }
}
