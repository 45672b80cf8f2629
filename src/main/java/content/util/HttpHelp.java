/*
 * Singleton for network work. getInstance hands every caller the same instance. checkNetState
 * reads the active connection. commonGetUrlRequest fills a URL from a string resource, reads the
 * whole reply as UTF-8 and parses it as a JSON object. downLoadFile streams any input stream into
 * a file. Both transfers share the 8 KB copy loop. A failed connection or a non-200 status becomes
 * KukaException, while a reply that is not a JSON object is only logged and gives null.
 */
package content.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelp {

	public static final String LOG_TAG = "HttpHelp";

	//请求失败，如连接不上服务器
	public static class KukaException extends Exception {
		public KukaException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	private static HttpHelp instance;

	private Context context;

	private HttpHelp() {
	}

	public static synchronized HttpHelp getInstance(Context context) {
		if (instance == null) {
			instance = new HttpHelp();
		}
		// Each call replaces the stored context, so the last caller's context serves every later
		// call, whoever holds the instance.
		instance.context = context;
		return instance;
	}

	//0 没有网络，1 3G/2G网络，2 WIFI网络
	public int checkNetState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	//GET请求以参数格式化的字符串资源地址，返回的内容不是JSON对象时为null
	public JSONObject commonGetUrlRequest(int urlResId, String[] params) throws KukaException {
		String url = String.format(context.getString(urlResId), (Object[]) params);
		Log.d(LOG_TAG, "commonGetUrlRequest " + url);
		String body;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// getResponseCode sends the request; any status other than 200, even another 2xx,
				// is turned into a failure.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(conn.getInputStream(), out);
				body = out.toString("UTF-8");
			} finally {
				// Runs even when reading fails, so the connection is released before the
				// IOException is wrapped into KukaException.
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new KukaException("request failed: " + url, e);
		}
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "not a JSON object: " + body);
			return null;
		}
	}

	//把输入流写到path文件
	public void downLoadFile(InputStream is, String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			copy(is, out);
		} finally {
			// Both streams are closed even when copying fails, so the caller hands ownership of is
			// to this method.
			out.close();
			is.close();
		}
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		// read returns -1 only at end of stream, and each pass writes just the bytes read, so a
		// short last block of, say, 100 bytes is not padded out to 8192.
		while ((length = is.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}
}
