package kr.co.sysavan;

// Notifies the Unity handler, or the native game if none is set, that the board was closed.
class SSGameBoardCloseRunnable implements Runnable {
	public void run() {
		// The handler is read when the runnable runs, so clearing it after posting falls back to
		// the native call.
		if (SSGameBoard.mUnityHandler != null) {
			SSGameBoard.mUnityHandler.onClosed();
		} else {
			SSGameBoard.onSSGameBoardViewClose();
		}
	}
}
