/*
 * Tests the download thread against a local HTTP server that serves a seeded 200 KB body and
 * records each request's Range and X-Online-Host headers. Every message the thread posts is copied
 * into a queue, and finish drains that queue up to the last message so that assertions run after
 * the thread is done. The volatile flags delay, ignoreRange and chunked change how the server
 * answers and are set before a thread starts. Results are checked against the written file, the
 * database row, the recorded requests and the started activity.
 */
package com.fenriren.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenriren.web.data.DownloadDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadThreadTest {
	private static final String PACKAGE = "com.example.app";
	/**
	 * 204800 bytes, filled by Random(1) in setUp, so each run serves the same content.
	 */
	private final byte[] body = new byte[200 * 1024];
	private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
	private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the server's executor threads read these while the test thread sets them.
	 */
	private volatile int delay;
	private volatile boolean ignoreRange, chunked;
	private HttpServer server;
	private String url;
	private File dir;
	private Handler handler;
	private Application app;

	@Before
	public void setUp() throws IOException {
		new Random(1).nextBytes(body);
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets overlapping requests, such as ranged ones, be served at the same
		// time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
		dir = Files.createTempDirectory("downloads").toFile();
		HandlerThread looper = new HandlerThread("messages");
		looper.start();
		handler = new Handler(looper.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the original message once handleMessage
				// returns.
				messages.add(Message.obtain(msg));
			}
		};
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// serves body at /app.apk, honouring Range unless ignoreRange, 1 KB at a time;
	// chunked sends no length and breaks off the first answer halfway
	private void serve(HttpExchange exchange) throws IOException {
		// With ignoreRange the header is treated as absent, so the request is recorded without a
		// range and answered with 200 and the whole body.
		String range = ignoreRange ? null : exchange.getRequestHeaders().getFirst("Range");
		requests.add(new String[] { range, exchange.getRequestHeaders().getFirst("X-Online-Host") });
		if (!exchange.getRequestURI().getPath().equals("/app.apk")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		int[] bounds = bounds(range);
		int from = bounds[0], to = bounds[1];
		if (range != null) {
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		// For bytes=1000- the bounds are 1000 and 204799, so the length is 203800. A chunked
		// answer passes 0, which means unknown length to HttpServer.
		exchange.sendResponseHeaders(range == null ? 200 : 206, chunked ? 0 : to + 1 - from);
		OutputStream out = exchange.getResponseBody();
		try {
			for (int i = from; i <= to; i += 1024) {
				// Only the unranged answer breaks off, at i = 102400 after 100 KB is written, so a
				// later ranged request is answered normally.
				if (chunked && range == null && i >= body.length / 2)
					throw new IOException("connection lost");
				out.write(body, i, Math.min(1024, to + 1 - i));
				out.flush();
				if (delay > 0)
					Thread.sleep(delay);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		out.close();
	}

	// { first, last } byte of a Range header, the whole body without one
	private int[] bounds(String range) {
		if (range == null)
			return new int[] { 0, body.length - 1 };
		// The -1 limit keeps the trailing empty string, so bytes=1000- splits into "1000" and "",
		// and the open end maps to the last byte.
		String[] bounds = range.substring("bytes=".length()).split("-", -1);
		return new int[] { Integer.parseInt(bounds[0]), bounds[1].isEmpty() ? body.length - 1 : Integer.parseInt(bounds[1]) };
	}

	private HttpDownloadThread newThread(String url) {
		return new HttpDownloadThread(app, url, dir.getPath(), PACKAGE, "Example", null, handler);
	}

	// the messages up to the thread's last one (10003, or 0 after a cancel)
	private List<Message> finish() throws InterruptedException {
		List<Message> received = new ArrayList<>();
		Message msg;
		do {
			// Gives up after 60 seconds, so a thread that never sends its last message fails the
			// test.
			msg = messages.poll(60, TimeUnit.SECONDS);
			assertNotNull("no last message", msg);
			received.add(msg);
		} while (msg.what != 10003 && msg.what != 0);
		return received;
	}

	private Message find(List<Message> received, int what) {
		for (Message msg : received)
			if (msg.what == what)
				return msg;
		throw new AssertionError("no message " + what);
	}

	private File file() {
		return new File(dir, "app.apk");
	}

	// starts a slow download and returns once part of the file is written
	private HttpDownloadThread startPartial() throws InterruptedException {
		delay = 10;
		HttpDownloadThread thread = newThread(url);
		thread.start();
		// At 10 ms per 1 KB the whole body takes about two seconds, so a pause or cancel issued
		// after the first bytes lands mid-download.
		while (file().length() == 0)
			Thread.sleep(10);
		return thread;
	}

	@Test
	public void downloadsIntoTheFolderAndRecordsIt() throws Exception {
		newThread(url).start();
		// 10001 is the message whose data carries the written filename.
		Message done = find(finish(), 10001);

		assertEquals(file().getCanonicalPath(), new File(done.getData().getString("filename")).getCanonicalPath());
		assertArrayEquals(body, Files.readAllBytes(file().toPath()));
		Bundle record = new DownloadDatabase(app).getDownload(PACKAGE);
		// Status 2 is the completed status that saveCompleted writes.
		assertEquals(2, record.getInt("status"));
		assertEquals(body.length, record.getInt("total"));
	}

	@Test
	public void installRequestedStartsThePackageInstaller() throws Exception {
		HttpDownloadThread thread = newThread(url);
		// requestInstall is called before start.
		thread.requestInstall();
		thread.start();
		String filename = find(finish(), 10001).getData().getString("filename");

		// Robolectric's shadow records activities started on the application, so the install
		// intent can be read back.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + filename, intent.getData().toString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void errorStatusFailsWithoutRecord() throws Exception {
		// Any path other than /app.apk gets a 404 from serve.
		newThread(url.replace("app.apk", "missing.apk")).start();
		List<Message> received = finish();

		assertEquals("FAIL", received.get(received.size() - 1).getData().getString("error"));
		assertNull(new DownloadDatabase(app).getDownload(PACKAGE));
	}

	@Test
	public void pausedDownloadResumesAfterRestart() throws Exception {
		startPartial().pauseDownload();
		DownloadDatabase db = new DownloadDatabase(app);
		Bundle record;
		// Polls because the thread writes the paused record on its own schedule after
		// pauseDownload.
		while ((record = db.getDownload(PACKAGE)) == null)
			Thread.sleep(10);
		int completed = record.getInt("completed");
		assertEquals(1, record.getInt("status"));
		assertTrue(completed < body.length);

		HttpDownloadThread restarted = newThread(url);
		restarted.start();
		// A new thread resumes from the saved record, and the last request must ask for the bytes
		// from completed onward.
		restarted.resumeDownload();
		finish();

		assertEquals("bytes=" + completed + "-", requests.get(requests.size() - 1)[0]);
		assertArrayEquals(body, Files.readAllBytes(file().toPath()));
	}

	@Test
	public void resumeFromServerIgnoringRangeStartsOver() throws Exception {
		ignoreRange = true;
		// Sets up a paused download with a 1000-byte file and its record. Because the server then
		// ignores the range and sends the full body, the file must end up equal to the body rather
		// than 1000 bytes followed by the body.
		Files.write(file().toPath(), Arrays.copyOf(body, 1000));
		new DownloadDatabase(app).saveProgress(PACKAGE, "Example", null, url, 1000, body.length, file().getPath());
		HttpDownloadThread restarted = newThread(url);
		restarted.start();
		restarted.resumeDownload();
		finish();

		assertArrayEquals(body, Files.readAllBytes(file().toPath()));
	}

	@Test
	public void brokenDownloadWithoutLengthIsNotCompleted() throws Exception {
		// The first answer has no length and stops at half, yet the file must end up equal to the
		// whole body.
		chunked = true;
		newThread(url).start();
		finish();

		assertArrayEquals(body, Files.readAllBytes(file().toPath()));
	}

	@Test
	public void httpsUrlGoesToItsHost() throws Exception {
		// A plain socket with a 10-second accept timeout; the test only shows that the thread
		// connects to this host and port, since accept throws if it doesn't.
		try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			tls.setSoTimeout(10000);
			HttpDownloadThread thread = newThread("https://127.0.0.1:" + tls.getLocalPort() + "/app.apk");
			thread.start();
			tls.accept().close();
			thread.cancelDownload();
		}
	}

	@Test
	public void cancelDeletesFileAndRecord() throws Exception {
		startPartial().cancelDownload();
		finish();

		assertFalse(file().exists());
		assertNull(new DownloadDatabase(app).getDownload(PACKAGE));
	}

	@Test
	public void cmwapFetchesThroughTheGatewayInRanges() throws Exception {
		// Points the proxy settings at the local server, so requests meant for the gateway reach
		// serve with the original authority in X-Online-Host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			HttpDownloadThread thread = newThread("http://apps.example:8080/app.apk");
			thread.setApn("cmwap");
			thread.start();
			finish();
		} finally {
			// Cleared in finally so that later tests don't go through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}

		for (String[] request : requests)
			assertEquals("apps.example:8080", request[1]);
		// all but the first, which only learns the length, ask for a range
		for (String[] request : requests.subList(1, requests.size())) {
			int[] bounds = bounds(request[0]);
			// Each range covers at most 131072 bytes (128 KB), so the 204800-byte body needs at
			// least two ranged requests.
			assertTrue(bounds[1] + 1 - bounds[0] <= 131072);
		}
		assertArrayEquals(body, Files.readAllBytes(file().toPath()));
	}
}
