/*
 * Downloads game content files and reports each state change to the native game through a native
 * callback. download first checks the network, then skips a URL whose task is still running, and
 * reports a file already present locally. Otherwise it starts a task whose receiver and status
 * runnable relay progress through the queue message. Tasks stay in a table keyed by local path so
 * they can be canceled, and the other calls resolve a URL to a file under the root path to delete
 * it or read its size. setApplication and setQueueMessage must come before download or any file
 * call.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadStatus;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSPatcher;

public class SSGameContentProxy {

	// api
	public static interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {}

	// variables
	static Application mApp = null;
	static CommonGLQueueMessage mQueueMessage;
	/**
	 * Keyed by makeKeyFromUrl; download reads it to avoid a second task for a URL still running,
	 * and the cancel calls look tasks up in it.
	 */
	static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();

	// download state.
	enum DownloadState { 
		/**
		 * The native callback receives these ordinals, so the order is part of the contract with
		 * the game: None is 0, Downloading 1, Finished 2, AlreadyFinished 3, Canceled 4, Error 5,
		 * FinishedButInvalidChecksum 6.
		 */
		DownloadStateNone,
		DownloadStateDownloading,
		DownloadStateFinished,
		DownloadStateAlreadyFinished,
		DownloadStateCanceled,
		DownloadStateError,
		DownloadStateFinishedButInvalidChecksum
	};

	// native method (to game)
	public static native void onSSGameContentProxyDownloadState(String strUrl, long size, long totalSize, int downloadState);
	
	// application setter
	public static void setApplication(Application app) {
		mApp = app;
	}
		
	// queue message
	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}

	// simulate guid.
	static String makeKeyFromUrl(String strUrl) {
		// The key is the local path, so URLs that map to the same path share one map entry; a
		// later download replaces the earlier task once that one is finished or canceled.
		return SSGamePatcher.convertUrlToLocalPath(strUrl);
	}

	// get rootpath
	static String makeRootPath() {
		// Uses the app's external downloads directory and falls back to internal files storage
		// when getExternalFilesDir returns null because external storage is unavailable.
		File externalRootPath = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(externalRootPath == null){
			externalRootPath = mApp.getFilesDir();
		}
		return externalRootPath.getAbsolutePath();
	}
	
	// for checking.
	static final Hashtable<SSDownloadTask.DownloadStatus, DownloadState> sDownloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
	static {
		// The receiver treats any status without an entry as DownloadStateNone; AlreadyFinished,
		// Error and the invalid-checksum state are never produced by this lookup.
		sDownloadStatus2DownloadState.put(DownloadStatus.None, DownloadState.DownloadStateNone);
		sDownloadStatus2DownloadState.put(DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(DownloadStatus.Done, DownloadState.DownloadStateFinished);
		sDownloadStatus2DownloadState.put(DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
	}
	/**
	 * Holds the latest progress size for each URL; the receiver and the status runnable share it
	 * by synchronizing on the map itself.
	 */
	static final HashMap<String, Long> sUrl2LastReceivedSize = new HashMap<String, Long>(); 
	
	/**
	 * Passed to setProgressMax of each new task, so a change made through
	 * setHandlerCallbackFrequency affects only downloads started afterward.
	 */
	static int sHandlerCallbackFrequency = 1000;
	
	//	API bridge call
	static boolean download(String strUrl, String checksum, boolean bCheckLocalFile_invalidIsDelete) {
		final String localPath = SSGamePatcher.convertUrlToLocalPath(strUrl);
		final String key = makeKeyFromUrl(strUrl);
		final String rootPath = makeRootPath();
		final SSDownloadTask running = mMapDownloadTasks.get(key);
		// 체크섬에 문제있는 파일이라면 삭제할것인가.

		final SSGameContentProxyDownloadReceiver receivser = new SSGameContentProxyDownloadReceiver(bCheckLocalFile_invalidIsDelete, strUrl);
		
		// With no network, an error is reported as 1 of 1 bytes and no task starts; the method
		// still returns true.
		if(!SSPatcher.inst().isNetworkAvailable()){
			mQueueMessage.run(new Runnable() { public void run() {
				onSSGameContentProxyDownloadState(strUrl, 1, 1, DownloadState.DownloadStateError.ordinal());
			}});
		}else if(running != null && !running.isFinished() && !running.isCancelled()){
			// Already downloading (its partial file is not checked): the running task reports to
			// the game.
		}else{
			final SSDownloadTask dt = new SSDownloadTask(key, strUrl, localPath, checksum);
			dt.setRootPath(rootPath);
			dt.setSaveToExternal(true);
			dt.setProgressMax(sHandlerCallbackFrequency);

			boolean bFileExistOrValid;
			// The checking branch validates the existing file against the checksum, while the
			// other branch only tests whether the file exists.
			if(bCheckLocalFile_invalidIsDelete){
				bFileExistOrValid = dt.checkValidFile();
			}else{
				bFileExistOrValid = dt.isFileExist();
			}

			if(bFileExistOrValid){
				mQueueMessage.run(new Runnable() { public void run() {
					onSSGameContentProxyDownloadState(strUrl, 1, 1, DownloadState.DownloadStateAlreadyFinished.ordinal());
				}});
			} else { // 지금 하고 있음.
				dt.setDownloadTaskReceiver(receivser);
				dt.execute(SSNetworkThreadExecutor.inst());
				
				// Replaces any earlier finished or canceled task stored under the same key.
				mMapDownloadTasks.put(key, dt);
			}
		}
		
		return true;
	}

	//	API bridge call
	static boolean deleteFile(String strUrl) {
		boolean bSuccess = false;
		
		String rootPath = makeRootPath();
		String localPath = SSGamePatcher.convertUrlToLocalPath(strUrl);
		String filePath = rootPath + "/"+ localPath;
		// Collapses a doubled slash at the join; for example, root /r with local path /img/a.png
		// gives /r//img/a.png, which becomes /r/img/a.png.
		filePath = filePath.replace("//", "/");
		
			File file = new File(filePath);
			if(file.exists()){
				bSuccess = file.delete();
			}
		return bSuccess;
	}	

	//	API bridge call
	static boolean cancelDownload(String strUrl) {
		String key = makeKeyFromUrl(strUrl);
		
		if(mMapDownloadTasks.containsKey(key)){
			SSDownloadTask dt = mMapDownloadTasks.get(key);
			if(dt != null && dt.isCancelled() == false){
				dt.cancel(false);
			}
		}
		// Returns false in every case, whether or not a task was canceled.
		return false;
	}

	//	API bridge call
	static boolean cancelAllDownloads() {
		Collection<SSDownloadTask> cTasks = mMapDownloadTasks.values();
		for (SSDownloadTask dt : cTasks) {
			if(dt != null && dt.isCancelled() == false){
				dt.cancel(false);
			}
		}
		
		return false;
	}

	//	API bridge call
	static int getContentSize(String strUrl) {
		int size = 0;
		
		String filePath = getFilePathFromUrl(strUrl);
		File f = new File(filePath);
		if(f.isFile() && f.exists()){
			// Returns the file's length cast to int, or 0 when the path is not an existing regular
			// file; getDonwloadedSize computes the same value.
			size = (int) f.length();
		}
		
		return size;
	}
	
	static String getFilePathFromUrl(String url) {
		final String rootPath = makeRootPath();
		final String localPath = SSGamePatcher.convertUrlToLocalPath(url);
		String filePath = rootPath + "/"+ localPath;
		filePath = filePath.replace("//", "/");
		return filePath;
	}
	
	//	API bridge call
	static int getDonwloadedSize(String strUrl) {
		int size = 0;
		
		String filePath = getFilePathFromUrl(strUrl);
		File f = new File(filePath);
		if(f.isFile() && f.exists()){
			size = (int) f.length();
		}
		
		return size;
	}
	
	//	API bridge call
	static void setHandlerCallbackFrequency(int frequency) {
		sHandlerCallbackFrequency = frequency; 
	}
}
