package lib.adb.app;

import com.tananaev.adblib.AdbCrypto;

import lib.adb.app.connection.ShellConnection;
import lib.adb.core.AdbKeys;

import java.io.File;
import java.io.IOException;

public class ShellUtils {

    // The package name is appended to these.
    public static final String disableCommand = "pm disable-user --user 0 ";
    public static final String enableCommand = "pm enable ";
    // Prints the marker that AdbShell.onDataReceived looks for; the shell's prompt comes with it.
    public static final String recheckCommand = "echo WOLF_DIS_EXEC";

    /**
     * The key pair stored in dir, or null when there is none yet.
     */
    public static AdbKeys loadKeys(File dir) {
        try {
            return new AdbKeys(AdbCrypto.loadAdbKeyPair(AdbKeys.BASE64, new File(dir, AdbKeys.PRIVATE_KEY), new File(dir, AdbKeys.PUBLIC_KEY)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes the connection, a half-open one too, and ignores what fails.
     */
    public static void closeConnection(ShellConnection client) {
        try {
            if (client.connection != null) {
                client.connection.close();
            } else if (client.socket != null) {
                client.socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
