/*
 * Fetches the update description with a plain GET and maps it to VersionInfo with Gson.
 */
package com.selvovel.update;

import com.google.gson.Gson;
import com.selvovel.model.VersionInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetworkTool {

	/**
	 * GETs the update description at url; null when it can't be read.
	 */
	public static VersionInfo getContent(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both waits are capped at 10 s; a timeout throws and ends as null.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// The \A delimiter makes next() return the whole stream as one token; an empty body
			// throws NoSuchElementException, which is caught below and returns null.
			String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return new Gson().fromJson(json, VersionInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
