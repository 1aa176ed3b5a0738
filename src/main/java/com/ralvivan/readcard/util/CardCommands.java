/*
 * Holds the byte commands for the reader itself, for ID card files and for SIM cards, and the
 * helpers around them. The helpers frame and unframe length-prefixed packets, spot error replies,
 * wrap SIM APDUs for the reader, and parse ICCID replies and the ID card text file. The per-file
 * SELECT and READ commands are built once in the static block from FILE_LENGTHS, so both tables
 * hold one entry per file. Everything is static and the class cannot be instantiated.
 */
package com.ralvivan.readcard.util;

import android.graphics.Bitmap;

import cn.com.senter.model.IdentityCard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * @ClassName: CardCommands
 * @Description: 读头指令与数据包格式。
 * 数据包：第0、1字节为整包长度（含这2字节，小端），其后为数据；OTG每包64字节，不足补0。
 * 读头自身的指令以0x5A开头；身份证指令为ISO 7816 APDU；SIM卡APDU（GSM 11.11）经wrapApdu交给读头，
 * 应答数据为SIM卡的数据及SW1 SW2；702读头在透传模式下使用身份证读卡器协议的SAM帧。
 */
public final class CardCommands {

    private CardCommands() {
    }

    /** 读头的错误应答：数据仅一个字节0xFF */
    private static final byte ERROR = (byte) 0xFF;

    public static final byte[] CMD_SERIAL = {0x5A, 0x01};         // 序列号，读头有版本号时后附3字节版本
    public static final byte[] CMD_SERIAL_V2 = {0x5A, 0x02};      // 仅序列号
    public static final byte[] CMD_VERSION = {0x5A, 0x03};        // 固件版本
    public static final byte[] CMD_BATTERY = {0x5A, 0x04};        // 电池电压×100，2字节大端
    public static final byte[] CMD_CARD_STATUS = {0x5A, 0x05};    // SIM卡状态：1有卡，0无卡
    public static final byte[] CMD_READ_UID = {0x5A, 0x06};       // SIM卡UID
    public static final byte[] CMD_SIM_INIT = {0x5A, 0x07};       // SIM卡初始化
    public static final byte[] CMD_READ_ALL_FILES = {0x5A, 0x08}; // 一次读取身份证全部文件
    // 以下指令不等待返回
    public static final byte[] BEEP = {0x5A, 0x09};
    public static final byte[] STOP_COMMAND = {0x5A, 0x0A};
    public static final byte[] END_READ_COMMAND = {0x5A, 0x0B};
    public static final byte[] CMD_LED_ON = {0x5A, 0x0C, 0x01};
    public static final byte[] CMD_LED_OFF = {0x5A, 0x0C, 0x00};
    public static final byte[] CMD_SLEEP = {0x5A, 0x0D};
    private static final byte[] CMD_SIM_APDU = {0x5A, 0x0E};      // 后接APDU，转交SIM卡

    /** 身份证文件：文字、照片、指纹、附加信息；下标即文件号 */
    public static final int[] FILE_LENGTHS = {256, 1024, 1024, 320};
    /** 按文件标识选择文件：00 A4 00 00 02 01 0n */
    public static final byte[][] CMD_SELECT_FILE = new byte[FILE_LENGTHS.length][];
    /** 按短文件标识读取整个文件：00 B0 8n 00 扩展Le */
    public static final byte[][] CMD_READ_FILE_DIRECT = new byte[FILE_LENGTHS.length][];
    /** READ BINARY：P1 P2为偏移，Le为长度 */
    public static final byte[] CMD_READ_BINARY = {0x00, (byte) 0xB0, 0x00, 0x00, (byte) 0xFA};

    static {
        for (int i = 0; i < FILE_LENGTHS.length; i++) {
            // File i gets identifier 01 0(i+1), so file 0, the text, selects 01 01 and file 3
            // selects 01 04.
            CMD_SELECT_FILE[i] = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, (byte) (i + 1)};
            // P1 is 0x81 + i, and the three-byte extended Le is 00 followed by the length's high
            // and low bytes. File 0, 256 bytes, gives 00 B0 81 00 00 01 00, and files 1 and 2,
            // 1024 bytes each, end in 00 04 00.
            CMD_READ_FILE_DIRECT[i] = new byte[]{0x00, (byte) 0xB0, (byte) (0x81 + i), 0x00, 0x00,
                    (byte) (FILE_LENGTHS[i] >> 8), (byte) FILE_LENGTHS[i]};
        }
    }

    // 702读头：寻卡、选卡、读卡（文字、照片、指纹）
    public static final byte[] CMD_702_FIND_CARD = hex("AAAAAA96690003200122");
    public static final byte[] CMD_702_SELECT_CARD = hex("AAAAAA96690003200221");
    public static final byte[] CMD_702_READ_CARD = hex("AAAAAA96690003301023");

    // SIM卡
    public static final byte[] CMD_CHECK_STATE = hex("A0A40000023F00");
    public static final byte[][] CMD_READ_ICCID = {hex("A0A40000023F00"), hex("A0A40000022FE2"),
            hex("A0B000000A")};
    public static final byte[][] CMD_SELECT_NORMAL = {hex("A0A40000023F00"), hex("A0A40000027F20"),
            hex("A0A40000026F07"), hex("A0B0000009")};
    public static final byte[][] CMD_SELECT_3G = {hex("A0A40000023F00"), hex("A0A40000027FF0"),
            hex("A0C0000016"), hex("A0A40000026F07"), hex("A0B0000009")};

    /**
     * Nation names in code order: code n is entry n-1, looked up by nationName.
     */
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
            "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
            "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南",
            "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固",
            "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * Two hex digits per byte; an odd trailing digit is ignored. Every caller is a static field
     * initialiser, so a non-hex digit would throw NumberFormatException while the class
     * initialises.
     */
    private static byte[] hex(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * 数据包长度（前2字节，小端），不足2字节时为0
     */
    public static int getPacketLength(byte[] packet) {
        if (packet == null || packet.length < 2) {
            return 0;
        }
        // Low byte first: {0x40, 0x01, ...} gives 0x40 + 0x01 * 256 = 320.
        return (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
    }

    /**
     * 加上2字节长度头
     */
    public static byte[] addPrefix(byte[] data) {
        // The stored length counts the two header bytes, so 2 data bytes become {4, 0, d0, d1};
        // for lengths above 65535 only the low 16 bits are kept.
        byte[] packet = new byte[data.length + 2];
        packet[0] = (byte) packet.length;
        packet[1] = (byte) (packet.length >> 8);
        System.arraycopy(data, 0, packet, 2, data.length);
        return packet;
    }

    public static boolean hasPrefix(byte[] data) {
        // True only when the header equals the array's length exactly, so a zero-padded 64-byte
        // OTG packet with a shorter declared length does not count as framed.
        return data != null && data.length >= 2 && getPacketLength(data) == data.length;
    }

    /**
     * OTG指令帧，即数据包
     */
    public static byte[] frame(byte[] data) {
        return addPrefix(data);
    }

    public static boolean isFramed(byte[] data) {
        return hasPrefix(data);
    }

    /**
     * 由第一个64字节包得到整包长度
     */
    public static int parseLength(byte[] firstPacket) {
        return getPacketLength(firstPacket);
    }

    /**
     * 去掉OTG补齐的0
     */
    public static byte[] unframe(byte[] packets) {
        // Cuts at the declared length but never past the array end; a header of 0, or an array
        // under 2 bytes, gives an empty array.
        return Arrays.copyOf(packets, Math.min(getPacketLength(packets), packets.length));
    }

    /**
     * 库回传的身份证数据包，按长度头截取；长度头不符时为null
     */
    public static byte[] decodeFrame(byte[] data) {
        int length = getPacketLength(data);
        // A length under 2 covers a missing or too-short header. A header claiming more bytes than
        // arrived, say 10 in an 8-byte array, also gives null.
        if (length < 2 || length > data.length) {
            return null;
        }
        return Arrays.copyOf(data, length);
    }

    /**
     * 数据包中的身份证信息帧
     */
    public static byte[] extractCardInfo(byte[] packet) {
        // Drops the 2-byte header without checking it; a packet shorter than 2 bytes makes
        // copyOfRange throw.
        return Arrays.copyOfRange(packet, 2, packet.length);
    }

    /**
     * 无应答、应答过短或读头报错（数据为0xFF）
     */
    public static boolean isErrorResponse(byte[] r) {
        // A 3-byte reply is the header plus one data byte, so {3, 0, 1} is a real answer and {3,
        // 0, 0xFF} the reader's error. Anything shorter than 3 bytes, a bare header included,
        // counts as an error.
        return r == null || r.length < 3 || (r.length == 3 && r[2] == ERROR);
    }

    /**
     * 将APDU包装成交给SIM卡的读头指令
     */
    public static byte[] wrapApdu(byte[] apdu) {
        // The result is 5A 0E followed by the APDU; no length header is added here.
        byte[] command = Arrays.copyOf(CMD_SIM_APDU, CMD_SIM_APDU.length + apdu.length);
        System.arraycopy(apdu, 0, command, CMD_SIM_APDU.length, apdu.length);
        return command;
    }

    /**
     * EF 2FE2的应答（10字节BCD，每字节高低位互换，9000结尾）转为ICCID；应答不符时为""
     */
    public static String parseIccid(byte[] r) {
        // Exactly 14 bytes are required: the 2-byte header, 10 ICCID bytes and status 90 00. Any
        // other reply gives the empty string.
        if (r == null || r.length != 14 || r[12] != (byte) 0x90 || r[13] != 0x00) {
            return "";
        }
        StringBuilder iccid = new StringBuilder();
        for (int i = 2; i < 12; i++) {
            // Low nibble first: a byte 0x98 gives "89".
            iccid.append(Integer.toHexString(r[i] & 0x0F)).append(Integer.toHexString((r[i] >> 4) & 0x0F));
        }
        // Removing every F drops the filler nibbles that pad a short ICCID.
        return iccid.toString().toUpperCase().replace("F", "");
    }

    /**
     * 解析身份证文字信息（256字节，UCS-2LE），posi为其在r中的起始位置。
     * 第248字节为证件类型："I"外国人永久居留身份证，"J"港澳台居民居住证，其余为居民身份证。
     */
    public static IdentityCard parseIdentityCard(byte[] r, int posi) {
        // r must hold at least posi + 250 bytes, because the type field at posi + 248 is read on
        // every call. Each field is UTF-16LE with two bytes per character, so a 30-byte name holds
        // 15 characters.
        IdentityCard card = new IdentityCard();
        card.type = text(r, posi + 248, 2);
        // This layout reuses ehtnic for the nationality code and leaves address empty, so the same
        // fields are filled differently.
        if ("I".equals(card.type)) {
            card.enname = text(r, posi, 120);
            card.gender = sexName(text(r, posi + 120, 2));
            card.number = text(r, posi + 122, 30);
            card.ehtnic = text(r, posi + 152, 6); // 国籍代码
            card.name = text(r, posi + 158, 30);
            card.startDate = text(r, posi + 188, 16);
            card.endDate = text(r, posi + 204, 16);
            card.birthday = text(r, posi + 220, 16);
            card.version = text(r, posi + 236, 4);
            card.signedBy = text(r, posi + 240, 8); // 受理机关代码
            card.address = "";
            return card;
        }
        card.name = text(r, posi, 30);
        card.gender = sexName(text(r, posi + 30, 2));
        card.birthday = text(r, posi + 36, 16);
        card.address = text(r, posi + 52, 70);
        card.number = text(r, posi + 122, 36);
        card.signedBy = text(r, posi + 158, 30);
        card.startDate = text(r, posi + 188, 16);
        card.endDate = text(r, posi + 204, 16);
        // J cards share the resident layout up to the end date, then hold a pass number and issue
        // count where nothing else is read; their ethnicity is empty.
        if ("J".equals(card.type)) {
            card.ehtnic = "";
            card.passnumber = text(r, posi + 220, 18);
            card.numberofissue = text(r, posi + 238, 4);
        } else {
            card.type = "";
            card.ehtnic = nationName(text(r, posi + 32, 4));
        }
        return card;
    }

    private static String text(byte[] r, int start, int length) {
        // trim removes the space padding of the fixed-width fields.
        return new String(r, start, length, StandardCharsets.UTF_16LE).trim();
    }

    private static String sexName(String code) {
        // Codes other than 1 and 2 pass through unchanged.
        return "1".equals(code) ? "男" : "2".equals(code) ? "女" : code;
    }

    private static String nationName(String code) {
        try {
            // The field is two digits, so "01" parses to 1 and maps to the first name. Codes 97
            // and 98 have their own names, and any other number or non-numeric text is returned as
            // read.
            int n = Integer.parseInt(code);
            if (n >= 1 && n <= NATIONS.length) {
                return NATIONS[n - 1];
            }
            if (n == 97) {
                return "其他";
            }
            if (n == 98) {
                return "外国血统中国籍人士";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
