/*
 * Exposes a static on/off flag, a server URL and a user id through a lazily created shared
 * instance. The getters only return the static fields, so every caller sees the same values.
 */
package kr.co.sysavan.herostrike;

public class DeviceSpecificConfig {
	// XXX 이 파라미터는 이 변수의 값을 변경해줘야 적용됩니다 !!!
	public static boolean UseSpecificConfig = false;
	
	public static String ServerUrl = "http://192.168.0.102:5000/api";
	public static String UserId = "device_endorand_20150525_2";
	
	
	private static DeviceSpecificConfig mInst = null;
	public static DeviceSpecificConfig sharedInstance() {
		if (mInst == null) {
			mInst = new DeviceSpecificConfig();
		}
		
		return mInst;
	}
	
	
	/**
	 * Reads the static field, so a change to UseSpecificConfig shows through any instance.
	 */
	public boolean getUseSpecificConfig() {
		return UseSpecificConfig;
	}
	
	public String getServerUrl() {
		return ServerUrl;
	}

	public String getUserId() {
		return UserId;
	}
}
