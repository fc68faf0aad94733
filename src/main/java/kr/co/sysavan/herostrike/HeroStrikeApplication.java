/*
 * Sets up push messaging once at process start: badges are enabled on the default config built
 * from the shared identifier, and then the push library is initialized.
 */
package kr.co.sysavan.herostrike;

import android.app.Application;

import kr.co.sysavan.sspush.SSPush;
import kr.co.sysavan.sspush.SSPushConfig;

public class HeroStrikeApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		SSPushConfig cnf = SSPushConfig.createDefaultConfig_GCM(this, Constants.CMSID);
		cnf.badgeEnable = true;
		SSPush.initializeSSPush(cnf);
	}
}
