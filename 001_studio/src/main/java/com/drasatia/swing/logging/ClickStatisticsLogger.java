/*
 * Counts clicks across the whole application by listening to every mouse event the default toolkit
 * dispatches, passing the source of each MOUSE_CLICKED event to count, which adds to a tally in a
 * sorted map. An exit listener on the given Application logs the whole map once the application
 * exits. Both paths reach the map only through synchronized methods. Each call of
 * installClickStatisticsLogger adds another pair of listeners, so calling it twice counts every
 * click twice.
 */
package com.drasatia.swing.logging;

import com.drasatia.swing.SwingHelper;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

/**
 * Counts the mouse clicks on the components of the application, a component known by its path
 * name, else its text, else its class. Each click is logged at FINE; the counts are logged at INFO
 * when the application exits.
 */
public class ClickStatisticsLogger {

    private static final Logger LOGGER = Logger.getLogger(ClickStatisticsLogger.class.getName());

    /**
     * TreeMap sorts the keys as strings, so the exit log lists them in that order, e.g. {Cancel=1,
     * OK=3}.
     */
    private final Map<String, Integer> mClicks = new TreeMap<String, Integer>();

    public void installClickStatisticsLogger(Application pApplication) {
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent pEvent) {
                // The mask also delivers presses, releases, enters and exits; only clicks are
                // counted.
                if (pEvent.getID() == MouseEvent.MOUSE_CLICKED) {
                    count(((MouseEvent) pEvent).getComponent());
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
        pApplication.addExitListener(new Application.ExitListener() {
            public boolean canExit(EventObject pEvent) {
                // Never vetoes the exit; the listener is only there for willExit.
                return true;
            }

            public void willExit(EventObject pEvent) {
                LOGGER.info("Clicks: " + getStatistics());
            }
        });
    }

    /**
     * An unnamed button labelled " Save " counts under "Save", while a blank label counts under
     * its class name.
     */
    private synchronized void count(Component pComponent) {
        String key = SwingHelper.getComponentPathname(pComponent);
        if (key == null && pComponent instanceof AbstractButton) {
            key = StringUtils.trimToNull(((AbstractButton) pComponent).getText());
        }
        if (key == null) {
            key = pComponent.getClass().getName();
        }
        final Integer count = mClicks.get(key);
        // The first click on a key stores 1, and each later one adds one.
        mClicks.put(key, count == null ? 1 : count + 1);
        LOGGER.log(Level.FINE, "Click on {0}", key);
    }

    private synchronized String getStatistics() {
        return mClicks.toString();
    }
}
