package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Shows a received push message as a notification, through the local push's own path.
 */
class SSPushMsgHandler {
	static void onMessage(Context context, Bundle bundle) {
		// reqcode -1: no registered local push has it, so showing this one removes none.
		SSLocalPush.LocalPushItem item = new SSLocalPush.LocalPushItem(-1, Calendar.getInstance(), bundle.getString("msg", ""), bundle.getString("data", ""), false);
		Intent intent = new Intent(context, SSLocalPush.class);
		intent.putExtra(SSLocalPush.INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
		new SSLocalPush().onReceive(context, intent);
	}
}
