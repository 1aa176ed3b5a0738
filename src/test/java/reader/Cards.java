package reader;

import com.ralvivan.readcard.openapi.CardSDK;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Card files for the reader stand-in, and CardSDK instances set back to a known state. */
public final class Cards {
    private Cards() {
    }

    /** stubs/device/reader/card.txt with some keys changed: key, value, key, value... */
    public static File card(String... changes) throws IOException {
        Properties card = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/device/reader/card.txt"), StandardCharsets.UTF_8)) {
            card.load(in);
        }
        for (int i = 0; i < changes.length; i += 2) {
            card.setProperty(changes[i], changes[i + 1]);
        }
        File file = File.createTempFile("card", ".txt");
        file.deleteOnExit();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            card.store(out, null);
        }
        return file;
    }

    /** The mode's CardSDK with no listeners, no handler, code 0, a server set and its channel closed. */
    public static CardSDK sdk(CardSDK.Mode mode) {
        CardSDK sdk = CardSDK.getInstance(mode);
        sdk.unRegisterCard();
        sdk.setContext(RuntimeEnvironment.getApplication());
        sdk.setOnReadIDCardProgressListener(null);
        sdk.setOnReadIDCardResultListener(null);
        sdk.setHandler(null);
        sdk.setCode(0);
        sdk.setServerAddress("127.0.0.1");
        sdk.setServerPort(10002);
        return sdk;
    }

    /** An OTG CardSDK with the reader attached on USB, holding the given card file. */
    public static CardSDK otg(File card) throws IOException {
        CardReaderDevice.attachUsb(card);
        CardSDK sdk = sdk(CardSDK.Mode.OTG);
        sdk.registerOTGCard();
        return sdk;
    }
}
