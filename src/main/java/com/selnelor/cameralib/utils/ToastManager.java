/*
 * Shows one centered short toast at a time, cancelling the previous one so rapid calls replace
 * each other instead of queueing. The resource-id overload resolves the string and delegates.
 */
package com.selnelor.cameralib.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager {
	private static Toast mToast;

	public static void displayToast(Context context, String strToast) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, strToast, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	public static void displayToast(Context context, int id) {
		String strToast = context.getString(id);
		displayToast(context, strToast);
	}
}
