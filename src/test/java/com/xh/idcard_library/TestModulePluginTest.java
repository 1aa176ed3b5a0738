package com.xh.idcard_library;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.ralvivan.readcard.openapi.CardSDK;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import reader.CardReaderDevice;
import reader.Cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TestModulePluginTest {
    private Activity page;
    private TestModulePlugin plugin;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void bindToPage() {
        Cards.sdk(CardSDK.Mode.OTG); // the plugin shares the OTG instance
        page = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new TestModulePlugin();
        // The field is set by hand because no host builds the instance here.
        plugin.mUniSDKInstance = new WXSDKInstance(page);
    }

    /**
     * Gives the newest callback answer; with no answer yet, get(-1) throws and the test fails.
     */
    private JSONObject last() {
        return (JSONObject) answers.get(answers.size() - 1);
    }

    @Test
    public void sleepCalcNumAddsAndShowsAToast() {
        plugin.sleepCalcNum(JSONObject.parseObject("{\"num1\":2,\"num2\":3}"), answers::add);
        assertEquals(JSONObject.parseObject("{\"res\":5}"), last());
        // The toast text is fixed and does not show the sum.
        assertEquals("11231", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initCardTakesTheStoredServer() {
        plugin.initCard(new JSONObject(), answers::add);
        assertEquals(1, last().getIntValue("code"));
        assertEquals("senter-online.cn", CardSDK.getInstance(CardSDK.Mode.OTG).getServerAddress());
        assertEquals(10002, CardSDK.getInstance(CardSDK.Mode.OTG).getServerPort());

        // SelIndex 1 picks the second stored pair, so localhost:9000 under the KEY2 names wins
        // over first.example under KEY1.
        PreferenceManager.getDefaultSharedPreferences(page).edit().putString("CN.COM.SENTER.SelIndex", "1")
                .putString("CN.COM.SENTER.SERVER_KEY1", "first.example").putString("CN.COM.SENTER.PORT_KEY1", "1")
                .putString("CN.COM.SENTER.SERVER_KEY2", "localhost").putString("CN.COM.SENTER.PORT_KEY2", "9000")
                .commit();
        plugin.initCard(new JSONObject(), answers::add);
        assertEquals(1, last().getIntValue("code"));
        assertEquals("localhost", CardSDK.getInstance(CardSDK.Mode.OTG).getServerAddress());
        assertEquals(9000, CardSDK.getInstance(CardSDK.Mode.OTG).getServerPort());
    }

    @Test
    public void initCardFailsOnAPortThatIsNoNumber() {
        // With no SelIndex stored, the KEY1 port is the one used, so the non-numeric "port" makes
        // initCard answer code 0 with the failure message.
        PreferenceManager.getDefaultSharedPreferences(page).edit().putString("CN.COM.SENTER.PORT_KEY1", "port")
                .commit();
        plugin.initCard(new JSONObject(), answers::add);
        assertEquals(0, last().getIntValue("code"));
        assertEquals("初始化失败", last().getString("msg"));
    }

    @Test
    public void readCardGivesTheCardNumber() throws Exception {
        // Attaches a reader holding card.txt's card unchanged, before initCard runs.
        CardReaderDevice.attachUsb(Cards.card());
        plugin.initCard(new JSONObject(), answers::add);
        plugin.readCard(new JSONObject(), answers::add);
        assertEquals(JSONObject.parseObject("{\"code\":1,\"cardNo\":\"11010119900307123X\",\"msg\":\"\"}"), last());
        // the read blocks, so the host is to call it off the UI thread
        assertFalse(TestModulePlugin.class.getMethod("readCard", JSONObject.class, JSCallback.class)
                .getAnnotation(JSMethod.class).uiThread());
    }

    @Test
    public void readCardReportsAMissingReaderOrCard() throws Exception {
        // No reader is listed on USB in this test, so the first read reports the OTG device
        // missing. A reader whose card file says card=no then gives the no-card message.
        plugin.initCard(new JSONObject(), answers::add);
        plugin.readCard(new JSONObject(), answers::add);
        assertEquals(JSONObject.parseObject("{\"code\":0,\"cardNo\":\"0\",\"msg\":\"请检查OTG设备\"}"), last());

        CardReaderDevice.attachUsb(Cards.card("card", "no"));
        plugin.readCard(new JSONObject(), answers::add);
        assertEquals(JSONObject.parseObject("{\"code\":0,\"cardNo\":\"0\",\"msg\":\"未放置身份证\"}"), last());
    }
}
