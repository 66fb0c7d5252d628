package lib.adb.app;

import com.dramerix.lmu.MainActivity;

import lib.adb.core.AdbKeys;

/**
 * Run off the UI thread on the first start: creates and stores the key pair, then runs the
 * activity's setup spinner again on the UI thread, which dismisses it.
 */
public class SetupTask implements Runnable {

    public SetupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            AdbKeys.create(this.activity.getFilesDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity.runOnUiThread(this.activity.setupDialog);
    }

    public MainActivity activity;
}
