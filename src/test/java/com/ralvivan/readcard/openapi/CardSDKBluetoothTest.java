/*
 * Drives CardSDK in Bluetooth mode against a CardReaderDevice reader attached under one address.
 * It checks card reads from 710 and 702 readers, the channel's plain mode, connection failures and
 * device info. A handler on the main looper records every message the SDK sends, and
 * statusMessages picks out the connection ones after running that looper.
 */
package com.ralvivan.readcard.openapi;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvivan.readcard.otg.BluetoothChannel;
import com.ralvivan.readcard.util.CardCommands;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import reader.CardReaderDevice;
import reader.Cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardSDKBluetoothTest {
    /**
     * The address the reader is attached under; the other address used here has no reader.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final List<Message> messages = new ArrayList<>();

    /**
     * Attaches the card file to a reader at MAC, builds a Bluetooth-mode SDK whose messages go
     * into messages, and registers MAC, which must succeed.
     */
    private CardSDK bluetooth(File card) throws Exception {
        CardReaderDevice.attachBluetooth(MAC, card);
        CardSDK sdk = Cards.sdk(CardSDK.Mode.BlueTooth);
        sdk.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles the message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        assertTrue(sdk.registerBTCard(MAC));
        return sdk;
    }

    private String cardNo(CardSDK.IDCardResult result) throws Exception {
        assertEquals(CardSDK.Error.success, result.getError());
        return new JSONObject(result.getResult()).getString("cardNo");
    }

    private List<String> statusMessages() {
        // The messages are posted to the main looper, so it is run until idle before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> status = new ArrayList<>();
        for (Message message : messages) {
            // As the tests below show, 112 follows a connection that worked and 113 one that
            // failed, each followed by 128 for the same address.
            if (message.what == 112 || message.what == 113 || message.what == 128) {
                status.add(message.what + " " + message.obj);
            }
        }
        return status;
    }

    @Test
    public void the710ReaderReadsTheCard() throws Exception {
        assertEquals("11010119900307123X", cardNo(bluetooth(Cards.card()).readCard_Sync()));
        assertEquals(List.of("112 " + MAC, "128 " + MAC), statusMessages());
    }

    @Test
    public void the702ReaderReadsTheCardBySamFrames() throws Exception {
        // A serial starting with 702 makes the SDK use SAM frames; with no card on that reader,
        // the find-card step fails.
        assertEquals("11010119900307123X", cardNo(bluetooth(Cards.card("serial", "702__201600001")).readCard_Sync()));
        CardSDK.IDCardResult none = bluetooth(Cards.card("serial", "702__201600001", "card", "no")).readCard_Sync();
        assertEquals(CardSDK.Error.err_702_find_card_error, none.getError());
    }

    @Test
    public void the702ReaderWithCode6299ReadsThroughTheLibrary() throws Exception {
        CardSDK sdk = bluetooth(Cards.card("serial", "702__201600001", "number", "110101200001011234"));
        // With code 6299 a 702 reader reads through the library; the distinct card number shows
        // which card was read.
        sdk.setCode(6299);
        CardSDK.IDCardResult result = sdk.readCard_Sync();
        sdk.setCode(0);
        assertEquals("110101200001011234", cardNo(result));
    }

    @Test
    public void plainModeTakesWholeSamFramesAndCanBeTurnedOff() throws Exception {
        CardReaderDevice.attachBluetooth(MAC, Cards.card());
        BluetoothChannel channel = new BluetoothChannel();
        channel.setAddress(RuntimeEnvironment.getApplication(), MAC);
        assertTrue(channel.connect());
        channel.setPlainMode(true);
        try {
            // the card status answer, 3 bytes, is shorter than a SAM frame's head
            channel.sendFrame(CardCommands.addPrefix(CardCommands.CMD_CARD_STATUS), true, 0);
            fail("a reply shorter than a SAM frame's head is no answer");
        } catch (IOException expected) {
        }
        channel.setPlainMode(false);
        // Outside plain mode the 3-byte reply comes back as is: header 3 0, then data 1, meaning a
        // card is present.
        assertArrayEquals(new byte[]{3, 0, 1}, channel.sendFrame(CardCommands.CMD_CARD_STATUS, true, 0));
        channel.disconnect();
    }

    @Test
    public void noReaderOrBluetoothOffCannotConnect() throws Exception {
        CardSDK sdk = bluetooth(Cards.card());
        // Registering an address with no reader still succeeds; the failure shows only when the
        // read tries to connect.
        assertTrue(sdk.registerBTCard("66:55:44:33:22:11"));
        assertEquals(CardSDK.Error.err_connect_device, sdk.readCard_Sync().getError());

        sdk.registerBTCard(MAC);
        // This is the address of the working reader, but with the adapter off the connection fails
        // as well.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(CardSDK.Error.err_connect_device, sdk.readCard_Sync().getError());
        assertEquals(List.of("113 66:55:44:33:22:11", "128 66:55:44:33:22:11", "113 " + MAC, "128 " + MAC),
                statusMessages());
    }

    @Test
    public void deviceInfoWorksOverBluetooth() throws Exception {
        CardSDK.DeviceInfo info = bluetooth(Cards.card("voltage", "360")).getDeviceInfo();
        // A raw reading of 360 falls in the 0.6 band, while the version and serial are the card
        // file's defaults.
        assertEquals(0.6f, info.getVoltage(), 0f);
        assertEquals("V2.0.7", info.getVersion());
        assertEquals("201600001", info.getSN());
    }
}
