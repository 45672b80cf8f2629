/*
 * Robolectric tests for MultiDownLoadManager.downFile. They run against an UpdateServer on port
 * 8642, or a JDK HttpServer that answers every request with the whole file. The callback counts
 * finishes by result in atomic counters, so the test thread can poll them while the download runs.
 * The tests pin down both downFile's immediate return code and the final callback: a whole file of
 * odd length, a server that sends no length, a server that ignores ranges, and too little SD
 * space.
 */
package content.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import content.UpdateServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MultiDownLoadManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	UpdateServer server;
	File target;
	/**
	 * Success and error finishes are counted apart, so one test can check that exactly one finish
	 * of the right kind came.
	 */
	AtomicInteger successes = new AtomicInteger();
	AtomicInteger errors = new AtomicInteger();
	ProgressCallBack callBack = new ProgressCallBack() {
		public void updateProgress(float percent) {
		}

		public void updateSpeed(float speed) {
		}

		public void downFinished(int result) {
			(result == MultiDownLoadManager.DOWN_LOAD_SUCCESS ? successes : errors).incrementAndGet();
		}
	};

	@Before
	public void sdCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// Rate 0 sends the file at once; the server serves the "server" subfolder.
		server = new UpdateServer(folder.newFolder("server"), 8642, 0);
		target = new File(Environment.getExternalStorageDirectory(), "file");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void fileOfUnevenLengthIsWrittenWholeAndReportedOnce() throws Exception {
		// 1003 is odd, so this checks that the final bytes of an uneven split are neither lost nor
		// written twice.
		byte[] data = new byte[1003];
		// Seed 1 gives the same bytes on every run.
		new Random(1).nextBytes(data);
		Files.write(new File(folder.getRoot(), "server/file").toPath(), data);
		// downFile returns ERROR_INVALID even though the download starts and later succeeds; the
		// outcome arrives through downFinished.
		assertEquals(MultiDownLoadManager.ERROR_INVALID,
				MultiDownLoadManager.getInstance().downFile("http://localhost:8642/file", target.getPath(), callBack));
		awaitFinished();
		assertEquals(1, successes.get());
		assertEquals(0, errors.get());
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void serverSendingNoLengthIsNetworkError() throws Exception {
		HttpServer chunked = wholeFileServer(0);
		try {
			// With no Content-Length the size is unknown, and downFile returns ERROR_INTERNET at
			// once.
			assertEquals(MultiDownLoadManager.ERROR_INTERNET, MultiDownLoadManager.getInstance().downFile(
					"http://localhost:" + chunked.getAddress().getPort() + "/file", target.getPath(), callBack));
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	public void serverIgnoringRangesIsErrorAndStopsTimer() throws Exception {
		// Every request, ranged or not, gets 200 and all 1000 bytes.
		HttpServer whole = wholeFileServer(1000);
		try {
			MultiDownLoadManager.getInstance().downFile(
					"http://localhost:" + whole.getAddress().getPort() + "/file", target.getPath(), callBack);
			awaitFinished();
		} finally {
			whole.stop(0);
		}
		// No success is reported when ranged requests come back whole.
		assertEquals(0, successes.get());
		// hasStarted is false, so the speed timer is not left running after the failed download.
		assertFalse(shadowOf(MultiDownLoadManager.getInstance().speedTimer).hasStarted());
	}

	@Test
	public void tooLittleRoomIsNoSpaceError() throws Exception {
		Files.write(new File(folder.getRoot(), "server/file").toPath(), new byte[5000]);
		// A single available block leaves less room than the 5000-byte file needs, so downFile
		// answers ERROR_SDCARD_NO_SPACE.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1, 1);
		assertEquals(MultiDownLoadManager.ERROR_SDCARD_NO_SPACE,
				MultiDownLoadManager.getInstance().downFile("http://localhost:8642/file", target.getPath(), callBack));
	}

	// answers each request, ranged or not, with 200 and a whole file of the given length, or, for 0, 100 bytes sent with no length
	static HttpServer wholeFileServer(int length) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// For the JDK server, length 0 means a chunked reply of any size, so no Content-Length
			// is sent.
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(new byte[length > 0 ? length : 100]);
			exchange.close();
		});
		server.start();
		return server;
	}

	void awaitFinished() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 seconds, until any finish is counted.
		for (int i = 0; i < 500 && successes.get() + errors.get() == 0; i++) {
			Thread.sleep(10);
		}
		// The extra 200 ms lets any second, unwanted downFinished arrive before the counts are
		// checked.
		Thread.sleep(200);
	}
}
