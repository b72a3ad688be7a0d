/*
 * Module 'actions': the constructor of actions, new Action(name, accelerator), e.g.
 * new Action('Say hello', 'shortcut shift H'). An action is an event emitter that emits 'action'
 * (with the Swing event) when chosen; the studio takes it as
 * com.drasatia.studio.core.script.EmitterAction for menu items and panels.
 */
(function (global) {
    var EventEmitter = require('event-emitter');
    var ScriptAction = Packages.com.drasatia.studio.core.script.ScriptAction;

    function Action(pName, pAccelerator) {
        EventEmitter.call(this);
        var swingAction = new ScriptAction(this);
        swingAction.setName(pName);
        if (pAccelerator) {
            swingAction.setAccelerator(pAccelerator);
        }

        this.getSwingAction = function () {
            return swingAction;
        };

        this.getName = function () {
            return pName;
        };

        this.getAccelerator = function () {
            return pAccelerator || null;
        };
    }

    global.Require['actions'] = Action;
})(this);
