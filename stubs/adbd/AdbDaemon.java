/*
 * Stand-in for the device's ADB daemon (adbd with its sh and pm): a device is not rebuilt here.
 * It speaks the device side of the ADB protocol on 127.0.0.1 and runs a tiny shell whose pm works
 * on the PackageManager it is given, the app's own, as on a device where both share one.
 */
package adbd;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import static com.tananaev.adblib.AdbProtocol.*;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class AdbDaemon implements Closeable {

    static final int LOCAL_ID = 1;
    static final byte[] NONE = new byte[0];

    public final ServerSocket server;
    public final PackageManager pm;

    public AdbDaemon(PackageManager pm, int port) throws IOException {
        this.pm = pm;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // close() ends the daemon
            }
        }).start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            int remoteId = 0;
            StringBuilder input = new StringBuilder();
            while (true) {
                byte[] header = new byte[ADB_HEADER_LENGTH];
                in.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = fields.getInt();
                int arg0 = fields.getInt();
                fields.getInt();
                byte[] payload = new byte[fields.getInt()];
                in.readFully(payload);
                if (command == CMD_CNXN) {
                    send(out, CMD_AUTH, AUTH_TYPE_TOKEN, 0, token);
                } else if (command == CMD_AUTH && arg0 == AUTH_TYPE_SIGNATURE) {
                    // No key is known yet, so the signature can't be checked: ask for the public key
                    send(out, CMD_AUTH, AUTH_TYPE_TOKEN, 0, token);
                } else if (command == CMD_AUTH && arg0 == AUTH_TYPE_RSA_PUBLIC) {
                    // Any RSA public key is accepted at once and the connection confirmed, unlike
                    // a real adbd, which first asks the device's user to allow the key.
                    send(out, CMD_CNXN, CONNECT_VERSION, CONNECT_MAXDATA, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == CMD_OPEN) {
                    // The service name in the OPEN payload is never read, so every open gets this
                    // one shell, whereas adbd starts the service that the name asks for.
                    remoteId = arg0;
                    // Starting the shell takes a device a moment; adblib 1.3's open() misses an OKAY
                    // that comes before it waits for it.
                    Thread.sleep(50);
                    send(out, CMD_OKAY, LOCAL_ID, remoteId, NONE);
                    send(out, CMD_WRTE, LOCAL_ID, remoteId, "$ ".getBytes(StandardCharsets.UTF_8));
                } else if (command == CMD_WRTE) {
                    send(out, CMD_OKAY, LOCAL_ID, remoteId, NONE);
                    input.append(new String(payload, StandardCharsets.UTF_8));
                    for (int end = input.indexOf("\n"); end >= 0; end = input.indexOf("\n")) {
                        String line = input.substring(0, end).trim();
                        input.delete(0, end + 1);
                        if (line.equals("exit")) {
                            send(out, CMD_CLSE, LOCAL_ID, remoteId, NONE);
                            break;
                        }
                        send(out, CMD_WRTE, LOCAL_ID, remoteId, (run(line) + "$ ").getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | InterruptedException ended) {
            // the host closed the connection
        }
    }

    static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        out.write(generateMessage(command, arg0, arg1, payload));
        out.flush();
    }

    /**
     * Runs one command line and answers its output.
     */
    String run(String line) {
        String[] args = line.split("\\s+");
        if (line.isEmpty()) {
            return "";
        } else if (args[0].equals("echo")) {
            return line.substring(4).trim() + "\n";
        } else if (!args[0].equals("pm")) {
            return args[0] + ": not found\n";
        }
        // Only the last word is taken as the package name; options such as "--user 0" are ignored
        // here, while the real pm parses them.
        String name = args[args.length - 1];
        switch (args[1]) {
            case "list":
                StringBuilder list = new StringBuilder();
                boolean disabledOnly = name.equals("-d");
                for (ApplicationInfo app : pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)) {
                    int state = pm.getApplicationEnabledSetting(app.packageName);
                    boolean disabled = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
                    if (!disabledOnly || disabled) {
                        list.append("package:").append(app.packageName).append("\n");
                    }
                }
                return list.toString();
            case "enable":
                pm.setApplicationEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                return "Package " + name + " new state: enabled\n";
            case "disable-user":
                pm.setApplicationEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                return "Package " + name + " new state: disabled-user\n";
            default:
                return "Unknown command: " + args[1] + "\n";
        }
    }
}
