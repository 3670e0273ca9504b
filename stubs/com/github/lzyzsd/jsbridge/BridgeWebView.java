// Stand-in for the JS-bridge library's BridgeWebView: a WebView through which native handlers and the page
// call each other by handler name and answer each other through callbacks.
//
// Bridge contract:
// - The page reaches native through one object, added with addJavascriptInterface(new JsInterface(),
//   "AndroidBridge"). BridgeWebView.JsInterface is public and has two @JavascriptInterface methods:
//   * send(String handlerName, String data, String callbackId): on the main thread, the handler registered
//     with registerHandler(handlerName, ...) gets (data, function). function.onCallBack(String s) answers the
//     page with loadUrl("javascript:EchoPageBridge._receive(" + msg + ")"), msg being the JSON text of
//     {"responseId": callbackId, "responseData": s}; function.onCallBack(JSONObject o) does the same with
//     o.toString(). An unknown handler name is logged and ignored.
//   * respond(String responseId, String data): the page's answer to a native callHandler. On the main thread
//     the CallBackFunction kept under that id gets onCallBack(String data) and is forgotten.
// - callHandler(name, data, callback) keeps callback under a new id "native_<n>" and sends
//   loadUrl("javascript:EchoPageBridge._receive(" + msg + ")"), msg being the JSON text of
//   {"handlerName": name, "data": data as a string (JSONObject.toString() or the given string),
//   "callbackId": "native_<n>"}.
// - Every loadUrl("javascript:...") runs on the main thread; calls from other threads are posted to the main
//   looper.
// - When a page finishes loading, a WebViewClient injects a script (loadUrl("javascript:" + SCRIPT)) that
//   defines the global EchoPageBridge (unless the page already has it) with:
//   * callHandler(name, data, callback): calls AndroidBridge.send(name, text, callbackId) with a new
//     callbackId "page_<n>", keeping callback under it; data objects are JSON.stringify'd, strings are sent
//     as they are, null/undefined as "".
//   * registerHandler(name, fn): fn(data, responseCallback) is called for native callHandler(name, ...).
//   * _receive(msg): a msg with responseId calls the callback kept under it with msg.responseData (then
//     forgets it); a msg with handlerName calls the page handler registered under that name with msg.data
//     and a responseCallback(answer) that calls AndroidBridge.respond(msg.callbackId, answer as text).
// - JavaScript is enabled in the settings. onPause()/onResume() set the public field wasPaused to true/false.
//   destroy() forgets the registered handlers and the kept callbacks, then destroys the WebView.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";
    private static final String INTERFACE_NAME = "AndroidBridge";
    private static final String RECEIVE_PREFIX = "javascript:EchoPageBridge._receive(";

    static final String SCRIPT = "(function() {"
            + "if (window.EchoPageBridge) { return; }"
            + "var handlers = {};"
            + "var callbacks = {};"
            + "var nextId = 0;"
            + "function toText(data) {"
            + "  if (data === undefined || data === null) { return ''; }"
            + "  return typeof data === 'string' ? data : JSON.stringify(data);"
            + "}"
            + "window.EchoPageBridge = {"
            + "  callHandler: function(name, data, callback) {"
            + "    nextId = nextId + 1;"
            + "    var callbackId = 'page_' + nextId;"
            + "    if (typeof callback === 'function') { callbacks[callbackId] = callback; }"
            + "    AndroidBridge.send(name, toText(data), callbackId);"
            + "  },"
            + "  registerHandler: function(name, fn) { handlers[name] = fn; },"
            + "  _receive: function(msg) {"
            + "    if (msg.responseId !== undefined) {"
            + "      var callback = callbacks[msg.responseId];"
            + "      delete callbacks[msg.responseId];"
            + "      if (callback) { callback(msg.responseData); }"
            + "      return;"
            + "    }"
            + "    var handler = handlers[msg.handlerName];"
            + "    if (!handler) { console.log('EchoPageBridge: no handler for ' + msg.handlerName); return; }"
            + "    handler(msg.data, function(answer) { AndroidBridge.respond(msg.callbackId, toText(answer)); });"
            + "  }"
            + "};"
            + "})();";

    public boolean wasPaused = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new ConcurrentHashMap<>();
    private final AtomicLong nextCallbackId = new AtomicLong();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl("javascript:" + SCRIPT);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, JSONObject data, CallBackFunction callBack) {
        sendCall(handlerName, data != null ? data.toString() : null, callBack);
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        sendCall(handlerName, data, callBack);
    }

    private void sendCall(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "native_" + nextCallbackId.incrementAndGet();
        if (callBack != null) {
            callbacks.put(callbackId, callBack);
        }
        try {
            JSONObject message = new JSONObject();
            message.put("handlerName", handlerName);
            message.put("data", data);
            message.put("callbackId", callbackId);
            sendToPage(message.toString());
        } catch (JSONException e) {
            Log.e(TAG, "cannot build the message for " + handlerName, e);
        }
    }

    private void answerPage(String callbackId, String data) {
        try {
            JSONObject message = new JSONObject();
            message.put("responseId", callbackId);
            message.put("responseData", data);
            sendToPage(message.toString());
        } catch (JSONException e) {
            Log.e(TAG, "cannot build the answer for " + callbackId, e);
        }
    }

    private void sendToPage(String message) {
        final String script = RECEIVE_PREFIX + message + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }

    @Override
    public void onPause() {
        wasPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        wasPaused = false;
        super.onResume();
    }

    @Override
    public void destroy() {
        handlers.clear();
        callbacks.clear();
        super.destroy();
    }

    /** The object the page sees as AndroidBridge. Its methods are called on a background thread. */
    public class JsInterface {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        Log.w(TAG, "no handler registered for " + handlerName);
                        return;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            answerPage(callbackId, answer);
                        }

                        @Override
                        public void onCallBack(JSONObject answer) {
                            answerPage(callbackId, answer.toString());
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void respond(final String responseId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = callbacks.remove(responseId);
                    if (callBack == null) {
                        Log.w(TAG, "no callback waiting for " + responseId);
                        return;
                    }
                    callBack.onCallBack(data);
                }
            });
        }
    }
}
