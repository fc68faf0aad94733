// Stand-in for the app-protection library's check. Its one check: an attached debugger is a
// finding; with nothing found, Check() returns null.
package com.seworks.Appzerver;

import android.content.Context;
import android.os.Debug;

public class MedusahBasic {
	public MedusahBasic(Context context) {
	}

	public String Check() {
		return Debug.isDebuggerConnected() ? "debugger attached" : null;
	}
}
