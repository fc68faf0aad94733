/*
 * Receives GCM messages and forwards any with a non-empty bundle to SSPushMsgHandler. A nested
 * listener re-registers with the push service when the instance ID token is refreshed.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;

import kr.co.sysavan.sspatcher.SSLog;

/*
 * Receives GCM push messages and passes non-empty ones to SSPushMsgHandler.
 */
public class SSPushService_GCM extends GcmListenerService {

	static final String TAG = SSPush.TAG + "_Service_Google";

	public SSPushService_GCM() {
	}

	@Override
	public void onMessageReceived(String from, Bundle bundle){
		if (!bundle.isEmpty()) {
			SSPushMsgHandler.onMessage(getApplicationContext(), bundle);
		}
	}

	public static class InstanceIDService extends InstanceIDListenerService {

		public InstanceIDService() {
		}

		@Override
		public void onTokenRefresh() {
			// Re-register with GCM when the token is refreshed.
			SSLog.d(TAG, "onTokentRefresh()");
			// A null client is skipped, and the class check limits re-registration to the
			// SSPush_GCM client.
			ISSPushClient client = SSPush.createSSPushClient(SSPush.getPushClientClassName(this));
			if (client != null) {
				if (client.getClass().equals(SSPush_GCM.class)) {
					client.registerPushService(this);
				}
			}
		}
	}
}
