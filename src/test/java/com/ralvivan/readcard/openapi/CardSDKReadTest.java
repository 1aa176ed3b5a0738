/*
 * Reads cards through CardSDK over OTG using card files from Cards and checks the results. The
 * checks cover the detailed JSON and its photo, the x86 photo-server path, each way of reading the
 * files, a missing card, the async listeners and handler messages, the other card types, the
 * shorter JSON of code 6599 and the refusal of NFC. Handler messages arrive only when a test idles
 * the main looper, so every check on messages comes after that step.
 */
package com.ralvivan.readcard.openapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import cn.com.senter.model.IdentityCardZ;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import reader.Cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardSDKReadTest {

    /**
     * Reads synchronously over OTG and fails the test on any error before parsing the result as
     * JSON.
     */
    private static JSONObject readCard(File card) throws Exception {
        CardSDK.IDCardResult result = Cards.otg(card).readCard_Sync();
        assertEquals(CardSDK.Error.success, result.getError());
        return new JSONObject(result.getResult());
    }

    /** The messages the SDK hands its handler, on the main looper. */
    private static List<Message> recordMessages(CardSDK sdk) {
        // The list fills only as the main looper delivers messages, so it stays empty until that
        // looper is idled.
        List<Message> messages = new ArrayList<>();
        sdk.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the message after handleMessage.
                messages.add(Message.obtain(msg));
            }
        });
        return messages;
    }

    @Test
    public void readCardSyncGivesTheCardAsDetailedJson() throws Exception {
        // With no overrides the card file gives the default resident card, whose type comes back
        // empty.
        JSONObject card = readCard(Cards.card());
        assertEquals("张三", card.getString("name"));
        assertEquals("男", card.getString("gender"));
        assertEquals("汉", card.getString("ethnicity"));
        assertEquals("19900307", card.getString("birth"));
        assertEquals("北京市东城区示例路1号", card.getString("address"));
        assertEquals("11010119900307123X", card.getString("cardNo"));
        assertEquals("北京市公安局东城分局", card.getString("authority"));
        assertEquals("20150101-20350101", card.getString("period"));
        assertEquals("", card.getString("type"));

        // the photo: the library's plain BMP in the colour of the photo file's first bytes (33 66 CC)
        JSONArray avatar = card.getJSONArray("avatar");
        byte[] png = new byte[avatar.length()];
        // The avatar is a JSON array of byte values; narrowing each int to a byte rebuilds the
        // PNG.
        for (int i = 0; i < png.length; i++) {
            png[i] = (byte) avatar.getInt(i);
        }
        // pictureBase64 carries the same bytes as avatar.
        assertArrayEquals(png, Base64.decode(card.getString("pictureBase64"), Base64.DEFAULT));
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        // BMP pixels are stored blue, green, red, so the first bytes 33 66 CC read as red CC,
        // green 66, blue 33, which is the ARGB value FFCC6633.
        assertEquals(0xFFCC6633, photo.getPixel(50, 60));
    }

    @Test
    public void onX86ThePhotoServerDecodesThePhoto() throws Exception {
        // the photo server, at the card server's port + 2, answers the photo file with a 38862-byte
        // bitmap: 02 00 00 90, its length (4 bytes, little-endian), the bitmap
        byte[] bitmap = new byte[38862];
        // A marker byte, checked at the front of the avatar to show the server's bitmap was used.
        bitmap[0] = 'B';
        try (ServerSocket server = new ServerSocket(0)) {
            Thread photoServer = new Thread(() -> {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    // Reads the request, an 8-byte head followed by the 1024-byte photo file,
                    // before answering.
                    in.readNBytes(8 + 1024);
                    OutputStream out = client.getOutputStream();
                    // The length 38862 is 0x97CE, sent low byte first as CE 97 00 00.
                    out.write(new byte[]{2, 0, 0, (byte) 0x90, (byte) 0xCE, (byte) 0x97, 0, 0});
                    out.write(bitmap);
                    out.flush();
                    // Keeps the connection open until the client sends a byte or closes it.
                    in.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            photoServer.start();
            String abi = Build.CPU_ABI;
            // Forcing CPU_ABI to x86 sends the photo to the server; the finally restores the real
            // value for later tests.
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
            try {
                CardSDK sdk = Cards.otg(Cards.card());
                // The SDK adds 2 to the card server port, so this lands on the photo server's
                // port.
                sdk.setServerPort(server.getLocalPort() - 2);
                JSONObject card = new JSONObject(sdk.readCard_Sync().getResult());
                assertEquals(bitmap.length, card.getJSONArray("avatar").length());
                assertEquals('B', card.getJSONArray("avatar").getInt(0));
            } finally {
                ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
            }
        }
    }

    @Test
    public void everyWayOfReadingFilesGivesTheCard() throws Exception {
        // with its version the reader hands all files at once; without, the serial picks SELECT and
        // READ BINARY in 250-byte (710BM) or 80-byte (710__) pieces, or whole files
        String[][] readers = {{"710BM201600001", "V30"}, {"710BM201600001", ""}, {"710__201600001", ""},
                {"ZK100201600001", ""}};
        for (String[] reader : readers) {
            JSONObject card = readCard(Cards.card("serial", reader[0], "readerVersion", reader[1],
                    "number", "110101" + reader[0].substring(0, 5)));
            assertEquals("110101" + reader[0].substring(0, 5), card.getString("cardNo"));
            assertEquals("张三", card.getString("name"));
        }
    }

    @Test
    public void noCardOnTheReaderIsReported() throws Exception {
        // A reader reporting no card gives err_no_idcard rather than an empty result.
        CardSDK.IDCardResult result = Cards.otg(Cards.card("card", "no")).readCard_Sync();
        assertEquals(CardSDK.Error.err_no_idcard, result.getError());
    }

    @Test
    public void readCardAsyncReportsProgressResultAndHandlerMessages() throws Exception {
        CardSDK sdk = Cards.otg(Cards.card());
        List<Integer> progress = new ArrayList<>();
        List<Object> results = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        sdk.setOnReadIDCardProgressListener(new CardSDK.OnReadIDCardProgressListener() {
            @Override
            public void onReadProgress(int value) {
                // Only the first progress callback starts a second read, which must be refused
                // with err_read_busy while the first is running.
                if (progress.isEmpty()) {
                    sdk.readCard_Async(); // started while one runs
                }
                progress.add(value);
            }
        });
        sdk.setOnReadIDCardResultListener(new CardSDK.OnReadIDCardResultListener() {
            @Override
            public void onReadSuccess(String result) {
                results.add(result);
                // Only success releases the latch; an error is recorded but leaves the wait to run
                // until its timeout.
                done.countDown();
            }

            @Override
            public void onReadError(CardSDK.Error error) {
                results.add(error);
            }
        });
        List<Message> messages = recordMessages(sdk);

        sdk.readCard_Async();
        // Waits up to 20 seconds for the read to succeed, then runs the looper so the handler
        // messages arrive.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(CardSDK.Error.err_read_busy, results.get(0));
        assertEquals("11010119900307123X", new JSONObject((String) results.get(1)).getString("cardNo"));
        // The first message carries code 10000001. Code 30000003 hands over the parsed
        // IdentityCardZ and 40000004 the avatar bytes, which must equal the card's own.
        assertEquals(10000001, messages.get(0).what);
        IdentityCardZ card = null;
        byte[] avatar = null;
        for (Message message : messages) {
            if (message.what == 30000003) {
                card = (IdentityCardZ) message.obj;
            } else if (message.what == 40000004) {
                avatar = (byte[]) message.obj;
            }
        }
        assertEquals("张三", card.name);
        assertEquals("11010119900307123X", card.cardNo);
        assertEquals("男", card.gender);
        assertArrayEquals(card.avatar, avatar);
        assertTrue(avatar.length > 0);
    }

    @Test
    public void otherCardTypesParseIntoTheirOwnFields() throws Exception {
        JSONObject foreigner = readCard(Cards.card("type", "I", "enname", "SMITH JOHN", "sex", "2",
                "number", "CAN110090010112", "nationality", "CAN", "name", "约翰", "cardVersion", "01",
                "authority", "1100"));
        assertEquals("I", foreigner.getString("type"));
        assertEquals("SMITH JOHN", foreigner.getString("enname"));
        assertEquals("01", foreigner.getString("version"));
        assertEquals("约翰", foreigner.getString("name"));
        assertEquals("女", foreigner.getString("gender"));
        assertEquals("CAN", foreigner.getString("ethnicity"));
        assertEquals("CAN110090010112", foreigner.getString("cardNo"));

        // Type J keys: passnumber and issues fill passnumber and numberofissue, and ethnicity
        // stays empty.
        JSONObject resident = readCard(Cards.card("type", "J", "passnumber", "H12345678", "issues", "02",
                "number", "810000199003071234"));
        assertEquals("J", resident.getString("type"));
        assertEquals("H12345678", resident.getString("passnumber"));
        assertEquals("02", resident.getString("numberofissue"));
        assertEquals("810000199003071234", resident.getString("cardNo"));
        assertEquals("", resident.getString("ethnicity"));
    }

    @Test
    public void code6599GivesTheShorterJson() throws Exception {
        CardSDK sdk = Cards.otg(Cards.card());
        // Code 6599 selects the shorter JSON, which has sex instead of gender and no
        // pictureBase64.
        sdk.setCode(6599);
        List<Message> messages = recordMessages(sdk);
        JSONObject card = new JSONObject(sdk.readCard_Sync().getResult());
        sdk.setCode(0);
        assertEquals("男", card.getString("sex"));
        assertEquals("11010119900307123X", card.getString("cardNo"));
        assertFalse(card.has("gender"));
        assertFalse(card.has("pictureBase64"));

        // the handler's card is filled from the shorter JSON too
        shadowOf(Looper.getMainLooper()).idle();
        IdentityCardZ handed = null;
        for (Message message : messages) {
            if (message.what == 30000003) {
                handed = (IdentityCardZ) message.obj;
            }
        }
        assertEquals("张三", handed.name);
        assertEquals("男", handed.gender);
        assertEquals("11010119900307123X", handed.cardNo);
        // The resident card's empty type carries over into the handed card.
        assertEquals("", handed.type);
    }

    @Test
    public void nfcModeIsNotSupported() {
        CardSDK sdk = Cards.sdk(CardSDK.Mode.NFC);
        // NFC mode refuses every call: reading gives err_notsupport_nfc, registering a tag gives
        // false, and SIM calls throw IllegalArgumentException.
        assertEquals(CardSDK.Error.err_notsupport_nfc, sdk.readCard_Sync().getError());
        assertFalse(sdk.registerNFCCard((android.nfc.Tag) null));
        assertFalse(CardSDK.isSupportNFC());
        try {
            sdk.readIMSI();
            fail("SIM calls refuse NFC");
        } catch (IllegalArgumentException expected) {
            assertEquals("当前通信方式不支持此方法", expected.getMessage());
        }
    }
}
