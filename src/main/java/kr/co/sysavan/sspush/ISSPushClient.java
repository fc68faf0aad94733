package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * A push service's client; SSPush creates it by its class name.
 */
public interface ISSPushClient {
	void initialize_sspush(Context context, SSPushConfig pushConfig);

	void registerPushService(Context context);
}
