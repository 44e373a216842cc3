/* The page side of the app's bridge (JsBridgeDispatcher, exposed to the page as
   "JsBridgeDispatcher"). Data goes both ways as text: objects are sent as JSON text, and a handler
   gets the text the app sent. A page registers its handlers once "WebViewJavascriptBridgeReady"
   is fired on the document (after the scripts injected with this one have run). */
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var callbacks = {};
    var uniqueId = 1;

    function toText(data) {
        if (data === undefined || data === null) {
            return null;
        }
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (handlerName, handler) {
            handlers[handlerName] = handler;
        },

        /* page -> app: responseCallback gets the app's answer */
        callHandler: function (handlerName, data, responseCallback) {
            var callbackId = null;
            if (responseCallback) {
                callbackId = 'page_cb_' + (uniqueId++);
                callbacks[callbackId] = responseCallback;
            }
            JsBridgeDispatcher.sendMessageFromJs(handlerName, toText(data), callbackId);
        },

        /* app -> page: {handlerName, data, callbackId}; an unknown handler answers null */
        _sendFromJava: function (messageJSON) {
            var message = JSON.parse(messageJSON);
            var respond = function (responseData) {
                JsBridgeDispatcher.handleMessageFromJs(message.callbackId, toText(responseData));
            };
            var handler = handlers[message.handlerName];
            if (!handler) {
                respond(null);
                return;
            }
            handler(message.data, respond);
        },

        /* the app's answer to callHandler: {callbackId, type, responseData} */
        _handlerCallbackFromJava: function (callbackJSON) {
            var message = JSON.parse(callbackJSON);
            var callback = callbacks[message.callbackId];
            if (!callback) {
                return;
            }
            delete callbacks[message.callbackId];
            var data = message.responseData;
            if (message.type === 'json') {
                data = JSON.parse(data);
            } else if (message.type === 'null') {
                data = null;
            }
            callback(data);
        }
    };

    setTimeout(function () {
        var event = document.createEvent('Events');
        event.initEvent('WebViewJavascriptBridgeReady', false, false);
        event.bridge = window.WebViewJavascriptBridge;
        document.dispatchEvent(event);
    }, 0);
})();
