/*
 * Implements ReaderChannel over a Bluetooth RFCOMM socket to a card reader chosen by address.
 * connect opens the socket and its streams; sendFrame writes one command and, when an answer is
 * needed, collects the reply through readResponse or readAllPackets; disconnect closes everything
 * and resets the state. These methods share the socket, streams, state, last-send time and
 * plain-mode flag, so setAddress must come before connect, and sendFrame fails until connect
 * succeeds. In framed mode commands get a prefix and replies start with a two-byte length, while
 * in plain mode frames go out unchanged and the length sits at bytes 5 and 6.
 */
package com.ralvivan.readcard.otg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralvivan.readcard.reader.IdCardReader;
import com.ralvivan.readcard.util.ByteBuilder;
import com.ralvivan.readcard.util.CardCommands;
import com.ralvivan.readcard.reader.util.ConnectionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

/**
 * 蓝牙连接类
 */
public final class BluetoothChannel extends ReaderChannel {

    private BluetoothSocket socket; // 蓝牙连接
    private InputStream inputStream; // 输入流
    private OutputStream outputStream; // 输出流
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); // 蓝牙适配器
    /**
     * Service UUID passed to both UUID-based socket factories in connect.
     */
    private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 蓝牙连接UUID

    private String deviceAddress; // 设备地址
    private ConnectionState state = ConnectionState.FREE; // 设备状态
    /**
     * Set only after an answered, non-multi-packet reply arrives; -1 means no such reply yet,
     * which turns off the interval check in sendFrame.
     */
    private long lastSendTime = -1; // 最后发送时间
    /**
     * When true, sendFrame adds no prefix and parses replies with the plain layout, and stop and
     * endRead send nothing. connect and disconnect reset it to false.
     */
    private boolean plainMode = false; //透传模式

    /**
     * 接收响应数据
     *
     * @param isSlice 是否为多包数据
     * @param size 多包数据第一包长度
     * @return 返回接收到的字节数据
     */
    private byte[] readResponse(boolean isSlice, int size) {
        // Polls the stream until the 7 s deadline. Without isSlice it returns the first non-empty
        // chunk; with isSlice it keeps appending until more than size bytes have arrived, e.g.
        // size 1 returns once 2 or more bytes are buffered. A timeout, a negative available()
        // after two tries or an IOException returns whatever was collected, possibly an empty
        // array.
        int recvSize = 0;
        long endTime = SystemClock.elapsedRealtime() + 7000;

        long now = SystemClock.elapsedRealtime();

        ByteBuilder responseBuffer = ByteBuilder.create();
        try {
            // When available() is zero the loop spins without sleeping until data arrives or the
            // deadline passes.
            while (endTime >= now && inputStream != null) {
                int avail = -1;
                /**
                 * 重试可以获取正确的avail
                 */
                for (int i = 0; i < 2; i++) {
                    avail = inputStream.available();
                    if (avail < 0) {
                        SystemClock.sleep(50);
                        continue;
                    } else {
                        break;
                    }
                }


                if (avail < 0) {
                    return responseBuffer.toByteArray();
                } else if (avail > 0) {
                    byte[] packet = new byte[avail];
                    // read may return fewer bytes than available() reported, or -1. Clamping to
                    // zero and copying only the bytes read keeps padding out of the buffer.
                    avail = Math.max(inputStream.read(packet), 0);
                    responseBuffer.append(Arrays.copyOf(packet, avail));

                    if (isSlice) { // 是多包数据
                        recvSize += avail;
                        if (recvSize > size) {
                            return responseBuffer.toByteArray();
                        }
                    } else {
                        return responseBuffer.toByteArray();
                    }

                }
                now = SystemClock.elapsedRealtime();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBuffer.toByteArray();
    }

    /**
     * 读取多包数据 并返回
     *
     * @return
     * @throws IOException
     */
    private byte[] readAllPackets() throws IOException {
        // Collects whole chunks until at least 2632 bytes are buffered; the last chunk is kept
        // entire, so the result can be longer. An empty chunk after the 7 s wait throws.
        int recvSize = 0;
        final ByteBuilder responseBuffer = ByteBuilder.create();
        while (recvSize < 2632) {
            byte[] responseFrame = readResponse(false, 0);
            if (responseFrame == null || responseFrame.length == 0) {
                throw new IOException("蓝牙未得到响应数据");
            }
            recvSize += responseFrame.length;
            responseBuffer.append(responseFrame);
        }

        return responseBuffer.toByteArray();
    }

    /**
     * 获取设备地址
     *
     * @return
     */
    public String getAddress() {
        return deviceAddress;
    }

    // Set the address of the Bluetooth device
    public void setAddress(Context context, String address) {
        // Only the address is stored; connect requires it to be non-empty and isConnected requires
        // it to be non-null.
        deviceAddress = address;
    }

    /**
     * 设置透传模式
     *
     * @param isPlain 是否透传
     */
    public void setPlainMode(boolean isPlain) {
        plainMode = isPlain;
    }

    /**
     * 非透传模式且已连接时发送停止指令
     *
     * @param deviceFrame
     */
    @Override
    public void stop(byte[] deviceFrame) {
        // In framed mode and while connected, the fixed STOP_COMMAND is sent without waiting for a
        // reply, and a write failure is only printed.
        if (plainMode) {
            return;
        }

        try {
            if (!isConnected()) {
                return;
            }
            sendFrame(CardCommands.STOP_COMMAND, false,0);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送数据
     *
     * @param frame         要传输的数据
     * @param requireAnswer 是否需要等待返回的数据
     * @return 返回接收到的数据
     * @throws IOException
     */
    @Override
    public synchronized byte[] sendFrame(byte[] frame, boolean requireAnswer,int nmodes) throws IOException {
        // A null output stream means connect has not succeeded or disconnect has run.
        if (outputStream == null) {
            throw new IOException("请检测蓝牙连接状态");
        }
        if (frame == null) {
            return null;
        }
        //是否透传
        byte[] frameWithPrefix = frame;
        // Frames that already carry the prefix are sent unchanged, so callers may pass either
        // form.
        if (!plainMode && !CardCommands.hasPrefix(frame)) {
            frameWithPrefix = CardCommands.addPrefix(frame);
        }

        long now = System.currentTimeMillis();
        // The gap is measured from the last received answer before anything is written: if more
        // than 18 s have passed, nothing is sent and the call fails.
        if (lastSendTime > 0 && now - lastSendTime > 18000) {
            throw new IOException("两次指令间隔时间过长");
        }

        //发送数据
        outputStream.write(frameWithPrefix);
        outputStream.flush();

        if (!requireAnswer) {
            return null;
        }

        // With nmodes 1 in framed mode, the reply is read as a fixed-size multi-packet block. This
        // path and the no-answer path leave lastSendTime unchanged.
        if (nmodes == 1&&!plainMode) {
            return readAllPackets();
        }

        // The first read waits for more bytes than the header needs (at least 2 in framed mode, 7
        // in plain mode) so that the length bytes indexed below exist; a shorter reply is an
        // error.
        byte[] responseFrame = readResponse(true, plainMode ? 6 : 1);
        if (responseFrame == null || responseFrame.length <= (plainMode ? 6 : 1)) {
            throw new IOException("蓝牙未得到响应数据");
        }

        lastSendTime = System.currentTimeMillis();

        int dataLen;
        if (plainMode) {
            // Plain mode passes bytes 6 and 5 to bytesToShort in that order; framed mode passes
            // bytes 0 and 1.
            dataLen = IdCardReader.bytesToShort(new byte[]{responseFrame[6], responseFrame[5]});
        } else {
            dataLen = IdCardReader.bytesToShort(new byte[]{responseFrame[0], responseFrame[1]});
        }

        if (dataLen < 0) {
            throw new IOException("响应数据异常，数据长度为：" + dataLen);
        }

        int recvSize = responseFrame.length;
        final ByteBuilder responseBuffer = ByteBuilder.create();
        responseBuffer.append(responseFrame);

        // Framed mode reads until the total reaches dataLen, and plain mode until dataLen + 7;
        // e.g. with dataLen 20 in plain mode, reading continues until 27 bytes are buffered. Each
        // extra chunk waits up to 7 s, and an empty one throws.
        while (recvSize < dataLen + (plainMode ? 7 : 0)) {
            responseFrame = readResponse(false, 0);
            if (responseFrame == null || responseFrame.length == 0) {
                throw new IOException("蓝牙未得到响应数据");
            }
            recvSize += responseFrame.length;
            responseBuffer.append(responseFrame);
        }

        return responseBuffer.toByteArray();
    }

    @Override
    public boolean connect() {
        IdCardReader.checkArgument(!TextUtils.isEmpty(deviceAddress), "未选择蓝牙设备");

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }

        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);

        try {
            // && binds tighter than ||, so this is true exactly for the three release and
            // manufacturer combinations named in the comments below.
            boolean shouldTryInsecure = Build.VERSION.RELEASE.startsWith("4.0.") && (Build.MANUFACTURER.equals("samsung") || Build.MANUFACTURER.equals("HTC") || Build.MANUFACTURER.equals("Sony")) || Build.VERSION.RELEASE.startsWith("4.1.") && Build.MANUFACTURER.equals("samsung") || (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.RELEASE.equals("2.3.5"));
            // 4.0 devices with Samsung, HTC, or Sony hardware
            // 4.1 devices with Samsung hardware
            // Xiaomi on 2.3.5 also uses insecure
            if (shouldTryInsecure) {
                try {
                    // The insecure socket is created through reflection with a fixed channel
                    // number instead of a service UUID; any reflection failure is only printed.
                    Method createMethod = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                    socket = (BluetoothSocket) createMethod.invoke(device, 6); // Use insecure socket
                } catch (SecurityException e2) {
                    e2.printStackTrace();
                } catch (NoSuchMethodException e2) {
                    e2.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                // Only these listed models use the secure UUID socket; every other device gets the
                // insecure UUID socket.
                boolean shouldTryNormal = Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("2013022") && Build.VERSION.RELEASE.equals("4.2.1") || Build.MODEL.equals("Lenovo A820");
                if (shouldTryNormal) {
                    socket = device.createRfcommSocketToServiceRecord(sppUuid);
                } else {
                    socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid); // Use insecure socket
                }
            }

            if (socket != null) {
                // connect blocks until the link is up or throws, and any exception returns false
                // without marking the channel connected.
                socket.connect();

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                state = ConnectionState.CONNECTED;
                // Each new connection starts in framed mode, even if plain mode was set earlier.
                plainMode = false;

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    @Override
    public boolean isConnected() {
        // Besides the CONNECTED state set by connect, the adapter must still be enabled and the
        // socket must report itself connected.
        return BluetoothAdapter.getDefaultAdapter().isEnabled() && deviceAddress != null && state == ConnectionState.CONNECTED && socket != null && socket.isConnected();
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                // Before the socket is closed, its private mSocket and mPfd fields are read by
                // reflection, shut down or closed, and set to null. Each lookup or access failure
                // is printed and that step skipped, and the outer catch lets socket.close still
                // run.
                synchronized (socket) {
                    LocalSocket lsocket = null;
                    Field fSocket = null;

                    try {
                        fSocket = socket.getClass().getDeclaredField("mSocket");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (fSocket != null) {
                        try {
                            fSocket.setAccessible(true);
                            lsocket = (LocalSocket) fSocket.get(socket);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (lsocket != null) {
                        lsocket.shutdownInput();
                        lsocket.shutdownOutput();
                        lsocket.close();
                        try {
                            fSocket.set(socket, null);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    ParcelFileDescriptor pfdSocket = null;
                    Field fPfdSocket = null;
                    try {
                        fPfdSocket = socket.getClass().getDeclaredField("mPfd");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (fPfdSocket != null) {
                        try {
                            fPfdSocket.setAccessible(true);
                            pfdSocket = (ParcelFileDescriptor) fPfdSocket.get(socket);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (pfdSocket != null) {
                        pfdSocket.close();
                        try {
                            fPfdSocket.set(socket, null);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }

        if (outputStream != null) {

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        if (inputStream != null) {

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        // Resetting lastSendTime to -1 restarts the interval check for the next connection, and
        // the nulled streams make sendFrame fail until connect runs again.
        state = ConnectionState.FREE;
        socket = null;
        outputStream = null;
        inputStream = null;
        lastSendTime = -1;
        plainMode = false;
    }

    @Override
    public void endRead() {
        // Follows the same rules as stop, but sends END_READ_COMMAND and pauses 80 ms after the
        // write before returning.
        if (plainMode) {
            return;
        }

        try {
            if (!isConnected()) {
                return;
            }
            sendFrame(CardCommands.END_READ_COMMAND, false,0);
            SystemClock.sleep(80);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
