/*
 * Module 'content-studio': the studio for the plug-ins. It is an event emitter of the studio's
 * events: 'editor-active' and 'editor-inactive' (an EditorControl), 'tab-init' and 'tab-remove',
 * 'panel-init' and 'panel-destroy' (a PanelControl), 'panel-show' and 'panel-hide' (the panel's
 * URI), 'drop-listen' (a DropControl, for the MIME types enabled with enableDrop). Menu names are
 * those of the main menu bar (file, edit, view, ...); actions come from the module 'actions'.
 */
(function (global) {
    var EventEmitter = require('event-emitter');
    var context = jsStudioContext;
    var studio = new EventEmitter();

    studio.addMenuItem = function (pMenu, pAction) {
        context.addMenuItem(pMenu, pAction.getSwingAction());
    };
    studio.removeMenuItem = function (pMenu, pAction) {
        context.removeMenuItem(pMenu || null, pAction.getSwingAction());
    };
    studio.openEditor = function (pUri) {
        context.openEditor(pUri);
    };
    studio.closeEditor = function (pUri) {
        context.requestCloseEditor(pUri);
    };
    studio.createPanel = function (pUri, pAction, pIconUri) {
        var panel = new EventEmitter();
        context.createPanel(pUri, pAction, panel, pIconUri);
        return panel;
    };
    studio.openPanel = function (pUri) {
        context.openPanel(pUri);
    };
    studio.removePanel = function (pUri) {
        context.removePanel(pUri);
    };
    studio.createTab = function (pUri, pName, pIconUri) {
        context.createTab(pUri, pName, pIconUri);
    };
    studio.showTab = function (pUri) {
        context.showTab(pUri);
    };
    studio.removeTab = function (pUri) {
        context.removeTab(pUri);
    };
    studio.browse = function (pUri) {
        context.browse(pUri);
    };
    studio.getSelectedText = function () {
        return context.getSelectedText();
    };
    studio.getSelectedItems = function () {
        return context.getSelectedItems();
    };
    studio.enableDrop = function (pMimeType) {
        context.enableDrop(pMimeType);
    };
    studio.disableDrop = function (pMimeType) {
        context.disableDrop(pMimeType);
    };

    context.setEventEmitter(studio);
    global.Require['content-studio'] = studio;
})(this);
