/*
 * Checks, under Robolectric, how IdCardReader's readLock behaves. A read started while another
 * thread holds the lock and the calling thread is interrupted ends with err_read_break, through
 * both ReadTask and readIdCard. A serial read over NFC gives null and leaves the lock free.
 */
package com.ralvivan.readcard.reader;

import com.ralvivan.readcard.openapi.CardSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadLockTest {

    @Test
    public void aReadInterruptedWhileAnotherHoldsTheReaderIsBroken() throws Exception {
        IdCardReader reader = new IdCardReader();
        reader.setConnectionType(IdCardReader.ConnectionType.OTG);
        List<CardSDK.Error> errors = new ArrayList<>();
        reader.setResultListener(new CardSDK.OnReadIDCardResultListener() {
            @Override
            public void onReadSuccess(String result) {
            }

            @Override
            public void onReadError(CardSDK.Error error) {
                errors.add(error);
            }
        });
        // The other thread takes the lock and ends without releasing it, so the lock stays held
        // for the rest of this test.
        Thread other = new Thread(reader.readLock::lock);
        other.start();
        other.join();

        // The interrupt flag is set before each read so that waiting on the held lock breaks off
        // at once. It is set again before the second read because the first read may have cleared
        // it.
        Thread.currentThread().interrupt();
        new ReadTask(reader).run();
        assertEquals(List.of(CardSDK.Error.err_read_break), errors);

        Thread.currentThread().interrupt();
        assertEquals(CardSDK.Error.err_read_break, reader.readIdCard().getError());
        assertTrue(reader.readLock.isLocked());
    }

    @Test
    public void theSerialCallOnNfcLeavesTheReaderFree() {
        IdCardReader reader = new IdCardReader();
        reader.setConnectionType(IdCardReader.ConnectionType.NFC);
        assertNull(reader.readDeviceSerial(true, 3));
        assertFalse(reader.readLock.isLocked());
    }
}
