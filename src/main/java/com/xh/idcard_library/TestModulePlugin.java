/*
 * Exposes ID-card reading to JavaScript as a Weex module. Each JSMethod takes a JSON argument and
 * answers through its JSCallback with a fastjson object. initCard must run first, because it
 * creates the OTG-mode CardSDK that readCard uses. It also sets that SDK's server address and port
 * from ServerData. Results carry code 1 for success or 0 for failure, plus a msg text.
 */
package com.xh.idcard_library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ralvivan.readcard.openapi.CardSDK;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.xh.idcard_library.sdk.ServerData;

import org.json.JSONException;

public class TestModulePlugin extends WXModule {
    /**
     * Set by initCard and used by readCard; it stays null until initCard has run.
     */
    private CardSDK cardSDK;
    private static Boolean isFirst = true;
    private final String TAG = "elitetyc===>>";

    @JSMethod(uiThread = true)  // 数字累加计算
    public void sleepCalcNum(JSONObject numObjs, JSCallback callback) {
        Log.d(TAG, "sleepCalcNum: 123123");
        Toast.makeText(mUniSDKInstance.getContext(), "11231", Toast.LENGTH_LONG).show();
        Integer num1 = numObjs.getInteger("num1");
        Integer num2 = numObjs.getInteger("num2");
        // The two values are summed, so {num1: 2, num2: 3} returns {res: 5}.
        Integer res = num1 + num2;
        JSONObject resObj = new com.alibaba.fastjson.JSONObject();
        resObj.put("res", res);
        callback.invoke(resObj);
    }


    @JSMethod(uiThread = true)
    public void initCard(JSONObject object, JSCallback calllback) {
        JSONObject resObj = new com.alibaba.fastjson.JSONObject();
        try {
            Activity context = (Activity) mUniSDKInstance.getContext();
            cardSDK = CardSDK.getInstance(CardSDK.Mode.OTG); // 必须最先调用；
            cardSDK.setContext(context);      // 传入您Activity对象(必须)
            cardSDK.setServerAddress(ServerData.getCurrentServerAddress(context));      // 传入服务器地址(可选)
            // The stored port is text, so a non-numeric value makes parseInt throw, and the catch
            // reports code 0.
            cardSDK.setServerPort(Integer.parseInt(ServerData.getCurrentServerPort(context)));               // 传入服务器端口(可选)
            resObj.put("code", 1);
            resObj.put("msg", "初始化成功");
            calllback.invoke(resObj);
        } catch (Exception e) {
            resObj.put("code", 0);
            resObj.put("msg", "初始化失败");
            calllback.invoke(resObj);
        }
    }

    @JSMethod(uiThread = false) // 同步读卡会阻塞，不在UI线程调用
    public void readCard(JSONObject object, JSCallback calllback) {
        Log.d(TAG, "calcNum: 123123");
        Context context = mUniSDKInstance.getContext();
        // These defaults describe failure and are replaced only when a card is parsed.
        Integer code = 0;
        String msg = "";
        String cardNo = "0";

        if (cardSDK.registerOTGCard()) { // 注册卡实例
            CardSDK.IDCardResult result = cardSDK.readCard_Sync();                             // 读卡，同步方式
            try {
                msg = "";
                if (result == null) {
                    msg = "无返回结果";
                } else if (result.getError() != CardSDK.Error.success) {
                    msg = result.getError().getMsg(); // 获取错误信息
                } else {
                    try {
                        // getResult is parsed as JSON text and only its cardNo field is taken;
                        // code becomes 1 only after that field is found.
                        org.json.JSONObject resultObject = new org.json.JSONObject(result.getResult());
                        cardNo = resultObject.getString("cardNo");
                        code = 1;
                        Log.d(TAG, "parseIdCardData: cardNo: " + cardNo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                    }
                }
            } catch (Exception e) {
                msg = e.getMessage();
            }
        } else {
            msg = "请检查OTG设备";
        }
        // Every branch reaches this point, so the callback fires exactly once.
        JSONObject resObj = new com.alibaba.fastjson.JSONObject();
        resObj.put("code", code);
        resObj.put("cardNo", cardNo);
        resObj.put("msg", msg);
        calllback.invoke(resObj);
    }

    private String parseIdCardData(CardSDK.IDCardResult result, Context activity) {
        String output = "";
        return output;
    }
}
