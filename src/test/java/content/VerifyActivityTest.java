/*
 * Robolectric tests that drive VerifyActivity through its startup checks against an UpdateServer
 * serving a temporary folder. The checks are SD card, network type, screen size and self-update.
 * Then comes the update.xml check, which unpacks the runtime zip into the data folder and
 * downloads the game pack to the SD card before AppEntry opens. Each test sets up the phone,
 * writes the files to serve, launches, and polls the main looper until a dialog, a started
 * activity or finishing shows the outcome. Preferences, the data folder and the SD card folder
 * carry state, so they are seeded or cleared between tests.
 */
package content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.renren.gameskit.renren.RenRenGamesKitMD5Util;

import content.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * An 800x480 dp screen passes the activity's screen check; smallScreenShowsScreenDialog switches
 * to 480x320 to fail it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class VerifyActivityTest {

	/**
	 * Links written into update.xml point here, so this port must equal the update_url port that
	 * the server is bound to.
	 */
	static final String URL = "http://localhost:8642/";
	/**
	 * The app's data folder, where lib entries of the runtime zip are unpacked; it is a fixed path
	 * outside the temporary folder.
	 */
	static final File DATA = new File("/data/data/content.app");
	/**
	 * 1000 bytes of known content used as the game pack, so its copy on the SD card can be
	 * compared byte for byte.
	 */
	static final byte[] PACK = "game pack ".repeat(100).getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the activity uses, so tests can seed and check the stored versions
	 * and links.
	 */
	SharedPreferences prefs = app.getSharedPreferences(VerifyActivity.SHARE_NAME, Context.MODE_PRIVATE);
	File sdFolder;
	UpdateServer server;

	@Before
	public void phone() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1,048,576 blocks, all free and available, so every space check passes unless a test
		// registers fewer.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// The folder the activity writes its downloads to, named after the fvalue string resource.
		sdFolder = new File(Environment.getExternalStorageDirectory(), "rrgamemjcq" + app.getString(R.string.fvalue));
		network(ConnectivityManager.TYPE_WIFI);
		// Rate 0 sends each file at once, so downloads finish within await's limit.
		server = new UpdateServer(folder.getRoot(), Uri.parse(app.getString(R.string.update_url)).getPort(), 0);
		// By default self-update answers with no update, so launch goes on to the update.xml
		// check.
		serve("update_self.json", "{\"update\":false}".getBytes());
	}

	@After
	public void stop() {
		server.stop();
		// DATA lies outside the temporary folder, so it is cleared after each test as well as
		// before.
		deleteData();
	}

	@Test
	public void noSdCardShowsItsDialogAndOkCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		VerifyActivity activity = launch().get();
		press(awaitDialog(R.string.no_sdcard_hint), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkShowsNetworkDialog() throws Exception {
		// With no active network, the activity's network check finds no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		awaitDialog(R.string.network_error_hint);
	}

	@Test
	public void mobileNetworkAsksAndChangeNetworkOpensWifiPicker() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		VerifyActivity activity = launch().get();
		// The negative button of the mobile-network dialog opens the Wi-Fi picker and closes the
		// activity.
		press(awaitDialog(R.string.network_3g_hint), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void smallScreenShowsScreenDialog() throws Exception {
		// A 480x320 dp screen is too small, so launch stops at the screen dialog.
		RuntimeEnvironment.setQualifiers("w480dp-h320dp");
		launch();
		awaitDialog(R.string.screen_hint);
	}

	@Test
	public void onStartOpensAnalyticsSession() {
		launch();
		// The FlurryAgent class on the test path writes each call to the log under its tag, which
		// makes the session start visible.
		assertTrue(flurryLog().contains("onStartSession"));
	}

	@Test
	public void offeredUpdateIsDownloadedAndInstalledThenGameOpens() throws Exception {
		// A package archive from target, served as the update so that the downloaded copy can be
		// compared byte for byte.
		byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
		serve("update.apk", apk);
		// Offering version 2 with a URL makes the activity download update.apk into sdFolder and
		// then start the installer.
		serve("update_self.json", ("{\"update\":true,\"data\":{\"version\":\"2\",\"url\":\"" + URL + "update.apk\"}}").getBytes());
		ActivityController<VerifyActivity> controller = launch();
		VerifyActivity activity = controller.get();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		File update = new File(sdFolder, "update.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(update), installer.getData());
		assertArrayEquals(apk, Files.readAllBytes(update.toPath()));
		// Pausing and resuming, as after leaving the installer, makes the activity go on and open
		// AppEntry.
		controller.pause().resume();
		assertGameOpened(activity);
	}

	@Test
	public void noUpdateGoesOnToVersionCheck() throws Exception {
		VerifyActivity activity = launch().get();
		// No update.xml is served, so its request fails with the network dialog; the loading text
		// shows that the self check was passed.
		awaitDialog(R.string.network_error_hint);
		assertEquals(app.getString(R.string.check_zip_version), activity.getLoadingTextView().getText().toString());
	}

	@Test
	public void updateServerDownShowsNetworkDialog() throws Exception {
		// With no server, even the self-update request fails, and the text still reads
		// check_self_version.
		server.stop();
		VerifyActivity activity = launch().get();
		awaitDialog(R.string.network_error_hint);
		assertEquals(app.getString(R.string.check_self_version), activity.getLoadingTextView().getText().toString());
	}

	@Test
	public void versionXmlLeadsToRuntimeUnpackedThenPackDownloadedAndGameOpened() throws Exception {
		// Only the parent is created; DATA itself comes into being while the runtime is unpacked.
		DATA.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "armb.zip")));
		zipEntry(zip, "lib/libCore.so", "core");
		// An entry that climbs out with ".." must not be written outside DATA; the test asserts
		// that escape.so never appears beside it.
		zipEntry(zip, "lib/../escape.so", "outside");
		zip.close();
		serve("mjcq.zip", PACK);
		// Both checksums are the real MD5s of the served files, so the pack and the runtime zip
		// pass verification.
		serveXml("2", RenRenGamesKitMD5Util.getMD5Hash(new File(folder.getRoot(), "mjcq.zip").getPath()),
				RenRenGamesKitMD5Util.getMD5Hash(new File(folder.getRoot(), "armb.zip").getPath()));
		VerifyActivity activity = launch().get();
		await(activity::isFinishing);
		assertGameOpened(activity);
		// lib/libCore.so is unpacked flat, into DATA as libCore.so.
		assertEquals("core", new String(Files.readAllBytes(new File(DATA, "libCore.so").toPath())));
		assertFalse(new File(DATA.getParentFile(), "escape.so").exists());
		// A good unpack stores SO_SUCCESS_VERSION, the same value runtimeReady seeds to mark the
		// runtime as present.
		assertEquals(VerifyActivity.SO_SUCCESS_VERSION, prefs.getInt(VerifyActivity.SHARE_SO_VERSION, 0));
		assertArrayEquals(PACK, Files.readAllBytes(new File(sdFolder, "mjcq.zip").toPath()));
		// The download goes through mjcq.zip.tmp, which must be gone once the pack is in place.
		assertFalse(new File(sdFolder, "mjcq.zip.tmp").exists());
		// The version and link are stored after a good download; the wrong-checksum test shows
		// that nothing is stored otherwise.
		assertEquals("2", prefs.getString(VerifyActivity.SHARE_VERSION_KEY, null));
		assertEquals(URL + "mjcq.zip", prefs.getString(VerifyActivity.SHARE_LINK_KEY, null));
		// Each load is reported: 1001 for the runtime unpack, 1002 for the pack download.
		assertTrue(flurryLog().contains("type=1001"));
		assertTrue(flurryLog().contains("type=1002"));
	}

	@Test
	public void installedRuntimeAppAndSamePackOpenGameWithoutDownload() throws Exception {
		DATA.getParentFile().mkdirs();
		DATA.createNewFile(); // a file where the data folder should be: it can't be written
		// With com.adobe.air installed as a package, the game opens although DATA can't be written
		// and no Runtime.apk is fetched.
		PackageInfo runtime = new PackageInfo();
		runtime.packageName = "com.adobe.air";
		shadowOf(app.getPackageManager()).installPackage(runtime);
		// The stored version equals the xml's ver and the pack is already on the card, so no
		// download starts even though "-" matches no checksum.
		prefs.edit().putString(VerifyActivity.SHARE_VERSION_KEY, "2").commit();
		sdFolder.mkdirs();
		Files.write(new File(sdFolder, "mjcq.zip").toPath(), PACK);
		serveXml("2", "-", "-");
		VerifyActivity activity = launch().get();
		await(activity::isFinishing);
		assertGameOpened(activity);
		assertFalse(new File(sdFolder, "Runtime.apk").exists());
		assertFalse(new File(sdFolder, "mjcq.zip.tmp").exists());
	}

	@Test
	public void wrongPackChecksumWithNoOldPackShowsDownloadErrorAndRetries() throws Exception {
		runtimeReady();
		serve("mjcq.zip", PACK);
		// The wrong checksum fails the downloaded pack; with no old pack on the card, the error
		// dialog stays and no version is stored.
		serveXml("2", "wrong", "-");
		VerifyActivity activity = launch().get();
		AlertDialog dialog = awaitDialog(R.string.down_load_error);
		assertFalse(activity.isFinishing());
		assertNull(prefs.getString(VerifyActivity.SHARE_VERSION_KEY, null));
		// Deleting the temporary file first proves that the retry downloads again.
		new File(sdFolder, "mjcq.zip.tmp").delete();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The retry fails the same way, so the tmp file reappears and the same dialog object is
		// shown again.
		await(() -> new File(sdFolder, "mjcq.zip.tmp").exists() && dialog.isShowing());
	}

	@Test
	public void tooLittleRoomShowsNotEnoughSpaceDialog() throws Exception {
		runtimeReady();
		// Zero available blocks leave no room for the pack, so launch shows the space dialog, and
		// its OK button closes the activity.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		serve("mjcq.zip", PACK);
		serveXml("2", "-", "-");
		VerifyActivity activity = launch().get();
		press(awaitDialog(R.string.not_enough_space_hint), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	ActivityController<VerifyActivity> launch() {
		// setup takes the activity through create, start, postCreate, resume and visible in one
		// call.
		return Robolectric.buildActivity(VerifyActivity.class).setup();
	}

	void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	void serve(String name, byte[] content) throws IOException {
		Files.write(new File(folder.getRoot(), name).toPath(), content);
	}

	void serveXml(String version, String packChecksum, String runtimeChecksum) throws IOException {
		// Writes the update.xml the activity reads. It holds the pack link, version and checksum,
		// plus the runtime zip link, its checksum and the Runtime.apk link; "-" is a checksum that
		// no file matches.
		serve("update.xml", ("<update><pack link=\"" + URL + "mjcq.zip\" ver=\"" + version + "\" checksum=\"" + packChecksum
				+ "\"/><runtime airsolink=\"" + URL + "armb.zip\" checksum=\"" + runtimeChecksum + "\" airlink=\"" + URL
				+ "Runtime.apk\"/></update>").getBytes());
	}

	// the runtime library unpacked by an earlier start
	void runtimeReady() throws IOException {
		DATA.mkdirs();
		new File(DATA, "libCore.so").createNewFile();
		// Storing SO_SUCCESS_VERSION marks the unpack as done, so these tests go straight on to
		// the pack.
		prefs.edit().putInt(VerifyActivity.SHARE_SO_VERSION, VerifyActivity.SO_SUCCESS_VERSION).commit();
	}

	static void zipEntry(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes());
		zip.closeEntry();
	}

	@Before
	public void deleteData() {
		// escape.so sits beside DATA, outside the loop below, so it is removed on its own.
		new File(DATA.getParentFile(), "escape.so").delete();
		File[] files = DATA.listFiles();
		// listFiles gives null when DATA is missing or is a plain file, as in the
		// installed-runtime test.
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
		// delete removes DATA only once it is empty, or when it is a plain file.
		DATA.delete();
	}

	static String flurryLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}

	static void assertGameOpened(VerifyActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The started activity must be AppEntry, and the verify screen must be finishing.
		assertEquals(AppEntry.class.getName(), intent.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	static AlertDialog awaitDialog(int messageId) throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the showing dialog carries the given message, so a different dialog is
		// caught.
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the main looper so that work posted by the click runs before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 seconds, for
		// background work to post its result before the final assert.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
