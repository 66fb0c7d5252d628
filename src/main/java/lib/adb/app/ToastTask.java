/*
 * Shows its text as a long toast when run, so a worker thread can post it to the UI thread.
 */
package lib.adb.app;

import android.content.Context;
import android.widget.Toast;

public class ToastTask implements Runnable {

    public ToastTask(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(this.context, this.text, Toast.LENGTH_LONG).show();
    }

    public Context context;
    public String text;
}
