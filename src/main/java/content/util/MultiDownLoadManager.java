package content.util;

import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MultiDownLoadManager {

	/**
	 * All download state lives in this one instance, so each downFile call resets the counters of
	 * any download already running.
	 */
	private static MultiDownLoadManager mdMgr = new MultiDownLoadManager();

	public static final String LOG_TAG = "MultiDownLoadManager";

	public static final int DOWN_LOAD_SUCCESS = 1;
	public static final int DOWN_LOAD_ERROR = 0;

	public static final int THREAD_MAX = 5;

	ProgressCallBack callBack;
	

	private CountDownLatch latch;

	public final static int ERROR_INVALID = 0;
	public final static int ERROR_SDCARD_NO_SPACE = 1;
	public final static int ERROR_INTERNET = 2;
	public final static int ERROR_IO = 3;

	long completeLength;
	int oldProgress;
	long oldReadCount;
	int totalLength;

	CountDownTimer speedTimer = new CountDownTimer(9999999, 1000) {

		@Override
		public void onTick(long arg0) {
			long temp = completeLength - oldReadCount;
			if (temp >= 0) {
				Float speedRead = temp / 1024.0f;
				// This gives kilobytes read during the last one-second tick, truncated to two
				// decimals.
				speedRead = (long) (speedRead * 100) / 100.0f;
				oldReadCount = completeLength;
				callBack.updateSpeed(speedRead);
				if (totalLength > 0 && completeLength > 0) {
					// Progress is computed in tenths of a percent first. For 512 of 1024 bytes
					// this gives 500, reported as 50.0.
					int progress = (int) ((completeLength * 1000) / totalLength);
					callBack.updateProgress(progress / 10.0f);
				}

			}

		}

		@Override
		public void onFinish() {

		}
	};

	private ArrayList<Thread> taskList = new ArrayList<Thread>();

	private MultiDownLoadManager() {
	}

	public static MultiDownLoadManager getInstance() {
		return mdMgr;
	}

	public int downFile(String update_url, String path, ProgressCallBack call) {

		completeLength = 0;
		totalLength = 0;
		latch = new CountDownLatch(THREAD_MAX);
		oldProgress = 0;
		oldReadCount = 0;
		taskList.clear();
		// Cancelling first stops the speed timer of a download already running. It starts again
		// only once this file's threads are about to start, so no early return leaves it running.
		speedTimer.cancel();
		callBack = call;

		URL url;
		Log.d(LOG_TAG, "MultiDownLoadManager downFile update_url=" + update_url
				+ ";path=" + path);
		try {
			File zipFile = new File(path);
			if (!zipFile.exists()) {
				zipFile.createNewFile();
				Log.d(LOG_TAG, update_url + "not  exists");
			} else {
				zipFile.delete();
				zipFile.createNewFile();
				Log.d(LOG_TAG, update_url + "  exists");
			}
			url = new URL(update_url);

			try {
				HttpURLConnection conn;
				conn = (HttpURLConnection) url.openConnection();
				totalLength = conn.getContentLength();
				Log.d(LOG_TAG, "totalLength is " + totalLength);
				conn.disconnect();

				if (!checkEnoughSpace(totalLength)) {
					return ERROR_SDCARD_NO_SPACE;
				}
				RandomAccessFile outFile = null;
				// 通过RandomAccessFile创建一个随机文件
				outFile = new RandomAccessFile(zipFile, "rw");
				Log.d(LOG_TAG, "RandomAccessFile create success");

				// A zero or negative content length, such as -1 when the server sends none, cannot
				// be split, so this is treated as a network error.
				if (totalLength > 0) {

					// Pre-sizing the file lets each thread seek straight to its own range.
					outFile.setLength(totalLength);
				} else {
					Log.d(LOG_TAG, "the connect totallength is " + totalLength
							+ " is invalid");
					try {
						outFile.close();
					} catch (Exception e) {
						Log.e(LOG_TAG, "close randomFile error");

						e.printStackTrace();
					}
					return ERROR_INTERNET;

				}

				speedTimer.start();

				// The length is split into THREAD_MAX inclusive byte ranges, and the last range
				// also takes the remainder. For 1003 bytes, temp is 200 and mod is 3, giving
				// 0-199, 200-399, … 800-1002.
				int temp = totalLength / THREAD_MAX;
				int mod = totalLength % THREAD_MAX;

				for (int i = 0; i < THREAD_MAX; i++) {
					int start = temp * i;
					int end = temp * (i + 1) - 1;
					if (i == THREAD_MAX - 1) {
						end += mod;
					}
					// A file under THREAD_MAX bytes leaves the first ranges empty: with nothing to
					// fetch, they count as done.
					if (end < start) {
						latch.countDown();
						continue;
					}

					Log.d(LOG_TAG, "startPos is " + start);
					Log.d(LOG_TAG, "endPos is " + end);

					// 创建并开始下载线程
					DownFileThread thread = new DownFileThread(update_url, path,
							start, end, outFile, callBack);
					thread.start();
					taskList.add(thread);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR_IO;
		}
		// This is also returned after the threads start. The real outcome arrives later through
		// callBack.downFinished.
		return ERROR_INVALID;

	}

	/**
	 * 检查是否有足够的空间
	 * 
	 * @param filesize
	 * 
	 * @return 真 有足够的空间 假 sdcard没有挂载 或者空间不够
	 */
	public static final boolean checkEnoughSpace(int filesize) {
		boolean is_enough_space = true;

		if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
			is_enough_space = false;
			Log.d(LOG_TAG, "checkEnoughSpace no sdcard");
		} else {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availaBlock = stat.getAvailableBlocks();
			long availableSpare = blockSize * availaBlock / 1;

			// A 1024-byte margin is required beyond the file size.
			int useSapce = filesize + 1024;
			if (availableSpare < useSapce) {
				is_enough_space = false;
				Log.d(LOG_TAG, "checkEnoughSpace has no enough space");
			} else {
				Log.d(LOG_TAG, "checkEnoughSpace has enough space");
			}
		}
		return is_enough_space;

	}

	/**
	 * 下载一个文件的线程
	 */

	class DownFileThread extends Thread {
		/** 相关参数* */
		String update_url; // 下载路径
		String file_path;
		int startPos; // 当前线程开始下载的位置
		int endPos; // 当前线程结束下载的位置
		RandomAccessFile outFile; // 下载文件在本地的引用
		ProgressCallBack callBack;

		public DownFileThread(String update_url, String path, int start,
				int end, RandomAccessFile outFile, ProgressCallBack calll) {
			this.update_url = update_url;
			this.file_path = path;
			this.startPos = start;
			this.endPos = end;
			this.outFile = outFile;
			this.callBack = calll;
		}

		public void run() {
			URL url;
			Log.d("VerifyActivity", this.getName() + " start");
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				url = new URL(update_url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
				conn.connect();
				conn.setReadTimeout(60000);
				// A server that ignores the range sends the whole file, which must not be written
				// at this range's offset.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					conn.disconnect();
					throw new IOException("range " + startPos + "-" + endPos + " not served");
				}
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);

				byte[] buffer = new byte[2048];
				int length = 0;
				int currentPos = startPos;
				while ((length = bis.read(buffer)) != -1) {
					// All threads share one RandomAccessFile and its single file pointer, so the
					// seek and the write must happen under one lock or another thread's seek could
					// slip between them. The shared count is added to under it too.
					synchronized (outFile) {
						outFile.seek(currentPos);
						outFile.write(buffer, 0, length);
						completeLength += length;
					}

					currentPos = currentPos + length;

				}
				conn.disconnect();
				// Only the thread whose countDown reaches zero reports success, stops the timer
				// and closes the shared file: the countDown and the check share one lock.
				synchronized (latch) {
					latch.countDown();
					Log.d(LOG_TAG, "latch count =" + latch.getCount());
					if (latch.getCount() <= 0 && callBack != null) {
						callBack.downFinished(DOWN_LOAD_SUCCESS);
						speedTimer.cancel();
						outFile.close();
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();

				callBack.downFinished(DOWN_LOAD_ERROR);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				// Without this range the file can't be completed: stop the timer and close the
				// shared file, which also stops the other threads at their next write.
				speedTimer.cancel();
				try {
					outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callBack.downFinished(DOWN_LOAD_ERROR);
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
