/*
 * Exercises FeralAssetPacksHandler through a real activity. Files under
 * files/assetpacks/<pack>/assets count as installed packs. A folder files/assetpacks-src/<pack> is
 * a pack that can be fetched, and the fetch places it under assetpacks/<pack>/assets. The tests
 * assert on the calls recorded by PlayServicesTest.engine() and on the handler's dialogs and
 * pending set. They run the main looper themselves because transfers and loads report from other
 * threads.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrebex.gridlegends_android.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 9: asset packs against the folder-backed Play Asset Delivery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssetPacksTest {
    private FeralGameActivity activity;
    private FeralAssetPacksHandler packs;

    @Before
    public void setUp() {
        // setup() followed by an idle main looper lets start-up work posted by the activity finish
        // before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        packs = activity.assetPacks;
    }

    /** Writes size bytes to folder/name under the files dir and returns the file. */
    private File write(String folder, String name, int size) throws Exception {
        // The files are zero-filled; only sizes and paths matter, since the tests compare sizes
        // and absolute paths in the engine calls.
        File file = new File(new File(activity.getFilesDir(), folder), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Runs the main looper until done holds (the transfers and loads run on other threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; the final assertTrue fails the test if
        // done never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep delivers the updates that other threads posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for the first Button whose text matches exactly; it returns null if none
     * is found, which the tests use to assert that a button is absent.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void installedPackLoadsAtOnceAndAFetchedOneAfterItsProgress() throws Exception {
        // Start-up reported the four data_ packs as available.
        assertTrue(PlayServicesTest.engine(), PlayServicesTest.engine().contains(
                "FeralAssetPacksHandler.nativeAvailableAssets([\"data_core\", \"data_support1\", \"data_support2\", \"data_support3\"])"));
        File sig = write("assetpacks/extra1/assets", "extra1.pack.sig", 3);
        File pack = write("assetpacks/extra1/assets", "extra1.pack", 5);
        // An installed pack makes loadBundle return true; its load call carries true, the .sig and
        // .pack paths, and their sizes 3 and 5 at the end.
        assertTrue(packs.loadBundle("extra1"));
        await(() -> packs.isLoaded("extra1"));
        assertTrue(PlayServicesTest.engine().contains("FeralAssetPacksHandler.nativeLoadAssetPackData(\"extra1\", true, \""
                + sig.getAbsolutePath() + "\", \"" + pack.getAbsolutePath() + "\", 0, 0, 3, 5)"));

        write("assetpacks-src/extra2", "extra2.manifest", 4);
        ShadowLog.clear();
        // A pack that exists only in assetpacks-src makes loadBundle return false, because it must
        // be fetched first.
        assertFalse(packs.loadBundle("extra2"));
        await(() -> packs.isLoaded("extra2"));
        String installed = new File(activity.getFilesDir(), "assetpacks/extra2/assets/extra2.manifest").getAbsolutePath();
        String engine = PlayServicesTest.engine();
        int progress = engine.indexOf("FeralAssetPacksHandler.nativeLoadAssetProgress(\"extra2\", 2, 0, 4, 0, 0)");
        int done = engine.indexOf("FeralAssetPacksHandler.nativeLoadAssetProgress(\"extra2\", 4, 4, 4, 1, 0)");
        int load = engine.indexOf("FeralAssetPacksHandler.nativeLoadAssetPackData(\"extra2\", false, null, \"" + installed + "\", 0, 0, 0, 4)");
        int completed = engine.indexOf("FeralAssetPacksHandler.nativeProgressAssetCompleted(\"extra2\")");
        // Each later index must exceed the one before it and the first must be at least 0. So all
        // four calls must be present and in this order: first progress, full progress of 4 of 4
        // bytes, the load of the copied manifest, then completion.
        assertTrue(engine, progress >= 0 && progress < done && done < load && load < completed);
    }

    @Test
    public void missingCorePackShowsTheErrorDialogAndRetryFetchesItAgain() throws Exception {
        // No folder exists for data_core, so the fetch fails and the error dialog opens with the
        // missing-pack title.
        assertFalse(packs.loadBundle("data_core"));
        await(() -> packs.errorDialog != null);
        assertEquals(activity.getString(R.string.asset_pack_missing_title), packs.errorDialog.title);
        shadowOf(Looper.getMainLooper()).idle();

        // The source appears only now, so the Retry click is what makes the next fetch succeed.
        write("assetpacks-src/data_core", "data_core.manifest", 2);
        button(packs.errorDialog.getView(), activity.getString(R.string.retry_button)).performClick();
        // While a core pack is pending the progress dialog offers no Cancel.
        activity.getFragmentManager().executePendingTransactions();
        assertNull(button(packs.progressDialog.getView(), activity.getString(R.string.cancel)));
        await(() -> packs.isLoaded("data_core"));
        // Once the core pack loads, the progress dialog is closed and the field is set back to
        // null.
        assertNull(packs.progressDialog);
    }

    @Test
    public void cancelLoadBundleCancelsAPendingNonCorePackOnly() throws Exception {
        // Both packs get sources, so both would load if they were not cancelled.
        write("assetpacks-src/extra3", "extra3.manifest", 1);
        write("assetpacks-src/data_support1", "data_support1.manifest", 1);
        packs.loadBundle("extra3");
        packs.loadBundle("data_support1");
        // data_support1 was listed as available at start-up, and its cancel leaves it pending,
        // while the cancel of extra3 takes effect.
        packs.cancelLoadBundle("extra3");
        packs.cancelLoadBundle("data_support1");
        // The cancelled pack is handed over empty on the load thread; the main looper is not run.
        for (int i = 0; i < 1000 && !PlayServicesTest.engine().contains("nativeProgressAssetCompleted(\"extra3\")"); i++) {
            Thread.sleep(10);
        }
        // The log filtered by the handler's name must hold the empty load and the completion for
        // extra3 on consecutive lines.
        assertTrue(PlayServicesTest.engine(), PlayServicesTest.engine("FeralAssetPacksHandler").contains(
                "FeralAssetPacksHandler.nativeLoadAssetPackData(\"extra3\", false, null, null, 0, 0, 0, 0)\n"
                + "FeralAssetPacksHandler.nativeProgressAssetCompleted(\"extra3\")"));
        // pendingAssets is read under the handler's lock because the load thread may change it at
        // the same time.
        synchronized (packs.lock) {
            assertFalse(packs.pendingAssets.contains("extra3"));
            assertTrue(packs.pendingAssets.contains("data_support1"));
        }
        // The core pack goes on to load (and no transfer outlives the test).
        await(() -> packs.isLoaded("data_support1"));
    }

    @Test
    public void waitForProgressNamesThePendingPacksAndClosesAfterTheLast() throws Exception {
        write("assetpacks-src/extra4", "extra4.manifest", 6);
        write("assetpacks-src/extra5", "extra5.manifest", 2);
        packs.loadBundle("extra4");
        packs.loadBundle("extra5");
        // Opens the progress dialog for the pending packs. executePendingTransactions makes its
        // view exist before the test searches it for a Cancel button, which is offered because
        // neither pack is a core pack.
        packs.waitForProgress();
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(button(packs.progressDialog.getView(), activity.getString(R.string.cancel)));
        // The first update on the main looper is extra4's PENDING, while both packs are pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The caption fills #{resource_name} with the pending pack names joined by a comma and a
        // space, in request order.
        assertEquals(activity.getString(R.string.asset_pack_description_downloading).replace("#{resource_name}", "extra4, extra5"),
                packs.progressDialog.caption);
        // The dialog closes by itself after the last pack, and both packs must then be loaded.
        await(() -> packs.progressDialog == null);
        assertTrue(packs.isLoaded("extra4") && packs.isLoaded("extra5"));
    }
}
