/*
 * USB bulk-transfer channel for the card reader. connect finds one of three known devices by
 * vendor and product ID, obtains permission, opens the device and claims interface 0. transceive
 * frames each command, pads it to a 64-byte packet and writes it. It then reads 64-byte packets
 * until the length announced in the first packet is covered, or a fixed 2880 bytes in mode 1.
 * lastCommandTime ties successive calls together: once set, a gap over 18 seconds makes transceive
 * fail until disconnect resets it.
 */
package com.ralvivan.readcard.otg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralvivan.readcard.util.ByteBuilder;
import com.ralvivan.readcard.util.CardCommands;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * OTG通道
 */
public final class OtgReader extends ReaderChannel {
    private Context context;
    private UsbInterface usbInterface = null;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    /**
     * -1 means no timed response yet; it is set after each response whose length parses and reset
     * by disconnect.
     */
    private long lastCommandTime = -1;

    /**
     * Reads exactly 45 packets because 2880 is a multiple of 64, so i goes 64, 128, ..., 2880; any
     * missing or short packet aborts with IOException.
     */
    private byte[] readFrames() throws IOException {
        ByteBuilder builder = ByteBuilder.create();
        for (int i = 0; i < 2880; ) {
            byte[] d = readPacket(7000);
            if (null == d) {
                throw new IOException("OTG未得到响应数据");
            }
            builder.append(d);
            i += d.length;
        }
        return builder.toByteArray();
    }

    /**
     * Returns a new 64-byte packet, or null when the transfer yields anything but exactly 64
     * bytes. Each wait lasts up to timeout ms.
     */
    private byte[] readPacket(int timeout) {
        byte[] data = new byte[64];
        // bulkTransfer reports a negative count on failure, which also ends here as null.
        if (connection.bulkTransfer(inEndpoint, data, data.length, timeout)
                != data.length) {
            return null;
        }
        return data;
    }


    public void setContext(Context context){
        this.context = context;
    }

    /**
     * 发送指令，不等待返回
     *
     * @param data
     */
    @Override
    public void sendCommand(byte[] data) {
        try {
            // An unready channel drops the command silently, and an IOException from transceive is
            // printed rather than thrown, so callers get no failure signal.
            if (!isReady()) {
                return;
            }
            transceive(data, false, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 核心方法，发送数据并等待返回
     *
     * @param data   不为空
     * @param bResp  true则等待返回，false则不等待
     * @param nmodes 当前使用模式，1为M1
     * @return 可能为空（不等待返回时）
     * @throws java.io.IOException
     */
    @Override
    public synchronized byte[] transceive(byte[] data, boolean bResp, int nmodes) throws IOException {
        if (data == null) {
            return null;
        }
        // Commands may arrive raw or already framed; only raw ones are wrapped, so framing is
        // never applied twice.
        if (!CardCommands.isFramed(data)) {
            data = CardCommands.frame(data);
        }
        // Short commands are copied into a zeroed 64-byte packet, so a 10-byte frame becomes those
        // 10 bytes plus 54 zeros; longer ones keep their length.
        if (data.length < 64) {
            byte[] send = new byte[64];
            Arrays.fill(send, (byte) 0);
            for (int i = 0; i < data.length; i++) {
                send[i] = data[i];
            }
            data = send;
        }
        byte[] response = null;
        if (null == connection) {//连接断开
            throw new IOException("UsbDeviceConnection为空");
        } else {
            //校验 指令时间间隔
            long nowtime = System.currentTimeMillis();
            // lastCommandTime is not updated on this path, so once the gap is exceeded every call
            // throws until disconnect sets it back to -1.
            if (lastCommandTime > 0 && (nowtime - lastCommandTime) > 18 * 1000) {
                throw new IOException("两次指令间隔时间过长");
            }
            /*
            读头发送send指令
             */
            int ret = connection.bulkTransfer(outEndpoint, data, data.length, 3 * 1000);
            // The write counts only when the device accepts exactly 64 bytes within 3 seconds.
            if (ret != 64) {
                throw new IOException("OTG发送指令异常");
            }
            /**判断返回结果*/
            if (!bResp) {//不需要等待返回,直接退出
                return null;
            }
            // Mode 1 skips length parsing, returns the still-framed 2880 bytes from readFrames and
            // leaves lastCommandTime unchanged.
            if (nmodes == 1) {//特殊处理M1
                return readFrames();
            }
        /*判断结果*/
            response = readPacket(7000);
            if (null == response || response.length <= 1) {
                throw new IOException("OTG未得到响应数据");
            }
            //获取数据的真实帧长度
            int length = CardCommands.parseLength(response);
            if(length < 0){
                throw new IOException("响应数据异常，数据长度为：" + length);
            }
            // The timer is refreshed only here, after a response with a usable length, so sends
            // without a reply do not restart the 18-second window.
            this.lastCommandTime = System.currentTimeMillis();
            //根据响应计算获取完整的响应数据
            int readLength = response.length;//当前已读长度
            ByteBuilder builder = ByteBuilder.create();
            builder.append(response);
            // Whole 64-byte packets are read until the count reaches the parsed length. With
            // length 150 the count goes 64, 128, 192, so three packets (192 bytes) go to unframe.
            while (readLength < length) {
                byte[] d = readPacket(7000);
                if (null == d) {
                    throw new IOException("OTG未得到响应数据");
                }
                builder.append(d);
                readLength += d.length;
            }
            return CardCommands.unframe(builder.toByteArray());
        }
    }

    @Override
    public boolean connect() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            return false;
        }
        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (null == devices) {
            return false;
        }
        Iterator<UsbDevice> iterator = devices.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice temp = iterator.next();
            // The first device matching any of the three vendor/product pairs wins, in the
            // iteration order of getDeviceList.
            if (temp.getVendorId() == 2414 && temp.getProductId() == 1539) {
                usbDevice = temp;
                break;
            }
            if (temp.getVendorId() == 4292 && temp.getProductId() == 35355) {
                usbDevice = temp;
                break;
            }
            if (temp.getVendorId() == 8213 && temp.getProductId() == 8) {
                usbDevice = temp;
                break;
            }
        }
        if (null == usbDevice) {
            return false;
        }
        // Without permission, the request is sent and false is returned at once; connect must be
        // called again after the user grants it.
        if (!usbManager.hasPermission(usbDevice)) {
            Intent intent = new Intent(
                    UsbManager.ACTION_USB_DEVICE_ATTACHED);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, intent, 0);
            usbManager.requestPermission(usbDevice, pendingIntent);
            return false;
        } else if (usbManager.hasPermission(usbDevice)) {
            this.usbInterface =
                    usbDevice.getInterface(0);
            this.outEndpoint = this.usbInterface.getEndpoint(1);
            this.inEndpoint = this.usbInterface.getEndpoint(0);
            this.connection = usbManager.openDevice(usbDevice);
            if (null == this.usbInterface || this.outEndpoint == null || inEndpoint == null || connection == null) {
                return false;
            }
            // Success means the interface was claimed with force set, which detaches any kernel
            // driver.
            return this.connection.claimInterface(this.usbInterface, true);
        } else {
            return false;
        }
    }

    @Override
    public boolean isReady() {
        if (null == context || null == usbInterface
                || null == connection) {
            return false;
        }
        if (null == this.connection) {
            return false;
        }
        // Readiness is tested by claiming the interface again on every call, not by a cached flag.
        return this.connection.claimInterface(this.usbInterface, true);
    }

    @Override
    public void disconnect() {
        // Releases and closes only when a connection exists, then clears all handles and the
        // interval timer so the next connect starts fresh.
        if (null != connection) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        }
        this.usbInterface = null;
        this.connection = null;
        this.inEndpoint = null;
        this.outEndpoint = null;
        lastCommandTime = -1;
    }

    @Override
    public void sendBeep() {
        try {
            if (!isReady()) {//未连接设备
                return;
            }
            transceive(CardCommands.BEEP, false, 0);
            // Returns only after an 80 ms pause, so a following command is not written straight
            // after the beep.
            SystemClock.sleep(80);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
