// Stand-in for the JS-bridge library's CallBackFunction: receives an answer across the bridge.
package com.github.lzyzsd.jsbridge;

import org.json.JSONObject;

public interface CallBackFunction {

    void onCallBack(String data);

    void onCallBack(JSONObject data);
}
