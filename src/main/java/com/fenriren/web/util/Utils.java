package com.fenriren.web.util;

import android.net.Proxy;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public final class Utils {
	private static final String tag = "Utils";

	// logs the calling method and line
	public static void log() {
		// Element 0 is this method, element 1 whoever called log().
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.d(tag, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
	}

	// { url through the WAP gateway (the device's proxy), the url's own host[:port] for X-Online-Host }
	public static String[] splitWapUrl(String url) throws MalformedURLException {
		URL target = new URL(url);
		// getFile keeps path and query; getAuthority keeps an explicit port, e.g.
		// "apps.example:8080".
		return new String[] { "http://" + Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort() + target.getFile(), target.getAuthority() };
	}
}
