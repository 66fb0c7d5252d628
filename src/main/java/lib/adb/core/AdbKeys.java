package lib.adb.core;

import android.util.Base64;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * The app's ADB key pair, stored as "adbkey" and "adbkey.pub" in a directory.
 */
public class AdbKeys {

    public static final String PRIVATE_KEY = "adbkey";
    public static final String PUBLIC_KEY = "adbkey.pub";

    public static final AdbBase64 BASE64 = new AdbBase64() {
        @Override
        public String encodeToString(byte[] data) {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
    };

    public AdbKeys(AdbCrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * Makes a new pair and stores it in dir.
     */
    public static AdbKeys create(File dir) throws NoSuchAlgorithmException, IOException {
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(BASE64);
        crypto.saveAdbKeyPair(new File(dir, PRIVATE_KEY), new File(dir, PUBLIC_KEY));
        return new AdbKeys(crypto);
    }

    public final AdbCrypto crypto;
}
