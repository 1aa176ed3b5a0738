/*
 * Unit tests of CardCommands, each built from a few bytes written out in the test: packet framing,
 * error detection, ICCID parsing, and turning the sex and nation codes in an ID card's text into
 * names.
 */
package com.ralvivan.readcard.util;

import cn.com.senter.model.IdentityCard;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CardCommandsTest {

    @Test
    public void packetsCarryTheirWholeLength() {
        byte[] packet = CardCommands.addPrefix(new byte[]{(byte) 0x90, 0x00});
        // The 2-byte little-endian length counts itself, so 2 payload bytes plus the 2 length
        // bytes give 4.
        assertArrayEquals(new byte[]{4, 0, (byte) 0x90, 0x00}, packet);
        assertTrue(CardCommands.isFramed(packet));
        assertFalse(CardCommands.hasPrefix(CardCommands.CMD_SERIAL));
        assertFalse(CardCommands.hasPrefix(CardCommands.CMD_SELECT_FILE[0]));
        // A 64-byte block holding a 4-byte packet and zero padding unframes back to just those 4
        // bytes, so the length prefix bounds the packet, not the buffer size.
        assertArrayEquals(packet, CardCommands.unframe(Arrays.copyOf(packet, 64)));
        assertNull(CardCommands.decodeFrame(new byte[]{(byte) 0x80, 0, 1}));
    }

    @Test
    public void errorsAreTheReadersErrorOrNoAnswer() {
        assertTrue(CardCommands.isErrorResponse(null));
        assertTrue(CardCommands.isErrorResponse(new byte[]{-1, -1, -1}));
        assertTrue(CardCommands.isErrorResponse(new byte[]{3, 0, -1}));
        assertFalse(CardCommands.isErrorResponse(new byte[]{3, 0, 1}));
        assertFalse(CardCommands.isErrorResponse(new byte[]{4, 0, (byte) 0x94, 0x04}));
    }

    @Test
    public void iccidIsReadOnlyFromADataAnswer() {
        // The digits are packed low nibble first: 0x98 gives 8 then 9, and 0x68 gives 8 then 6.
        // The ten bytes between the length prefix and the trailing 90 00 therefore read
        // 89860012345678901234.
        byte[] answer = {14, 0, (byte) 0x98, 0x68, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, 0x21, 0x43,
                (byte) 0x90, 0x00};
        assertEquals("89860012345678901234", CardCommands.parseIccid(answer));
        assertEquals("", CardCommands.parseIccid(new byte[]{4, 0, (byte) 0x94, 0x04}));
    }

    @Test
    public void sexAndNationCodesBecomeNames() {
        assertEquals("女", card("2", "56").gender);
        assertEquals("基诺", card("2", "56").ehtnic);
        assertEquals("其他", card("1", "97").ehtnic);
        assertEquals("9", card("9", "99").gender);
        assertEquals("99", card("9", "99").ehtnic);
    }

    private static IdentityCard card(String sex, String nation) {
        // Builds a text buffer starting at offset 4, with sex at byte 30 and the nation right
        // after it, each character two bytes of UTF-16LE.
        byte[] text = new byte[4 + 256];
        byte[] fields = (sex + nation).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(fields, 0, text, 4 + 30, fields.length);
        return CardCommands.parseIdentityCard(text, 4);
    }
}
