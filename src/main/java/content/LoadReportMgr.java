/*
 * Measures one load and reports it to FlurryAgent. start stores the start time and update keeps
 * only the latest percent. terminal then logs a "load" event with type, that percent and the
 * elapsed milliseconds. The static report logs a separate "report" event under
 * VerifyActivity.fvalueKey and needs no instance.
 */
package content;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

//加载的统计：记录一次加载（"1001" 运行库，"1002" 游戏资源）的进度和耗时，报告给FlurryAgent
public class LoadReportMgr {

	public static final String LOAD_EVENT = "load";
	public static final String REPORT_EVENT = "report";

	private String type;
	private long startTime;
	private int percent;

	public LoadReportMgr(Context context, String type) {
		this.type = type;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void update(int percent) {
		this.percent = percent;
	}

	public void terminal() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("percent", percent + "");
		// If start was never called, startTime is still 0, so the time sent is the whole current
		// epoch time in milliseconds.
		params.put("time", (System.currentTimeMillis() - startTime) + "");
		FlurryAgent.logEvent(LOAD_EVENT, params);
	}

	public static void report(Context context, String fvalue) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(VerifyActivity.fvalueKey, fvalue);
		FlurryAgent.logEvent(REPORT_EVENT, params);
	}
}
