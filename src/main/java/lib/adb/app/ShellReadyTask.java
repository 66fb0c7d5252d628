package lib.adb.app;

import com.dramerix.lmu.AdbShell;

/**
 * Run on the UI thread once the shell is up: sends the first command for the screen's mode.
 */
public class ShellReadyTask implements Runnable {

    public ShellReadyTask(AdbShell shell) {
        this.shell = shell;
    }

    @Override
    public void run() {
        if ("DISABLE_LAUNCHER".equals(this.shell.mode)) {
            this.shell.sendCommand(ShellUtils.recheckCommand);
        } else if ("ENABLE_LAUNCHER".equals(this.shell.mode)) {
            // Lists the disabled packages
            this.shell.sendCommand("pm list packages -d");
        }
    }

    public AdbShell shell;
}
