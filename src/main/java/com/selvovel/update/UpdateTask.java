/*
 * Checks for a newer app version off the UI thread: onPreExecute may show a dialog, doInBackground
 * fetches a VersionInfo from the update URL resource, and onPostExecute compares its code with the
 * installed one and hands a newer version to NewVersionUtil.
 */
package com.selvovel.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvovel.R;
import com.selvovel.model.VersionInfo;
import com.selvovel.util.UtilTools;

public class UpdateTask extends AsyncTask<String, Integer, VersionInfo> {
	Context						context;
	ProgressDialog				proDialog;
	boolean						showProgressDialog	= true;

	public UpdateTask(Context context) {
		this.context = context;
	}

	/**
	 * Must be called before execute, since onPreExecute reads the flag; false also silences the
	 * result toasts for a quiet check.
	 */
	public void showProgressDialog(boolean flag) {
		this.showProgressDialog = flag;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (showProgressDialog) {
			proDialog = new ProgressDialog(context);
			proDialog.setMessage("检测中...");
			proDialog.show();
		}
	}

	@Override
	protected VersionInfo doInBackground(String... params) {
		VersionInfo result = null;
		try {
			// The result stays null when offline or on any exception, and onPostExecute reports
			// that as a failed check.
			if (UtilTools.isNetWorkAvailable(context)) {
				String urlPath = context.getResources().getString(
						R.string.url_update_json);
				result = NetworkTool.getContent(urlPath);
			}
		} catch (Exception e) {

		}
		return result;
	}

	@Override
	protected void onPostExecute(VersionInfo vi) {
		super.onPostExecute(vi);
		if (proDialog != null)
			proDialog.dismiss();
		
		if (vi != null) {
			// Example: with 12 installed, a server code of 13 starts the update, while 12 counts
			// as up to date.
			int curCode = getVersionCode(context);
			int lastCode = vi.getVerCode();
			// 判断是否有新版本更新
			if (lastCode > curCode) {
				// 得到新版本信息
				NewVersionUtil nvu = new NewVersionUtil(context);
				nvu.doNewVersionUpdate(vi);
			} else {
				if (showProgressDialog) {
					showToast("已是最新版本");
				}
			}
		} else {
			// No description came back: the check failed, which is not "up to date".
			if (showProgressDialog) {
				showToast("检查更新失败,请检查网络");
			}
		}
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package is not found, so any positive server code counts as newer.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void showToast(String string) {
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}

}
