/*
 * Checks that the stall check shows the error dialog only when a run finds the same byte count as
 * the run before. A 7-byte data_core manifest is put in the fetch source folder, and the load is
 * stepped until bytes appear. The check is then run twice by hand instead of waiting 20 seconds
 * for its repost.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrebex.gridlegends_android.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The asset-pack stall check (tasks.BackgroundPurchaseCheck kind 4) the handler runs every 20 s. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackStallCheckTest {

	@Test
	public void corePackWhoseBytesStopMovingGetsTheErrorDialog() throws Exception {
		FeralGameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		FeralAssetPacksHandler packs = activity.assetPacks;
		File source = new File(activity.getFilesDir(), "assetpacks-src/data_core/data_core.manifest");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), new byte[7]);

		packs.loadBundle("data_core");
		// Hands over the stand-in's updates one by one until the download has moved.
		int index = packs.requestedAssets.indexOf("data_core");
		// The wait is capped at 3000 passes; running single tasks rather than idling stops as soon
		// as the count moves, so the pack is still pending when the check runs.
		for (int i = 0; i < 3000 && (Long) packs.bytesPerAsset.get(index) == 0L; i++) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(10);
			}
		}
		assertTrue(packs.pendingAssets.contains("data_core"));

		// On the first run the history holds an earlier count, so no dialog appears, and the run
		// records the 7 bytes.
		packs.timeoutRunnable.run();
		assertNull(packs.errorDialog);
		assertEquals(7L, packs.bytesHistory.get(index));

		// No queued updates are handed over between the runs, so the count still equals the
		// recorded 7 and the dialog opens.
		packs.timeoutRunnable.run();
		assertNotNull(packs.errorDialog);
	}
}
