package lib.adb.app.output;

/**
 * The output of a connection's shell, handed to ConnectionListener.onOutputUpdated after each
 * chunk; the chunk itself goes to onDataReceived.
 */
public class ShellOutput {
}
