package kr.co.sysavan.ssgamelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;

/**
 * Downloads one URL to rootPath + "/" + localPath on the executor it runs on, telling its receiver
 * each status on that thread; the file is checked against the MD5 checksum (hex) it was made with.
 */
public class SSDownloadTask extends SSAsyncTask<Void, Void, Void> {
	static final String TAG = "SSDownloadTask";

	public enum DownloadStatus {
		None,
		Pending,
		Done_GetfileSize,
		DownloadingNow,
		Done,
		Canceled,
		/** An HTTP or I/O error; the partial file is removed. */
		Failed
	}

	public interface IOnDownloadTaskReceiver {
		void OnDownloadTaskStatus(SSDownloadTask task, String key, DownloadStatus status, long receivedSize, long totalSize);
	}

	private final String mKey;
	private final String mUrl;
	private final String mLocalPath;
	private final String mChecksum;
	private String mRootPath = "";
	private int mProgressMax = 100;
	private IOnDownloadTaskReceiver mReceiver = null;
	private volatile boolean mFinished = false;

	public SSDownloadTask(String key, String url, String localPath, String checksum) {
		mKey = key;
		mUrl = url;
		mLocalPath = localPath;
		mChecksum = checksum;
	}

	public void setRootPath(String rootPath) {
		mRootPath = rootPath;
	}

	/**
	 * The root path already says where the file goes (SSGameContentProxy picks external storage
	 * when there is some), so this changes nothing.
	 */
	public void setSaveToExternal(boolean saveToExternal) {
	}

	/**
	 * The number of parts the download is counted in: DownloadingNow is told each time the received
	 * share reaches a new part.
	 */
	public void setProgressMax(int progressMax) {
		mProgressMax = progressMax;
	}

	public void setDownloadTaskReceiver(IOnDownloadTaskReceiver receiver) {
		mReceiver = receiver;
	}

	File getFile() {
		return new File((mRootPath + "/" + mLocalPath).replace("//", "/"));
	}

	/** True once the task has told its last status (Done, Canceled or Failed). */
	public boolean isFinished() {
		return mFinished;
	}

	public boolean isFileExist() {
		return getFile().exists();
	}

	/**
	 * The file exists and its checksum matches; a file that does not match is deleted.
	 */
	public boolean checkValidFile() {
		return isFileExist() && validateCheckSum(true);
	}

	/**
	 * Compares the file's MD5 with the checksum, case ignored; deletes the file on a mismatch only
	 * when asked.
	 */
	public boolean validateCheckSum(boolean deleteIfInvalid) {
		boolean valid = false;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			try (InputStream in = new DigestInputStream(new FileInputStream(getFile()), md)) {
				byte[] buf = new byte[8192];
				while (in.read(buf) != -1) {
				}
			}
			valid = String.format("%032x", new BigInteger(1, md.digest())).equalsIgnoreCase(mChecksum);
		} catch (IOException | NoSuchAlgorithmException e) {
			SSLog.e(TAG, "checksum of " + getFile() + " failed", e);
		}
		if (!valid && deleteIfInvalid) {
			getFile().delete();
		}
		return valid;
	}

	private void report(DownloadStatus status, long receivedSize, long totalSize) {
		mFinished = status == DownloadStatus.Done || status == DownloadStatus.Canceled || status == DownloadStatus.Failed;
		if (mReceiver != null) {
			mReceiver.OnDownloadTaskStatus(this, mKey, status, receivedSize, totalSize);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		report(DownloadStatus.Pending, 0, 0);
		File file = getFile();
		long received = 0;
		long total = 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			total = conn.getContentLengthLong();
			report(DownloadStatus.Done_GetfileSize, 0, total);
			file.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				long part = 0;
				int n;
				// cancel(false) only sets the flag, so the loop asks for it between reads.
				while (!isCancelled() && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					received += n;
					if (received * mProgressMax / total > part) {
						part = received * mProgressMax / total;
						report(DownloadStatus.DownloadingNow, received, total);
					}
				}
			}
			if (isCancelled()) {
				file.delete();
				report(DownloadStatus.Canceled, received, total);
			} else {
				report(DownloadStatus.Done, received, total);
			}
		} catch (IOException e) {
			SSLog.e(TAG, "download of " + mUrl + " failed", e);
			file.delete();
			report(DownloadStatus.Failed, received, total);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
