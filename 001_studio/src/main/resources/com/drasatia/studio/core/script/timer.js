/*
 * The global timer functions; the handlers run on the Swing event thread.
 */
(function (global) {
    var Timer = Packages.javax.swing.Timer;

    var start = function (pHandler, pDelay, pRepeats, pArgs) {
        var timer = new Timer(Math.max(0, pDelay || 0), function () {
            pHandler.apply(null, pArgs);
        });
        timer.setRepeats(pRepeats);
        timer.start();
        return timer;
    };

    var stop = function (pTimer) {
        if (pTimer) {
            pTimer.stop();
        }
    };

    global.setTimeout = function (pHandler, pDelay) {
        return start(pHandler, pDelay, false, Array.prototype.slice.call(arguments, 2));
    };

    global.setInterval = function (pHandler, pDelay) {
        return start(pHandler, pDelay, true, Array.prototype.slice.call(arguments, 2));
    };

    global.clearTimeout = stop;
    global.clearInterval = stop;
})(this);
