// Stand-in for the phone (the Android host, not rebuilt here): runs VerifyActivity under Robolectric as a
// phone would, with the update server stand-in serving a folder, and prints what the screen shows as it
// comes: the hint (with the progress) and speed, each dialog and the button pressed, each activity started.
// It ends when the activity finishes, when AppEntry opens, or at a dialog with no button left to press.
// When an installer opens, the phone installs that package and brings the app back, as a user would.
// Properties:
//   phone.sdcard=false        no SD card mounted
//   phone.network=none|mobile no network, a mobile network (default: Wi-Fi)
//   phone.screen=WxH          the screen size (default: 800x480)
//   phone.runtime=installed   the runtime app com.adobe.air is installed
//   phone.press=positive,...  the dialog buttons (positive|negative) to press, one a dialog, in turn
//   server.folder=DIR         the folder that the update server serves (default: stubs/server)
//   server.rate=N             bytes a second that it sends a connection (default: 512; 0: at once)
package content;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void run() throws Exception {
		String[] size = System.getProperty("phone.screen", "800x480").split("x");
		RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp");
		Application app = RuntimeEnvironment.getApplication();
		boolean sdcard = !"false".equals(System.getProperty("phone.sdcard"));
		ShadowEnvironment.setExternalStorageState(sdcard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		String network = System.getProperty("phone.network", "wifi");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo("none".equals(network) ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						"mobile".equals(network) ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.CONNECTED));
		PackageManager pm = app.getPackageManager();
		if ("installed".equals(System.getProperty("phone.runtime"))) {
			PackageInfo runtime = new PackageInfo();
			runtime.packageName = "com.adobe.air";
			shadowOf(pm).installPackage(runtime);
		}
		// the app's data folder, which a phone gives each app
		new File("/data/data/" + app.getPackageName()).mkdirs();
		List<String> presses = new ArrayList<String>(Arrays.asList(System.getProperty("phone.press", "").split(",")));
		presses.remove("");

		UpdateServer server = new UpdateServer(new File(System.getProperty("server.folder", "stubs/server")),
				Uri.parse(app.getString(content.app.R.string.update_url)).getPort(),
				Integer.parseInt(System.getProperty("server.rate", "512")));
		try {
			ActivityController<VerifyActivity> controller = Robolectric.buildActivity(VerifyActivity.class).create();
			VerifyActivity activity = controller.get();
			print("screen:  ", activity.getLoadingTextView());
			print("speed:   ", activity.speedTextView);
			controller.start().postCreate(null).resume().visible();
			long end = System.currentTimeMillis() + 600_000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Intent started = shadowOf(activity).getNextStartedActivity();
				if (started != null) {
					System.out.println("started: " + started);
					if (started.getComponent() != null && started.getComponent().getClassName().equals(AppEntry.class.getName())) {
						Robolectric.buildActivity(AppEntry.class, started).setup();
						for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppEntry.LOGTAG)) {
							System.out.println("AppEntry: " + item.msg);
						}
						return;
					}
					if (Intent.ACTION_VIEW.equals(started.getAction())) {
						shadowOf(pm).installPackage(pm.getPackageArchiveInfo(started.getData().getPath(), 0));
						System.out.println("installed " + started.getData().getPath() + ", back to the app");
						controller.pause().resume();
						continue;
					}
				}
				if (activity.isFinishing()) {
					System.out.println("the app finished");
					return;
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing()) {
					Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					System.out.println("dialog:  " + shadowOf(dialog).getMessage() + " [" + positive.getText() + "]"
							+ (negative.getVisibility() == Button.VISIBLE ? " [" + negative.getText() + "]" : ""));
					if (presses.isEmpty()) {
						System.out.println("no button to press (phone.press): the run ends here");
						return;
					}
					Button button = "negative".equals(presses.remove(0)) ? negative : positive;
					System.out.println("press:   " + button.getText());
					button.performClick();
				}
				Thread.sleep(50);
			}
			System.out.println("still running after 10 minutes: the run ends here");
		} finally {
			server.stop();
		}
	}

	// prints the text that the view shows, and each one after it
	private static void print(final String label, TextView view) {
		if (view.length() > 0) {
			System.out.println(label + view.getText());
		}
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					System.out.println(label + s);
				}
			}
		});
	}
}
