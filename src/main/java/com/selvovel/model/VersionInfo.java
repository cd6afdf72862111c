/*
 * Parsed by Gson in NetworkTool.getContent, so the field names must match the JSON keys.
 * NewVersionUtil shows verName and updateInfo and downloads apkUrl.
 */
package com.selvovel.model;

import java.io.Serializable;

/**
 * The update description at url_update_json: the newest version's code and name, what changed, and
 * where its package is.
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	int verCode;
	String verName;
	String updateInfo;
	String apkUrl;

	public int getVerCode() {
		return verCode;
	}

	public String getVerName() {
		return verName;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public String getApkUrl() {
		return apkUrl;
	}
}
