/*
 * Delivers one queued download report to the native callback on the queue thread. It drops stale
 * progress reports and clears the stored size when a download is done or canceled.
 */
package kr.co.sysavan;

import kr.co.sysavan.ssgamelib.SSDownloadTask;

class SSGameContentProxyStatusRunnable implements Runnable {
	private final SSDownloadTask.DownloadStatus status;
	private final String url;
	private final long receivedSize;
	private final long totalSize;
	private final int downloadStatus;
	
	SSGameContentProxyStatusRunnable(SSDownloadTask.DownloadStatus status,
			String url, final long receivedSize, final long totalSize, final int downloadStatus) {
		this.status = status;
		this.url = url;
		this.receivedSize = receivedSize;
		this.totalSize = totalSize;
		this.downloadStatus = downloadStatus;
	}

	public void run() 
	{
		// Skip progress reports that are older than the latest recorded size.
		if(status == SSDownloadTask.DownloadStatus.DownloadingNow)
		{
			synchronized(SSGameContentProxy.sUrl2LastReceivedSize)
			{
				final Long lastReceivedSize = SSGameContentProxy.sUrl2LastReceivedSize.get(url);
				if(lastReceivedSize != null)
				{
					// The receiver stores the newest size as each report arrives; if reports of
					// 100 and 200 bytes are both queued, the 100 report finds 200 stored and is
					// dropped.
					if(receivedSize < lastReceivedSize)
					{// 이전에 보고한 사이즈보다 작으면 보고하지 않는다.
						return;
					}
				}
			}
		} else if ( status == SSDownloadTask.DownloadStatus.Done || status == SSDownloadTask.DownloadStatus.Canceled ) {
				synchronized(SSGameContentProxy.sUrl2LastReceivedSize) {
					SSGameContentProxy.sUrl2LastReceivedSize.remove(url);
				}
		}

		SSGameContentProxy.onSSGameContentProxyDownloadState(url, receivedSize, totalSize, downloadStatus);
	}
}
