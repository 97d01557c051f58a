/*
 * Downloads one package file over HTTP on a background daemon thread, writing into a
 * RandomAccessFile so a partial file can be resumed with HTTP Range requests. The constructor
 * reloads saved progress from DownloadDatabase when the stored url matches, and run() then loops
 * one connection attempt per pass, backing off, waiting while paused, and following redirects.
 * Other threads steer it only through the synchronized pause, resume and cancel methods, which
 * change the shared status field that run() polls after every buffer. Progress, completion and the
 * final result go to the caller's Handler as Messages whose Bundles use the same keys as the
 * database records.
 */
package com.fenriren.web.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenriren.web.data.DownloadDatabase;
import com.fenriren.web.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpDownloadThread extends Thread {
	private final String tag = "HttpDlThread";

	private String url = null;
	private String downloadDir = null;

	private int response = 0;
	private String error = null;

	/**
	 * Static, so every instance shares it and each constructor overwrites it; isNetworkAvailable
	 * and the install step read it.
	 */
	private static Context appContext = null;
	/**
	 * When null, postMessage drops every message, so a thread built with the no-argument
	 * constructor reports nothing.
	 */
	private Handler handler = null;
	private boolean installRequested = false;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	private synchronized void postMessage(Message msg) {
		if (handler != null)
			handler.sendMessage(msg);
	}

	private DownloadDatabase db = null;
	private String packageName;
	private String appName;
	private String iconPath;
	private int totalBytes;
	/**
	 * Holds both the progress count and the file offset where the next write and Range request
	 * start.
	 */
	private int completedBytes;
	private String apn = null;
	private String statusText = "";

	/**
	 * The byte arrays below are turned into Strings at each use and serve as the scheme prefix,
	 * the file suffixes and the Bundle and header keys.
	 */
	private byte[] SCHEME_HTTP = {
		'h',
		't',
		't',
		'p',
		':',
		'/',
		'/'
	};

	private byte[] SCHEME_FILE = {
		'f',
		'i',
		'l',
		'e',
		':',
		'/',
		'/'
	};

	private byte[] APP_NAME = {
		'a',
		'p',
		'p',
		'_',
		'n',
		'a',
		'm',
		'e'
	};

	private byte[] STATUS = {
		's',
		't',
		'a',
		't',
		'u',
		's'
	};

	private byte[] ICON = {
		'i',
		'c',
		'o',
		'n'
	};

	private byte[] TMP = {
		'.',
		't',
		'm',
		'p'
	};

	private byte[] CMWAP = {
		'c',
		'm',
		'w',
		'a',
		'p'
	};

	private byte[] WAP_3G = {
		'3',
		'g',
		'w',
		'a',
		'p'
	};

	private byte[] UNIWAP = {
		'u',
		'n',
		'i',
		'w',
		'a',
		'p'
	};

	private byte[] PACKAGE_NAME = {
		'p',
		'a',
		'c',
		'k',
		'a',
		'g',
		'e',
		'_',
		'n',
		'a',
		'm',
		'e'
	};

	private byte[] TITLE = {
		't',
		'i',
		't',
		'l',
		'e'
	};
	private byte[] FILE_NAME = {
		'f',
		'i',
		'l',
		'e',
		'_',
		'n',
		'a',
		'm',
		'e'
	};
	private byte[] COMPLETED = {
		'c',
		'o',
		'm',
		'p',
		'l',
		'e',
		't',
		'e',
		'd'
	};

	private byte[] TOTAL = {
		't',
		'o',
		't',
		'a',
		'l',
	};

	private byte[] APK = {
		'.',
		'a',
		'p',
		'k'
	};

	private byte[] LOCATION = {
		'L',
		'o',
		'c',
		'a',
		't',
		'i',
		'o',
		'n'
	};


	/**
	 * Shared between run() and the control methods; run() only exits its main loop once this
	 * leaves RUNNING, SYSTEM_PAUSED and PAUSED.
	 */
	private DownloadStatus status = DownloadStatus.DOWNLOAD_STATUS_NONE;

	public HttpDownloadThread() {

	}

	public HttpDownloadThread(Context context, String url, String dir, String packageName, String appName, String iconPath, Handler handler) {

		appContext = context;
		downloadDir = dir;
		this.url = url;
		this.handler = handler;
		this.iconPath = iconPath;
		this.packageName = packageName;
		this.appName = appName;
		db = new DownloadDatabase(appContext);

		this.setDaemon(true);

		try {

			// resume a previously stored download of the same url
			Bundle bundle = db.getDownload(packageName);
			// Resuming happens only when the stored record has the same url; otherwise all
			// counters start at zero. Stored status 0 to 3 maps to INSTALL, PAUSED, COMPLETED and
			// UNINSTALL, and any other value leaves NONE. For example, a stored 1 makes run() wait
			// until resumeDownload. Any exception leaves the fields as already set.
			if (bundle != null && bundle.getString("url") != null && bundle.getString("url").equals(url)) {
				this.url = bundle.getString("url");
				this.iconPath = bundle.getString(new String(ICON));
				this.packageName = bundle.getString(new String(PACKAGE_NAME));
				this.appName = bundle.getString(new String(APP_NAME));
				completedBytes = bundle.getInt(new String(COMPLETED));
				totalBytes = bundle.getInt(new String(TOTAL));
				switch (bundle.getInt(new String(STATUS))) {
					case 0:
						status = DownloadStatus.DOWNLOAD_STATUS_INSTALL;
						break;
					case 1:
						status = DownloadStatus.DOWNLOAD_STATUS_PAUSED;
						break;
					case 2:
						status = DownloadStatus.DOWNLOAD_STATUS_COMPLETED;
						break;
					case 3:
						status = DownloadStatus.DOWNLOAD_STATUS_UNINSTALL;
						break;
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Reports true for a CONNECTED or CONNECTING active network; with no active network
	 * getActiveNetworkInfo returns null, the exception is caught and the result is false.
	 */
	private static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(connectivityManager.getActiveNetworkInfo().getType());
			Utils.log();
			return networkInfo.getState().name().equals(NetworkInfo.State.CONNECTED.name()) || networkInfo.getState().name().equals(NetworkInfo.State.CONNECTING.name());
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Takes effect only if set before run() reaches the install step after completion.
	 */
	public void requestInstall() {
		installRequested = true;
	}

	/**
	 * No notify is needed: run() sees the new status after its current buffer and then blocks in
	 * wait().
	 */
	public synchronized void pauseDownload() {
		status = DownloadStatus.DOWNLOAD_STATUS_PAUSED;
	}

	public synchronized void resumeDownload() {
		status = DownloadStatus.DOWNLOAD_STATUS_RUNNING;
		notifyAll();
	}

	/**
	 * notifyAll wakes a paused run(), which then leaves the main loop because CANCELD is not one
	 * of the looping states.
	 */
	public synchronized void cancelDownload() {
		status = DownloadStatus.DOWNLOAD_STATUS_CANCELD;
		notifyAll();
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	/**
	 * Closes the database when run() never got to close it.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			db.close();
			db = null;
		}
		super.finalize();
	}

	@Override
	public void run() {
		byte buffer[] = new byte[16 * 1024];
		URL streamUrl;
		InputStream httpInput;
		RandomAccessFile savedFile;
		int systemPausedRetry = 0;
		int retry = 0;

		if (url != null) {

			if (!url.startsWith(new String(SCHEME_HTTP)) && !url.startsWith("https://")) {
				url = new String(SCHEME_HTTP) + url;
			}
			
			long notifyTime = 0;
			String filename = downloadDir + "/" + url.substring(url.lastIndexOf('/'));

			Log.d(tag, "filename " + filename);

			Utils.log();

			try {

				// Only a fresh download is promoted to RUNNING; a resumed PAUSED stays paused, and
				// a resumed COMPLETED makes the loop exit at once.
				synchronized (this) {
					if (status == DownloadStatus.DOWNLOAD_STATUS_NONE) {
						status = DownloadStatus.DOWNLOAD_STATUS_RUNNING;
					}
				}

				String onlineHost;

				// On this APN the request goes to urls[0] and urls[1] travels in the X-Online-Host
				// header.
				if ("cmwap".equals(apn)) {
					String urls[] = Utils.splitWapUrl(url);
					url = urls[0];
					onlineHost = urls[1];
				} else {
					onlineHost = "";
				}

				streamUrl = new URL(url);

				Utils.log();

				while (true) {

					if (status == DownloadStatus.DOWNLOAD_STATUS_RUNNING || status == DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED || status == DownloadStatus.DOWNLOAD_STATUS_PAUSED) {

						synchronized (this) {
							// Blocks until resumeDownload or cancelDownload calls notifyAll; a
							// resume clears the retry count so no back-off follows.
							while (status == DownloadStatus.DOWNLOAD_STATUS_PAUSED) {
								Utils.log();
								wait();
								Utils.log();
								retry = 0;
							}
						}

						// A previous pass that did not finish the download waits 3 s before
						// reconnecting.
						if (retry > 0) {
							Utils.log();
							Thread.sleep(3000);

						}

						if (retry > 3) {
							Utils.log();
							status = DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED;
							systemPausedRetry = 0;
						}

						// Polls every 3 s; after 600 polls, about 30 minutes, it gives up and
						// becomes PAUSED, so only resumeDownload restarts it.
						while (status == DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED) {

							Thread.sleep(3000);

							systemPausedRetry++;
							if (systemPausedRetry > 600) {

								Utils.log();
								status = DownloadStatus.DOWNLOAD_STATUS_PAUSED;
								break;
							}

							if (!isNetworkAvailable()) {
								Utils.log();
								continue;
							}

							Utils.log();
							status = DownloadStatus.DOWNLOAD_STATUS_RUNNING;
							retry = 0;
							break;
						}

						if (status == DownloadStatus.DOWNLOAD_STATUS_RUNNING) {
							HttpURLConnection httpConnection = null;

							try {

								httpConnection = (HttpURLConnection) streamUrl.openConnection();
								if ("cmwap".equals(apn)) {
									// through the cmwap gateway the file is fetched in 128 KB ranges
									httpConnection.setRequestProperty("X-Online-Host", onlineHost);
									Utils.log();
									// With totalBytes 300000 the first ranged request is
									// bytes=0-131071; once completedBytes is 262144, 262144+131071
									// is not below 300000, so the open range bytes=262144- is
									// used.
									if ((completedBytes + 131071) < totalBytes) {
										httpConnection.setRequestProperty("RANGE", "bytes=" + completedBytes + "-" + (completedBytes + 131072 - 1));
										retry = 2;
										Utils.log();
									} else if (completedBytes < totalBytes) {
										httpConnection.setRequestProperty("RANGE", "bytes=" + completedBytes + "-");
										retry = 3;
										Utils.log();
									}
									Utils.log();
								} else if (completedBytes > 0) {
									httpConnection.setRequestProperty("RANGE", "bytes=" + completedBytes + "-");
									Utils.log();
								}

								httpConnection.setRequestMethod("GET");
								httpConnection.setDoOutput(false);
								httpConnection.setDoInput(true);
								httpConnection.setUseCaches(false);

								// Reading the header opens the connection; a missing
								// Content-Length leaves totalBytes at 0. On cmwap the first pass
								// only learns the size and loops so the next request can carry a
								// range.
								if (totalBytes <= 0) {
									if (httpConnection.getHeaderField("Content-Length") != null)
										totalBytes = Integer.parseInt(httpConnection.getHeaderField("Content-Length"));
									if ("cmwap".equals(apn) && retry == 0) {
										retry++;
										continue;
									}
								}

								Utils.log();

								if ((httpConnection.getResponseCode() >= 200) && (httpConnection.getResponseCode() < 300)) {

									int bytes = 0;
									httpInput = httpConnection.getInputStream();
									savedFile = new RandomAccessFile(filename, "rw");

									// a server that ignores the range sends the whole file again
									if (httpConnection.getResponseCode() == 200)
										completedBytes = 0;
									// Only a 206-style partial answer keeps the offset; the file
									// is opened without truncation.
									if (completedBytes > 0)
										savedFile.seek(completedBytes);

									notifyTime = System.currentTimeMillis();

									try {
										// Progress goes out at most once a second, and pause or
										// cancel is checked after each write, so at most one 16 KB
										// buffer lands after a pause.
										while ((bytes = httpInput.read(buffer)) > 0) {

											completedBytes += bytes;

											savedFile.write(buffer, 0, bytes);
											if (System.currentTimeMillis() - notifyTime > 1000) {

												notifyTime = System.currentTimeMillis();

												if (handler != null) {
													Message msg = new Message();
													msg.what = 10002;
													Bundle data = new Bundle();
													data.putString(new String(PACKAGE_NAME), packageName);
													data.putInt(new String(COMPLETED), completedBytes);
													data.putInt(new String(TOTAL), totalBytes);

													msg.setData(data);
													postMessage(msg);
												}
											}

											synchronized (this) {
												if (status == DownloadStatus.DOWNLOAD_STATUS_PAUSED || status == DownloadStatus.DOWNLOAD_STATUS_CANCELD) {
													break;
												}
											}

										}
									} catch (Exception e) {
										Utils.log();
										throw e;
									} finally {
										httpConnection.disconnect();
										savedFile.close();
										httpInput.close();
									}

									// Cancelling removes both the database record and the partial
									// file before leaving the loop.
									if (status == DownloadStatus.DOWNLOAD_STATUS_CANCELD) {
										Utils.log();
										db.deleteDownload(packageName);
										new File(filename).delete();
										completedBytes = 0;
										totalBytes = 0;
										break;
									}

									// Saving here lets a later thread with the same package and
									// url resume from completedBytes.
									if (status == DownloadStatus.DOWNLOAD_STATUS_PAUSED) {
										db.saveProgress(packageName, appName, iconPath, url, completedBytes, totalBytes, filename);
									}

									// With totalBytes 0 from a missing Content-Length, the first
									// finished stream counts as complete.
									if (totalBytes <= completedBytes) {
										synchronized (this) {
											status = DownloadStatus.DOWNLOAD_STATUS_COMPLETED;
										}
									}

									// An unfinished stream counts as a retry, so the next pass
									// waits 3 s before requesting the rest.
									retry++;
								} else {

									Utils.log();
									// For example, 404 ends the loop with FAIL, while a code below
									// 100 switches to SYSTEM_PAUSED polling instead.
									if (!("" + httpConnection.getResponseCode()).startsWith("3")) {
										if (httpConnection.getResponseCode() < 100) {
											status = DownloadStatus.DOWNLOAD_STATUS_SYSTEM_PAUSED;
											retry++;
											continue;
										}
										error = "FAIL";
										break;
									} else {
										// follow the redirect on the next pass
										if (httpConnection.getHeaderField(new String(LOCATION)) != null && !httpConnection.getHeaderField(new String(LOCATION)).equals("")) {
											// Later passes use the Location target; a 3xx without
											// one simply retries the same URL.
											streamUrl = new URL(httpConnection.getHeaderField(new String(LOCATION)));
											Utils.log();
											retry++;
											continue;

										}
										retry++;
										continue;
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
								Utils.log();
								retry++;
							} finally {
								if (httpConnection != null)
									httpConnection.disconnect();
							}

							error = "SUCCESS";

							// The record is saved as completed before listeners are told, and the
							// next pass exits the loop because COMPLETED is not a looping state.
							if (status == DownloadStatus.DOWNLOAD_STATUS_COMPLETED) {
								db.saveCompleted(packageName, appName, iconPath, url, totalBytes, filename);
								Thread.sleep(100);
							}

							if (handler != null && status == DownloadStatus.DOWNLOAD_STATUS_COMPLETED) {
								Message msg = new Message();
								msg.what = 10001;
								Bundle data = new Bundle();
								data.putString(new String(PACKAGE_NAME), packageName);
								data.putInt("reponse", response);
								data.putString("error", error);
								data.putString("filename", filename);
								msg.setData(data);
								postMessage(msg);
							}
						}
					} else {
						break;
					}
				}

				if (status == DownloadStatus.DOWNLOAD_STATUS_COMPLETED) {
					Message msg = new Message();
					msg.what = 10006;
					Bundle data = new Bundle();
					data.putString("filename", filename);
					msg.setData(data);
					postMessage(msg);
				}

				if (status == DownloadStatus.DOWNLOAD_STATUS_COMPLETED && installRequested) {

					if (appContext != null) {
						try {

							Utils.log();

							String chmodCommand = "chmod 644 " + filename;
							Runtime.getRuntime().exec(chmodCommand).waitFor();

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						} catch (Exception e) {
							Utils.log();
						}
					}
				}

				// Waits 5 s before posting the final result.
				Thread.sleep(5000);

				if (handler != null) {
					Message msg = new Message();

					// On cancel what stays 0, so the handler gets a message without code 10003.
					if (status != DownloadStatus.DOWNLOAD_STATUS_CANCELD) {
						msg.what = 10003;
					}
					Bundle data = new Bundle();

					data.putInt("reponse", response);
					data.putString("error", error);
					data.putString("filename", filename);
					data.putString(new String(PACKAGE_NAME), packageName);

					msg.setData(data);
					postMessage(msg);
				}

				// Setting db to null keeps the finally block and finalize from closing it a second
				// time.
				if (db != null) {
					db.close();
					db = null;
				}

				return;

			} catch (Exception e) {
				Utils.log();
				error = e.toString();
				Message msg = Message.obtain(null, 10003);
				msg.getData().putString("error", error);
				msg.getData().putString(new String(PACKAGE_NAME), packageName);
				postMessage(msg);
			} finally {
				if (db != null) {
					db.close();
					db = null;
				}
			}
		}
	}
}
