/*
 * Module 'field-editor' of a web field editor page: the editor of the field, an event emitter
 * of 'value-changed' (the field's new value) and 'showing-changed' (whether the editor shows).
 * Once the studio hands the editor over, it calls the page's function initFieldEditor(editor),
 * if the page has one.
 */
(function (global) {
    var EventEmitter = global.Require['event-emitter'];
    var PopupHandle = global.Require['popup-handle'];
    var editor = new EventEmitter();
    var fieldEditor = null;

    editor.initEditor = function (pFieldEditor) {
        fieldEditor = pFieldEditor;
        if (typeof global.initFieldEditor === 'function') {
            global.initFieldEditor(editor);
        }
    };

    /* the model of the content type (VDF), as text */
    editor.getModel = function () {
        return fieldEditor.getModel();
    };

    editor.getValue = function () {
        return fieldEditor.getValue();
    };

    editor.setValue = function (pValue) {
        fieldEditor.setValue(pValue);
    };

    editor.isShowing = function () {
        return fieldEditor.isShowing();
    };

    editor.createPopup = function (pUri) {
        return new PopupHandle(fieldEditor, pUri);
    };

    global.Require['field-editor'] = editor;
})(this);
