/*
 * Builds and shows, when run on the UI thread, a non-cancelable alert with one neutral button.
 * Shown alerts are tracked in the static pending list. The button dismisses the alert and removes
 * it from pending; depending on the flags it also launches intent from the application context,
 * marks MainActivity for a restart, and finishes the source activity. The back key is handled by
 * DialogKeyListener.
 */
package lib.adb.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dramerix.lmu.MainActivity;

import java.util.ArrayList;

public class AlertTask implements Runnable {

    public AlertTask(Activity sourceActivity, String title, String message, boolean closeActivity, boolean launchIntent, String buttonLabel, Intent nextIntent) {
        this.activity = sourceActivity;
        this.title = title;
        this.message = message;
        this.finishOnOk = closeActivity;
        this.launchIntent = launchIntent;
        this.buttonLabel = buttonLabel;
        this.intent = nextIntent;
    }

    @Override
    public void run() {
        // An activity that is finishing gets no dialog, and the task is then not added to pending.
        if (this.activity.isFinishing()) {
            return;
        }
        this.dialog = new AlertDialog.Builder(this.activity).create();
        this.dialog.setTitle(this.title);
        this.dialog.setMessage(this.message);
        // With cancel and outside touches both disabled, only the button or the back key can close
        // the alert.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnKeyListener(new DialogKeyListener(this));
        // With launchIntent the neutral button, labelled buttonLabel, starts intent instead of just
        // closing.
        if (this.launchIntent) {
            this.dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.buttonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertTask.this.dialog.dismiss();
                    pending.remove(AlertTask.this);
                    try {
                        // NEW_TASK is required because the start goes through the application
                        // context rather than an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        MainActivity.appContext.startActivity(intent);
                        // Makes MainActivity relaunch itself on its next resume.
                        MainActivity.restartOnResume = true;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (AlertTask.this.finishOnOk) {
                        AlertTask.this.activity.finish();
                    }
                }
            });
        } else {
            this.dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertTask.this.dialog.dismiss();
                    pending.remove(AlertTask.this);
                    if (AlertTask.this.finishOnOk) {
                        AlertTask.this.activity.finish();
                    }
                }
            });
        }
        // Added just before show; a button click or the back key removes it again.
        pending.add(this);
        this.dialog.show();
    }

    /**
     * Holds the alerts that are currently shown; the button and back-key handlers remove them.
     */
    public static ArrayList<AlertTask> pending = new ArrayList<AlertTask>();

    public Activity activity;
    public String title;
    public String message;
    public boolean finishOnOk;
    public boolean launchIntent;
    public String buttonLabel;
    public Intent intent;
    public AlertDialog dialog;
    
}
