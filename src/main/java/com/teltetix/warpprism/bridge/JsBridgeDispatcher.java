/*
 * Connects Java code with page script in a WebView in both directions. Page script calls Java by
 * name through sendMessageFromJs, which looks the name up in handlerMap. Java calls the page
 * through sendMessage, which can park a one-shot handler in dispatchMap under a generated callback
 * id until the page answers through handleMessageFromJs. Callback objects send answers back to the
 * page as escaped JSON passed to WebViewJavascriptBridge._handlerCallbackFromJava. All script runs
 * through JavaScriptHelper.runJavascript with the stored activity and WebView.
 */
package com.teltetix.warpprism.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.teltetix.warpprism.script.JavaScriptHelper;
import com.teltetix.warpprism.util.StringUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class JsBridgeDispatcher {
    private static final String TAG = "JsBridgeDispatcher";
    private WebView mWebView = null;
    private Activity mContext = null;
    /**
     * Static, so the counter is shared by every dispatcher instance and ids stay distinct even
     * after a new dispatcher is built; it starts at 1.
     */
    private static AtomicInteger mUniqueId = new AtomicInteger(1);
    /**
     * One-shot handlers keyed by callback id. A concurrent map is used because JavascriptInterface
     * calls arrive on a thread other than the UI thread.
     */
    private Map<String, MessageHandler> dispatchMap =  new ConcurrentHashMap<>();
    /**
     * Named handlers that page script can call through sendMessageFromJs.
     */
    private Map<String, MessageHandler> handlerMap =  new ConcurrentHashMap<>();

    private JavaScriptHelper mJSHelper = new JavaScriptHelper();

    public JsBridgeDispatcher(Activity context, WebView webView) {
        mWebView = webView;
        mContext = context;
        // Exposes this object to page script as the global JsBridgeDispatcher. The fallback script
        // built in sendMessage calls it by this name, so the two must match.
        webView.addJavascriptInterface(this, "JsBridgeDispatcher");
    }

    public interface MessageHandler {
        void handle(String data, Callback callback);
    }

    /**
     * A null name or handler is ignored without error. Registering a name again replaces the
     * earlier handler.
     */
    public void registerHandler(String handlerName, MessageHandler dispatchable){
        if(handlerName != null && dispatchable != null){
            handlerMap.put(handlerName,dispatchable);
        }
    }

    /**
     * The prefix is matched against the group part of callback ids; for example, prefix "player"
     * removes "player_js_cb_7". A null prefix clears everything. Removing keys while iterating the
     * key set does not throw, because ConcurrentHashMap iterators are weakly consistent.
     */
    public void clearDispatches(String prefix) {
        Log.d(TAG, "before dispatchMap size: " + dispatchMap.size());
        if (prefix != null) {
            for(String key: dispatchMap.keySet()) {
                if (key.startsWith(prefix)) {
                    Log.d(TAG, "Remove handler: " + key);
                    dispatchMap.remove(key);
                }
            }

        } else {
            dispatchMap.clear();
        }
        Log.d(TAG, "after dispatchMap size: " + dispatchMap.size());
    }


    public void sendMessage(String group, String handlerName, String data, MessageHandler dispatchable) {
        // For example, a null group and a counter at 5 give "default_js_cb_5", and the counter
        // moves to 6.
        String callbackId = (group == null ? "default" : group) + "_js_cb_" + mUniqueId.getAndIncrement();
        Map msg = new HashMap();
        msg.put("handlerName", handlerName);
        msg.put("data", data);
        msg.put("callbackId", callbackId);
        String msgJson = new Gson().toJson(msg);
        // Escapes the JSON so it can sit inside the single-quoted string literals of the script
        // below.
        msgJson = StringUtils.escapeJs(msgJson);

        // With no handler, nothing is stored, so a reply from the page is only logged.
        if (dispatchable != null) {
            dispatchMap.put(callbackId, dispatchable);
        }
        // If the page has no bridge object, the script calls back into handleMessageFromJs at once
        // with a null response, so a waiting handler still runs once, with null data, and is
        // removed.
        String jsStr = String.format("if (window.WebViewJavascriptBridge) {WebViewJavascriptBridge._sendFromJava('%s');} else { JsBridgeDispatcher.handleMessageFromJs('%s', null);}", msgJson, callbackId);
        mJSHelper.runJavascript(mContext, mWebView, jsStr);
    }

    public void sendMessage(String handlerName, String data, MessageHandler dispatchable) {
        sendMessage(null, handlerName, data, dispatchable);
    }


    /**
     * Runs the handler stored for this id and then removes it, so a second reply with the same id
     * only logs. The handler receives a Callback with the same id so it can answer.
     */
    @JavascriptInterface
    public void handleMessageFromJs(String callbackId, String responseData) {
        Log.d(TAG, "handleMessageFromJs - callbackId: " + callbackId + " responseData: " + responseData);
        if(callbackId != null) {
            MessageHandler dispatchable = dispatchMap.get(callbackId);
            if(dispatchable != null) {
                dispatchable.handle(responseData, new Callback(callbackId));
                //Note: Ensure that only the one-time use handler has remove handler.
                dispatchMap.remove(callbackId);
            } else {
                Log.d(TAG, "No dispatchable for callbackId: " + callbackId);
            }
        }
    }

    /**
     * Handles a call that starts in page script. The callbackId is passed unchanged into the
     * Callback so the handler can reply. An unknown name is logged and the page gets no reply.
     */
    @JavascriptInterface
    public void sendMessageFromJs(String handlerName, String data, String callbackId) {
        MessageHandler handler = handlerMap.get(handlerName);
        if(handler == null){
            Log.e(TAG,"No register handler for " + handlerName);
        } else {
            handler.handle(data, new Callback(callbackId));
        }
    }

    /**
     * Inner class that uses the outer dispatcher's helper, activity and WebView. Each respond
     * method sends the page a JSON object carrying the callbackId.
     */
    public class Callback{

        private String callbackId;

        public Callback(String callbackId) {
            this.callbackId = callbackId;
        }

        public void respondWithMap(Map responseMap) {
            String callbackJsonStr;
            Map callback_map = new HashMap();
            callback_map.put("callbackId", callbackId);
            callback_map.put("type", "json");
            // The response map is turned into a JSON string and then encoded again as a field,
            // giving output like {"callbackId":"a","type":"json","responseData":"{\"k\":1}"}.
            callback_map.put("responseData", new Gson().toJson(responseMap));
            callbackJsonStr = new Gson().toJson(callback_map);

            String jsCallback = String.format(
                "WebViewJavascriptBridge._handlerCallbackFromJava('%s')",
                StringUtils.escapeJs(callbackJsonStr));

            mJSHelper.runJavascript(mContext, mWebView, jsCallback);
        }

        public void respondWithJson(JSONObject responseJSON) {
            String callbackJsonStr;
            Map callback_map = new HashMap();
            callback_map.put("callbackId", callbackId);
            callback_map.put("type", "json");
            // A null responseJSON throws NullPointerException here.
            callback_map.put("responseData", responseJSON.toString());
            callbackJsonStr = new Gson().toJson(callback_map);

            String jsCallback = String.format(
                "WebViewJavascriptBridge._handlerCallbackFromJava('%s')",
                StringUtils.escapeJs(callbackJsonStr));

            mJSHelper.runJavascript(mContext, mWebView, jsCallback);
        }

        public void respondEmpty() {
            String callbackJsonStr;
            Map callback_map = new HashMap();
            callback_map.put("callbackId", callbackId);
            // Marks an empty reply: type is "null" and there is no responseData key.
            callback_map.put("type", "null");
            callbackJsonStr = new Gson().toJson(callback_map);

            String jsCallback = String.format(
                "WebViewJavascriptBridge._handlerCallbackFromJava('%s')",
                StringUtils.escapeJs(callbackJsonStr));

            mJSHelper.runJavascript(mContext, mWebView, jsCallback);
        }

        public void respondWithString(String responseData) {
            String callbackJsonStr;
            Map callback_map = new HashMap();
            callback_map.put("callbackId", callbackId);
            // Unlike the other replies, this one sets no type key. Gson leaves out null values by
            // default, so a null responseData drops the key.
            callback_map.put("responseData", responseData);
            callbackJsonStr = new Gson().toJson(callback_map);

            String jsCallback = String.format(
                "WebViewJavascriptBridge._handlerCallbackFromJava('%s')",
                StringUtils.escapeJs(callbackJsonStr));

            mJSHelper.runJavascript(mContext, mWebView, jsCallback);
        }

    }

}
