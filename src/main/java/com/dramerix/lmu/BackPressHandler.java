package com.dramerix.lmu;

import lib.adb.app.dialog.AlertTask;

/**
 * Dismisses the alerts still open when the shell screen is left with back.
 */
public class BackPressHandler {

	public static void handle() {
		for (AlertTask task : AlertTask.pending) {
			task.dialog.dismiss();
		}
		AlertTask.pending.clear();
	}

}
