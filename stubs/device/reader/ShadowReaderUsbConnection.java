/*
 * Part of the ID-card reader stand-in: a Robolectric shadow of UsbDeviceConnection whose bulk
 * transfers reach the reader attached on USB. OUT transfers hand it a packet; IN transfers take its
 * replies 64 bytes at a time, and time out (-1) when it has sent nothing.
 */
package reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        CardReaderDevice reader = CardReaderDevice.usb;
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.write(Arrays.copyOf(buffer, length), 64);
            return length;
        }
        return reader.read(buffer, 0, length);
    }
}
