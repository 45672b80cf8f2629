// Stand-in for the game runtime's entry activity (the game runtime is not rebuilt here):
// a plain activity that logs the game pack it would run.
package content;

import android.app.Activity;
import android.os.Bundle;

import content.def.AppEntryConst;
import content.util.Log;

public class AppEntry extends Activity {

	public static final String LOGTAG = "AppEntry";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOGTAG, "would run the game pack " + AppEntryConst.FILE_PATH + "mjcq.zip");
	}
}
