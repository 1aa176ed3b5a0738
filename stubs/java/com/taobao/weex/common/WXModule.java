/*
 * Stand-in for the uni-app / Weex host's module base class (not served by any registry): the host
 * creates the module and sets mUniSDKInstance to the page it serves.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mUniSDKInstance;
}
