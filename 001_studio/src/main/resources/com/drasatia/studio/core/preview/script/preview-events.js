/*
 * Module 'preview-events' of the preview page: the event emitter on which the studio emits its
 * preview events, e.g. require('preview-events').on(type, function (args) { ... }).
 */
(function (global) {
    var EventEmitter = global.Require['event-emitter'];

    global.Require['preview-events'] = new EventEmitter();
})(this);
