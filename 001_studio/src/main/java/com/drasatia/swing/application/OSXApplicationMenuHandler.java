package com.drasatia.swing.application;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.Action;

/**
 * Makes the Quit, About and Preferences items of the OS X application menu perform actions.
 */
public final class OSXApplicationMenuHandler {

    private OSXApplicationMenuHandler() {
    }

    /**
     * @param pQuit the action quitting the application; it decides itself whether to exit.
     * @param pAbout the action showing the about box, or null for none.
     * @param pPreferences the action showing the preferences, or null for none.
     */
    public static void install(final Action pQuit, final Action pAbout, final Action pPreferences) {
        // Without desktop support nothing is installed and the menu keeps the platform's own
        // behaviour.
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        final Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // A null action installs a null handler, which leaves the platform's default quit
            // handling.
            desktop.setQuitHandler(pQuit == null ? null : new QuitHandler() {
                public void handleQuitRequestWith(QuitEvent pEvent, QuitResponse pResponse) {
                    // The quit is cancelled at once, so the platform never ends the application by
                    // itself; only the quit action, run later, may exit.
                    pResponse.cancelQuit();
                    perform(pQuit, pEvent);
                }
            });
        }
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(pAbout == null ? null : new AboutHandler() {
                public void handleAbout(AboutEvent pEvent) {
                    perform(pAbout, pEvent);
                }
            });
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(pPreferences == null ? null : new PreferencesHandler() {
                public void handlePreferences(PreferencesEvent pEvent) {
                    perform(pPreferences, pEvent);
                }
            });
        }
    }

    private static void perform(final Action pAction, final EventObject pEvent) {
        // Actions run later on the event dispatch thread, whatever thread the platform calls the
        // handler on.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A disabled action is ignored; for Quit the request was already cancelled, so
                // nothing happens.
                if (pAction.isEnabled()) {
                    pAction.actionPerformed(new ActionEvent(pEvent.getSource(),
                            ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });
    }
}
