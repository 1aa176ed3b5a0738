/*
 * Stand-in for the uni-app / Weex host's page instance (not served by any registry): the host
 * binds one to each module it creates, and the module asks it for the page's Context.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
