/*
 * Checks the reader and SIM calls of CardSDK over OTG. The checks cover device info and each state
 * call on its own, what each call returns with no reader, reading the IMSI, ICCID and AID, writing
 * the IMSI and SMS centre number, and passing a raw APDU. Card file overrides such as sim no or an
 * empty imsi set the reader's state. The attached CardReaderDevice lets a test inspect the SMS
 * record written to the card.
 */
package com.ralvivan.readcard.openapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import reader.CardReaderDevice;
import reader.Cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardSDKSimTest {

    /**
     * Upper-case hex, two digits per byte, for matching against the written record.
     */
    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void deviceInfoTellsTheReadersState() throws Exception {
        // The default card file gives full battery, a SIM present, module 710B from the serial
        // 710BM201600001, and device state 0.
        CardSDK.DeviceInfo info = Cards.otg(Cards.card()).getDeviceInfo();
        assertEquals(1f, info.getVoltage(), 0f);
        assertEquals("V2.0.7", info.getVersion());
        assertEquals(1, info.getSimState());
        assertEquals("710B", info.getModule());
        assertEquals("201600001", info.getSN());
        assertEquals(0, info.getDevicestate());
        // a reader whose serial can't be read tells it by its device state
        assertEquals(1, Cards.otg(Cards.card("serial", "", "readerVersion", "")).getDeviceInfo().getDevicestate());
    }

    @Test
    public void readerStateCallsEachWorkAlone() throws Exception {
        CardSDK sdk = Cards.otg(Cards.card());
        assertEquals("V2.0.7", sdk.getVersion());
        assertEquals("710BM201600001", sdk.getSerialNumber());
        assertEquals(1, sdk.getSimState());
        // Raw battery readings and the level each maps to: 410 and 400 give 1, 370 gives 0.6, 340
        // gives 0.3, and 330 gives 0.
        String[][] bands = {{"410", "1"}, {"400", "1"}, {"370", "0.6"}, {"340", "0.3"}, {"330", "0"}};
        for (String[] band : bands) {
            assertEquals(band[0], Float.parseFloat(band[1]), Cards.otg(Cards.card("voltage", band[0])).getVoltage(), 0f);
        }
        assertEquals(0, Cards.otg(Cards.card("sim", "no")).getSimState());
    }

    @Test
    public void withNoReaderEachCallFails() {
        // With no reader attached, each call returns its failure value: null, -2 for voltage, -1
        // for SIM state, and false for the rest.
        CardSDK sdk = Cards.sdk(CardSDK.Mode.OTG);
        assertFalse(sdk.registerOTGCard());
        assertNull(sdk.getDeviceInfo());
        assertNull(sdk.getVersion());
        assertEquals(-2f, sdk.getVoltage(), 0f);
        assertNull(sdk.getSerialNumber());
        assertEquals(-1, sdk.getSimState());
        assertNull(sdk.getCardAID());
        assertFalse(sdk.simInit());
    }

    @Test
    public void readsTheSimsNumbers() throws Exception {
        CardSDK sdk = Cards.otg(Cards.card());
        assertEquals("460001234567890", sdk.readIMSI());
        byte[] iccid = new byte[20];
        // Fills the 20-byte buffer with the ASCII ICCID digits. It returns 1 here and 0 for the
        // blank SIM below, filling the buffer in both cases.
        assertEquals(1, sdk.readSimICCID(iccid));
        assertEquals("89860012345678901234", new String(iccid, StandardCharsets.US_ASCII));
        assertEquals("04A1B2C3", sdk.getCardAID());
        assertNull(Cards.otg(Cards.card("sim", "no")).readIMSI());
    }

    @Test
    public void aBlankSimHasNoImsi() throws Exception {
        CardSDK sdk = Cards.otg(Cards.card("imsi", ""));
        assertNull(sdk.readIMSI());
        byte[] iccid = new byte[20];
        assertEquals(0, sdk.readSimICCID(iccid));
        assertEquals("89860012345678901234", new String(iccid, StandardCharsets.US_ASCII));
    }

    @Test
    public void writesTheImsiAndTheSmsNumber() throws Exception {
        // The reader is kept so the written SMS record can be checked.
        CardReaderDevice reader = CardReaderDevice.attachUsb(Cards.card("imsi", ""));
        CardSDK sdk = Cards.sdk(CardSDK.Mode.OTG);
        assertTrue(sdk.registerOTGCard());
        assertTrue(sdk.simInit());
        // The blank SIM is written first, then reads back the new IMSI.
        assertEquals(1, sdk.writeSimImsi("460009876543210"));
        assertEquals("460009876543210", sdk.readIMSI());
        assertEquals(1, sdk.writeSimSmsNo("+8613800138000"));
        // the service centre address: length 08, type 91, then 86 13800138000 F, digits swapped
        assertTrue(hex(reader.smsRecord()).contains("0891683108108300F0"));
    }

    @Test
    public void writeSimCardPutsPhoneAndImsiInTheirPlaces() throws Exception {
        CardReaderDevice reader = CardReaderDevice.attachUsb(Cards.card());
        CardSDK sdk = Cards.sdk(CardSDK.Mode.OTG);
        assertTrue(sdk.registerOTGCard());
        assertEquals(1, sdk.writeSimCard("13912345678", "460021111111111"));
        // A number without a plus gets 86 in front. 86 13912345678 padded with F splits into 86 13
        // 91 23 45 67 8F, and swapping each pair gives 68 31 19 32 54 76 F8.
        assertTrue(hex(reader.smsRecord()).contains("0891683119325476F8"));
        assertEquals("460021111111111", sdk.readIMSI());
    }

    @Test
    public void transmitCardPassesAnApduToTheSim() throws Exception {
        // transmitCard returns the SIM's status word as hex, and null when there is no SIM.
        assertEquals("9F16", Cards.otg(Cards.card()).transmitCard("A0A40000023F00"));
        assertNull(Cards.otg(Cards.card("sim", "no")).transmitCard("A0A40000023F00"));
    }
}
