/*
 * Stand-in for the ID-card reader, a device that can't be had here. It answers the reader protocol
 * of CardCommands (packets of a 2-byte little-endian length and a payload; the reader's own
 * commands, the ID card's SELECT and READ BINARY, SIM APDUs passed on to its SIM slot) and, in plain
 * mode, the reader protocol's public SAM frames (AA AA AA 96 69 ...). It is attached to
 * Robolectric's USB manager, or at a Bluetooth address, and takes its serial, its card and its SIM
 * from a small text file (see card.txt beside this file).
 */
package reader;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

public class CardReaderDevice {
    static CardReaderDevice usb;
    static final Map<String, CardReaderDevice> bluetooth = new HashMap<>();

    private static final int[] FILE_LENGTHS = {256, 1024, 1024, 320};
    private static final byte[] ERROR = {(byte) 0xFF};
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final Properties file = new Properties();
    private final boolean hasCard;
    private final boolean hasSim;
    private final byte[][] cardFiles = new byte[FILE_LENGTHS.length][];
    private final Map<Integer, byte[]> simFiles = new HashMap<>();
    private byte[] pending = new byte[0];
    private int selectedFile = -1;
    private boolean found;
    private boolean selected;
    private int simDirectory = 0x3F00;
    private int simFile = -1;

    public CardReaderDevice(File cardFile) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(cardFile.toPath()), StandardCharsets.UTF_8)) {
            file.load(in);
        }
        hasCard = !"no".equals(file.getProperty("card"));
        hasSim = !"no".equals(file.getProperty("sim"));
        cardFiles[0] = text();
        cardFiles[1] = Arrays.copyOf(hex(file.getProperty("photo", "")), FILE_LENGTHS[1]);
        cardFiles[2] = new byte[FILE_LENGTHS[2]];
        cardFiles[3] = new byte[FILE_LENGTHS[3]];
        simFiles.put(0x2FE2, bcd(file.getProperty("iccid", ""), 10));
        String imsi = file.getProperty("imsi", "");
        simFiles.put(0x6F07, imsi.isEmpty() ? filled(9) : bcd("809" + imsi, 9));
        simFiles.put(0x6F42, filled(40));
    }

    /** Lists a reader on USB (vendor 2414, product 1539), with permission granted. */
    public static CardReaderDevice attachUsb(File cardFile) throws IOException {
        usb = new CardReaderDevice(cardFile);
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface face = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        face.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new Parcelable[]{face});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 2414, 1539, 0, 0, 0, "stand-in",
                "ID card reader", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return usb;
    }

    /** Puts a reader at a Bluetooth address, and turns the adapter on. */
    public static CardReaderDevice attachBluetooth(String address, File cardFile) throws IOException {
        CardReaderDevice reader = new CardReaderDevice(cardFile);
        bluetooth.put(address, reader);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return reader;
    }

    /** The SIM's SMS parameters record. */
    public byte[] smsRecord() {
        return simFiles.get(0x6F42);
    }

    /** Takes what the host sent; replies are padded to whole blocks (64 bytes on USB). */
    synchronized void write(byte[] command, int block) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (command.length > 5 && (command[0] & 0xFF) == 0xAA && (command[3] & 0xFF) == 0x96) {
            reply.writeBytes(sam((command[7] & 0xFF) << 8 | (command[8] & 0xFF)));
        } else if (command.length >= 4) {
            byte[] payload = Arrays.copyOfRange(command, 2, Math.min(command.length,
                    (command[0] & 0xFF) | (command[1] & 0xFF) << 8));
            if (payload.length > 1 && payload[0] == 0x5A && payload[1] == 0x08 && hasCard) {
                for (byte[] cardFile : cardFiles) {
                    reply.writeBytes(packet(cardFile, block));
                }
            } else {
                byte[] answer = payload.length == 0 ? ERROR
                        : payload[0] == 0x5A ? readerCommand(payload) : payload[0] == 0x00 ? idCard(payload) : null;
                if (answer != null) {
                    reply.writeBytes(packet(answer, block));
                }
            }
        }
        pending = concat(pending, reply.toByteArray());
    }

    /** Gives the host what the reader sent; -1 when there is nothing. */
    synchronized int read(byte[] buffer, int offset, int length) {
        int n = Math.min(length, pending.length);
        if (n == 0) {
            return -1;
        }
        System.arraycopy(pending, 0, buffer, offset, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }

    synchronized int available() {
        return pending.length;
    }

    synchronized void clear() {
        pending = new byte[0];
    }

    private byte[] readerCommand(byte[] payload) {
        String serial = file.getProperty("serial", "");
        switch (payload.length > 1 ? payload[1] : -1) {
            case 0x01:
                return (serial + file.getProperty("readerVersion", "")).getBytes(StandardCharsets.US_ASCII);
            case 0x02:
                return serial.getBytes(StandardCharsets.US_ASCII);
            case 0x03:
                return file.getProperty("firmware", "").getBytes(StandardCharsets.US_ASCII);
            case 0x04:
                int voltage = Integer.parseInt(file.getProperty("voltage", "0"));
                return new byte[]{(byte) (voltage >> 8), (byte) voltage};
            case 0x05:
                return new byte[]{(byte) (hasSim ? 1 : 0)};
            case 0x06:
                return hasSim ? hex(file.getProperty("uid", "")) : ERROR;
            case 0x07:
                return hasSim ? OK : ERROR;
            case 0x09: case 0x0A: case 0x0B: case 0x0C: case 0x0D:
                return null; // beep, stop, end read, LED, sleep: no reply
            case 0x0E:
                return hasSim && payload.length >= 7 ? sim(Arrays.copyOfRange(payload, 2, payload.length)) : ERROR;
            default:
                return ERROR;
        }
    }

    /** The ID card: SELECT (00 A4 00 00 02 01 0n) and READ BINARY, by offset or whole by short id. */
    private byte[] idCard(byte[] apdu) {
        if (!hasCard || apdu.length < 5) {
            return ERROR;
        }
        int p1 = apdu[2] & 0xFF;
        if ((apdu[1] & 0xFF) == 0xA4 && apdu.length >= 7) {
            int index = ((apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF)) - 0x0101;
            selectedFile = index >= 0 && index < cardFiles.length ? index : -1;
            return selectedFile < 0 ? new byte[]{0x6A, (byte) 0x82} : OK;
        }
        if ((apdu[1] & 0xFF) != 0xB0) {
            return new byte[]{0x6D, 0x00};
        }
        boolean whole = (p1 & 0x80) != 0;
        int index = whole ? (p1 & 0x1F) - 1 : selectedFile;
        int offset = whole ? 0 : p1 << 8 | (apdu[3] & 0xFF);
        int length = apdu.length >= 7 ? (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF) : apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        if (index < 0 || index >= cardFiles.length || offset > cardFiles[index].length) {
            return new byte[]{0x69, (byte) 0x86};
        }
        byte[] data = cardFiles[index];
        return concat(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + length)), OK);
    }

    /** The SIM: GSM 11.11 SELECT, READ BINARY, GET RESPONSE, UPDATE RECORD and the IMSI write A0F4. */
    private byte[] sim(byte[] apdu) {
        int le = apdu[4] & 0xFF;
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                int id = (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF);
                if (id == 0x3F00 || id == 0x7F20 || id == 0x7FF0 || id == 0x7F10) {
                    simDirectory = id;
                    simFile = -1;
                    return new byte[]{(byte) 0x9F, 0x16};
                }
                if (id == 0x2FE2 && simDirectory == 0x3F00 || id == 0x6F42 && simDirectory == 0x7F10
                        || id == 0x6F07 && (simDirectory == 0x7F20 || simDirectory == 0x7FF0)) {
                    simFile = id;
                    return new byte[]{(byte) 0x9F, 0x0F};
                }
                return new byte[]{(byte) 0x94, 0x04};
            case 0xB0:
                if (simFile < 0) {
                    return new byte[]{(byte) 0x94, 0x00};
                }
                byte[] data = simFiles.get(simFile);
                int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
                return concat(Arrays.copyOfRange(data, Math.min(offset, data.length),
                        Math.min(data.length, offset + le)), OK);
            case 0xC0:
                // GET RESPONSE gives le zero bytes then 90 00, whatever is selected. A GSM 11.11
                // SIM instead answers with the selected file's or directory's response data, such
                // as its size, identifier, type and access conditions.
                return concat(new byte[le], OK);
            case 0xDC:
                if (simFile != 0x6F42) {
                    return new byte[]{(byte) 0x94, 0x00};
                }
                // The whole record is replaced by le bytes, and P1 and P2 are ignored. A GSM 11.11
                // SIM updates the record that P1 and the mode in P2 choose, and checks le against
                // the record length.
                simFiles.put(0x6F42, Arrays.copyOfRange(apdu, 5, 5 + le));
                return OK;
            case 0xF4:
                simFiles.put(0x6F07, Arrays.copyOfRange(apdu, 5, 14));
                return OK;
            default:
                return new byte[]{0x6D, 0x00};
        }
    }

    /** The 702 reader's SAM frames: find card 20 01, select card 20 02, read card 30 10. */
    private byte[] sam(int command) {
        if (command == 0x2001) {
            found = hasCard;
            return samFrame(found ? 0x9F : 0x80, new byte[found ? 4 : 0]);
        }
        if (command == 0x2002) {
            selected = found;
            return samFrame(selected ? 0x90 : 0x81, new byte[selected ? 8 : 0]);
        }
        if (command == 0x3010 && selected) {
            byte[] lengths = {0x01, 0x00, 0x04, 0x00, 0x00, 0x00};
            return samFrame(0x90, concat(lengths, concat(cardFiles[0], cardFiles[1])));
        }
        return samFrame(0x41, new byte[0]);
    }

    private static byte[] samFrame(int status, byte[] data) {
        int length = 3 + data.length + 1;
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
                (byte) (length >> 8), (byte) length, 0x00, 0x00, (byte) status};
        byte[] frame = concat(concat(head, data), new byte[1]);
        for (int i = 5; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** The card's text, 256 bytes of UCS-2LE in the public layout of its type. */
    private byte[] text() {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        String type = file.getProperty("type", "");
        if ("I".equals(type)) {
            field(text, "enname", 120, "sex", 2, "number", 30, "nationality", 6, "name", 30, "validFrom", 16,
                    "validTo", 16, "birth", 16, "cardVersion", 4, "authority", 8);
        } else {
            field(text, "name", 30, "sex", 2, "J".equals(type) ? "" : "nation", 4, "birth", 16, "address", 70,
                    "number", 36, "authority", 30, "validFrom", 16, "validTo", 16);
            if ("J".equals(type)) {
                field(text, "passnumber", 18, "issues", 4);
            }
        }
        field(text, "", 248 - text.size(), type.isEmpty() ? "" : "type", 2, "", 6);
        return text.toByteArray();
    }

    private void field(ByteArrayOutputStream text, Object... keysAndSizes) {
        for (int i = 0; i < keysAndSizes.length; i += 2) {
            String key = (String) keysAndSizes[i];
            byte[] value = (key.isEmpty() ? "" : file.getProperty(key, "")).getBytes(StandardCharsets.UTF_16LE);
            int size = (Integer) keysAndSizes[i + 1];
            for (int b = 0; b < size; b++) {
                text.write(b < value.length ? value[b] : b % 2 == 0 ? ' ' : 0);
            }
        }
    }

    private static byte[] packet(byte[] payload, int block) {
        int length = payload.length + 2;
        byte[] packet = Arrays.copyOf(new byte[]{(byte) length, (byte) (length >> 8)},
                (length + block - 1) / block * block);
        System.arraycopy(payload, 0, packet, 2, payload.length);
        return packet;
    }

    /** Digits packed two to a byte, low nibble first, padded with F. */
    private static byte[] bcd(String digits, int size) {
        byte[] data = filled(size);
        for (int i = 0; i < digits.length() && i / 2 < size; i++) {
            int digit = Character.digit(digits.charAt(i), 16);
            data[i / 2] = (byte) (i % 2 == 0 ? (data[i / 2] & 0xF0) | digit : (data[i / 2] & 0x0F) | digit << 4);
        }
        return data;
    }

    private static byte[] filled(int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 0xFF);
        return data;
    }

    private static byte[] hex(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
