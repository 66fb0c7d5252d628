package lib.adb.app.connection;

import com.tananaev.adblib.AdbConnection;

import lib.adb.app.ShellUtils;

import java.net.Socket;

/**
 * Run on a thread of its own: connects to the ADB daemon, opens the interactive shell, then hands
 * each chunk of its output to the listener until the shell ends. Queued commands are written from
 * a second thread meanwhile.
 */
public class ConnectTask implements Runnable {

    public ConnectTask(ShellConnection client) {
        this.client = client;
    }

    @Override
    public void run() {
        final ShellConnection client = this.client;
        final ConnectionListener listener = client.listener;
        try {
            client.socket = new Socket(client.host, client.port);
            client.connection = AdbConnection.create(client.socket, listener.getKeys(client).crypto);
            client.connection.connect();
            client.stream = client.connection.open("shell:");
        } catch (Exception e) {
            ShellUtils.closeConnection(client);
            listener.onConnectionFailed(client);
            return;
        }
        listener.onConnected(client);
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        client.stream.write(client.commandQueue.take());
                    }
                } catch (Exception e) {
                    // the shell has ended
                }
            }
        });
        writer.start();
        try {
            while (true) {
                byte[] data = client.stream.read();
                listener.onDataReceived(client, data, 0, data.length);
                listener.onOutputUpdated(client, client.output);
            }
        } catch (Exception e) {
            writer.interrupt();
            boolean closed = client.stream.isClosed();
            ShellUtils.closeConnection(client);
            if (closed) {
                listener.onClosed(client);
            } else {
                listener.onError(client, e);
            }
        }
    }

    public ShellConnection client;
}
