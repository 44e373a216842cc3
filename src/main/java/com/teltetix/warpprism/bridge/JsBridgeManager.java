/*
 * Holds one process-wide dispatcher behind a lazily created singleton and forwards message sends,
 * handler registration and clearing to it. init must run first; until then each forwarding call
 * does nothing.
 */
package com.teltetix.warpprism.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

public class JsBridgeManager {
    private static JsBridgeManager instance;
    private JsBridgeDispatcher dispatcher;

    public static JsBridgeManager getInstance() {
        if (instance == null) {
            synchronized (JsBridgeManager.class) {
                if (instance == null) {
                    instance = new JsBridgeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new dispatcher and replaces the old one. Handlers and pending callbacks
     * registered on the earlier dispatcher do not carry over.
     */
    public JsBridgeDispatcher init(Activity context, WebView webview) {
        dispatcher = new JsBridgeDispatcher(context, webview);
        return dispatcher;
    }

    public void sendMessage(String group, String handlerName, String data, JsBridgeDispatcher.MessageHandler dispatchable) {
        Log.d("JsBridgeManager", "SharedMangaer sendMessage for " + group + " ");
        if (dispatcher != null) {
            dispatcher.sendMessage(group, handlerName, data, dispatchable);
        }
    }

    public void sendMessage(String handlerName, String data, JsBridgeDispatcher.MessageHandler dispatchable) {
        sendMessage(null, handlerName, data, dispatchable);
    }

    public void registerHandler(String handlerName, JsBridgeDispatcher.MessageHandler dispatchable) {
        if(dispatcher != null){
            dispatcher.registerHandler(handlerName, dispatchable);
        }
    }

    public void clearDispatches(String prefix) {
        if (dispatcher != null) {
            dispatcher.clearDispatches(prefix);
        }
    }


}
