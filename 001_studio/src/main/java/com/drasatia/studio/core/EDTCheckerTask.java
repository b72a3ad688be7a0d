package com.drasatia.studio.core;

import com.drasatia.studio.core.logging.JDKLogConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import neo.nursery.GlobalBus;

/**
 * Watchdog that is run repeatedly. Each run either posts a probe to the EDT or, if the last probe
 * has not run yet, reports a hang.
 */
public class EDTCheckerTask implements Runnable {

    private final AtomicBoolean mFlag = new AtomicBoolean(false);

    private final AtomicBoolean isRunnableScheduled = new AtomicBoolean(false);

    private final AtomicBoolean isErrorMsgScheduled = new AtomicBoolean(false);

    /**
     * Starts at construction time, so a hang before the first probe runs is measured from then.
     */
    private final AtomicLong mLastKnownGood = new AtomicLong(System.currentTimeMillis());

    protected final Logger mLogger;

    private static final String RESOURCE_PREFIX = EDTCheckerTask.class.getName();

    /*
     * This is used to determine how long to wait before popping up a warning
     * dialog.
     */
    private final int mSecondsBeforeNotifyingUser;

    public EDTCheckerTask(final int pPSecondsBeforeNotifyingUser) {
        mLogger = Logger.getLogger(getClass().getName());
        mSecondsBeforeNotifyingUser = pPSecondsBeforeNotifyingUser;
    }

    @Override
    public void run() {
        /*
         * If the EDT Runnable has been scheduled, and the flag still is
         * false, then we know that it has not run.
         */
        if (isRunnableScheduled.get() && !mFlag.get()) {
            // Repeats on every tick while the probe is stuck. No new probe is posted until the old
            // one runs.
            handleError();
        } else {
            /*
             * Now it is time to create a new EDT Runnable. This Runnable will
             * report back if it makes it through to the EDT.
             */
            mFlag.set(false);
            // Reset before posting, so the flag reports only on this probe.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mFlag.compareAndSet(false, true);
                    mLastKnownGood.set(System.currentTimeMillis());
                }
            });

            isRunnableScheduled.set(true);
        }
    }

    private void handleError() {

        // Seconds since the last probe ran, e.g. 12500 ms gives 12.
        mLogger.log(Level.WARNING, "EDT has been hanging for {0} seconds", (System.currentTimeMillis() - mLastKnownGood
                .get()) / 1000);

        // Get the JDKLogConfig from the global bus and ask it to perform a
        // thread dump.
        final JDKLogConfig logConfig = (JDKLogConfig) GlobalBus.lookupSafe("/JDKLogConfig");
        // A thread dump is taken on every tick for as long as the hang lasts.
        logConfig.doThreadDump();

        showErrorMessageIfNeeded();
    }

    /**
     * Example: with 10 seconds and the last good time at T, the dialog waits until T + 10000 ms.
     */
    private void showErrorMessageIfNeeded() {

        /*
         * If the configured number of seconds is less than or equal to 0 then
         * don't ever show the dialog.
         */
        if (mSecondsBeforeNotifyingUser <= 0) {
            return;
        }

        // Only notify once the EDT has been hanging long enough.
        if (!(System.currentTimeMillis() >= mLastKnownGood.get() + (mSecondsBeforeNotifyingUser * 1000))) {
            return;
        }
        showErrorMessage();
    }

    private void showErrorMessage() {
        // At most one dialog is pending. The flag clears once showMessage returns, so a
        // still-hanging EDT can show it again.
        if (!isErrorMsgScheduled.get()) {
            isErrorMsgScheduled.set(true);

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        ContentStudio.showMessage(RESOURCE_PREFIX + ".info", null, null, JOptionPane.INFORMATION_MESSAGE);
                    } finally {
                        isErrorMsgScheduled.set(false);
                    }
                }
            });
        }
    }
}
