/*
 * Checks a server-side update list for a newer build of this app, then offers, downloads and
 * installs it. checkUpdateInfo runs isNewVersion on a worker thread; analyze and isNeedUpData then
 * pick the SyvaRo.apk.rar entry whose lastver is above the installed versionName and keep its URL
 * in apkFileUrl. All UI work passes through mHandler: SHOW_DIALOG opens the notice dialog, whose
 * download button opens the progress dialog and starts the download thread, which reports back
 * with DOWN_UPDATE and DOWN_OVER. Installing goes ahead only when the downloaded archive has this
 * app's package name and the same signatures as the installed app.
 */
package com.syvaro.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syvaro.activity.R;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class UpgradeApp {
	/**
	 * These message codes reach mHandler from worker threads; the bare code 100 is used only for a
	 * manual check that finds no newer version.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int SHOW_DIALOG = 3;
	private Context mContext;
	private AlertDialog showNoticeDialog;
	private AlertDialog showDownloadDialog;
	private ProgressBar mProgress;
	private Button dialogInsertButton;
	private Thread downLoadThread;
	/**
	 * The download thread writes this and the handler reads it on DOWN_UPDATE, as a percentage of
	 * the content length.
	 */
	private int progress;
	/**
	 * The Cancel button sets this, and the download loop tests it after each chunk is written.
	 */
	private boolean interceptFlag = false;
	/**
	 * It stays empty until analyze finds a newer SyvaRo.apk.rar entry, and only then can the
	 * download start.
	 */
	private String apkFileUrl = "";
	/**
	 * Each download overwrites this file in the external storage root, and installApk reads it
	 * back.
	 */
	private String saveFileUrl = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/SyvaRo.apk";
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates it, so UpgradeApp
	 * must be built on the UI thread for the dialogs and the progress bar to work.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				// DOWN_OVER both launches the installer and enables the Install button, so the
				// user can start the install again after leaving the installer.
				installApk();
				dialogInsertButton.setEnabled(true);
				break;
			case SHOW_DIALOG:
				showNoticeDialog();
				break;
			case 100:
				// The "already up to date" toast appears only for a manual check, because 100 is
				// sent only when ishand is true.
				Utils.promptToast(mContext, "已是最新版本");
				break;
			default:
				break;
			}
		};
	};
	public UpgradeApp(Context context) {
		mContext = context;
	}
	
	public void checkUpdateInfo(final boolean ishand) {
		// Without a network nothing runs and no message is sent, even for a manual check.
		if (Utils.checkNetwork(mContext)) {
			new Thread() {
				public void run() {
					if (isNewVersion()) {
						mHandler.sendEmptyMessage(SHOW_DIALOG);
					}else {
						if (ishand) {
							mHandler.sendEmptyMessage(100);
						}
					}
				}
			}.start();
		}
	}
	
	public boolean isNewVersion() {
		boolean flag = false;
		HttpResponse httpResponse = HttpClientUtil.httpGetData(com.syvaro.utils.Constants.onServer("http://updates.example/U8/AppUpgrade/UpdateList.xml"));
		// A null response or a non-200 status leaves flag false, the same as no update; a failed
		// body read passes null to analyze, which also returns false.
		if (httpResponse != null) {
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				String xmlContent = null;
				try {
					xmlContent = EntityUtils.toString(httpResponse.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				flag = analyze(xmlContent);
			}
		}
		return flag;
	}

	private boolean analyze(String xmlContent) {
		boolean result = false;
		List<FileEntity> all = new ArrayList<FileEntity>();
		
		if (xmlContent != null && xmlContent.length() > 4) {
			// Entries are found by splitting the text rather than by an XML parser: every piece
			// after "<File " is one entry, cut before its needRestart tail and split on spaces,
			// and each attribute loses its name prefix and quotes, e.g. url="x" becomes x.
			String[] nodeSplit = xmlContent.split("<File ");
			for (int i = 1; i < nodeSplit.length; i++) {
				int index = nodeSplit[i].indexOf("needRestart=\"false\" />");
				// An entry not ending in that form is read whole.
				String subString = index < 0 ? nodeSplit[i] : nodeSplit[i].substring(0, index);
				String[] attrbutes = subString.split(" ");
				FileEntity fileEntity = new FileEntity();
				for (int j = 0; j < attrbutes.length; j++) {
					String fileNode = attrbutes[j];
					if (fileNode.contains("path=")) {
						fileEntity.setName(fileNode.replace("path=\"", "").replace("\"", ""));
					}
					if (fileNode.contains("url=")) {
						fileEntity.setUrl(fileNode.replace("url=\"", "").replace("\"", ""));
					}
					if (fileNode.contains("lastver=")) {
						fileEntity.setLastver(fileNode.replace("lastver=\"", "").replace("\"", ""));
					}
				}
				all.add(fileEntity);
			}

			// Only the entry named SyvaRo.apk.rar counts, and the first such entry that is newer
			// wins; its URL is kept for the download.
			for (int i = 0; i < all.size(); i++) {
				FileEntity fileEntity = all.get(i);
				if (isNeedUpData(fileEntity)) {
					if(fileEntity.getName().equals("SyvaRo.apk.rar")){
						apkFileUrl = fileEntity.getUrl();
						return true;
					}
				}
			}
		}
		return result;
	}

	private boolean isNeedUpData(FileEntity fileEntity) {
		boolean needUpdate = false;
		String fixVersion = getVersionName();
		if (fileEntity.getLastver() != null
				&& fileEntity.getLastver().trim().length() > 0) {
			if (fileEntity.getUrl() != null
					&& fileEntity.getUrl().trim().length() > 0) {
				// Equal versions such as 1.2 and 1.2.0 leave needUpdate false, and a part that is
				// not a number makes Long.parseLong throw.
				String[] newVerion = fileEntity.getLastver().trim().split("\\.");
				if(fileEntity.getName().equals("SyvaRo.apk.rar")){
					String[] oldVersion = fixVersion.trim().split("\\.");
					// Compared part by part, a missing part counting as 0: 2.0 is newer than 1.9.1.
					for (int i = 0; i < Math.max(newVerion.length, oldVersion.length); i++) {
						long diff = (i < newVerion.length ? Long.parseLong(newVerion[i]) : 0)
								- (i < oldVersion.length ? Long.parseLong(oldVersion[i]) : 0);
						if (diff != 0) {
							needUpdate = diff > 0;
							break;
						}
					}
				}

			}
		}
		return needUpdate;
	}
	
	private String getVersionName() {
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packInfo = null;
		try {
			// The installed app's own versionName is the baseline that lastver is compared with.
			packInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}
	
	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				// The stream is copied in 1024-byte chunks and progress is recomputed after every
				// read, e.g. 512 of 2048 bytes gives 25. A read of zero or less ends the loop and
				// posts DOWN_OVER; Cancel exits after the current chunk without DOWN_OVER and
				// leaves a partial file.
				URL url = new URL(apkFileUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File ApkFile = new File(saveFileUrl);
				FileOutputStream fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	private void installApk() {
		File apkfile = new File(saveFileUrl);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedAsInstalledApp(apkfile)) {
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	private boolean isSignedAsInstalledApp(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// The archive must parse, carry at least one signature and declare this app's package
		// name; the signatures are then compared as sets, so their order does not matter.
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !mContext.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void showNoticeDialog() {
		showNoticeDialog = new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage("软件有新版本，赶快更新吧！")
				.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// The notice cannot be dismissed with Back, so the user must choose to download now or
		// later.
		showNoticeDialog.setCancelable(false);
		showNoticeDialog.show();
	}
	
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		showDownloadDialog = new AlertDialog.Builder(mContext).setTitle("软件版本更新").setView(v)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel only raises interceptFlag, and the download thread stops on its
						// own after the chunk it is writing.
						interceptFlag = true;
					}
				}).setPositiveButton("安装", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						installApk();
					}
				}).create();
		showDownloadDialog.setCancelable(false);
		showDownloadDialog.show();
		// getButton is called after show because the dialog's buttons exist only once it is shown;
		// Install stays disabled until DOWN_OVER. The download starts last, after mProgress and
		// this button are set, since the handler uses both.
		dialogInsertButton = showDownloadDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogInsertButton.setEnabled(false);
		downloadApk();
	}
}
