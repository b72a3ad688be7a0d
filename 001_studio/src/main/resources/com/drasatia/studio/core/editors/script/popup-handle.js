/*
 * Module 'popup-handle' of a web field editor page: new PopupHandle(javaFieldEditor, uri) opens a
 * dialogue showing the page at uri (relative to the editor page). The handle is an event emitter;
 * the dialogue's page gets it as require('handle') and emits on it with
 * require('handle').call('emit', name, value).
 */
(function (global) {
    var EventEmitter = global.Require['event-emitter'];

    function PopupHandle(pFieldEditor, pUri) {
        EventEmitter.call(this);
        var popup = pFieldEditor.createPopup(pUri, this);

        this.show = function () {
            popup.show();
        };

        this.hide = function () {
            popup.hide();
        };
    }

    global.Require['popup-handle'] = PopupHandle;
})(this);
