/*
 * The stand-in's example extension, installed at login. Tools > Published Items counts the published
 * items with XMLHttpRequest and says so in a notification; Tools > Hello Page shows the extension's
 * page in a tab and in a side panel; text dropped on the main window opens the editor of the item it
 * names (a content URI), other text is shown in a notification.
 */
var studio = require('content-studio');
var Action = require('actions');
var notifier = require('notifier');

var page = 'studio/extensions/hello/hello.html';

var count = new Action('Published Items');
count.on('action', function () {
    var request = new XMLHttpRequest();
    request.open('GET', 'drasatia/search?states=published');
    request.onload = function () {
        var total = /totalResults>(\d+)</.exec(request.responseText);
        notifier.notify((total ? total[1] : 'No') + ' published items');
    };
    request.send();
});
studio.addMenuItem('tools', count);

var panelAction = new Action('Hello');
studio.on('panel-init', function (pPanel) {
    if (String(pPanel.getUri()) === page) {
        pPanel.show('browser', { uri: page });
    }
});
var shown = false;
var hello = new Action('Hello Page');
hello.on('action', function () {
    if (!shown) {
        studio.createTab(page, 'Hello');
        studio.createPanel(page, panelAction);
        shown = true;
    }
    studio.showTab(page);
    studio.openPanel(page);
});
studio.addMenuItem('tools', hello);

studio.enableDrop('text/plain');
studio.on('drop-listen', function (pDrop) {
    var text = String(pDrop.getData('text/plain')).trim();
    if (/\/drasatia\/content\/[^\/]+$/.test(text)) {
        studio.openEditor(text);
    } else {
        notifier.notify('Dropped: ' + text);
    }
});
