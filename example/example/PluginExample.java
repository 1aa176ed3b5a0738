package example;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reader.CardReaderDevice;

/**
 * The start: does the uni-app host's part under Robolectric. An Activity stands for the page; the
 * module named in src/main/assets/dcloud_uniplugins.json is created and bound to it, and each call
 * in -Dcalls (a method name and its JSON argument) is made on its @JSMethod, with a callback that
 * prints what it is handed: on the UI thread, or with uiThread = false on a thread of its own, as the
 * host does. -Dcard names the reader stand-in's card file; without it no reader is
 * attached.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        String card = System.getProperty("card", "");
        if (!card.isEmpty()) {
            CardReaderDevice.attachUsb(new File(card));
        }
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(
                        Paths.get("src/main/assets/dcloud_uniplugins.json")), StandardCharsets.UTF_8))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        WXModule module = (WXModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new WXSDKInstance(page);

        Matcher call = Pattern.compile("(\\w+)\\s*(\\{[^}]*\\})").matcher(System.getProperty("calls", ""));
        while (call.find()) {
            Method method = module.getClass().getMethod(call.group(1), JSONObject.class, JSCallback.class);
            JSMethod jsMethod = method.getAnnotation(JSMethod.class);
            if (jsMethod == null) {
                throw new IllegalArgumentException(call.group(1) + " is not a @JSMethod");
            }
            System.out.println("> " + plugin.getString("name") + "." + call.group(1) + " " + call.group(2));
            Object[] arguments = {JSON.parseObject(call.group(2)),
                    (JSCallback) data -> System.out.println("< " + JSON.toJSONString(data))};
            if (jsMethod.uiThread()) {
                method.invoke(module, arguments);
            } else {
                Thread thread = new Thread(() -> {
                    try {
                        method.invoke(module, arguments);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                thread.start();
                thread.join();
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
    }
}
