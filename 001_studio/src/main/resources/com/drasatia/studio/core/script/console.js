/*
 * The global console: each call prints its arguments, separated by spaces, as a line of the
 * script console (or of the log when no console is open).
 */
(function (global) {
    var log = function () {
        print(Array.prototype.join.call(arguments, ' '));
    };

    global.console = { log: log, debug: log, info: log, warn: log, error: log };
})(this);
