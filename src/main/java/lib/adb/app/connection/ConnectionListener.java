package lib.adb.app.connection;

import lib.adb.app.output.ShellOutput;
import lib.adb.core.AdbKeys;

/**
 * What a ShellConnection reports to. ConnectTask calls it from its own thread, not the UI thread.
 */
public interface ConnectionListener {

    void onConnected(ShellConnection client);

    void onConnectionFailed(ShellConnection client);

    boolean isInteractive();

    AdbKeys getKeys(ShellConnection client);

    void onError(ShellConnection client, Exception e);

    void onClosed(ShellConnection client);

    void onOutputUpdated(ShellConnection client, ShellOutput result);

    void onDataReceived(ShellConnection client, byte[] bytes, int offset, int length);
}
