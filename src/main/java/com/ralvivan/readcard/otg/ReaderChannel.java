/*
 * Base for the reader channels. Readiness, sending a frame and the end-of-operation beep each have
 * two names that delegate to each other, so a subclass overrides one name of each pair and callers
 * may use either.
 */
package com.ralvivan.readcard.otg;

import com.ralvivan.readcard.util.CardCommands;

import java.io.IOException;

/**
 * 读卡器通道（OTG、蓝牙、NFC）的基类。
 * OtgReader 实现 isReady、transceive、sendBeep；BluetoothChannel 与 NfcChannel 以 isConnected、
 * sendFrame、stop 实现同样的工作。两组方法在此互相转交，子类各实现其一即可，每个通道都能应答每个调用。
 */
public abstract class ReaderChannel {

    public abstract boolean connect();

    public abstract void disconnect();

    /**
     * 通道是否可用
     */
    public boolean isReady() {
        return isConnected();
    }

    public boolean isConnected() {
        return isReady();
    }

    /**
     * 发送数据，bResp为true时等待并返回响应
     */
    public byte[] transceive(byte[] data, boolean bResp, int nmodes) throws IOException {
        return sendFrame(data, bResp, nmodes);
    }

    /**
     * Each subclass must override transceive or sendFrame; with neither, the two call each other
     * without end.
     */
    public byte[] sendFrame(byte[] frame, boolean requireAnswer, int nmodes) throws IOException {
        return transceive(frame, requireAnswer, nmodes);
    }

    /**
     * 发送指令，不等待返回
     */
    public void sendCommand(byte[] data) {
        // Fire and forget: nothing is sent on a channel that isn't ready, and an IOException is
        // only printed.
        try {
            if (isReady()) {
                transceive(data, false, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 操作结束时通知设备（蜂鸣）
     */
    public void sendBeep() {
        stop(CardCommands.BEEP);
    }

    public void stop(byte[] deviceFrame) {
        sendBeep();
    }

    /**
     * 结束读卡
     */
    public void endRead() {
        sendCommand(CardCommands.END_READ_COMMAND);
    }
}
