/*
 * Runs one card read for an IdCardReader, working directly on its lock, flags, handler, listener
 * and channel. It takes the read lock, posts a start message, checks device readiness and the
 * abort flag, reads the card, and gives the listener at most one error or success callback. On
 * every path the finally block sends endRead unless the read succeeded, re-enables sleep, clears
 * the reading flag, posts message 128 with the address for Bluetooth channels, and releases the
 * lock if held.
 */
package com.ralvivan.readcard.reader;

import android.os.Message;

import com.ralvivan.readcard.openapi.CardSDK;
import com.ralvivan.readcard.otg.BluetoothChannel;

final class ReadTask implements Runnable {
    private IdCardReader reader;

    ReadTask(IdCardReader r) {
        this.reader = r;
    }

    @Override
    public final void run()
    {
        boolean success = false;
        try {
            // lockInterruptibly lets a task waiting behind a running read be interrupted; that
            // path reports err_read_break.
            reader.readLock.lockInterruptibly();
            reader.reading = true;
            reader.responseQueue.clear();
            // 读卡开始
            if (reader.handler!=null)
                reader.handler.sendEmptyMessage(10000001);
            reader.closeDeviceLED(false);
            // When the device is not ready, an abort reports err_read_break. Otherwise Bluetooth
            // channels post message 113 with the address, and the listener gets
            // err_connect_device.
            if (!reader.isDeviceReady()) // 设备未连接，返回结果
            {
                if (reader.aborted){
                    if (reader.resultListener != null) {
                        reader.resultListener.onReadError(CardSDK.Error.err_read_break);
                    }
                }else {
                    //通知设备不可用
                    if(reader.cardChannel instanceof BluetoothChannel) {
                        if (reader.handler != null) {
                            Message msg = new Message();
                            msg.what = 113;
                            msg.obj = ((BluetoothChannel) reader.cardChannel).getAddress();
                            reader.handler.sendMessage(msg);
                        }
                    }
                    if (reader.resultListener != null) {
                        reader.resultListener.onReadError(CardSDK.Error.err_connect_device);
                    }
                }
                return ;
            }
            //通知设备可用
            if (reader.cardChannel instanceof BluetoothChannel) {
                if (reader.handler != null) {
                    Message msg = new Message();
                    msg.what = 112;
                    msg.obj = ((BluetoothChannel) reader.cardChannel).getAddress();
                    reader.handler.sendMessage(msg);
                }
            }
            // The abort flag is checked again after the readiness check and before the card read
            // starts.
            if (reader.aborted){
                if (reader.resultListener != null) {
                    reader.resultListener.onReadError(CardSDK.Error.err_read_break);
                }
                return;
            }
            // A null result reports err_read_card_fail; a result carrying an error reports that
            // error.
            CardSDK.IDCardResult result = reader.readCardAndNotify(); // 读取卡信息
            if (result == null) { // 读取卡信息失败，返回结果
                if (reader.resultListener != null) {
                    reader.resultListener.onReadError(CardSDK.Error.err_read_card_fail);
                }
            } else {
                if (result.getError() != CardSDK.Error.success) { // 读取卡信息错误，返回错误信息
                    if (reader.resultListener != null) {
                        reader.resultListener.onReadError(result.getError());
                    }
                } else { // 读取成功
                    if (reader.resultListener != null) {
                        // success is set only when a listener is present, so a successful read
                        // with no listener still sends endRead in the finally block.
                        success = true;
                        reader.resultListener.onReadSuccess(result.getResult()); // 回调接口 返回结果
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (reader.resultListener != null) {
                reader.resultListener.onReadError(CardSDK.Error.err_read_break);
            }
        } finally {
            if (!success) {
                reader.cardChannel.endRead();
            }
            reader.enableSleep();
            reader.reading = false;
            // 读卡结束
            if (reader.cardChannel instanceof  BluetoothChannel) {
                if (reader.handler != null){
                    Message msg = new Message();
                    msg.what = 128;
                    msg.obj = ((BluetoothChannel) reader.cardChannel).getAddress();
                    reader.handler.sendMessage(msg);
                }
            }

            // If lockInterruptibly threw, the lock was never taken, so unlock is skipped to avoid
            // an IllegalMonitorStateException.
            if (reader.readLock.isHeldByCurrentThread()) {
                reader.readLock.unlock();
            }
        }
    }
}
