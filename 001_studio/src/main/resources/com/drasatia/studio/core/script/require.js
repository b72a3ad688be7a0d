/*
 * The module registry of the bundled scripts. Each module script puts what it exports into the
 * global object Require under its name; require(name) answers it.
 */
(function (global) {
    var modules = global.Require = global.Require || {};

    global.require = function (pName) {
        if (!Object.prototype.hasOwnProperty.call(modules, pName)) {
            throw new Error('No module ' + pName);
        }
        return modules[pName];
    };
})(this);
