// Page side of the bridge: messages go to the native WVJBInterface.send, native calls come back
// through WebViewJavascriptBridge._handleMessageFromJava.
(function () {
	if (window.WebViewJavascriptBridge) {
		return;
	}
	var handlers = {};
	var callbacks = {};
	var uniqueId = 1;

	function send(message) {
		WVJBInterface.send(JSON.stringify(message));
	}

	window.WebViewJavascriptBridge = {
		registerHandler: function (handlerName, handler) {
			handlers[handlerName] = handler;
		},
		callHandler: function (handlerName, data, responseCallback) {
			if (typeof data === 'function') {
				responseCallback = data;
				data = null;
			}
			var message = { handlerName: handlerName, data: data };
			if (responseCallback) {
				message.callbackId = 'js_cb_' + (uniqueId++);
				callbacks[message.callbackId] = responseCallback;
			}
			send(message);
		},
		_handleMessageFromJava: function (message) {
			if (message.responseId) {
				var callback = callbacks[message.responseId];
				delete callbacks[message.responseId];
				if (callback) {
					callback(message.responseData);
				}
				return;
			}
			var handler = handlers[message.handlerName];
			if (handler) {
				handler(message.data, function (responseData) {
					if (message.callbackId) {
						send({ responseId: message.callbackId, responseData: responseData });
					}
				});
			}
		}
	};
	document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
