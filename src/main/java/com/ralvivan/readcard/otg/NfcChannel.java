/*
 * Implements ReaderChannel over an NFC type B tag: sendFrame passes the frame to NfcB.transceive
 * and returns the reply after CardCommands.addPrefix has been applied to it.
 */
package com.ralvivan.readcard.otg;

import android.nfc.tech.NfcB;

import com.ralvivan.readcard.util.CardCommands;

import java.io.IOException;

/**
 * NFC连接类
 */
public final class NfcChannel extends ReaderChannel {

    private NfcB nfcB;

    @Override
    public void stop(byte[] deviceFrame) {
        // stop and endRead both close the tag and null the field, so later connect calls return
        // false and sendFrame throws.
        disconnect();
    }

    @Override
    public synchronized byte[] sendFrame(byte[] frame, boolean requireAnswer, int nmodes) throws IOException {
        if (!isConnected()) {
            throw new IOException("nfcB object is null");
        }

        if (nfcB == null) {
            throw new IOException("NFcB对象为空");
        }

        // requireAnswer and nmodes are not consulted: every call waits for the transceive reply,
        // and the prefix goes on the reply, not on the frame sent.
        return CardCommands.addPrefix(nfcB.transceive(frame));
    }

    @Override
    public boolean connect() {
        if (nfcB == null) {
            return false;
        }
        try {
            nfcB.connect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        return nfcB != null && nfcB.isConnected();
    }

    @Override
    public void disconnect() {
        if (nfcB != null) {
            try {
                nfcB.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            nfcB = null;
        }
    }

    @Override
    public void endRead() {
        disconnect();
    }

}
