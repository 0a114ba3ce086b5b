/*
 * Small UI helpers: a cancelable indeterminate progress dialog, dismissal that tolerates null,
 * short toasts, and a network check that shows a warning toast when no network is connected.
 */
package com.weldevo.live;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.prirotro.util.NetworkCheck;

public class DialogUtil
{
	public static ProgressDialog showDialog(Context ctx, String msg)
	{
		// The dialog is indeterminate and cancelable, so the back key dismisses it.
		return ProgressDialog.show(ctx, null, msg, true, true);
	}
	
	public static void dismissDialog(ProgressDialog dialog)
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	public static void showToast(Context ctx, int resid)
	{
		Toast.makeText(ctx, resid, Toast.LENGTH_SHORT).show();
	}
	
	public static boolean checkNetwork(Context ctx)
	{
		boolean available = NetworkCheck.isNetworkAvailable(ctx);
		if (!available)
			showToast(ctx, R.string.warning_networkerror);
		// The caller still gets false after the toast, so it can skip the network action.
		return available;
	}
}
