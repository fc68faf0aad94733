/*
 * Turns each download task status into a game download state and queues a status runnable that
 * passes it to the native callback. It also records progress sizes for that runnable to compare
 * against.
 */
package kr.co.sysavan;

import kr.co.sysavan.ssgamelib.SSDownloadTask;

class SSGameContentProxyDownloadReceiver implements SSDownloadTask.IOnDownloadTaskReceiver {
	private final boolean deleteLocalFileIfInvalid;
	private final String url;
	
	SSGameContentProxyDownloadReceiver(boolean deleteLocalFileIfInvalid, String url) {
		this.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid;
		this.url = url;
	}
	
	public void OnDownloadTaskStatus(SSDownloadTask task, String key, final SSDownloadTask.DownloadStatus status, final long receivedSize, final long totalSize ) {
    	SSGameContentProxy.DownloadState ds = SSGameContentProxy.DownloadState.DownloadStateNone;
    	if ( SSGameContentProxy.sDownloadStatus2DownloadState.containsKey(status)) {
    		ds = SSGameContentProxy.sDownloadStatus2DownloadState.get(status);
    	}
    	
    	// With checksum checking on, a finished download that fails validateCheckSum is reported
    	// as FinishedButInvalidChecksum; validateCheckSum receives the same flag.
    	if( ds == SSGameContentProxy.DownloadState.DownloadStateFinished && deleteLocalFileIfInvalid ){
    		if(!task.validateCheckSum(deleteLocalFileIfInvalid)){
    			ds = SSGameContentProxy.DownloadState.DownloadStateFinishedButInvalidChecksum;
    		}
    	}
    	
    	final int fDownloadStatus = ds.ordinal();
		synchronized(SSGameContentProxy.sUrl2LastReceivedSize) {
        	// Done_GetfileSize clears the stored size so a new download of the URL starts fresh,
        	// and each DownloadingNow report stores its size before the runnable is queued.
        	if ( status == SSDownloadTask.DownloadStatus.Done_GetfileSize ) {
        		SSGameContentProxy.sUrl2LastReceivedSize.remove(url);
        	} else if ( status == SSDownloadTask.DownloadStatus.DownloadingNow ) {
        		SSGameContentProxy.sUrl2LastReceivedSize.put(url, receivedSize);
        	}
		}
    	
		SSGameContentProxy.mQueueMessage.run(new SSGameContentProxyStatusRunnable(status, url, receivedSize, totalSize, fDownloadStatus));
    }
	
};
