/*
 * Opens a board dialog for the game and routes its close event back to a Unity handler or the
 * native game. Callers set the activity and the queue message, and optionally the Unity handler,
 * then call showBoardPage. showBoardPage builds a request config and posts the dialog start to a
 * shared handler. When the dialog closes, the listener wraps the notice in a close runnable. It
 * sends that runnable through the handler in Unity mode and through the queue message otherwise.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssboard.SSBoardManager;
import kr.co.sysavan.ssboard.SSBoardRequestConfig;
import kr.co.sysavan.ssboard.SSBoardResultListener;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;

public class SSGameBoard {
	public static interface SSGameBoardUnityHandler { void onClosed(); };
	
	private static Handler mHandler = null;
	private static Activity mAct = null;
	
	public static interface SSGameBoardQueueMessage extends CommonGLQueueMessage {}
	static CommonGLQueueMessage mQueueMessage = null;
	private static boolean mUnityMode = false;
	static SSGameBoardUnityHandler mUnityHandler = null;

	// native method (to game)
	public static native void onSSGameBoardViewClose();

	// static initializer
	static {
		// Created with no looper argument, so it binds to the looper of the thread that first
		// initializes this class; the dialog opens on that thread, and in Unity mode the close
		// callback also runs there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	};
	
	// set
	public static void setActivity(Activity act) {
		mAct = act;
	}	
	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
	public static void setUnityHandler(SSGameBoardUnityHandler handler) {
		// Passing null turns Unity mode off, so later closes go through the queue message, which
		// must then be set.
		mUnityMode = (handler != null);
		mUnityHandler = handler;
	}
	

	// listener
	private static SSBoardResultListener mBoardListener = new SSBoardResultListener() {
		@Override
		public void onClosed() {
			Runnable closeRunnable = new SSGameBoardCloseRunnable();
			if ( mUnityMode ) {
				mHandler.post(closeRunnable);
			} else {
				mQueueMessage.run(closeRunnable);
			}
		}
		@Override
		public void onError(String reason) {
			
		}
		@Override
		public void onArticleContentClicked(String url) {
			
		}
		@Override
		public void onNumNewArticlesChecked(int articleCnt) {
		}
	};
	
	// show
	public static void showBoardPage( 
			String boardsetUid,
			String boardUid, 
			String boardTitle, 
			String boardImageUrl, 
			boolean forWriting, 
			String userName,
			String userTitle,
			String userProfileImageUrl
			) {
		
		String url = "http://board.service.test.example";
		String playerKey = SSApi.inst().getPrivateKey();

		final SSBoardRequestConfig config = new SSBoardRequestConfig();

		// ready
		config.setUrl(url);
		config.setPlayerKey(playerKey);

		config.setBoardTitle(boardTitle);

		config.setBoardsetUid(boardsetUid);
		config.setBoardUid(boardUid);

		if ( forWriting){
			config.setForWriting();
		}

		// Null or empty optional strings are skipped, which leaves those config fields unset.
		if(userName != null && userName.length() > 0){config.setUserName(userName);}
		if(userTitle != null && userTitle.length() > 0){config.setUserTitle(userTitle);}
		if(userProfileImageUrl != null && userProfileImageUrl.length() > 0){config.setUserProfileImageUrl(userProfileImageUrl);}
		
		if ( boardImageUrl != null && boardImageUrl.length() > 0 ) {
			config.setBoardImageUrl(boardImageUrl);
		}
		config.put("overview", "true");

		config.put("overwriteuseragent", "false");


		config.setRegisterResultListener(mBoardListener);

		// The config is built on the caller's thread and captured as final; only the dialog start
		// runs on the handler thread, using the activity given to setActivity.
		mHandler.post(new Runnable() {
			public void run() {
				SSBoardManager.startSSBoardDialog(mAct, config);
			}
		});

	}
}
