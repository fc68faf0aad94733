/*
 * Keeps at most one dialog. handleShowProgressBar dismisses any dialog already shown, then shows a
 * new one and remembers its message. handleOnSaveInstanceState writes that message to the bundle
 * only while the dialog is showing, and handleOnCreate shows it again from that bundle.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The store activity's progress dialog: a message while the store works, shown again after
 * the activity is recreated.
 */
public class ProgressBarHelper {
	static final String KEY_MESSAGE = "ProgressBarHelper.message";

	ProgressDialog mDialog = null;
	String mMessage = null;

	public void handleOnCreate(Activity activity, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.getString(KEY_MESSAGE) != null) {
			handleShowProgressBar(activity, savedInstanceState.getString(KEY_MESSAGE));
		}
	}

	public void handleShowProgressBar(Activity activity, String message) {
		handleHideProgressBar();
		mMessage = message;
		// The dialog is indeterminate and not cancelable, so the back key does not close it.
		mDialog = ProgressDialog.show(activity, null, message, true, false);
	}

	public boolean handleIsShownProgressBar() {
		return mDialog != null && mDialog.isShowing();
	}

	public void handleHideProgressBar() {
		if (mDialog != null) mDialog.dismiss();
		// Cleared even when nothing was shown, so handleIsShownProgressBar returns false
		// afterwards.
		mDialog = null;
	}

	public void handleOnSaveInstanceState(Bundle outState) {
		if (handleIsShownProgressBar()) outState.putString(KEY_MESSAGE, mMessage);
	}
}
