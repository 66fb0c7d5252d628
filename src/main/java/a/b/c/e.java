package a.b.c;

import android.app.Activity;

/**
 * Base class of the app's activities, kept under its hidden name. It stands where a support
 * library's activity would; none is served here, so it is the platform's Activity as it is.
 */
public class e extends Activity {
}
