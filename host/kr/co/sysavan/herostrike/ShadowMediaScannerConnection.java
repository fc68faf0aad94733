// Host part of runs and tests under Robolectric, whose media scanner never answers: the scan of
// each path is answered at once with the file's Uri, as the device's scanner does once it has
// registered the file.
package kr.co.sysavan.herostrike;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			callback.onScanCompleted(path, Uri.fromFile(new File(path)));
		}
	}
}
