/*
 * Module 'notifier': notify(message, duration, callback) shows a notification over the main
 * window for duration milliseconds (5 s when left out); callback, if given, is called when the
 * notification goes away.
 */
(function (global) {
    var Notification = Packages.com.drasatia.studio.core.notification.Notification;

    global.Require['notifier'] = {
        notify: function (pMessage, pDuration, pCallback) {
            javaNotifier.notify(String(pMessage), pDuration === undefined ? Notification.DEFAULT_DURATION : pDuration,
                    pCallback || null);
        }
    };
})(this);
