/*
 * Module 'event-emitter': the constructor of event emitters. A listener is called with the
 * arguments of emit after the event name, and with its scope (if given) as this. Java code holds
 * an emitter as com.drasatia.studio.core.script.EventEmitter; as Rhino calls such an object's
 * functions with another this, they are bound to the emitter, not taken from its prototype.
 */
(function (global) {
    var modules = global.Require = global.Require || {};

    function EventEmitter() {
        var self = this;
        var listeners = {};

        self.addListener = function (pEventName, pHandler, pScope) {
            (listeners[pEventName] || (listeners[pEventName] = [])).push({ handler: pHandler, scope: pScope });
            return self;
        };

        self.on = self.addListener;

        self.once = function (pEventName, pHandler, pScope) {
            var once = function () {
                self.removeListener(pEventName, once);
                return pHandler.apply(this, arguments);
            };
            once.listener = pHandler;
            return self.addListener(pEventName, once, pScope);
        };

        self.removeListener = function (pEventName, pHandler) {
            var handlers = listeners[pEventName] || [];
            for (var i = 0; i < handlers.length; i++) {
                if (handlers[i].handler === pHandler || handlers[i].handler.listener === pHandler) {
                    handlers.splice(i, 1);
                    break;
                }
            }
            return self;
        };

        self.removeAllListeners = function (pEventName) {
            if (pEventName === undefined) {
                listeners = {};
            } else {
                delete listeners[pEventName];
            }
            return self;
        };

        self.emit = function (pEventName) {
            var handlers = (listeners[pEventName] || []).slice();
            var args = Array.prototype.slice.call(arguments, 1);
            for (var i = 0; i < handlers.length; i++) {
                handlers[i].handler.apply(handlers[i].scope, args);
            }
            return handlers.length > 0;
        };
    }

    modules['event-emitter'] = EventEmitter;
})(this);
