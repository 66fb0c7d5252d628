/*
 * Closes an AlertTask's dialog and its source activity when the back key arrives, removing the
 * task from AlertTask.pending; any other key returns false so the dialog handles it normally.
 */
package lib.adb.app.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {

    public final AlertTask task;

    public DialogKeyListener(final AlertTask task) {
        this.task = task;
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        boolean result = false;
        // Back key closes the dialog together with its activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.task.activity.finish();
            this.task.dialog.dismiss();
            AlertTask.pending.remove(this.task);
            result = true;
        }
        return result;
    }
}
