package lib.adb.app.connection;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import lib.adb.app.output.ShellOutput;

import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One interactive ADB shell on host:port. ConnectTask opens it and writes each command that is
 * added to commandQueue.
 */
public class ShellConnection {

    public ShellConnection(ConnectionListener listener, String host, int port) {
        this.listener = listener;
        this.host = host;
        this.port = port;
    }

    public final ConnectionListener listener;
    public final String host;
    public final int port;
    public final LinkedBlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<byte[]>();
    public final ShellOutput output = new ShellOutput();
    // Set while the service shows this connection's notification.
    public volatile boolean foreground;
    public volatile Socket socket;
    public volatile AdbConnection connection;
    public volatile AdbStream stream;
}
