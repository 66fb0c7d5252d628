/*
 * A spinner progress dialog that toggles on each run. The first run creates and shows it and adds
 * it to pending; every later run dismisses it and removes it. Owners therefore post the same
 * instance twice: once to show and once to hide. If the dialog is cancelable and the user cancels
 * it, onCancel finishes the owning activity.
 */
package lib.adb.app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

public class ProgressTask implements Runnable, DialogInterface.OnCancelListener {

    public ProgressTask(Activity activity, String title, String message, boolean canCancel) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.dialog = null;
        this.cancelable = canCancel;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }

    @Override
    public void run() {
        // dialog stays non-null after dismissal, so any run after the first only dismisses again
        // and never reshows.
        if (this.dialog == null) {
            // On a finishing activity nothing is created, so dialog stays null and a later run
            // will again try to show rather than dismiss.
            if (this.activity.isFinishing()) {
                return;
            }
            this.dialog = new ProgressDialog(this.activity);
            this.dialog.setTitle(this.title);
            this.dialog.setMessage(this.message);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.setOnCancelListener(this);
            if (this.cancelable) {
                this.dialog.setCancelable(true);
                // Back can cancel the dialog, but touches outside it cannot.
                this.dialog.setCanceledOnTouchOutside(false);
            } else {
                this.dialog.setCancelable(false);
            }
            this.dialog.show();
            pending.add(this);
        } else {
            this.dialog.dismiss();
            pending.remove(this);
        }
    }

    public Activity activity;
    public ProgressDialog dialog;
    public String title;
    public String message;
    public boolean cancelable;
    /**
     * Static, so AdbShell.onDestroy can dismiss every shown progress dialog in the app.
     */
    public static ArrayList<ProgressTask> pending = new ArrayList<ProgressTask>();
}
