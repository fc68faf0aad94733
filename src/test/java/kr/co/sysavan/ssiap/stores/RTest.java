/*
 * Checks that ids in the stores package R and in the ssutils library R resolve in the built app to
 * the expected entry names and values. These are the purchase-processing string, the launcher icon
 * drawable, the Theme.Transparent style and the app name HeroStrike.
 */
package kr.co.sysavan.ssiap.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {
	@Test
	public void theFirstCommitsIdsResolve() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("ssiap_processing_purchase", res.getResourceEntryName(R.string.ssiap_processing_purchase));
		assertNotNull(res.getString(R.string.ssiap_processing_purchase));
		assertEquals("ic_launcher", res.getResourceEntryName(R.drawable.ic_launcher));
		assertNotNull(res.getDrawable(kr.co.sysavan.ssutils.R.drawable.ic_launcher, null));
		// The R field uses an underscore where the style name has a dot, so Theme_Transparent
		// resolves to Theme.Transparent.
		assertEquals("Theme.Transparent", res.getResourceEntryName(R.style.Theme_Transparent));
		assertEquals("HeroStrike", res.getString(kr.co.sysavan.ssutils.R.string.ssutils_app_name));
	}
}
