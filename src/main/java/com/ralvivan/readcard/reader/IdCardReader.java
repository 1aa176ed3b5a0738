/*
 * Reads resident identity cards and SIM data through a Bluetooth, OTG or NFC ReaderChannel, turns
 * card frames into JSON, and reports results both as return values and as Handler messages. A card
 * read runs under readLock. readIdCard sets reading and clears responseQueue, then
 * readCardAndNotify takes one of two paths: readers whose serial contains 702 are read with direct
 * commands, and all others go through an stnetcomm session that waits on responseQueue. The public
 * callbacks onCardDataReceived and onCardError fill that queue, while onReceiveData, readCardFile
 * and readAllFiles pass commands to the device. parseCardInfo slices a frame by its length fields,
 * reads an optional AA/BB/CC trailer, obtains the photo and chooses a JSON layout by cardType. The
 * SIM methods build APDU hex strings, wrap them with CardCommands and check status words; most
 * public methods beep and disconnect the channel when they finish.
 */
package com.ralvivan.readcard.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.senter.model.IdentityCard;
import cn.com.senter.model.IdentityCardZ;

import com.ralvivan.readcard.otg.BluetoothChannel;
import com.ralvivan.readcard.otg.NfcChannel;
import com.ralvivan.readcard.otg.OtgReader;
import com.ralvivan.readcard.otg.ReaderChannel;
import com.ralvivan.readcard.util.ByteBuilder;
import com.ralvivan.readcard.util.CardCommands;
import com.ralvivan.readcard.ndk.stnetcomm;
import com.ralvivan.readcard.openapi.CardSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdCardReader {


    /**
     * Three 0xFF bytes returned by onReceiveData, readCardFile and readAllFiles instead of device
     * data when reading is off, the read was aborted or a transfer failed.
     */
    private byte[] errorResponse = {-1, -1, -1};
    /**
     * Transport created by setConnectionType. Every device method below goes through it, and most
     * of them disconnect it in a finally block, so each operation starts by reconnecting through
     * isDeviceReady.
     */
    ReaderChannel cardChannel;
    private Context context;
    /**
     * Receives numeric status messages. 10000001 marks the start of readIdCard, 112 and 113 report
     * a Bluetooth connect or connect failure with the address, and 128 marks the end. 20000002
     * carries progress, 30000003 the card and 40000004 the avatar. 90000001 reports a server
     * failure, 90000008 no card, and 90000009 any other error as text.
     */
    Handler handler;
    /**
     * Filled lazily by readCardOnline together with deviceId, either from TelephonyManager below
     * Android Q or from a fixed fallback, and reused for later reads once set.
     */
    private String simSerial;// 手机卡序列号
    private String deviceId;// 手机设备号
    private CardSDK.OnReadIDCardProgressListener progressListener;
    CardSDK.OnReadIDCardResultListener resultListener;
    /**
     * Required by readCardOnline and by the server branch of readViaServer, which throw
     * IllegalArgumentException when it is unset. The x86 photo request in parseCardInfo goes to
     * serverPort + 2 on this host.
     */
    private String serverAddress;// 服务器地址
    private int serverPort;// 端口
    /**
     * Created fresh by setupNetComm and closed and nulled by releaseNetComm around each read.
     * parseCardInfo also calls getXXX on it, so local photo decoding depends on a session being
     * open at that moment.
     */
    private stnetcomm netComm;// 网络通讯
    private String readerCode = "";
    /**
     * Selects the card protocol. The values 6199, 6299, 6399, 6499, 6599 and 6699 decide whether
     * readViaServer sends data to the server, how the CC trailer is parsed, where the photo comes
     * from, and which JSON layout is produced.
     */
    public int cardType = 0;
    private String samId = "";// SAMID
    /**
     * Set in readCardOnline from the class of cardChannel. readAllFiles treats the value 3 as OTG
     * and pads each packet to 64 bytes.
     */
    private int channelType = 0;// 连接类型 1-NFC;2-蓝牙;3-OTG;
    // 用于缓存
    private Map cache = new HashMap();
    /**
     * Hand-off between the callbacks and the waiting reader. Each entry is either card JSON
     * (success) or the decimal code of a CardSDK.Error. Readers poll it with a 10 s or 20 s
     * timeout and use Integer.parseInt to tell the two kinds apart. readIdCard clears it at the
     * start so that results from an earlier read are not consumed.
     */
    BlockingQueue<String> responseQueue = new LinkedBlockingQueue<>();
    /**
     * True only while readIdCard runs. onCardError, onReceiveData, readCardFile and readAllFiles
     * refuse to act while it is false.
     */
    public boolean reading = false;// 读卡flag
    /**
     * Written by readDeviceSerial from the length of the serial reply. It is forced to 2 for NFC
     * and to 3 on the 702 path. When it is 3, parseCardInfo starts two bytes later and may skip an
     * extra 1024 bytes.
     */
    private int versionTag; // 设备版本标示 2或3
    /**
     * Chosen in readCardOnline from the serial prefix. Prefixes without 710BM that are not in the
     * 710 list get true; NFC, 710BM and the listed 710 prefixes get false, and readCardFile then
     * uses chunked binary reads.
     */
    private boolean smallChunk;// 为true时整文件一次读取
    /**
     * 80 for the listed 710 prefixes and 250 otherwise, including NFC. readCardFile writes it into
     * the read command as 0x50 or 0xFA.
     */
    private int chunkSize; // 读取数据块大小(80/250)
    /**
     * Passed unchanged to both the Connect and ConnectYiTiJi calls of netComm.
     */
    private String extraConfig = "";
    /**
     * Serializes the public device operations. Because the lock is reentrant, getDeviceInfo can
     * call readDeviceSerial(true, …) while it already holds the lock.
     */
    ReentrantLock readLock = new ReentrantLock();
    /**
     * getFirst runs only once per IdCardReader, before the first connect, even though netComm is
     * replaced for every read.
     */
    private boolean firstConnect = true;
    /**
     * Checked after each blocking step. Once it is set, the callbacks stop forwarding and the read
     * methods return err_read_break. readIdCard resets it to false at the start.
     */
    boolean aborted = false;
    //蓝牙读取标示
    private boolean cardFlag = false;

    public IdCardReader() {
        extraConfig = "";
    }

    private static CardSDK.IDCardResult errorResult(CardSDK.Error error) {
        return new CardSDK.IDCardResult(error, null);
    }

    /**
     * Turns a frame from a 702 reader into a result. For card types other than 6299, 6399, 6499
     * and 6699 the frame is parsed locally with isBT true, so on ARM devices the photo comes from
     * getXXX. For those four types the frame goes to the server through ConnectYiTiJi, and the
     * answer is awaited on responseQueue.
     */
    private CardSDK.IDCardResult readViaServer(String serial, byte[] data) {
        CardSDK.Error error;
        if (cardType != 6299 && cardType != 6499 && cardType != 6399 && cardType != 6699) {
            String json = parseCardInfo(data, null, null, true);
            if (json != null) {
                return successResult(json);
            }
            error = CardSDK.Error.err_idcard_parse;
        } else {
            checkArgument(serverAddress != null, "未设置身份证服务器地址");
            checkArgument(serverPort != 0, "未设置身份证服务器端口");
            // getFirst must run once on the first session before any connect call; the flag keeps
            // it from repeating on later reads.
            if (firstConnect) {
                netComm.getFirst();
                firstConnect = false;
            }
            // Packet layout is [serial length, little-endian][serial bytes][len][len][data], with
            // len = data.length + 2. For example, 300 data bytes give 302 = 0x012E, so the packet
            // carries 2E 01 2E 01 just before the data.
            byte[] serialPacket = buildPacket(serial);
            byte[] length = shortToBytes(data.length + 2);
            byte[] packet = concat(serialPacket, concat(concat(length, length), data));
            if (netComm.ConnectYiTiJi(serverAddress, serverPort, packet, cardType, extraConfig)) {
                try {
                    // Waits up to 10 s for the callbacks to post a result; null means nothing
                    // arrived in that time.
                    String response = responseQueue.poll(10000L, TimeUnit.MILLISECONDS);
                    if (response == null) {
                        return errorResult(CardSDK.Error.err_network_timeout);
                    }
                    try {
                        // A reply that parses as an integer is an error code mapped through
                        // Valueof. Any other text makes parseInt throw and is returned as the card
                        // JSON.
                        return errorResult(CardSDK.Error.Valueof(Integer.parseInt(response)));
                    } catch (Exception e) {
                        return successResult(response);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    error = CardSDK.Error.err_read_break;
                }
            } else {
                error = CardSDK.Error.err_connect_server;
            }
        }
        // Reached after a local parse failure, an interrupt while waiting, or a failed server
        // connect.
        return errorResult(error);
    }

    /**
     * Short JSON layout, used only for cardType 6599. It uses the keys sex, englishName, certType,
     * nationality, UUID, timeTag and nfcSignature, and stores each avatar byte as a signed number
     * in a JSON array. parseJsonCard accepts these keys as fallbacks for the detailed names. It
     * returns null for a null card or a JSONException.
     */
    private static String cardToJson(IdentityCard card, byte[] avatar) {
        if (card == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("address", card.address);
            JSONArray avatarArray = new JSONArray();
            if (avatar != null) {
                for (byte b : avatar) {
                    avatarArray.put(b);
                }
            }
            json.put("avatar", avatarArray);
            json.put("birth", card.birthday.trim());
            json.put("cardNo", card.number.trim());
            json.put("dn", card.DN.trim());
            json.put("ethnicity", card.ehtnic.trim());
            json.put("name", card.name.trim());
            String startDate = card.startDate;
            String endDate = card.endDate;
            try {
                // Parsing and reformatting with the same yyyyMMdd pattern rewrites parseable dates
                // in that form; lenient parsing can roll over out-of-range days. On a parse
                // failure the raw strings assigned above stay in place. An end date containing 长期
                // is kept as text.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                startDate = format.format(format.parse(card.startDate));
                endDate = card.endDate.contains("长期") ? card.endDate
                        : format.format(format.parse(card.endDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
            json.put("period", startDate + "-" + endDate);
            json.put("sex", card.gender.trim());
            json.put("authority", card.signedBy.trim());
            // Only the types I, J and the empty string add these extra keys; any other type value
            // leaves them out.
            if ("I".equals(card.type)) {
                json.put("englishName", card.enname.trim());
                json.put("certType", card.type.trim());
                json.put("nationality", card.ehtnic.trim());
            } else if ("J".equals(card.type)) {
                json.put("englishName", "");
                json.put("cardPassNo", card.passnumber);
                json.put("custCertIssueNum", card.numberofissue);
                json.put("nationality", "");
                json.put("certType", card.type.trim());
            } else if ("".equals(card.type)) {
                json.put("englishName", "");
                json.put("certType", "");
                json.put("nationality", "");
            }
            JSONArray originalArray = new JSONArray();
            if (card.originalBytes != null) {
                int length = card.originalBytes.length;
                for (int i = 0; i < length; i++) {
                    originalArray.put(card.originalBytes[i]);
                }
            }
            json.put("UUID", card.Uuid);
            json.put("timeTag", card.TimeTag);
            json.put("nfcSignature", card.SignStr);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * <b>功能：</b>通过手机连接读卡器读取身份证<br>
     */
    private CardSDK.IDCardResult readCardByDevice(String serial) {
        // Direct path for readers whose serial contains 702. A session is still opened because
        // readViaServer and parseCardInfo use netComm. versionTag is forced to 3 so the frame is
        // read with the 16-byte header. A read is tried first; only when it returns 11 bytes or
        // fewer does the find, select and read sequence run, with each step checked by exact reply
        // length and hex suffix.
        try {
            setupNetComm();
            versionTag = 3;

            byte[] r = cardChannel.transceive(CardCommands.CMD_702_READ_CARD, true, 0);
            if (r != null && r.length > 11) {
                return readViaServer(serial, r);
            }

            byte[] fc = cardChannel.transceive(CardCommands.CMD_702_FIND_CARD, true, 0);
            // The find reply must be exactly 15 bytes ending in the given hex, and the select
            // reply exactly 19 bytes. Any other reply ends the read with the matching 702 error
            // code.
            if (fc != null && fc.length == 15 && bytesToHex(fc).endsWith("00009F0000000097")) {
                byte[] sc = cardChannel.transceive(CardCommands.CMD_702_SELECT_CARD, true, 0);
                if (sc != null && sc.length == 19 && bytesToHex(sc).endsWith("00009000000000000000009C")) {
                    r = cardChannel.transceive(CardCommands.CMD_702_READ_CARD, true, 0);
                    if (r != null && r.length > 11) {
                        return readViaServer(serial, r);
                    } else {
                        return errorResult(CardSDK.Error.err_702_read_card_error);
                    }
                }
                return errorResult(CardSDK.Error.err_702_select_card_error);
            }
            return errorResult(CardSDK.Error.err_702_find_card_error);

        } catch (IOException e) {
            e.printStackTrace();
            return errorResult(CardSDK.Error.err_connect_device);
        } finally {
            releaseNetComm();
        }

    }

    /**
     * Decodes one card frame into JSON. It returns null on any exception, including index errors
     * from short or inconsistent frames. Bytes 10–11 hold the text length and bytes 12–13 the
     * photo (wlt) length, both high byte first. Data starts at offset 14, or 16 when versionTag is
     * 3. After the text and wlt comes an optional trailer. The photo is then produced, and
     * cardType picks the JSON layout.
     */
    private String parseCardInfo(byte[] r, byte[] DN, byte[] UID, boolean isBT) {
        try {
            IdentityCard identityCard;

            // For example, r[10] = 0x01 and r[11] = 0x00 give 256 text bytes, copied from posi.
            int rlength = (r[10] << 8) + r[11];
            int posi = 14;
            if (versionTag == 3) {// 数据头多2个字节
                posi = 14 + 2;
            }
            byte[] textBytes = new byte[rlength];
            System.arraycopy(r, posi, textBytes, 0, rlength);
            // 解析卡片信息
            identityCard = CardCommands.parseIdentityCard(r, posi);

            // DN becomes spaced uppercase hex, or "" when dn is null. UID goes through bytesToHex,
            // which gives the text NULL for a null uid.
            identityCard.DN = bytesToSpacedHex(DN);
            identityCard.SAMID = samId; // SAMID
            identityCard.originalBytes = textBytes;
            // 通过android Base64编码生成字符串
            identityCard.originalString = Base64.encodeToString(textBytes, Base64.NO_WRAP);
            identityCard.UID = bytesToHex(UID);

            posi += rlength;
            // The photo starts right after the text. For example, with a 16-byte header and 256
            // text bytes, the wlt is copied from offset 272.
            int wlength = (r[12] << 8) + r[13];
            byte[] wltBytes = new byte[wlength];
            System.arraycopy(r, posi, wltBytes, 0, wlength);

            // 图片wlt
            byte[] header = new byte[]{(byte) 0x02, 0x00, 0x00, (byte) 0x90};
            // The wlt copy gets a fixed 4-byte header and the photo length as a 4-byte
            // little-endian int. A 1024-byte photo gives 02 00 00 90 00 04 00 00 followed by the
            // photo bytes. This buffer is used only for the x86 TCP request.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(wlength);
            byte[] bytes = bb.array();
            byte[] len4 = concat(header, bytes);
            byte[] wlt = concat(len4, wltBytes);

            posi += wlength;
            if (versionTag == 3) {
                // Bytes 14–15 are the two extra header bytes of version 3. If either is non-zero,
                // 1024 bytes after the photo are skipped before the trailer is looked for.
                if (r[14] != 0 || r[15] != 0) {// 标示位不为0时多1024字节
                    posi += 1024;
                }
            }
            // These default to empty strings so the detailed JSON always carries the keys, even
            // when no trailer matches.
            identityCard.checkcode = "";
            identityCard.Uuid = "";
            identityCard.TimeTag = "";
            identityCard.SignStr = "";
            identityCard.procId = "";
            identityCard.photoSign = "";
            identityCard.photoSignField = "";
            identityCard.SignStrField = "";

            byte[] photodata = null;
            // A trailer is recognized only when the five bytes at posi+1 to posi+5 all equal AA,
            // BB or CC; the byte at posi itself is not examined. The r.length check covers only
            // the marker bytes, and the fields after it are read by their own length prefixes.
            if (r.length > posi + 5 && r[posi + 1] == (byte) 0xAA && r[posi + 2] == (byte) 0xAA && r[posi + 3] == (byte) 0xAA
                    && r[posi + 4] == (byte) 0xAA && r[posi + 5] == (byte) 0xAA) {
                // 校验码
                byte[] checksum = new byte[32];
                // AA trailer: 32 bytes starting at posi+6 become the check code, decoded with the
                // default charset.
                System.arraycopy(r, posi + 6, checksum, 0, 32);
                identityCard.checkcode = new String(checksum);
            } else if (r.length > posi + 5 && r[posi + 1] == (byte) 0xBB && r[posi + 2] == (byte) 0xBB && r[posi + 3] == (byte) 0xBB
                    && r[posi + 4] == (byte) 0xBB && r[posi + 5] == (byte) 0xBB) { // BB长度+6

                // BB trailer: three fields laid end to end (UUID, time tag, signature), each
                // preceded by a 2-byte little-endian length read through bytesToShort. For
                // example, a length of 10 00 means a 16-byte UUID at posi+8, with the next length
                // at posi+24.
                byte[] tempuuidlen = new byte[]{r[posi + 6], r[posi + 7]};
                int buuidlen = IdCardReader.bytesToShort(tempuuidlen);
                byte[] uuid = new byte[buuidlen];
                System.arraycopy(r, (posi + 8), uuid, 0, buuidlen);
                identityCard.Uuid = new String(uuid);

                byte[] templen = new byte[]{r[posi + 8 + buuidlen], r[posi + 8 + buuidlen + 1]};
                int blen = IdCardReader.bytesToShort(templen);
                byte[] timetag = new byte[blen];
                System.arraycopy(r, (posi + 8 + buuidlen + 2), timetag, 0, blen);
                identityCard.TimeTag = new String(timetag);

                byte[] signlen = new byte[]{r[posi + 8 + buuidlen + 2 + blen], r[posi + 8 + buuidlen + 2 + blen + 1]};
                int signstrlen = IdCardReader.bytesToShort(signlen);
                byte[] signstr = new byte[signstrlen];
                System.arraycopy(r, (posi + 8 + buuidlen + 2 + blen + 2), signstr, 0, signstrlen);
                identityCard.SignStr = new String(signstr);
            } else if (r.length > posi + 5 && r[posi + 1] == (byte) 0xCC && r[posi + 2] == (byte) 0xCC && r[posi + 3] == (byte) 0xCC
                    && r[posi + 4] == (byte) 0xCC && r[posi + 5] == (byte) 0xCC) {// CC长度+6
                // CC trailer for 6199: time tag, procId, signature, photo signature, then raw
                // photo bytes, all length-prefixed. Each offset is 8 plus the sum of all earlier
                // field lengths plus 2 for each earlier prefix.
                if (cardType == 6199) {
                    byte[] itimestamplen = new byte[]{r[posi + 6], r[posi + 7]};
                    int itimestampsign = IdCardReader.bytesToShort(itimestamplen);
                    byte[] timestr = new byte[itimestampsign];
                    System.arraycopy(r, (posi + 8), timestr, 0, itimestampsign);
                    identityCard.TimeTag = new String(timestr);

                    byte[] procidlen = new byte[]{r[posi + 8 + itimestampsign], r[posi + 8 + itimestampsign + 1]};
                    int procidsign = IdCardReader.bytesToShort(procidlen);
                    byte[] procidstr = new byte[procidsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2), procidstr, 0, procidsign);
                    identityCard.procId = new String(procidstr);

                    byte[] signstrlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 1]};
                    int signstrsign = IdCardReader.bytesToShort(signstrlen);
                    byte[] signstrstr = new byte[signstrsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2), signstrstr, 0, signstrsign);
                    identityCard.SignStr = new String(signstrstr);


                    byte[] signphotolen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign + 1]};
                    int signphotosign = IdCardReader.bytesToShort(signphotolen);
                    byte[] signphotostr = new byte[signphotosign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign + 2), signphotostr, 0, signphotosign);
                    identityCard.photoSign = new String(signphotostr);

                    byte[] realphotolen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 2 + signphotosign], r[posi + 8 + itimestampsign
                            + 2 + procidsign + 2 + signstrsign + 2 + signphotosign + 1]};
                    int realphotolenint = IdCardReader.bytesToShort(realphotolen);
                    // This photo from the trailer becomes the avatar unless the decoding step
                    // below replaces it.
                    photodata = new byte[realphotolenint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2
                                    + signstrsign + 2 + signphotosign + 2)
                            , photodata, 0, realphotolenint);
                } else if (cardType == 6299 || cardType == 6699) {
                    byte[] itimestamplen = new byte[]{r[posi + 6], r[posi + 7]};
                    int itimestampsign = IdCardReader.bytesToShort(itimestamplen);
                    byte[] timestr = new byte[itimestampsign];
                    System.arraycopy(r, (posi + 8), timestr, 0, itimestampsign);
                    identityCard.TimeTag = new String(timestr);

                    byte[] procidlen = new byte[]{r[posi + 8 + itimestampsign], r[posi + 8 + itimestampsign + 1]};
                    int procidsign = IdCardReader.bytesToShort(procidlen);
                    byte[] procidstr = new byte[procidsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2), procidstr, 0, procidsign);
                    identityCard.procId = new String(procidstr);

                    byte[] signstrlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 1]};
                    int signstrsign = IdCardReader.bytesToShort(signstrlen);
                    byte[] signstrstr = new byte[signstrsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2), signstrstr, 0, signstrsign);
                    identityCard.SignStr = new String(signstrstr);

                    byte[] bphotobmlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign + 1]};
                    int bphotobmint = IdCardReader.bytesToShort(bphotobmlen);
                    byte[] bphotobmstr = new byte[bphotobmint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign + 2), bphotobmstr, 0, bphotobmint);
                    identityCard.photoSign = new String(bphotobmstr);

                    byte[] bsignstrlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign + 2 + bphotobmint],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 2 + signstrsign + 2 + bphotobmint + 1]};
                    int bsignstrint = IdCardReader.bytesToShort(bsignstrlen);
                    byte[] bsignstrstr = new byte[bsignstrint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2
                                    + signstrsign + 2 + bphotobmint + 2), bsignstrstr,
                            0, bsignstrint);
                    identityCard.SignStrField = new String(bsignstrstr);

                    byte[] bphotoSignFieldlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign + 2
                            + signstrsign + 2 + bphotobmint + 2 + bsignstrint],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 2
                                    + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 1]};
                    int bphotoSignFieldint = IdCardReader.bytesToShort(bphotoSignFieldlen);
                    byte[] bphotoSignFieldstr = new byte[bphotoSignFieldint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2
                                    + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2), bphotoSignFieldstr,
                            0, bphotoSignFieldint);
                    identityCard.photoSignField = new String(bphotoSignFieldstr);

                    byte[] realphotolen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2 + bphotoSignFieldint]
                            , r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2 + bphotoSignFieldint
                            + 1]};
                    int realphotolenint = IdCardReader.bytesToShort(realphotolen);
                    photodata = new byte[realphotolenint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2
                                    + procidsign + 2 + signstrsign + 2 + bphotobmint
                                    + 2 + bsignstrint + 2 + bphotoSignFieldint + 2)
                            , photodata, 0, realphotolenint);
                } else if (cardType == 6399) {
                    byte[] itimestamplen = new byte[]{r[posi + 6], r[posi + 7]};
                    int itimestampsign = IdCardReader.bytesToShort(itimestamplen);
                    byte[] timestr = new byte[itimestampsign];
                    System.arraycopy(r, (posi + 8), timestr, 0, itimestampsign);
                    identityCard.procId = new String(timestr);

                    byte[] procidlen = new byte[]{r[posi + 8 + itimestampsign], r[posi + 8 + itimestampsign + 1]};
                    int procidsign = IdCardReader.bytesToShort(procidlen);
                    byte[] procidstr = new byte[procidsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2), procidstr, 0, procidsign);
                    String bresult = new String(procidstr);
                    identityCard.httpresult = Integer.parseInt(bresult);

                    byte[] factorylen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 1]};
                    int factorysign = IdCardReader.bytesToShort(factorylen);
                    byte[] factorystr = new byte[factorysign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2), factorystr, 0, factorysign);
                    identityCard.factory_id = new String(factorystr);
                    byte[] devicelen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign + 2 + factorysign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 2 + factorysign + 1]};
                    int devicesign = IdCardReader.bytesToShort(devicelen);
                    byte[] devicestr = new byte[devicesign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2 + factorysign + 2), devicestr, 0, devicesign);
                    identityCard.device_id = new String(devicestr);

                    identityCard.device_pid = "0009";
                    identityCard.device_vid = "2015";
                } else if (cardType == 6499) {
                    // 6499 reads the same seven fields in the same order as 6299. For any other
                    // cardType a CC trailer is recognized but nothing is read from it.
                    byte[] itimestamplen = new byte[]{r[posi + 6], r[posi + 7]};
                    int itimestampsign = IdCardReader.bytesToShort(itimestamplen);
                    byte[] timestr = new byte[itimestampsign];
                    System.arraycopy(r, (posi + 8), timestr, 0, itimestampsign);
                    identityCard.TimeTag = new String(timestr);

                    byte[] procidlen = new byte[]{r[posi + 8 + itimestampsign], r[posi + 8 + itimestampsign + 1]};
                    int procidsign = IdCardReader.bytesToShort(procidlen);
                    byte[] procidstr = new byte[procidsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2), procidstr, 0, procidsign);
                    identityCard.procId = new String(procidstr);

                    byte[] signstrlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign],
                            r[posi + 8 + itimestampsign + 2 + procidsign + 1]};
                    int signstrsign = IdCardReader.bytesToShort(signstrlen);
                    byte[] signstrstr = new byte[signstrsign];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2), signstrstr, 0, signstrsign);
                    identityCard.SignStr = new String(signstrstr);

                    byte[] bphotobmlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign], r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 1]};
                    int bphotobmint = IdCardReader.bytesToShort(bphotobmlen);
                    byte[] bphotobmstr = new byte[bphotobmint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2
                            + signstrsign + 2), bphotobmstr, 0, bphotobmint);
                    identityCard.photoSign = new String(bphotobmstr);
                    byte[] bsignstrlen = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 2 + bphotobmint],
                            r[posi + 8 + itimestampsign + 2 + procidsign
                                    + 2 + signstrsign + 2 + bphotobmint + 1]};
                    int bsignstrint = IdCardReader.bytesToShort(bsignstrlen);
                    byte[] bsignstrstr = new byte[bsignstrint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 2 + bphotobmint + 2), bsignstrstr, 0, bsignstrint);
                    identityCard.SignStrField = new String(bsignstrstr);

                    byte[] photoSignField = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign
                            + 2 + signstrsign + 2 + bphotobmint + 2 + bsignstrint],
                            r[posi + 8 + itimestampsign + 2 + procidsign
                                    + 2 + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 1]};
                    int photoSignFieldint = IdCardReader.bytesToShort(photoSignField);
                    byte[] photoSignFieldstr = new byte[photoSignFieldint];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2
                            + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2)
                            , photoSignFieldstr, 0, photoSignFieldint);
                    identityCard.photoSignField = new String(photoSignFieldstr);
                    byte[] realphoto = new byte[]{r[posi + 8 + itimestampsign + 2 + procidsign +
                            2 + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2 + photoSignFieldint],
                            r[posi + 8 + itimestampsign + 2 + procidsign +
                                    2 + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2 + photoSignFieldint + 1]};
                    int realphotolen = IdCardReader.bytesToShort(realphoto);
                    photodata = new byte[realphotolen];
                    System.arraycopy(r, (posi + 8 + itimestampsign + 2 + procidsign + 2
                            + signstrsign + 2 + bphotobmint + 2 + bsignstrint + 2 + photoSignFieldint + 2)
                            , photodata, 0, realphotolen);
                }
            }
            // picwlt keeps the raw photo without the 8-byte header built above.
            identityCard.picwlt = wltBytes;
            boolean isx86 = false;
            // The device is treated as x86 when Build.CPU_ABI contains x86; this decides between
            // local decoding and the TCP request.
            String abi = Build.CPU_ABI;
            if (abi.contains("x86")) {
                isx86 = true;
            }
            // On non-x86 devices, getXXX fills a 38862-byte buffer from wltBytes, BitmapFactory
            // decodes it, and bitmapToBytes converts it back. This applies when cardType is not
            // 6299, 6499 or 6699, and either isBT is true or the type is not 6199. On x86 the wlt
            // buffer is sent to serverPort + 2 and the reply replaces any trailer photo. Otherwise
            // the trailer photo, or null, is used.
            if (!isx86 && (isBT || cardType != 6199) && cardType != 6299 && cardType != 6699 && cardType != 6499) {
                byte[] decode = new byte[38862];
                netComm.getXXX(wltBytes, decode);
                photodata = CardCommands.bitmapToBytes(BitmapFactory.decodeByteArray(decode, 0, decode.length));
            } else if (isx86) {
                photodata = sendTcpRequest(serverAddress, serverPort + 2, wlt);
            }
            String mJson = "";
            // Only 6599 gets the short layout; every other cardType gets the detailed one.
            if (cardType == 6599) {
                mJson = cardToJson(identityCard, photodata);
            } else {
                mJson = cardToJsonDetailed(identityCard, photodata);
            }
            return mJson;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each stream is closed in its own try, so a failure closing the input does not stop the
     * output from being closed.
     */
    private static void closeStreams(InputStream input, OutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The IllegalArgumentException is unchecked, so it passes through the IOException and
     * InterruptedException handlers of the read methods to the caller.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * 在3秒内读取输入流中可用的数据
     */
    private static byte[] readAvailable(InputStream input, boolean waitMore, int expectedLength) {
        // Polls available() in a busy loop for up to 3 s, measured on elapsedRealtime. With
        // waitMore false it returns after the first non-empty read. With waitMore true it keeps
        // collecting until more than expectedLength bytes have arrived or time runs out. A reply
        // of exactly expectedLength bytes therefore keeps it waiting until the deadline. Whatever
        // was collected is returned.
        long deadline = SystemClock.elapsedRealtime() + 3000L;
        long now = SystemClock.elapsedRealtime();
        ByteBuilder builder = ByteBuilder.create();
        int total = 0;
        for (; now <= deadline; now = SystemClock.elapsedRealtime()) {
            try {
                int available = input.available();
                if (available < 0) {
                    break;
                }
                if (available > 0) {
                    byte[] buffer = new byte[available];
                    // read returns -1 at end of stream; Math.max turns that into 0 so nothing is
                    // appended.
                    available = Math.max(input.read(buffer), 0);
                    builder.append(Arrays.copyOf(buffer, available));
                    if (!waitMore) {
                        break;
                    }
                    total += available;
                    if (total > expectedLength) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return builder.toByteArray();
    }

    /**
     * Runs one request and reply over a new TCP connection; parseCardInfo uses it to decode photos
     * on x86. The reply has an 8-byte header starting 02 00 or a 6-byte header, either with a
     * 4-byte little-endian payload length. The method returns the bytes after the header, or null
     * after a connect or I/O failure, a header shorter than 8 bytes or a negative total. The
     * streams and the socket are closed in finally.
     */
    private static byte[] sendTcpRequest(String host, int port, byte[] data) {
        Socket socket = new Socket();
        InputStream input = null;
        OutputStream output = null;
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            boolean longHeader = true;
            socket.setTcpNoDelay(true);
            // Connects with a 4 s timeout; TCP_NODELAY is set first so the small request is sent
            // without delay.
            socket.connect(address, 4000);
            if (!socket.isConnected()) {
                return null;
            }
            input = socket.getInputStream();
            output = socket.getOutputStream();
            output.write(data);
            output.flush();
            // At least 8 bytes are needed, because either header form is identified and measured
            // from its first 8 bytes.
            byte[] head = readAvailable(input, true, 8);
            if (head == null || head.length < 8) {
                return null;
            }
            byte[] lengthBytes = new byte[4];
            // With 02 00 at the start the length is in bytes 4–7 and the header is 8 bytes;
            // otherwise the length is in bytes 2–5 and the header is 6 bytes.
            if (head[0] == 2 && head[1] == 0) {
                lengthBytes[0] = head[4];
                lengthBytes[1] = head[5];
                lengthBytes[2] = head[6];
                lengthBytes[3] = head[7];
            } else {
                lengthBytes[0] = head[2];
                lengthBytes[1] = head[3];
                lengthBytes[2] = head[4];
                lengthBytes[3] = head[5];
                longHeader = false;
            }
            // For example, a head of 02 00 xx xx 10 00 00 00 gives length 16 and a total of 24, so
            // 16 more bytes are awaited after the 8 already read.
            int total = bytesToInt(lengthBytes) + (longHeader ? 8 : 6);
            // A length near the int limit overflows when the header size is added, and the
            // negative total is rejected here.
            if (total < 0) {
                return null;
            }
            ByteBuilder builder = ByteBuilder.create();
            builder.append(head);
            byte[] chunk;
            // Each chunk is one readAvailable call without waiting for more. An empty chunk within
            // its 3 s window throws IOException, which ends in null.
            for (int length = head.length; length < total; length += chunk.length) {
                chunk = readAvailable(input, false, 0);
                if (chunk == null || chunk.length == 0) {
                    throw new IOException("蓝牙未得到响应数据");
                }
                builder.append(chunk);
            }
            byte[] all = builder.toByteArray();
            // Only the header is removed. Bytes received beyond total remain at the end of the
            // result.
            int size = all.length - (longHeader ? 8 : 6);
            byte[] result = new byte[size];
            System.arraycopy(all, longHeader ? 8 : 6, result, 0, size);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeStreams(input, output);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies first and then second into a new array. When one argument is null or empty, the other
     * array object itself is returned, not a copy. When both are null or empty, second is
     * returned. For example, {1,2} and {3} give {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        if (first != null && first.length > 0) {
            if (second != null && second.length > 0) {
                byte[] result = new byte[first.length + second.length];
                for (int i = 0; i < first.length + second.length; i++) {
                    if (i < first.length) {
                        result[i] = first[i];
                    } else {
                        result[i] = second[i - first.length];
                    }
                }
                return result;
            }
            return first;
        }
        return second;
    }

    /**
     * data[0] is the low byte, so {0x20,0x01} gives 0x0120 = 288. The value is a signed short
     * widened to int, so FF FF gives -1.
     */
    public static int bytesToShort(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data[0]);
        buffer.put(data[1]);
        return buffer.getShort(0);
    }

    /**
     * Detailed JSON layout used for every cardType except 6599. It uses keys such as gender,
     * enname, type, Uuid, TimeTag and SignStr, adds pictureBase64, SAMID, originalBytes,
     * originalString, picwlt and the signature fields, and adds the device fields for 6399. It
     * returns null for a null card or a JSONException.
     */
    private String cardToJsonDetailed(IdentityCard card, byte[] avatar) {
        if (card == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("address", card.address);
            JSONArray avatarArray = new JSONArray();
            if (avatar != null) {
                for (byte b : avatar) {
                    avatarArray.put(b);
                }
            }
            json.put("avatar", avatarArray);
            if (cardType == 6399) {
                String birth = card.birthday.trim();
                // For 6399 an 8-character birth date such as 19900102 becomes 1990.01.02. Any
                // other length leaves out the birth key, and parseJsonCard then fails at its
                // required getString("birth").
                if (birth != null && birth.length() == 8) {
                    json.put("birth", birth.substring(0, 4) + "." + birth.substring(4, 6) + "." + birth.substring(6));
                }
            } else {
                json.put("birth", card.birthday.trim());
            }
            json.put("cardNo", card.number.trim());
            json.put("dn", card.DN.trim());
            json.put("ethnicity", card.ehtnic.trim());
            json.put("name", card.name.trim());
            String startDate = card.startDate;
            String endDate = card.endDate;
            // For 6399 the dates are split with dots only when they have exactly 8 characters;
            // other values pass through unchanged. Other types go through the yyyyMMdd parse and
            // reformat step.
            if (cardType == 6399) {
                startDate = card.startDate != null && card.startDate.length() == 8
                        ? card.startDate.substring(0, 4) + "." + card.startDate.substring(4, 6) + "."
                        + card.startDate.substring(6) : card.startDate;
                endDate = card.endDate != null && card.endDate.length() == 8
                        ? card.endDate.substring(0, 4) + "." + card.endDate.substring(4, 6) + "."
                        + card.endDate.substring(6) : card.endDate;
            } else {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    startDate = format.format(format.parse(card.startDate));
                    endDate = card.endDate.contains("长期") ? card.endDate
                            : format.format(format.parse(card.endDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The raw dates are stored as well as the combined period, so callers can read them
            // without splitting on the hyphen.
            json.put("startDate", card.startDate);
            json.put("endDate", card.endDate);
            json.put("period", startDate + "-" + endDate);
            json.put("SAMID", card.SAMID);
            json.put("gender", card.gender.trim());
            json.put("authority", card.signedBy.trim());
            // Base64.DEFAULT inserts line breaks into long output; an absent avatar gives an empty
            // string.
            json.put("pictureBase64", avatar == null ? "" : Base64.encodeToString(avatar, Base64.DEFAULT));
            if ("I".equals(card.type)) {
                json.put("enname", card.enname.trim());
                json.put("version", card.version.trim());
                json.put("type", card.type.trim());
            } else if ("J".equals(card.type)) {
                json.put("enname", "");
                json.put("version", "");
                json.put("passnumber", card.passnumber);
                json.put("numberofissue", card.numberofissue);
                json.put("type", card.type.trim());
            } else if ("".equals(card.type)) {
                json.put("enname", "");
                json.put("version", "");
                json.put("type", "");
            }
            JSONArray originalArray = new JSONArray();
            if (card.originalBytes != null) {
                int length = card.originalBytes.length;
                for (int i = 0; i < length; i++) {
                    originalArray.put(card.originalBytes[i]);
                }
            }
            json.put("originalBytes", originalArray);
            json.put("originalString", card.originalString);
            json.put("checkcode", card.checkcode);
            json.put("Uuid", card.Uuid);
            json.put("TimeTag", card.TimeTag);
            json.put("SignStr", card.SignStr);
            json.put("UID", card.UID);
            json.put("procId", card.procId);
            json.put("photoSign", card.photoSign);
            json.put("photoSignField", card.photoSignField);
            json.put("SignStrField", card.SignStrField);
            // Only 6399 fills these fields, all taken from its CC trailer apart from the fixed pid
            // and vid.
            if (cardType == 6399) {
                json.put("procId", card.procId);
                json.put("httpresult", card.httpresult);
                json.put("factory_id", card.factory_id);
                json.put("device_id", card.device_id);
                json.put("device_pid", card.device_pid);
                json.put("device_vid", card.device_vid);
            }
            JSONArray wltArray = new JSONArray();
            if (card.picwlt != null) {
                int length = card.picwlt.length;
                for (int i = 0; i < length; i++) {
                    wltArray.put(card.picwlt[i]);
                }
            }
            json.put("picwlt", wltArray);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Little-endian: {0x10,0,0,0} gives 16. The result is signed, so a top byte of 0x80 or more
     * gives a negative value.
     */
    public static int bytesToInt(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data[0]);
        buffer.put(data[1]);
        buffer.put(data[2]);
        buffer.put(data[3]);
        return buffer.getInt(0);
    }

    /**
     * Produces uppercase hex with two digits per byte; a null or empty array gives the literal
     * text NULL. readCardByDevice's endsWith checks fail on that text, so a missing reply counts
     * as a mismatch.
     */
    public static String bytesToHex(byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                if ((data[i] & 0xff) < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(data[i] & 0xff));
            }
            return builder.toString().toUpperCase();
        }
        return "NULL";
    }

    /**
     * Writes the low byte first and keeps only 16 bits. For example, 302 gives {0x2E, 0x01}, and
     * 70000 wraps to 0x1170, giving {0x70, 0x11}.
     */
    public static byte[] shortToBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) value);
        return buffer.array();
    }

    /**
     * Selects a path of files and reads 9 bytes. Type 1 goes through 7F20; type 2 goes through
     * 7FF0 with an extra A0C0 step. Any other type returns null. Only the reply to the final read
     * is returned, with spaces removed. It connects through isDeviceReady, throwing when that
     * fails, and beeps and disconnects in every case.
     */
    private String readFileByType(int type) {
        try {
            checkArgument(isDeviceReady(), "检测是否连接到设备");
            String result = null;
            if (1 == type) {
                sendApdu("A0A40000023F00");
                sendApdu("A0A40000027F20");
                sendApdu("A0A40000026F07");
                result = sendApdu("A0B0000009");
            } else if (2 == type) {
                sendApdu("A0A40000023F00");
                sendApdu("A0A40000027FF0");
                sendApdu("A0C0000016");
                sendApdu("A0A40000026F07");
                result = sendApdu("A0B0000009");
            }
            return result == null ? null : result.replace(" ", "");
        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
        }
    }

    /**
     * Produces uppercase hex with a space after every byte, including the last, for example 0A 1B
     * followed by a space. A null or empty array gives "".
     */
    private static String bytesToSpacedHex(byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                if ((data[i] & 0xff) < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(data[i] & 0xff));
                builder.append(" ");
            }
            return builder.toString().toUpperCase();
        }
        return "";
    }

    /**
     * Wraps readCardOnline with a check of aborted after the attempt. retry starts at 0 and the
     * loop bound is 0, so the body runs once. The 100 ms sleep follows only a result other than
     * success, timeout or break.
     */
    private CardSDK.IDCardResult readWithRetry(String serial) {
        CardSDK.IDCardResult result = null;
        int retry = 0;
        while (retry <= 0) {
            result = readCardOnline(serial);
            if (aborted) {
                return errorResult(CardSDK.Error.err_read_break);
            }
            if (result != null && (result.getError() == CardSDK.Error.err_network_timeout
                    || result.getError() == CardSDK.Error.err_read_break || result.getError() == CardSDK.Error.success)) {
                break;
            }
            retry++;
            SystemClock.sleep(100L);
        }
        return result;
    }

    /**
     * Opens an stnetcomm session for a non-702 read. It fills in the device identity, picks the
     * chunk settings from the reader serial, connects to the server, and then waits up to 20 s for
     * a callback to post the result on responseQueue. It returns err_connect_device when the
     * serial cannot be read and err_connect_server when Connect fails. The session is released in
     * finally.
     */
    private CardSDK.IDCardResult readCardOnline(String serial) {
        try {
            String deviceSerial = serial;
            setupNetComm();
            try {
                boolean connected = true;
                checkArgument(serverAddress != null, "未设置身份证服务器地址");
                checkArgument(serverPort != 0, "未设置身份证服务器端口");
                // The identity is read once; Android Q and later skip TelephonyManager and use the
                // fixed fallbacks.
                if (simSerial == null || deviceId == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        simSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
                    }
                    if (simSerial == null || simSerial.length() <= 0) {
                        simSerial = "8986009615159A606708";
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    }
                    if (deviceId == null || deviceId.length() <= 0) {
                        deviceId = "980001965532609";
                    }
                }
                byte[] serialPacket = null;
                // NFC sends no serial packet and uses 250-byte chunked reads with versionTag 2.
                if (isNfcChannel()) {
                    versionTag = 2;
                    chunkSize = 250;
                    smallChunk = false;
                } else {
                    if (serial == null) {
                        // When no serial was passed in, it is read with CMD_SERIAL, which also
                        // sets versionTag from the reply length.
                        deviceSerial = readDeviceSerial(false, 3);
                    }
                    if (deviceSerial == null) {
                        throw new IOException("序列号获取不到");
                    }
                    String prefix;
                    // Only the first five characters decide the chunk size, so a serial such as
                    // 710B_XYZ matches 710B_.
                    if (deviceSerial.length() > 5) {
                        prefix = deviceSerial.substring(0, 5);
                    } else {
                        prefix = deviceSerial;
                    }
                    // Older 710 readers in this list get 80-byte chunks. 710BM gets 250-byte
                    // chunks. All other prefixes read each file with one direct command.
                    if (prefix.contains("710__") || prefix.contains("710_B") || prefix.contains("710B_")
                            || prefix.contains("710A_") || prefix.contains("710_A") || prefix.contains("710 B")
                            || prefix.contains("710B ") || prefix.contains("710BB") || prefix.contains("710_E")
                            || prefix.contains("710 E")) {
                        chunkSize = 80;
                        smallChunk = false;
                    } else if (!prefix.contains("710BM")) {
                        chunkSize = 250;
                        smallChunk = true;
                    } else {
                        chunkSize = 250;
                        smallChunk = false;
                    }
                    // The serial is sent as a 2-byte little-endian length followed by its bytes,
                    // the same layout buildPacket produces.
                    serialPacket = buildPacket(deviceSerial);
                }
                // channelType stays at its previous value when cardChannel is none of these
                // classes.
                if (cardChannel instanceof BluetoothChannel) {
                    channelType = 2;
                } else if (cardChannel instanceof OtgReader) {
                    channelType = 3;
                } else if (cardChannel instanceof NfcChannel) {
                    channelType = 1;
                }
                if (firstConnect) {
                    netComm.getFirst();
                    firstConnect = false;
                }
                // getVersion is called on every read, while getFirst runs only once.
                netComm.getVersion();
                if (!netComm.Connect(channelType, serverAddress, serverPort, deviceId, simSerial, readerCode,
                        cardType, serialPacket, smallChunk, versionTag, extraConfig)) {
                    // A Connect failure sends 90000001 here. readCardAndNotify sends it again for
                    // err_connect_server, so a handler can receive it twice.
                    if (handler != null) {
                        handler.sendEmptyMessage(90000001);
                    }
                    connected = false;
                } else {
                    // The cache is cleared only after a successful connect.
                    cache.clear();
                }
                if (!connected) {
                    return errorResult(CardSDK.Error.err_connect_server);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return errorResult(CardSDK.Error.err_connect_device);
            }
            // Checked before the 20 s wait, so an abort during connect returns at once.
            if (aborted) {
                return errorResult(CardSDK.Error.err_read_break);
            }
            String response = responseQueue.poll(20000L, TimeUnit.MILLISECONDS);
            if (response == null) {
                return errorResult(CardSDK.Error.err_network_timeout);
            }
            try {
                // Same rule as readViaServer: numeric text is an error code, anything else is the
                // card JSON.
                return errorResult(CardSDK.Error.Valueof(Integer.parseInt(response)));
            } catch (Exception e) {
                return successResult(response);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return errorResult(CardSDK.Error.err_read_break);
        } finally {
            releaseNetComm();
        }
    }

    /**
     * 将数据组合成待发送的数据包
     */
    private static byte[] buildPacket(String serial) {
        // Length-prefixed serial using the platform default charset. For example, "ABC" gives 03
        // 00 41 42 43.
        byte[] serialData = serial.getBytes();
        byte[] length = shortToBytes(serialData.length);

        byte[] content = concat(length, serialData);

        return content;
    }

    /**
     * <b>功能：</b>发送一般指令并返回hex结果<br>
     *
     * @param orgin 使用16进制表示的字符串,比如"0A0B0C0D"
     */
    private String sendApdu(String orgin) {
        // Converts hex pairs to bytes, so "A0B0000009" becomes 5 bytes. It then wraps and sends
        // them, skips the 2-byte header of the reply, and returns the rest as uppercase hex. It
        // returns null on an I/O failure or an error reply.
        byte[] s = new byte[orgin.length() / 2];
        int index = 0;
        for (int i = 0; i < orgin.length(); i += 2) {
            s[index] = (byte) Integer.parseInt(orgin.substring(i, i + 2), 16);
            index++;
        }
        byte[] r;
        try {
            s = CardCommands.wrapApdu(s);
            r = cardChannel.transceive(s, true, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (CardCommands.isErrorResponse(r))
            return null;

        String retstring = "";
        for (int i = 2; i < r.length; i++) {
            retstring += String.format("%02X", r[i]);
        }
        return retstring;
    }

    /**
     * True only for exactly 22 hex characters: 18 F characters (any case) followed by status 9000.
     * readCardNumber treats such a reply as an empty file and tries the next file type.
     */
    private static boolean isBlankResponse(String result) {
        if (result == null || result.length() != 22) {
            return false;
        }

        String cardno = result.substring(0, 18);
        cardno = cardno.toUpperCase();
        String cardNoTemp = "FFFFFFFFFFFFFFFFFF";
        if (!cardNoTemp.equals(cardno)) {
            return false;
        }

        String status = result.substring(18, 22);
        String statusTemp = "9000";
        if (!statusTemp.equals(status)) {
            return false;
        }

        return true;
    }

    /**
     * Chooses the read path and reports the outcome to handler. A Bluetooth serial containing 702
     * in its first five characters switches the channel to plain mode and uses readCardByDevice.
     * Everything else goes through readWithRetry; there the Bluetooth serial read here is passed
     * on, and other channels pass null. On success the parsed card and then its avatar are posted
     * as two messages.
     */
    final CardSDK.IDCardResult readCardAndNotify() {
        // Reset for each read. It is set true only for 702 readers, which makes onCardDataReceived
        // take the frame from byte 2 and makes parseCardInfo treat the frame as Bluetooth data.
        cardFlag = false;
        String serial;
        if (cardChannel instanceof BluetoothChannel) {
            serial = readDeviceSerial(false, 3);
            if (serial == null) {
                return errorResult(CardSDK.Error.err_connect_device);
            }
            if (serial.length() > 5 && serial.substring(0, 5).contains("702")) {
                cardFlag = true;
                ((BluetoothChannel) cardChannel).setPlainMode(true);
                CardSDK.IDCardResult result = readCardByDevice(serial);
                if (handler != null) {
                    if (result != null && result.getError() == CardSDK.Error.success) {
                        // The JSON result is parsed back into an IdentityCardZ so that the handler
                        // receives an object rather than text.
                        IdentityCardZ card = parseJsonCard(result.getResult());
                        Message msg = new Message();
                        msg.what = 30000003;
                        msg.obj = card;
                        handler.sendMessage(msg);
                        Message avatarMsg = new Message();
                        avatarMsg.what = 40000004;
                        avatarMsg.obj = card.avatar;
                        handler.sendMessage(avatarMsg);
                    } else {
                        Message msg = new Message();
                        msg.what = 90000009;
                        // The error name is sent as text with code 90000009.
                        msg.obj = result.getError().toString();
                        handler.sendMessage(msg);
                    }
                }
                return result;
            }
        } else {
            serial = null;
        }
        // For Bluetooth readers the serial read above is reused, so readCardOnline does not query
        // it again.
        CardSDK.IDCardResult result = readWithRetry(serial);
        if (handler != null) {
            if (result != null && result.getError() == CardSDK.Error.success) {
                IdentityCardZ card = parseJsonCard(result.getResult());
                Message msg = new Message();
                msg.what = 30000003;
                msg.obj = card;
                handler.sendMessage(msg);
                Message avatarMsg = new Message();
                avatarMsg.what = 40000004;
                avatarMsg.obj = card.avatar;
                handler.sendMessage(avatarMsg);
            } else if (result.getError() == CardSDK.Error.err_connect_device) {
                if (cardChannel instanceof BluetoothChannel && handler != null) {
                    Message msg = new Message();
                    msg.what = 113;
                    msg.obj = ((BluetoothChannel) cardChannel).getAddress();
                    handler.sendMessage(msg);
                }
            } else if (result.getError() == CardSDK.Error.err_connect_server) {
                handler.sendEmptyMessage(90000001);
            } else if (result.getError() == CardSDK.Error.err_no_idcard) {
                Message msg = new Message();
                msg.what = 90000008;
                msg.obj = "";
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 90000009;
                msg.obj = result.getError().toString();
                handler.sendMessage(msg);
            }
        }
        return result;
    }

    /**
     * Swaps the two hex digits of each pair in the first 18 characters, then drops the first three
     * characters. For example, 1032547698103254F6 becomes 01234567890123456F and then
     * 34567890123456F. Input that is not exactly 22 characters long gives null.
     */
    private static String extractCardNo(String result) {
        if (result == null || result.length() != 22) {
            return null;
        }

        String cardno = result.substring(0, 18);
        cardno = cardno.toUpperCase();

        String realCardNo = "";
        for (int i = 0; i < cardno.length() - 1; i += 2) {
            String temp = cardno.substring(i, i + 2);
            realCardNo += temp.substring(1) + temp.substring(0, 1);
        }
        realCardNo = realCardNo.substring(3);

        return realCardNo;
    }

    /**
     * Rebuilds an IdentityCardZ from either JSON layout; each optString tries the detailed key
     * first and the short key second. A missing required key throws, which stops filling at that
     * point, and the partly filled object is still returned.
     */
    private static IdentityCardZ parseJsonCard(String info) {
        IdentityCardZ identityCard = new IdentityCardZ();

        try {
            JSONObject jsonObject = new JSONObject(info);

            // 6599的简短JSON（cardToJson）部分项键名不同，且缺少其余各项
            identityCard.type = jsonObject.optString("type", jsonObject.optString("certType"));
            // Types I, J and "" each fill their own name and address fields; any other type leaves
            // those fields unset.
            if (identityCard.type.equals("I")) {
                identityCard.name = jsonObject.getString("name");
                identityCard.enname = jsonObject.optString("enname", jsonObject.optString("englishName"));
                identityCard.ethnicity = jsonObject.getString("ethnicity");
                identityCard.version = jsonObject.optString("version");

                identityCard.address = "";
                identityCard.numberofissue = "";
                identityCard.passnumber = "";
            } else if (identityCard.type.equals("")) {
                identityCard.name = jsonObject.getString("name");
                identityCard.enname = "";
                identityCard.ethnicity = jsonObject.getString("ethnicity");
                identityCard.address = jsonObject.getString("address");

                identityCard.numberofissue = "";
                identityCard.passnumber = "";
                identityCard.version = "";
            } else if (identityCard.type.equals("J")) {
                identityCard.name = jsonObject.getString("name");
                identityCard.enname = "";
                identityCard.ethnicity = jsonObject.getString("ethnicity");
                identityCard.address = jsonObject.getString("address");
                identityCard.numberofissue = jsonObject.optString("numberofissue", jsonObject.optString("custCertIssueNum"));
                identityCard.passnumber = jsonObject.optString("passnumber", jsonObject.optString("cardPassNo"));
                identityCard.version = "";
            }

            identityCard.genderCode = "";
            identityCard.ehtnicCode = "";
            identityCard.gender = jsonObject.optString("gender", jsonObject.optString("sex"));
            identityCard.birth = jsonObject.getString("birth");

            identityCard.cardNo = jsonObject.getString("cardNo");
            identityCard.authority = jsonObject.getString("authority");
            identityCard.period = jsonObject.getString("period");

            // Each avatar number is cast back to a byte, which restores the signed values written
            // by the JSON builders.
            JSONArray jsonArrayTmp = jsonObject.getJSONArray("avatar");
            final int length = jsonArrayTmp.length();
            byte[] photo = new byte[length];
            for (int i = 0; i < length; i++)
                photo[i] = (byte) jsonArrayTmp.getInt(i);
            identityCard.avatar = photo;

            identityCard.pictureBase64 = Base64.encodeToString(photo, Base64.DEFAULT);

            // picwlt is optional because the short layout does not contain it; then an empty array
            // is stored.
            jsonArrayTmp = jsonObject.optJSONArray("picwlt");
            final int lengthdata = jsonArrayTmp == null ? 0 : jsonArrayTmp.length();
            byte[] wlt = new byte[lengthdata];
            for (int i = 0; i < lengthdata; i++)
                wlt[i] = (byte) jsonArrayTmp.getInt(i);
            identityCard.picwlt = wlt;


            identityCard.Uuid = jsonObject.optString("Uuid", jsonObject.optString("UUID"));
            identityCard.TimeTag = jsonObject.optString("TimeTag", jsonObject.optString("timeTag"));
            identityCard.SignStr = jsonObject.optString("SignStr", jsonObject.optString("nfcSignature"));
            identityCard.dn = jsonObject.getString("dn");

            identityCard.startDate = jsonObject.optString("startDate");
            identityCard.endDate = jsonObject.optString("endDate");

            identityCard.procId = jsonObject.optString("procId");
            identityCard.photoSign = jsonObject.optString("photoSign");
            identityCard.photoSignField = jsonObject.optString("photoSignField");
            identityCard.SignStrField = jsonObject.optString("SignStrField");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return identityCard;
    }

    /**
     * Returns at once when the channel is already ready; otherwise it tries to connect and reports
     * the result.
     */
    final boolean isDeviceReady() {
        if (cardChannel.isReady())
            return true;
        return cardChannel.connect();
    }

    /**
     * 开关读头指示灯，不等待返回
     */
    final void closeDeviceLED(boolean close) {
        cardChannel.sendCommand(close ? CardCommands.CMD_LED_OFF : CardCommands.CMD_LED_ON);
    }

    /**
     * 允许读头休眠，不等待返回
     */
    final void enableSleep() {
        cardChannel.sendCommand(CardCommands.CMD_SLEEP);
    }

    /**
     * Sends the state check and returns 0 for a non-error reply. An error reply beeps and returns
     * -1, and an I/O failure returns -1 without a beep.
     */
    private int verifyCardState() {
        byte[] sendapdu = CardCommands.wrapApdu(CardCommands.CMD_CHECK_STATE);
        byte[] r;
        try {
            r = cardChannel.transceive(sendapdu, true, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        if (CardCommands.isErrorResponse(r))
            cardChannel.sendBeep();
        else
            return 0;
        return -1;

    }

    private static CardSDK.IDCardResult successResult(String result) {
        return new CardSDK.IDCardResult(CardSDK.Error.success, result);
    }

    private boolean isNfcChannel() {
        if (cardChannel instanceof NfcChannel)
            return true;
        return false;
    }

    /**
     * Creates a new session object for each read and hands this reader to stnetcomm through the
     * static setCommonControl. setJNIEnv is called after that.
     */
    private void setupNetComm() {
        netComm = new stnetcomm();
        stnetcomm.setCommonControl(this);
        netComm.setJNIEnv();
    }

    /**
     * Safe to call twice, because netComm is nulled after Close.
     */
    private void releaseNetComm() {
        if (netComm != null) {
            netComm.Close();
            netComm = null;
        }
    }

    /**
     * Maps the reader's battery reading to 1, 0.6, 0.3 or 0, and returns -2 when the device is
     * unreachable or the reply is malformed. With closeAfterDone true it takes the lock, connects,
     * and afterwards beeps, disconnects and unlocks; with false the caller must already hold the
     * lock and the connection.
     */
    public final float getBatteryLevel(boolean closeAfterDone) {
        try {
            if (closeAfterDone) {
                readLock.lock();
                if (!isDeviceReady())
                    return -2;
            }

            byte[] r;
            try {
                r = cardChannel.transceive(CardCommands.CMD_BATTERY, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }

            // The payload length from the packet header must fit within the reply after its 2-byte
            // header, or -2 is returned.
            int size = CardCommands.getPacketLength(r) - 2;
            if (size < 0 || size > r.length - 2)
                return -2;

            byte[] rdata = new byte[size];
            System.arraycopy(r, 2, rdata, 0, size);
            if (size >= 2) {
                // The first byte is the high byte, and the second byte is made unsigned. For
                // example, 01 90 gives 256 + 144 = 400, which maps to 1; 355–399 gives 0.6 and
                // 331–354 gives 0.3.
                int batterylevel = (rdata[0] << 8) + (rdata[1] >= 0 ? rdata[1] : rdata[1] + 256);
                if (batterylevel >= 400)
                    return 1;
                if (batterylevel >= 355 && batterylevel < 400)
                    return 0.6f;
                if (batterylevel < 355 && batterylevel > 330)
                    return 0.3f;
                return 0;
            }

            return 0;
        } finally {
            if (closeAfterDone) {
                cardChannel.sendBeep();
                cardChannel.disconnect();
                readLock.unlock();
            }
        }
    }

    public final int getServerPort() {
        return serverPort;
    }

    /**
     * Checks the phone number first and the IMSI only if that matched, both on one connection
     * under the lock. It returns 1 when both match, 0 on a mismatch or failure, and -1 when the
     * device is not ready or the IMSI is shorter than 11 digits.
     */
    public final int verifyPhoneBinding(String imsi, String phoneNumber) {
        try {
            readLock.lock();

            if (!isDeviceReady())
                return -1;

            int result = verifyPhoneNumber(false, phoneNumber);
            if (result == 1)
                result = verifyImsi(false, imsi);

            return result;
        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
            readLock.unlock();
        }
    }

    /**
     * Writes "809" plus the IMSI, with each pair of digits swapped, twice in one A0F4 command, and
     * returns 1 only when the reply after the header is exactly 9000. It returns 0 on any other
     * reply or an I/O failure, and -1 for a short IMSI or an unready device.
     */
    public final int verifyImsi(boolean closeAfterDone, String imsi) {
        try {
            if (closeAfterDone) {
                readLock.lock();

                if (!isDeviceReady()) {
                    return -1;
                }
            }

            if (imsi == null || imsi.length() < 11) {
                return -1;
            }

            // For example, IMSI 123456789012345 gives 809123456789012345, which becomes
            // 081932547698103254 after swapping each pair.
            String tempIMSI = "809" + imsi;
            String FinalIMSI = "";
            for (int i = 0; i < tempIMSI.length(); i += 2) {
                String temp = tempIMSI.substring(i, i + 2);

                String firstChar = temp.substring(0, 1);
                String lastChar = temp.substring(1, 2);

                FinalIMSI += lastChar + firstChar;
            }

            // The length byte 0x12 = 18 matches two 9-byte copies, which is the size produced by a
            // 15-digit IMSI.
            String checkString = "A0F4000012" + FinalIMSI + FinalIMSI;

            byte[] s = new byte[checkString.length() / 2];
            int index = 0;
            for (int i = 0; i < checkString.length(); i += 2) {
                s[index] = (byte) Integer.parseInt(checkString.substring(i, i + 2), 16);
                index++;
            }

            s = CardCommands.wrapApdu(s);

            byte[] r;
            try {
                r = cardChannel.transceive(s, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }

            if (CardCommands.isErrorResponse(r))
                return 0;

            String tmpstr = "";
            for (int i = 2; i < r.length; i++) {
                tmpstr += String.format("%02x", r[i]);
            }

            // The comparison is with lowercase hex and must match exactly, so a reply carrying any
            // data before the status gives 0.
            if (tmpstr.equals("9000"))
                return 1;
            return 0;
        } finally {
            if (closeAfterDone) {
                cardChannel.sendBeep();
                cardChannel.disconnect();
                readLock.unlock();
            }
        }
    }

    /**
     * Reads the ICCID as ASCII into iccidBuffer, then probes two files. It returns -1 on any
     * command failure or an invalid ICCID. It returns 1 when the first file is not blank, after a
     * state check. It returns 0 when both files read as 18 F characters with status 9000, and -1
     * otherwise. It beeps, disconnects and unlocks in every case.
     */
    public final int readIccid(byte[] iccidBuffer) {
        try {
            readLock.lock();

            if (!isDeviceReady())
                return -1;

            checkArgument(iccidBuffer != null, "传入数组为空");

            byte[] response = null;
            String responseHex;

            byte[] r = null;
            // Only the reply to the last command in the sequence is kept, and it is the one parsed
            // for the ICCID.
            for (int i = 0; i < CardCommands.CMD_READ_ICCID.length; i++) {
                byte[] s = CardCommands.wrapApdu(CardCommands.CMD_READ_ICCID[i]);
                try {
                    response = cardChannel.transceive(s, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

                if (CardCommands.isErrorResponse(response))
                    return -1;
            }

            String iccid = CardCommands.parseIccid(response);
            // An ICCID containing eight zeros in a row, or an empty one, is rejected before
            // anything is copied into the buffer.
            if (iccid.indexOf("00000000") < 0 && iccid.length()!=0) {
                byte[] iccidAscii = iccid.getBytes();
                System.arraycopy(iccidAscii, 0, iccidBuffer, 0, iccidAscii.length);
            } else {
                return -1;
            }

            for (int i = 0; i < CardCommands.CMD_SELECT_NORMAL.length; i++) {
                byte[] s = CardCommands.wrapApdu(CardCommands.CMD_SELECT_NORMAL[i]);
                try {
                    r = cardChannel.transceive(s, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

                if (CardCommands.isErrorResponse(r))
                    return -1;
            }

            responseHex = "";
            for (int i = 2; i < r.length; i++) {
                responseHex += String.format("%02X", r[i]);
            }
            // A reply of any other length is treated as not blank: verifyCardState runs and 1 is
            // returned.
            if (responseHex.length() != 22) {
                verifyCardState();
                return 1;
            }

            String number = responseHex.substring(0, 18);
            String status = responseHex.substring(18, 22);
            String blankNumber = "FFFFFFFFFFFFFFFFFF";
            String okStatus = "9000";
            if (!blankNumber.equalsIgnoreCase(number) || !okStatus.equalsIgnoreCase(status)) {
                verifyCardState();
                return 1;
            }
            for (int i = 0; i < CardCommands.CMD_SELECT_3G.length; i++) {
                byte[] s = CardCommands.wrapApdu(CardCommands.CMD_SELECT_3G[i]);
                try {
                    response = cardChannel.transceive(s, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

                if (CardCommands.isErrorResponse(response))
                    return -1;
            }

            // The second file is only accepted when the card state check passes; its -1 is
            // returned as is.
            int verify = verifyCardState();
            if(0 != verify)
                return verify;
            responseHex = "";
            for (int i = 2; i < response.length; i++) {
                responseHex += String.format("%02X", response[i]);
            }
            if (responseHex.length() != 22) {
                return -1;
            }

            number = responseHex.substring(0, 18);
            status = responseHex.substring(18, 22);
            if (!blankNumber.equalsIgnoreCase(number)) {
                return -1;
            }
            if (!okStatus.equalsIgnoreCase(status)) {
                return -1;
            } else {
                return 0;
            }
        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
            readLock.unlock();
        }
    }

    /**
     * Reads the reader serial, or returns null for NFC, on an error reply or on an I/O failure.
     * With isBtMandatory true it takes the lock and connects first, then beeps, disconnects and
     * unlocks. The reply length also sets versionTag as a side effect.
     */
    public final String readDeviceSerial(boolean isBtMandatory, int versionType) {
        try {
            if (isBtMandatory)
                readLock.lock();

            if (isBtMandatory && !isNfcChannel()) {
                if (!isDeviceReady())
                    return null;
            }

            if (isNfcChannel())
                return null;

            byte[] r;
            try {
                // versionType 2 uses CMD_SERIAL_V2; 3 and any other value use CMD_SERIAL.
                if (versionType != 2 && versionType != 3)
                    r = cardChannel.transceive(CardCommands.CMD_SERIAL, true, 0);
                else {
                    r = (versionType == 2 ?
                            cardChannel.transceive(CardCommands.CMD_SERIAL_V2, true, 0) :
                            cardChannel.transceive(CardCommands.CMD_SERIAL, true, 0));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            if (CardCommands.isErrorResponse(r))
                return null;

            String tempcgp = "";
            int size = 0;

            byte[] rdata;
            // A 16-byte reply is a 2-byte header plus a 14-byte serial, giving versionTag 2. A
            // 19-byte reply adds 3 trailing bytes, which are dropped, giving versionTag 3. Any
            // other length gives size 0 and an empty string.
            if (r.length == 16) {// 只有序列号 14 bytes
                versionTag = 2;
                size = r.length - 2;
            } else if (r.length == 19) { // 序列号 and version 17 bytes
                versionTag = 3;
                size = r.length - 5;
            }
            rdata = new byte[size];
            for (int i = 0; i < size; i++)
                rdata[i] = r[i + 2];
            tempcgp = new String(rdata);
            return tempcgp;

        } finally {
            if (isBtMandatory && !isNfcChannel()) {
                cardChannel.sendBeep();
                cardChannel.disconnect();
            }
            if (isBtMandatory)
                readLock.unlock();
        }
    }

    public final void setServerPort(int prot) {
        serverPort = prot;
    }

    public final void onCardError(int errorType, int errorSamCode) {

        // 判断是否在读取中
        if (!reading)
            return;

        // 读取中断
        if (aborted) {
            return;
        }

        // Posts the error code as decimal text, which the waiting reader turns back into a
        // CardSDK.Error. Calls outside a read or after an abort are ignored.
        CardSDK.Error error = CardSDK.Error.Valueof(errorType);
        responseQueue.add(String.valueOf(error.getCode()));
    }

    public final void setContext(Context context) {
        checkArgument(context != null, "Context is null");
        // Only the application context is stored, so the reader holds no reference to the caller's
        // component.
        this.context = context.getApplicationContext();
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Each call creates a new channel object of the chosen kind and replaces the current one.
     */
    public final void setConnectionType(ConnectionType type) {
        switch (type) {
            case BlueTooth:
                cardChannel = new BluetoothChannel();
                break;
            case OTG:
                cardChannel = new OtgReader();
                break;
            case NFC:
                cardChannel = new NfcChannel();
                break;
        }
    }

    public final void setProgressListener(CardSDK.OnReadIDCardProgressListener listener) {
        progressListener = listener;
    }

    public final void setResultListener(CardSDK.OnReadIDCardResultListener listener) {
        resultListener = listener;
    }

    public final void setServerAddress(String address) {
        serverAddress = address;
    }

    /**
     * Receives a complete card frame during a session read. It posts progress 100, decodes the
     * frame, sends a 64-byte acknowledgement built from it back to the reader, parses it, and
     * posts either the JSON or err_idcard_parse to responseQueue.
     */
    public final void onCardDataReceived(byte[] cardFrame, int length, byte[] dn, byte[] uid) {
        if (aborted)
            return;

        if (progressListener != null)
            progressListener.onReadProgress(100);

        byte[] cardinfo;
        byte[] frame = CardCommands.decodeFrame(cardFrame);
        // At least 65 bytes are required because the acknowledgement copies frame[3] to frame[64].
        if (frame == null || frame.length < 65) {
            responseQueue.add(String.valueOf(CardSDK.Error.err_idcard_parse.getCode()));
            return;
        }
        if (!cardFlag) {
            cardinfo = CardCommands.extractCardInfo(frame);
        } else {
            // For 702 readers the card data is everything after the first two bytes; other readers
            // use extractCardInfo.
            cardinfo = Arrays.copyOfRange(frame,2,frame.length);
        }
        // The acknowledgement is 40 00 followed by 62 frame bytes starting at index 3, 64 bytes in
        // total.
        byte[] sendData = new byte[64];
        sendData[0] = (byte) 0x40;// 报文fixLength
        sendData[1] = (byte) 0x00;
        for (int i = 0; i < 62; i++) {
            sendData[i + 2] = frame[i + 3];
        }
        cardChannel.sendCommand(sendData);
        String jsonResult = parseCardInfo(cardinfo, dn, uid, cardFlag);
        if (jsonResult != null) {
            responseQueue.add(jsonResult);
        } else {
            responseQueue.add(String.valueOf(CardSDK.Error.err_idcard_parse.getCode()));
        }
    }

    /**
     * Forwards one command from the session to the reader and returns the reply. It also reports
     * progress to the listener and to handler (20000002). It returns errorResponse when not
     * reading, when aborted before or after the exchange, or on an I/O failure.
     */
    public final byte[] onReceiveData(byte[] data, int progress) {
        if (progressListener != null)
            progressListener.onReadProgress(progress);

        // 判断是否在读取中
        if (!reading)
            return errorResponse;

        // 读取中断
        if (aborted) {
            return errorResponse;
        }

        // 通知状态变化
        if (handler != null) {
            Message msg = new Message();
            msg.what = 20000002;
            msg.obj = progress;
            handler.sendMessage(msg);
        }

        byte[] r;
        try {
            r = cardChannel.transceive(data, true, 0);
        } catch (IOException e) {
            e.printStackTrace();
            r = errorResponse;
        }

        if (aborted) {
            return errorResponse;
        }

        return r;
    }

    /**
     * Writes the number to the 6F42 file through a small script and returns 1 when every step's
     * status matches, otherwise 0. With closeAfterDone true it handles the lock and connection
     * itself.
     */
    public final int verifyPhoneNumber(boolean closeAfterDone, String phoneNumber) {
        try {
            if (closeAfterDone) {
                readLock.lock();
                if (!isDeviceReady()) {
                    return -1;
                }
            }

            // "+86" is removed, then 801986 and a trailing F are added and each digit pair is
            // swapped. For example, 12345678901 gives 80198612345678901F and then
            // 0891682143658709F1.
            String tempNumber = "801986" + phoneNumber.replace("+86", "") + "F";
            String bcdNumber = "";
            int len = tempNumber.length() / 2;
            for (int i = 0; i < len; i++) {
                String temp = tempNumber.substring(1, 2) + tempNumber.substring(0, 1);
                bcdNumber += temp;
                tempNumber = tempNumber.substring(2);
            }

            // Steps are separated by "!" and have the form apdu,S,,expected. The text after ",,"
            // is the expected status, and only the part before the first comma is sent.
            String checkString = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX"
                    + "!A0A40000026F42,S,,9FXX"
                    + "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
                    + bcdNumber + "FFFFFFFFFFFF,S,,9000";

            String steps[] = checkString.split("!");
            // Index 0 is the empty text before the leading "!", so parsing starts at 1.
            for (int i = 1; i < steps.length; i++) {
                String step = steps[i];
                int statusAt = step.indexOf(",,");
                if (-1 == statusAt) {
                    return 0;
                }

                String expectedStatus = step.substring(statusAt + 2).trim();

                String apdu = step.substring(0, statusAt);
                int commaAt = apdu.indexOf(",");
                if (-1 == commaAt) {
                    return 0;
                }

                apdu = apdu.substring(0, commaAt);

                byte[] s = new byte[apdu.length() / 2];
                int index = 0;
                for (int j = 0; j < apdu.length(); j += 2) {
                    s[index] = (byte) Integer.parseInt(apdu.substring(j, j + 2), 16);
                    index++;
                }

                byte[] temps = CardCommands.wrapApdu(s);

                byte[] tempr;
                try {
                    tempr = cardChannel.transceive(temps, true, 0);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return 0;
                }

                if (CardCommands.isErrorResponse(tempr))
                    return 0;

                String tmpstr = "";
                for (int k = 2; k < tempr.length; k++) {
                    tmpstr += String.format("%02x", tempr[k]);
                }

                // 9FXX requires only the first status byte to be 9F; other expectations must equal
                // the whole reply hex.
                if ("9FXX".equals(expectedStatus)) {
                    String tempresult = tmpstr.substring(0, 2);
                    if (!"9F".equals(tempresult.toUpperCase())) {
                        return 0;
                    }
                } else {
                    String parts[] = tmpstr.split(" ");
                    String joined = "";
                    for (int j = 0; j < parts.length; j++) {
                        joined += parts[j];
                        joined = joined.trim();
                    }

                    if (!joined.equals(expectedStatus))
                        return 0;
                }
            }
            return 1;
        } finally {
            if (closeAfterDone) {
                cardChannel.sendBeep();
                cardChannel.disconnect();
                readLock.unlock();
            }
        }
    }

    public final String getServerAddress() {
        return serverAddress;
    }

    /**
     * Returns the payload of the version reply as text. "01.0001E" stands for a failed read, and
     * getDeviceInfo checks for exactly that value.
     */
    public final String getFirmwareVersion(boolean closeAfterDone) {
        try {

            if (closeAfterDone) {
                readLock.lock();
                if (!isDeviceReady())
                    return null;
            }

            byte[] r;
            try {
                r = cardChannel.transceive(CardCommands.CMD_VERSION, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return "01.0001E";
            }

            int size = CardCommands.getPacketLength(r) - 2;
            if (size < 0 || size > r.length - 2)
                return "01.0001E";

            byte[] rdata = new byte[size];
            System.arraycopy(r, 2, rdata, 0, size);

            return new String(rdata);
        } finally {
            if (closeAfterDone) {
                cardChannel.sendBeep();
                cardChannel.disconnect();
                readLock.unlock();
            }
        }
    }

    public final void setReaderCode(String code)
    {
        readerCode = code;
    }

    /**
     * Reads one card file for the session. Without smallChunk it selects the file and then reads
     * it in chunks of chunkSize; with smallChunk it issues one direct read of
     * FILE_LENGTHS[fileType] bytes. It returns the file bytes or errorResponse. NFC replies skip
     * the error-response check.
     */
    public final byte[] readCardFile(int fileType) {
        // 判断是否在读取中
        if (!reading)
            return errorResponse;

        // 读取中断
        if (aborted) {
            return errorResponse;
        }

        if (!smallChunk) {
            byte[] r;
            int fileLen = CardCommands.FILE_LENGTHS[fileType];
            // The offset and length are written into the shared CMD_READ_BINARY array itself, so
            // each call overwrites the values left by the previous call.
            byte[] getFileSend = CardCommands.CMD_READ_BINARY;

            try {
                byte[] s = CardCommands.CMD_SELECT_FILE[fileType];
                r = cardChannel.transceive(s, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return errorResponse;
            }

            if (aborted) {
                return errorResponse;
            }

            if (!isNfcChannel()) {
                if (CardCommands.isErrorResponse(r))
                    return errorResponse;
            }

            byte[] rAll = new byte[fileLen];

            byte[] head;// 读取偏移
            int currentSize = 0;
            int testTime = 0;
            while (currentSize < fileLen) {
                // The offset goes into P1/P2 high byte first. For example, offset 500 = 0x01F4
                // gives P1 01 and P2 F4.
                head = shortToBytes(currentSize);
                getFileSend[2] = head[1];
                getFileSend[3] = head[0];
                // Full chunks send 0xFA or 0x50; the last chunk sends what remains. For example, a
                // 600-byte file with 250-byte chunks reads 250, 250 and then 100 bytes.
                int j_len = chunkSize;
                if (currentSize + j_len > fileLen) {
                    j_len = fileLen - currentSize;
                    getFileSend[4] = (byte) j_len;
                } else {
                    if (j_len == 250)// 当前的长度为250
                        getFileSend[4] = (byte) 0xfa;
                    else
                        getFileSend[4] = (byte) 0x50;
                }

                try {
                    r = cardChannel.transceive(getFileSend, true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    return errorResponse;
                }

                if (aborted) {
                    return errorResponse;
                }

                if (!isNfcChannel()) {
                    if (CardCommands.isErrorResponse(r)) {
                        return errorResponse;
                    }
                }

                // A short reply re-sends the same offset. testTime is not reset between chunks, so
                // three short replies in one file are tolerated and the fourth ends the read.
                if (CardCommands.getPacketLength(r) < j_len || r.length < j_len + 2)// 接收到数据长度不足则重新来一次
                {
                    if (testTime <= 2) {
                        testTime = testTime + 1;
                        continue;
                    } else {
                        return errorResponse;
                    }
                }
                // The first two bytes of each reply are a length header, so data starts at index
                // 2.
                System.arraycopy(r, 2, rAll, currentSize, j_len);// 跳过2字节长度头
                currentSize += j_len;
                if (currentSize == fileLen) {
                    return rAll;
                }
            }
            return errorResponse;
        } else {
            // 读取文件，指定长度
            int len = CardCommands.FILE_LENGTHS[fileType];

            byte[] r;
            try {
                byte[] s = CardCommands.CMD_READ_FILE_DIRECT[fileType];
                r = cardChannel.transceive(s, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return errorResponse;
            }

            if (aborted) {
                return errorResponse;
            }

            if (CardCommands.isErrorResponse(r))
                return errorResponse;

            // copyOfRange pads with zeros when the reply is shorter than len + 2 bytes.
            byte[] rAll = Arrays.copyOfRange(r, 2, len + 2);
            return rAll;
        }

    }

    /**
     * Returns the single status byte when it is 0 or 1. It returns -1 when the reply length
     * differs from its packet length, when the reply has fewer than 3 bytes, when the byte has
     * another value, or when the device is unreachable.
     */
    public final int getCardStatus(boolean closeAfterDone) {
        try {
            if (closeAfterDone) {
                readLock.lock();
                if (!isDeviceReady())
                    return -1;
            }

            byte[] r;
            try {
                r = cardChannel.transceive(CardCommands.CMD_CARD_STATUS, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            int size = CardCommands.getPacketLength(r);
            if (size != r.length || size < 3)
                return -1;

            byte result = r[2];
            if (result == 1 || result == 0)
                return result;

            return -1;
        } finally {
            if (closeAfterDone) {
                cardChannel.sendBeep();
                cardChannel.disconnect();
                readLock.unlock();
            }
        }
    }

    public final void setExtraConfig(String extra) {
        extraConfig = extra;
    }

    /**
     * Passes the stored context to the OTG channel before connecting, and returns at once if the
     * channel is already ready.
     */
    public final boolean connectOtgDevice() {
        checkArgument(context != null, "Context对象为空");
        checkArgument(cardChannel instanceof OtgReader, "请使用OTG连接对象处理");
        OtgReader channelTemp = (OtgReader) cardChannel;

        if (channelTemp.isReady())
            return true;
        channelTemp.setContext(context);
        return channelTemp.connect();
    }

    /**
     * A matching cached versionTag returns true without I/O. Otherwise the serial is read with
     * that version's command, and any non-null serial counts as a match; the read may also update
     * versionTag.
     */
    public final boolean isVersionMatch(int type) {
        if (versionTag == type)
            return true;
        else {
            String serial = readDeviceSerial(false, type);
            if (serial != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean closeChannel() {
        cardChannel.disconnect();
        return true;
    }

    /**
     * Only stores the address on the Bluetooth channel and returns true; the actual connect
     * happens later in isDeviceReady.
     */
    public final boolean connectBluetooth(String bluetoothMac) {
        checkArgument(context != null, "Context对象为空");
        checkArgument(cardChannel instanceof BluetoothChannel, "请使用蓝牙连接对象处理");
        checkArgument(bluetoothMac != null, "Mac地址为空");

        BluetoothChannel channelTemp = (BluetoothChannel) cardChannel;
        channelTemp.setAddress(context, bluetoothMac);
        return true;
    }

    /**
     * Synchronous card read. It rejects a concurrent read and NFC, takes readLock, clears old
     * results and connects, then delegates to readCardAndNotify. The finally block beeps unless
     * the read succeeded, disconnects, clears reading and sends 128 for Bluetooth.
     */
    public final CardSDK.IDCardResult readIdCard() {
        if (reading) {
            return errorResult(CardSDK.Error.err_read_busy);
        }

        if (cardChannel instanceof NfcChannel) {
            return new CardSDK.IDCardResult(CardSDK.Error.err_notsupport_nfc, null);
        }

        CardSDK.IDCardResult mIdCardResult;
        boolean flag = false;
        try {
            // An interrupt while waiting for the lock gives err_read_break. The unlock in finally
            // is guarded by isHeldByCurrentThread for that case.
            readLock.lockInterruptibly();

            reading = true;
            if (handler != null)
                handler.sendEmptyMessage(10000001);
            // 清除已有消息
            responseQueue.clear();
            // aborted is reset after the queue is cleared, so an abort left over from an earlier
            // read does not end this one.
            aborted = false;

            if (!isDeviceReady()) {
                if (aborted) {
                    mIdCardResult = errorResult(CardSDK.Error.err_read_break);
                } else {
                    if ((cardChannel instanceof BluetoothChannel)
                            && handler != null) {
                        final Message ms = new Message();
                        ms.what = 113;
                        ms.obj = (((BluetoothChannel) cardChannel).getAddress());
                        handler.sendMessage(ms);
                    }
                    mIdCardResult = errorResult(CardSDK.Error.err_connect_device);
                }
            } else {
                if ((cardChannel instanceof BluetoothChannel)
                        && handler != null) {
                    final Message ms = new Message();
                    ms.what = 112;
                    ms.obj = (((BluetoothChannel) cardChannel).getAddress());
                    handler.sendMessage(ms);
                }

                if (aborted) {
                    mIdCardResult = errorResult(CardSDK.Error.err_read_break);
                } else {
                    mIdCardResult = readCardAndNotify();
                    // Only a successful result suppresses the failure beep in finally.
                    flag = mIdCardResult != null && mIdCardResult.getError() == CardSDK.Error.success;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mIdCardResult = errorResult(CardSDK.Error.err_read_break);
        } finally {
            // 断开连接，读卡成功时不发送
            if (!flag)
                cardChannel.sendBeep();
            // The channel is disconnected on every path before reading is cleared and 128 is sent.
            cardChannel.disconnect();

            // 通知状态变化
            reading = false;
            if ((cardChannel instanceof BluetoothChannel) && handler != null) {
                final Message ms = new Message();
                ms.what = 128;
                ms.obj = (((BluetoothChannel) cardChannel).getAddress());
                handler.sendMessage(ms);
            }
            if (readLock.isHeldByCurrentThread())
            readLock.unlock();
        }
        return mIdCardResult;
    }

    /**
     * Sends one hex APDU under the lock on a fresh connection, then beeps and disconnects; the
     * reply is returned as uppercase hex without its header.
     */
    public final String sendApduHex(String command) {
        try {
            readLock.lock();
            if (!isDeviceReady())
                return null;

            return sendApdu(command);
        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
            readLock.unlock();
        }
    }

    /**
     * Busy and NFC cases are reported at once through resultListener. Otherwise this reader is
     * handed to a ReadTask on a new thread, and the method returns immediately.
     */
    public final void readIdCardAsync() {
        if (reading) {
            if (resultListener != null)
                resultListener.onReadError(CardSDK.Error.err_read_busy);
            return;
        }

        if (cardChannel instanceof NfcChannel) {
            if (resultListener != null)
                resultListener.onReadError(CardSDK.Error.err_notsupport_nfc);
            return;
        }

        new Thread(new ReadTask(this)).start();
    }

    /**
     * Reads file type 1 and, if it is blank, file type 2; if both are blank it returns null. The
     * number is decoded by extractCardNo, which gives null for any reply that is not 22 characters
     * long. readFileByType disconnects after each call, and its own isDeviceReady reconnects for
     * the second read.
     */
    public final String readCardNumber() {
        try {
            readLock.lock();
            if (!isDeviceReady())
                return null;

            String result = readFileByType(1);
            if (isBlankResponse(result)) {
                result = readFileByType(2);
                if (isBlankResponse(result)) {
                    return null;
                }
            }
            return extractCardNo(result);
        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
            readLock.unlock();
        }
    }

    /**
     * Success means only that the command went out without an IOException; the reply is not
     * examined. A beep is sent only on failure, and the channel is disconnected in every case.
     */
    public final boolean initSimCard() {
        try {
            readLock.lock();

            if (!isDeviceReady()) {
                return false;
            }

            try {
                cardChannel.transceive(CardCommands.CMD_SIM_INIT, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                cardChannel.sendBeep();
                return false;
            }
        } finally {
            cardChannel.disconnect();
            readLock.unlock();
        }

        return true;
    }

    /**
     * Returns the payload of the UID reply as uppercase hex, or null when the device is
     * unreachable or the reply length is inconsistent.
     */
    public final String readCardUid() {
        try {
            readLock.lock();
            if (!isDeviceReady())
                return null;

            byte[] r;
            try {
                r = cardChannel.transceive(CardCommands.CMD_READ_UID, true, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            int size = CardCommands.getPacketLength(r) - 2;
            if (size < 0 || size > r.length - 2)
                return null;
            byte[] rdata = new byte[size];
            System.arraycopy(r, 2, rdata, 0, size);
            return bytesToHex(rdata);

        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
            readLock.unlock();
        }

    }

    /**
     * Collects version, battery, card status and serial on one locked connection. Battery and card
     * status are queried only when the version read succeeded, and card status only when the
     * battery level is 0 or more; otherwise they keep -2 and -1.
     */
    public final CardSDK.DeviceInfo getDeviceInfo() {
        try {
            readLock.lock();
            if (!isDeviceReady())
                return null;

            float batteryLevel = -2;
            int cardStatus = -1;
            String version = getFirmwareVersion(false);
            if (!"01.0001E".equals(version)) {
                batteryLevel = getBatteryLevel(false);
                if (batteryLevel >= 0) {
                    cardStatus = getCardStatus(false);
                }
            }
            // snStatus is 0 when a serial was read and 1 otherwise. readDeviceSerial(true, …)
            // relocks reentrantly, and it beeps and disconnects before this method does.
            String sn = readDeviceSerial(true, 3);
            int snStatus = sn != null ? 0 : 1;
            return new CardSDK.DeviceInfo(batteryLevel, version, cardStatus,
                    sn, snStatus);
        } finally {
            cardChannel.sendBeep();
            cardChannel.disconnect();
            readLock.unlock();
        }
    }

    /**
     * Sends one command that returns all files joined together and splits them by each packet's
     * length header. Each file's header is rewritten to the payload length, packetLength - 2, in
     * little-endian order. It returns errorResponse when not reading, on an empty reply, on a
     * packet length below 2, or when the offsets run past the data.
     */
    public final byte[] readAllFiles() {
        if (!reading)
            return errorResponse;

        byte[] r = null;
        try {
            r = cardChannel.transceive(CardCommands.CMD_READ_ALL_FILES, true, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (r == null || r.length == 0)
            return errorResponse;

        byte[] remains = r;
        int packetLength;
        int total = r.length;
        ByteBuilder rAll = ByteBuilder.create();

        for (int offset = 0; offset < total; ) {
            packetLength = CardCommands.getPacketLength(remains);
            if (packetLength < 2)
                return errorResponse;
            if (channelType == 3) {// OTG
                int paddedLength = packetLength;
                if (packetLength % 64 != 0) {
                    // OTG packets are padded to multiples of 64 bytes. For example, a 258-byte
                    // packet occupies (258 / 64 + 1) << 6 = 320 bytes, so the next packet starts
                    // 320 bytes later.
                    paddedLength = (packetLength / 64 + 1) << 6;
                }
                byte[] file = Arrays.copyOfRange(r, offset, offset + packetLength);
                byte[] header = shortToBytes(packetLength - 2);
                file[0] = header[0];
                file[1] = header[1];
                rAll.append(file);

                offset = offset + paddedLength;
                if (offset > total)
                    return errorResponse;
                remains = Arrays.copyOfRange(r, offset, total);
            } else {
                // 非OTG

                int posi = offset + packetLength;
                // Non-OTG packets follow each other directly, so the next one starts right after
                // packetLength bytes.
                byte[] file = Arrays.copyOfRange(r, offset, posi);
                byte[] header = shortToBytes(packetLength - 2);
                file[0] = header[0];
                file[1] = header[1];
                rAll.append(file);
                if (posi > total)
                    return errorResponse;
                remains = Arrays.copyOfRange(r, posi, total);
                offset = offset + packetLength;
            }
        }

        return rAll.toByteArray();
    }

    /**
     * Each constant maps to one channel class in setConnectionType.
     */
    public enum ConnectionType {
        BlueTooth, OTG, NFC,
    }

}
