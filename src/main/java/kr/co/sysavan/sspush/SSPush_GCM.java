package kr.co.sysavan.sspush;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.io.FileOutputStream;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;

/**
 * GCM client 구현 class
 */
public class SSPush_GCM extends Activity implements ISSPushClient{	
	private static final String TAG = SSPush.TAG + "_Google";
	private static final String SSPUSH_METHOD_NAME = "gcm";

	/**
	 * 기본 GCM sender id
	 */
	public static final String DEFAULT_SENDER_ID_SYSAVAN_GCM = "1056106082753"; 

	/**
	 * SSPush Method에서 각 서비스마다 callback을 설정해줘야하는 필수 이벤트들을 구현한다.
	 * @param context
	 * @param pushConfig
	 */
	@Override
	public void initialize_sspush(Context context, SSPushConfig pushConfig) {
		Context appContext = context.getApplicationContext();

		SSPush.setPushClientClassName(appContext, SSPush_GCM.class.getName());
		/**
		 * 설정된 sender id를 저장함.
		 */
		SSPushPref.setPref(appContext, "sender_id", pushConfig.gcmSenderID);

		if(checkPlayServices(appContext) == false){
			SSLog.e(TAG, "Google Play Service not available");
			return;
		}
		
		if (SSPush.getPushNoti(appContext) == true) {
			// 등록을 서비스해야 하는 경우.
			registerPushService(appContext);
		}
		else {
			// 해제를 서비스해야 하는 경우.
			unregisterPushService(appContext);
		}
	}

	/**
	 * GCM해제 서비스를 구현함
	 * @param ctx
	 */
	public void unregisterPushService(Context ctx){
		//플레이 서비스를 사용할 수 없는 경우 false를 리턴
		if (checkPlayServices(ctx)) {
			unregisterInBackground(ctx);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Gcm등록서비스를 구현함
	 * @param ctx
	 */
	public void registerPushService(Context ctx){
		//플레이 서비스를 사용할 수 없는 경우 false를 리턴
		if (checkPlayServices(ctx)) {
			registerInBackground(ctx);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}		
	}

	/**
	 * 플레이 서비스를 사용할 수 있는지 체크하여 return
	 * @return
	 */
    private static boolean checkPlayServices(Context ctx) {
        boolean available = false;
        // Below Gingerbread, Play Services is always treated as unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		    if (resultCode == ConnectionResult.SUCCESS) {
		        available = true;
		    }
        }
	    return available;
	}
	
	/**
	 * gcm token을 발급받음
	 */
	private void registerInBackground(final Context ctx) { 
		new SSAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Serializes token fetch, pref writes and the server send across every
					// instance, so overlapping registrations cannot interleave their stored
					// values.
					synchronized (SSPush_GCM.class) {
						InstanceID iid = InstanceID.getInstance(ctx.getApplicationContext());
						if(iid != null){
							String regid = iid.getToken(SSPushPref.getPref(ctx, "sender_id"), "GCM", null);

							SSLog.d(TAG, "Device registered, registration ID=" + regid);

							// The dirty flag is raised only when setPref reports true; the counter
							// below may still force a send.
							if (SSPushPref.setPref(ctx, "device_token", regid)) {
								SSPushPref.setPrefBool(ctx, "dirty", true);
							}

							/**
							 * 발급받은 토큰을 sspush 서버에 등록
							 */
							registerToSSPushServer(ctx);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "", ex);
				}
				return null;
			}
		}.execute(SSPush.sPushThreadExecutor);
	}

	/**
	 * gcm Token을 발급 해제함.
	 * @param ctx
	 */
	private void unregisterInBackground(final Context ctx) {
		new SSAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					InstanceID iid = InstanceID.getInstance(ctx.getApplicationContext());
					if(iid != null){
						iid.deleteToken(SSPushPref.getPref(ctx, "sender_id"), "GCM");
						Log.d(TAG, "Device unregistered");
						// The token is kept and marked dirty so the server is told (status
						// uninstalled); the send's handler then stores it empty.
						SSPushPref.setPrefBool(ctx, "dirty", true);
						registerToSSPushServer(ctx);
					}
				} catch (Exception ex) {
					Log.e(TAG, "", ex);
				} 
				return null;
			}
		}.execute(SSPush.sPushThreadExecutor);
	}

	/**
	 * 서버에 토큰을 등록함.
	 * @param ctx
	 */
	public void registerToSSPushServer(Context ctx) {
		// With the default of -1 the first call counts 0, and 0 % 5 is 0, so the first call always
		// forces a send; after that calls 5, 10, 15 and so on do too.
		int register_cnt =  SSPushPref.getPrefInt(ctx, "register_cnt", -1);
		++register_cnt;
		SSPushPref.setPrefInt(ctx, "register_cnt", register_cnt);
		// 5회마다 변경이 없어도 서버로 다시 전송
		if(register_cnt % 5 == 0){
			SSPushPref.setPrefBool(ctx, "dirty", true);
		}

		if(SSLog.DEBUG){
			FileOutputStream out = null;
			try {
				out = new FileOutputStream("/mnt/sdcard/devicetoken_gcm.test");

				String token = SSPushPref.getPref(ctx, "device_token");
				// A null token throws here and is caught below as a failed save.
				out.write(token.getBytes());

				SSLog.i(TAG, "DeviceToken save succ");
			} 
			catch (Exception e) {
				SSLog.e(TAG, "DeviceToken save fail", e);
			}
			finally{
				if (out != null) {
					try {out.close();} catch (Exception e) {}
				}
			}
		}

		// 변경된 경우에만 서버로 전송
		if(SSPushPref.getPrefBool(ctx, "dirty", false))
		{
			SSPushRegisterTask.sendToSSPushServer(ctx, SSPUSH_METHOD_NAME, "device_token");
		}
	}
}
