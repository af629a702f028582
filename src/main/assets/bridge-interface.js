// Page half of the _NativeBridge interface: invokeNative returns a page Promise that the native
// side settles through window._NativeBridgeSettle(id, isResolved, json).
(function () {
  if (window._NativeBridgeSettle) return;
  var pending = {};
  window._NativeBridgeSettle = function (id, isResolved, json) {
    var promise = pending[id];
    if (!promise) return;
    delete pending[id];
    (isResolved ? promise.resolve : promise.reject)(json);
  };
  window.nativeBridge = {
    invokeNative: function (actionName, actionData) {
      return new Promise(function (resolve, reject) {
        var id = _NativeBridge.invokeNative(actionName, JSON.stringify(actionData || {})).id();
        pending[id] = { resolve: resolve, reject: reject };
      });
    }
  };
})();
