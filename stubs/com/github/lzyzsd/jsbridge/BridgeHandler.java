// Stand-in for the JS-bridge library's BridgeHandler: native code that answers a page's call by handler name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    /** data: what the page sent; function: answers the page (may be called later, from any thread). */
    void handler(String data, CallBackFunction function);
}
