/*
 * Looks up the card server address and port for the selected server slot in saved preferences,
 * falling back to fixed defaults when nothing is stored.
 */
package com.xh.idcard_library.sdk;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.senter.helper.ShareReferenceSaver;

public class ServerData {
    public static String getCurrentServerAddress(Activity activity){
        String selIndex = ShareReferenceSaver.getData(activity,"CN.COM.SENTER.SelIndex");
        // The key suffix is the index plus one, so index "2" reads SERVER_KEY3 and an empty index
        // reads SERVER_KEY1.
        String addr = ShareReferenceSaver.getData(activity,"CN.COM.SENTER.SERVER_KEY"+(Integer.parseInt(TextUtils.isEmpty(selIndex)?"0":selIndex)+1));
        if (TextUtils.isEmpty(addr)){
            addr =  "senter-online.cn";
        }
        return addr;
    }

    public static String getCurrentServerPort(Activity activity){
        String selIndex = ShareReferenceSaver.getData(activity,"CN.COM.SENTER.SelIndex");
        String port = ShareReferenceSaver.getData(activity,"CN.COM.SENTER.PORT_KEY"+(Integer.parseInt(TextUtils.isEmpty(selIndex)?"0":selIndex)+1));
        if (TextUtils.isEmpty(port)){
            port = "10002";
        }
        return port;
    }
}
