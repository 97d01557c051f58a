/*
 * Runs one real download by hand, taking url, dir and the optional apn from system properties and
 * printing every message the thread posts to a handler on its own looper thread.
 */
package com.fenriren.web.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// mvn test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/app.apk -Ddir=/tmp [-Dapn=cmwap]
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void download() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread looper = new HandlerThread("example");
		looper.start();
		Handler handler = new Handler(looper.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println(msg.what + " " + msg.getData());
				if (msg.what == 10003)
					done.countDown();
			}
		};
		HttpDownloadThread thread = new HttpDownloadThread(RuntimeEnvironment.getApplication(), System.getProperty("url"),
				System.getProperty("dir"), "com.example.app", "Example", null, handler);
		thread.setApn(System.getProperty("apn"));
		thread.start();
		// Blocks until the handler sees 10003, so the test only ends when the thread sends that
		// code.
		done.await();
	}
}
