/*
 * Runs the game's Drive save sync against a local DriveServer, whose root URL reaches the code
 * through the feral.drive.rootUrl system property. start() opens the activity and gets Drive
 * access, then tests write saves into Documents under the external files dir. sync() calls
 * startSync and polls the "Engine" log until one more nativeSyncCompleteCallback arrives, which
 * waits for the worker thread without hooks into the code. Tests then check the server's nodes
 * (names, parents, appProperties, zipped bytes) and the local files. The static DriveSession
 * folder cache is cleared whenever a fresh FeralCloudDrive should act as another device.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrebex.gridlegends_android.MainActivity;
import com.google.android.gms.tasks.Task;

import app.drive.DriveSession;

import host.DriveServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Drive save sync, the start-up cloud check and the cloud lock, against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveTest {
	/**
	 * A fixed modification time in milliseconds lets LAST_SYNC and the restored lastModified be
	 * compared exactly.
	 */
	static final long SAVED_AT = 1_700_000_000_000L;
	DriveServer server;
	FeralGameActivity activity;
	File docs;

	@Before
	public void setUp() throws Exception {
		server = new DriveServer();
		// The property is set before any drive is created, so every request goes to this server.
		// tearDown clears it.
		System.setProperty("feral.drive.rootUrl", server.rootUrl());
		clearDriveCache();
	}

	/**
	 * Forgets the folders that earlier drives found, as a device that never synced would. A cached
	 * folder lists on its own drive's thread, so another drive could finish its sync first.
	 */
	static void clearDriveCache() {
		synchronized (DriveSession.cache) {
			// The cache is static, so without clearing it, folder ids found by an earlier test or
			// drive would be reused instead of being listed from this server.
			DriveSession.cache.clear();
		}
	}

	@After
	public void tearDown() {
		server.close();
		System.clearProperty("feral.drive.rootUrl");
	}

	/** Starts the game, lets the engine turn the cloud on and signs in with Drive access. */
	FeralGameActivity start(boolean withStartupCheck) throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		if (withStartupCheck) {
			// Signed in already, so turning the cloud on asks for Drive access and starts the check.
			activity.setCloudEnabled(true);
		} else {
			// Without the start-up check, the cloud flag is set directly and the sign-in step's
			// continuation is run by hand, which still grants Drive scope.
			activity.cloudEnabled = true;
			new PlayGamesSignInStep(activity.getGooglePlay().mPlayState, 0).then(null);
		}
		// Idling lets the sign-in result reach the activity before the Drive scope is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getGooglePlay().hasDriveScope());
		docs = new File(activity.getExternalFilesDir(null), "Documents");
		docs.mkdirs();
		return activity;
	}

	static List<String> engine(String prefix) {
		List<String> calls = new ArrayList<>();
		// The log list is copied before iterating because sync threads may log while it is read.
		for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("Engine"))) {
			if (item.msg.startsWith(prefix)) {
				calls.add(item.msg);
			}
		}
		return calls;
	}

	/** Runs one sync through the engine entry and returns whether the engine heard success. */
	static boolean sync(FeralCloudDrive drive, boolean upload) throws Exception {
		String callback = "FeralCloudDrive.nativeSyncCompleteCallback(";
		int before = engine(callback).size();
		drive.startSync(upload);
		// Polls every 50 ms for up to 1200 rounds, about a minute, until a new callback appears.
		for (int i = 0; i < 1200 && engine(callback).size() == before; i++) {
			Thread.sleep(50);
		}
		List<String> calls = engine(callback);
		// Exactly one new callback is required, so a sync that reported twice fails here.
		assertEquals(calls.toString(), before + 1, calls.size());
		// Only the new entry is read, so earlier syncs' results don't count; with before at 1,
		// calls.get(1) is checked.
		return calls.get(before).equals(callback + "true)");
	}

	static File write(File file, String text, long modified) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		// The time is set after writing because the write itself sets it to now.
		file.setLastModified(modified);
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static DriveServer.Node only(DriveServer server, String name) {
		List<DriveServer.Node> found = server.find(name);
		// The check fails, with the name as its message, when a file is missing or duplicated.
		// This catches a sync that uploads a second copy instead of updating the first.
		assertEquals(name, 1, found.size());
		return found.get(0);
	}

	/**
	 * Hex MD5 of the UTF-8 text, the form that the ETAG property and the zip comment are compared
	 * against.
	 */
	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void uploadSyncZipsSavesIntoThePackageFolderAndDownloadBringsThemBack() throws Exception {
		start(false);
		write(new File(docs, "save1.dat"), "first save", SAVED_AT);
		write(new File(docs, "save2.dat"), "second save", SAVED_AT + 1000);
		assertTrue(sync(activity.getCloudDrive(), true));

		// The package-named folder sits under the Drive root, Documents sits under it, and each
		// save sits under Documents.
		DriveServer.Node pkg = only(server, activity.getPackageName());
		assertEquals(Arrays.asList(server.root.id), pkg.parents);
		DriveServer.Node folder = only(server, "Documents");
		assertEquals(Arrays.asList(pkg.id), folder.parents);
		DriveServer.Node save = only(server, "save1.dat");
		assertEquals(Arrays.asList(folder.id), save.parents);
		// SAVE_TYPE holds the source folder path, LAST_SYNC holds the file's modification time,
		// and ETAG holds the MD5 of the unzipped content.
		assertEquals("Documents", save.appProperties.get("SAVE_TYPE"));
		assertEquals(Long.toString(SAVED_AT), save.appProperties.get("LAST_SYNC"));
		assertEquals(md5("first save"), save.appProperties.get("ETAG"));
		// Each save is uploaded as a zip holding one entry named after the file.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(save.bytes));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("save1.dat", entry.getName());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		zip.transferTo(content);
		assertEquals("first save", content.toString("UTF-8"));
		// The archive comment is read through ZipFile, which takes it from the central directory
		// that ZipInputStream doesn't expose, so the bytes go to a temp file first.
		File copy = File.createTempFile("save", ".zip");
		Files.write(copy.toPath(), save.bytes);
		try (ZipFile zipFile = new ZipFile(copy)) {
			assertEquals(md5("first save"), zipFile.getComment());
		}
		assertEquals(Long.toString(SAVED_AT + 1000), only(server, "save2.dat").appProperties.get("LAST_SYNC"));
		// Uploading leaves the local folder as it was.
		assertEquals(Arrays.asList("save1.dat", "save2.dat"), sorted(docs.list()));

		// A new install downloads both into an empty folder, byte for byte, with their times.
		new File(docs, "save1.dat").delete();
		new File(docs, "save2.dat").delete();
		// A new FeralCloudDrive with a cleared cache acts as a fresh install, which must find the
		// folders by listing them.
		clearDriveCache();
		assertTrue(sync(new FeralCloudDrive(activity), false));
		assertEquals("first save", read(new File(docs, "save1.dat")));
		assertEquals("second save", read(new File(docs, "save2.dat")));
		// Download restores each file's time from LAST_SYNC.
		assertEquals(SAVED_AT, new File(docs, "save1.dat").lastModified());
		assertEquals(Arrays.asList("save1.dat", "save2.dat"), sorted(docs.list()));
		assertTrue(engine("FeralCloudDrive.nativeSetCloudFileCount").contains("FeralCloudDrive.nativeSetCloudFileCount(2)"));
	}

	@Test
	public void cloudTurnedOnAfterTheGameStartedAsksForDriveAccessAndSyncs() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With startupDone set, enabling the cloud takes the in-game path. cloudSync stays null
		// because no start-up check runs.
		activity.startupDone = true;
		activity.setCloudEnabled(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getGooglePlay().hasDriveScope());
		assertNull(activity.cloudSync);
		write(new File(activity.getExternalFilesDir(null), "Documents/save1.dat"), "first save", SAVED_AT);
		assertTrue(sync(activity.getCloudDrive(), true));
		assertEquals("first save", new String(unzip(only(server, "save1.dat").bytes), "UTF-8"));
	}

	static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		list.sort(null);
		return list;
	}

	@Test
	public void downloadTakesEveryPageOfTheFolderListing() throws Exception {
		start(false);
		// The loop runs from 0 to 100 inclusive, so 101 files are written, one past a page of 100.
		for (int i = 0; i <= 100; i++) {
			write(new File(docs, "save" + i + ".dat"), "save " + i, SAVED_AT);
		}
		assertTrue(sync(activity.getCloudDrive(), true));
		// Another device lists the folder afresh. Drive answers 100 files a page: the 101st is in
		// the cloud too, so it stays.
		clearDriveCache();
		assertTrue(sync(new FeralCloudDrive(activity), false));
		// A download that read only the first page would treat the 101st local save as unknown and
		// delete it, leaving 100.
		assertEquals(101, docs.list().length);
	}

	static void await(Task task) throws InterruptedException {
		// Waits up to about 4 seconds in 10 ms steps.
		for (int i = 0; i < 400 && !task.isComplete(); i++) {
			Thread.sleep(10);
		}
		assertTrue(task.isComplete());
	}

	@Test
	public void aFinishedTaskTakesLateContinuationsAndAThrowingOneFailsItsTask() throws Exception {
		start(false);
		// submit runs the lambda on the client's executor and returns its Task.
		Task done = activity.getCloudDrive().cloudClient.submit(() -> "listed");
		await(done);
		// These continuations are added after done has finished, so they must run from the stored
		// result. second's value shows its own function ran on done's result, not on first's.
		Task first = done.continueWith(task -> task.getResult() + " once");
		Task second = done.continueWith(task -> task.getResult() + " twice");
		// An exception thrown inside the continuation must become the returned task's failure
		// rather than escape to the caller.
		Task failing = done.continueWithTask(task -> {
			throw new IOException("no listing");
		});
		await(first);
		await(second);
		assertEquals("listed twice", second.getResult());
		await(failing);
		assertFalse(failing.isSuccessful());
		assertEquals("no listing", failing.getException().getMessage());
	}

	@Test
	public void downloadSkipsEqualSavesDeletesUnknownOnesAndReplacesOlderOnes() throws Exception {
		start(false);
		write(new File(docs, "save1.dat"), "first save", SAVED_AT);
		write(new File(docs, "save2.dat"), "second save", SAVED_AT);
		assertTrue(sync(activity.getCloudDrive(), true));

		// Another device: save2 carries the cloud's time, extra.dat is unknown to the cloud.
		new File(docs, "save1.dat").delete();
		// The time matches the cloud copy while the bytes differ, so the download must keep the
		// local bytes.
		write(new File(docs, "save2.dat"), "same time, local bytes", SAVED_AT);
		write(new File(docs, "extra.dat"), "local only", SAVED_AT);
		clearDriveCache();
		FeralCloudDrive device = new FeralCloudDrive(activity);
		assertTrue(sync(device, false));
		assertEquals("first save", read(new File(docs, "save1.dat")));
		assertEquals("same time, local bytes", read(new File(docs, "save2.dat")));
		// A local file that is absent from the cloud listing is deleted on download.
		assertFalse(new File(docs, "extra.dat").exists());

		// A later sync takes a remote file only when it is newer than the local one.
		write(new File(docs, "save1.dat"), "older local edit", SAVED_AT - 5000);
		// The local save1 is 5000 ms older than the cloud's SAVED_AT, so the remote copy replaces
		// it. save2 has an equal time and is left alone.
		assertTrue(sync(device, false));
		assertEquals("first save", read(new File(docs, "save1.dat")));
		assertEquals("same time, local bytes", read(new File(docs, "save2.dat")));
	}

	@Test
	public void laterUploadSyncUpdatesTheCloudCopyOfANewerSave() throws Exception {
		start(false);
		File save = write(new File(docs, "save1.dat"), "first save", SAVED_AT);
		FeralCloudDrive drive = activity.getCloudDrive();
		assertTrue(sync(drive, true));
		String id = only(server, "save1.dat").id;

		// Giving the save a time 5000 ms later marks the local copy as newer than the cloud's.
		write(save, "edited save", SAVED_AT + 5000);
		assertTrue(sync(drive, true));
		DriveServer.Node node = only(server, "save1.dat");
		// The same node id shows the upload updated the file in place rather than creating a new
		// one.
		assertEquals(id, node.id);
		assertEquals("edited save", new String(unzip(node.bytes), "UTF-8"));
		assertEquals(Long.toString(SAVED_AT + 5000), node.appProperties.get("LAST_SYNC"));
		assertEquals(md5("edited save"), node.appProperties.get("ETAG"));
	}

	@Test
	public void serverErrorFailsTheSyncAndTheNextSyncCompletesIt() throws Exception {
		start(false);
		write(new File(docs, "save1.dat"), "first save", SAVED_AT);
		write(new File(docs, "save2.dat"), "second save", SAVED_AT);
		// The next upload PUT answers 500, so the sync must report false.
		server.failNext("PUT /upload/drive/v3/files", 500);
		FeralCloudDrive drive = activity.getCloudDrive();
		assertFalse(sync(drive, true));
		// Exactly one of the two saves is on the server after the failed sync.
		assertEquals(1, server.find("save1.dat").size() + server.find("save2.dat").size());
		// A failed upload leaves the local saves untouched.
		assertEquals(Arrays.asList("save1.dat", "save2.dat"), sorted(docs.list()));

		// The next sync uploads the missing save, and only() confirms the other one was not
		// duplicated.
		assertTrue(sync(drive, true));
		assertEquals("second save", new String(unzip(only(server, "save2.dat").bytes), "UTF-8"));
		only(server, "save1.dat");
	}

	static byte[] unzip(byte[] bytes) throws Exception {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
		assertNotNull(zip.getNextEntry());
		return zip.readAllBytes();
	}

	@Test
	public void recursiveSourceSyncsItsSubfolder() throws Exception {
		start(false);
		write(new File(docs, "slots/a/slot.dat"), "slot save", SAVED_AT);
		FeralCloudDrive drive = activity.getCloudDrive();
		// With true, the source takes subfolders too, and the cloud mirrors them as
		// Documents/slots/a.
		drive.addSource("slots", true);
		assertTrue(sync(drive, true));
		DriveServer.Node slots = only(server, "slots");
		assertEquals(Arrays.asList(only(server, "Documents").id), slots.parents);
		DriveServer.Node slot = only(server, "slot.dat");
		assertEquals(Arrays.asList(only(server, "a").id), slot.parents);
		// For a nested file, SAVE_TYPE holds its folder path relative to the external files dir.
		assertEquals("Documents/slots/a", slot.appProperties.get("SAVE_TYPE"));

		new File(docs, "slots/a/slot.dat").delete();
		new File(docs, "slots/a").delete();
		new File(docs, "slots").delete();
		clearDriveCache();
		FeralCloudDrive device = new FeralCloudDrive(activity);
		// The fresh drive registers the same source, which the download needs to restore the
		// nested file.
		device.addSource("slots", true);
		assertTrue(sync(device, false));
		assertEquals("slot save", read(new File(docs, "slots/a/slot.dat")));
	}

	@Test
	public void cloudLockIsCreatedReadKeptAndReleased() throws Exception {
		start(false);
		FeralCloudDrive drive = activity.getCloudDrive();
		long asked = System.currentTimeMillis();
		// With no lock on the server, readLock returns an empty string.
		assertEquals("", drive.readLock());
		// No lock fails the download step, which must still wake the reader.
		assertTrue(System.currentTimeMillis() - asked < FeralCloudDrive.LOCK_WAIT_MS / 2);
		drive.acquireLock("device one");
		DriveServer.Node lock = only(server, "feral.lock");
		assertEquals(Arrays.asList(only(server, activity.getPackageName()).id), lock.parents);
		assertEquals("device one", new String(lock.bytes, "UTF-8"));
		assertEquals("device one", drive.readLock());

		// A second acquire leaves the held lock and its owner text unchanged.
		drive.acquireLock("device two");
		assertEquals("device one", new String(only(server, "feral.lock").bytes, "UTF-8"));
		assertEquals("device one", drive.readLock());

		drive.releaseLock();
		// Releasing the lock deletes the lock file, so readLock is empty again.
		assertTrue(server.find("feral.lock").isEmpty());
		assertEquals("", drive.readLock());
	}

	/** Signs in with the cloud on and waits until the start-up check gives the queue back. */
	void startupCheck() throws Exception {
		start(true);
		// The progress dialog is shown while the check runs.
		assertNotNull(activity.progressDialog);
		// driveSyncPending stays true while the check runs; polling lasts up to about a minute.
		for (int i = 0; i < 1200 && activity.driveSyncPending; i++) {
			Thread.sleep(50);
		}
		assertFalse(activity.driveSyncPending);
		// The dialog closes from the start-up queue, which only the licence opens.
		assertEquals(1, activity.startupQueue.stream().filter(queued -> queued.action instanceof ActivityActionTask && ((ActivityActionTask) queued.action).kind == 16).count());
		// The start-up queue is never opened here, so startupDone stays false.
		assertFalse(activity.startupDone);
		assertNotNull(activity.cloudSync.cloudRoot);
	}

	@Test
	public void startupCheckCreatesOrFindsThePackageFolderAndReleasesTheQueue() throws Exception {
		startupCheck();
		DriveServer.Node pkg = only(server, activity.getPackageName());
		assertEquals(pkg.id, activity.cloudSync.cloudRoot.fileId);

		// The second call builds a new activity, which must find the existing package folder;
		// only() fails if a second one is created.
		startupCheck();
		assertEquals(pkg.id, only(server, activity.getPackageName()).id);
		assertEquals(pkg.id, activity.cloudSync.cloudRoot.fileId);
	}
}
