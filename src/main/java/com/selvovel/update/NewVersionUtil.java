/*
 * doNewVersionUpdate shows a dialog with the version name and change notes. Accepting starts
 * DownloadTask, which shows a non-cancellable progress dialog and streams the package into
 * RootPath under the name taken from its URL. On success it opens the file with the package
 * installer. The context must be an activity for the dialogs to show.
 */
package com.selvovel.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvovel.Constants;
import com.selvovel.model.VersionInfo;
import com.selvovel.util.UtilTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version and, when the driver accepts, downloads its package under
 * Constants.RootPath and opens the installer.
 */
public class NewVersionUtil {
	private final Context context;

	public NewVersionUtil(Context context) {
		this.context = context;
	}

	public void doNewVersionUpdate(final VersionInfo vi) {
		String msg = "发现新版本 " + UtilTools.formatString(vi.getVerName()) + "，是否更新？\n"
				+ UtilTools.formatString(vi.getUpdateInfo());
		new AlertDialog.Builder(context).setTitle("软件更新").setMessage(msg)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DownloadTask().execute(vi.getApkUrl());
					}
				}).setNegativeButton("暂不更新", null).show();
	}

	class DownloadTask extends AsyncTask<String, Integer, File> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			proDialog = new ProgressDialog(context);
			proDialog.setTitle("正在下载");
			proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			proDialog.setCancelable(false);
			proDialog.show();
		}

		@Override
		protected File doInBackground(String... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				// -1 when the server sends no length; then no progress is published and the bar
				// stays at 0.
				int length = conn.getContentLength();
				File dir = new File(Constants.RootPath);
				// If the folder can't be created, opening the output file throws and the task ends
				// as a failed download.
				dir.mkdirs();
				File apk = new File(dir, UtilTools.getNameFromURL(params[0]));
				InputStream in = conn.getInputStream();
				// An existing file with the same name is overwritten.
				FileOutputStream out = new FileOutputStream(apk);
				byte[] buf = new byte[8192];
				int total = 0;
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					total += n;
					if (length > 0) {
						// Integer percent: 2,500,000 of 5,000,000 bytes gives 50.
						publishProgress(total * 100 / length);
					}
				}
				out.close();
				in.close();
				conn.disconnect();
				return apk;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; values[0] is the percent passed to publishProgress.
			proDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File apk) {
			// Dismissed before branching, so the dialog closes on both failure and success.
			proDialog.dismiss();
			if (apk == null) {
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			// NEW_TASK lets the installer start even when context is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
