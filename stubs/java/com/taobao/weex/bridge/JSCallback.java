/*
 * Stand-in for the uni-app / Weex host's callback (not served by any registry): invoke hands a
 * result back to the JavaScript caller.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
