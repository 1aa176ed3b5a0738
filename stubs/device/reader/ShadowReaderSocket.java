/*
 * Part of the ID-card reader stand-in: a Robolectric shadow of BluetoothSocket joined to the reader
 * put at the socket's address. Connecting fails when no reader is there; what the app writes reaches
 * the reader, and its replies are what the app reads. While the reader has nothing to send, time
 * passes on Robolectric's clock, so a read that waits for a reply that never comes times out.
 */
package reader;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    private CardReaderDevice reader;

    @Implementation
    @Override
    protected void connect() throws IOException {
        String address = socket.getRemoteDevice().getAddress();
        reader = CardReaderDevice.bluetooth.get(address);
        if (reader == null) {
            throw new IOException("no reader at " + address);
        }
        reader.clear();
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return reader.read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return reader.read(buffer, offset, length);
            }

            @Override
            public int available() {
                if (reader.available() == 0) {
                    SystemClock.sleep(10);
                }
                return reader.available();
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) {
                reader.write(Arrays.copyOfRange(buffer, offset, offset + length), 1);
            }
        };
    }
}
