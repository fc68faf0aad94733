/*
 * A lazily made singleton. setUnityCBHandler keeps the handler and also registers this instance
 * with SSGameBoard, so callbacks reach it only after a handler has been set. onClosed sends an
 * empty data string.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameBoard;

/**
 * Unity side of SSGameBoard: the board's close reaches the Unity object SSUnityGameBoard.
 */
public class SSUnityGameBoard implements SSGameBoard.SSGameBoardUnityHandler {
	private static SSUnityGameBoard sInst = null;

	SSUnityCBHandler mHandler = null;

	public static synchronized SSUnityGameBoard sharedInstance() {
		if (sInst == null) {
			sInst = new SSUnityGameBoard();
		}
		return sInst;
	}

	public void setUnityCBHandler(SSUnityCBHandler h) {
		mHandler = h;
		SSGameBoard.setUnityHandler(this);
	}

	@Override
	public void onClosed() {
		mHandler.CallFunc("SSUnityGameBoard", "OnClosed", "");
	}
}
