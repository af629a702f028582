// Page half of the Nimbus bridge stand-in: builds __nimbus.plugins.<plugin>.<method>(...) from the
// native _nimbus interface. Each call returns a promise of the method's result; a function argument
// becomes a callback that the native side calls by its id.
(function () {
  if (window.__nimbus || !window._nimbus) return;
  var callbacks = {}, promises = {}, nextId = 0;
  var nimbus = window.__nimbus = { plugins: {} };
  var bound = JSON.parse(_nimbus.plugins());
  Object.keys(bound).forEach(function (plugin) {
    nimbus.plugins[plugin] = {};
    bound[plugin].forEach(function (method) {
      nimbus.plugins[plugin][method] = function () {
        var args = Array.prototype.map.call(arguments, function (arg) {
          if (typeof arg !== 'function') return arg;
          callbacks[++nextId] = arg;
          return String(nextId);
        });
        return new Promise(function (resolve, reject) {
          promises[++nextId] = { resolve: resolve, reject: reject };
          _nimbus.invoke(plugin, method, JSON.stringify(args), String(nextId));
        });
      };
    });
  });
  nimbus.callCallback = function (id, args) {
    callbacks[id].apply(null, args);
  };
  nimbus.resolvePromise = function (id, result, error) {
    var promise = promises[id];
    delete promises[id];
    if (error) promise.reject(new Error(error)); else promise.resolve(result);
  };
})();
