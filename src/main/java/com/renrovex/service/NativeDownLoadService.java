/*
 * A bound-service form of the APK download, driven through DownloadBinder. A client binds, sets
 * the url, directory and file name with setDownloadParas or setDownLoadUrl, and then calls start.
 * The worker thread streams the file to savePath + saveFileName and posts messages to mHandler.
 * The handler updates an optional notification, rebroadcasts each status through
 * LocalBroadcastManager and retries failures. On completion it checks the file's MD5 before an
 * optional install. serviceIsStart lets the setters take effect only once, until a download
 * reaches 100%, and unbinding sets canceled so the read loop stops after its current chunk.
 */
package com.renrovex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.renrovex.fatboy.R;
import com.renrovex.fatboy.updateActivity;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.FileUtils;
import com.renrovex.util.LogUtil;
import com.renrovex.util.UpdateAppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NativeDownLoadService extends Service {
	private final static String LOGTAG = LogUtil.makeLogTag(NativeDownLoadService.class);
	private String apkUrl;
	/**
	 * This is only a default; both binder setters overwrite it.
	 */
	private String saveFileName = AppDataUtils.getInstance().updateDownloadFileName;
	private String savePath;
	private int mRetryCount = 0;
	private Boolean mIsAutoInstall = true;
	private Boolean mIsShowNoti = true;
	/**
	 * Set by the first setter call and cleared when progress reaches 100; while it is true, later
	 * setter calls are ignored.
	 */
	private boolean serviceIsStart = false;

	/* 是否取消更新 */
	private boolean canceled;

	private Context mContext = this;
	/* 通知栏 */
	private NotificationManager mNotificationManager = null;
	Notification mNotification = null;
	private String updateNotify;
	private String updateVersion;

	private DownloadBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOGTAG, "downloadservice onBind");
		// Returns the single binder created in onCreate, so every client shares the same download
		// state.
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOGTAG, "downloadservice ondestroy");
		mNotificationManager.cancel(0);
	}

	public boolean onUnbind(Intent intent) {
		Log.d(LOGTAG, "downloadservice onUnbind");
		// Only stops the read loop. No DOWNLOAD_CANCEL message is posted, so the notification and
		// listeners are not told.
		canceled = true;
		return super.onUnbind(intent);
	}

	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.d(LOGTAG, "downloadservice onRebind");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new DownloadBinder();
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	/**
	 * @description: 检查下载安装包的md5值
	 * @return 检查结果，true/false
	 */
	private boolean verifyDownloadedAPK() {
		String md5 = AppDataUtils.getInstance().getUpdateApkMd5();
		// When no MD5 is known, the file is accepted unchecked.
		if (md5 == null || md5.length() == 0) {
			return true;
		}
		md5 = md5.toUpperCase();
		
		// Collapses the double slash produced when savePath ends with "/" and the file name starts
		// with one, e.g. "/a/b/" + "/x.apk" becomes "/a/b/x.apk".
		String appPath = (savePath + saveFileName).replace("//", "/");
		String appMd5 = FileUtils.getFileMD5ToString(appPath);
		if (appMd5 == null) {
			Log.e(LOGTAG, "获取下载文件:" + appPath + " MD5值失败.");
			return false;
		}
		
		// Both digests are uppercased, so the comparison ignores the case of the hex text.
		appMd5 = appMd5.toUpperCase();
		if (appMd5.equals(md5) == false) {
			Log.e(LOGTAG, "下载文件的md5:" + appMd5 + "与从服务端获取的md5:" + md5 + "值不一致");
			return false;
		}

		return true;
	}

	public class DownloadBinder extends Binder {
		
		public void start() {
			// A call made while a thread is alive is ignored. The wrapper thread only runs
			// startDownload, whose downloadApk replaces downLoadThread with the real worker, so
			// later checks look at the worker.
			if (downLoadThread == null || !downLoadThread.isAlive()) {
				progress = 0;
				mRetryCount = 0;

				if (mIsShowNoti) {
					setUpNotification();
				}

				downLoadThread = new Thread() {
					@Override
					public void run() {
						startDownload();
					}
				};
				downLoadThread.start();
			}
		}

		public void cancel() {
			// Only sets the flag checked by the read loop; the notification and broadcasts are
			// handled by cancelNotification.
			canceled = true;
		}

		public boolean serviceIsStart() {
			return serviceIsStart;
		}

		public void cancelNotification() {
			// Goes through the handler so that the cancel and its broadcast happen on the
			// handler's thread.
			mHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
		}

		public void setDownloadParas(String url, String savePath, String saveFileName, Boolean isAutoInstall,
				Boolean isShowNoti) {
			if (!this.serviceIsStart()) {
				serviceIsStart = true;
				mIsAutoInstall = isAutoInstall;
				mIsShowNoti = isShowNoti;

				apkUrl = url;
				NativeDownLoadService.this.savePath = savePath;
				NativeDownLoadService.this.saveFileName = saveFileName;
			}
		}

		/**
		 * Unlike setDownloadParas, this always enables auto-install and the notification, and it
		 * also stores the texts passed to updateActivity.
		 */
		public void setDownLoadUrl(String url, String savePath, String saveFileName, String updateNotify,
				String updateVersion) {
			if (!this.serviceIsStart()) {
				serviceIsStart = true;
				mIsAutoInstall = true;
				mIsShowNoti = true;

				apkUrl = url;
				NativeDownLoadService.this.savePath = savePath;
				NativeDownLoadService.this.updateNotify = updateNotify;
				NativeDownLoadService.this.updateVersion = updateVersion;
				NativeDownLoadService.this.saveFileName = saveFileName;
			}
		}

	}

	private void startDownload() {
		canceled = false;
		lastRate = 0;
		downloadApk();
	}

	public static String getApplicationName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Returns the label from the application info looked up above.
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}

	private void setUpNotification() {

		long when = System.currentTimeMillis();
		mNotification = new Notification(R.drawable.ic_launcher, "开始下载", when);
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		// 获取app名称

		contentView.setTextViewText(R.id.name, getApplicationName(getApplicationContext()) + " 正在下载...");
		mNotification.contentView = contentView;

		// Tapping the notification opens updateActivity with the update texts, the URL,
		// clickNotification = 1 and the progress at setup time, which start() has just reset to 0.
		Intent appIntent = new Intent(NativeDownLoadService.this, updateActivity.class);
		appIntent.putExtra("updateNotify", updateNotify);
		appIntent.putExtra("updateVersion", updateVersion);
		appIntent.putExtra("androidAppUrl", apkUrl);
		appIntent.putExtra("clickNotification", 1);
		appIntent.putExtra("DownLoadProgress", progress);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;

		// The notification is built even when it is hidden. The handler reads its views only when
		// mIsShowNoti is set.
		if (mIsShowNoti) {
			mNotificationManager.notify(0, mNotification);
		}
	}

	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载完成 */
	private static final int DOWNLOAD_FINISH = 0;
	/* 下载失败 */
	private static final int DOWNLOAD_FAIL = 3;
	/* 下载取消 */
	private static final int DOWNLOAD_CANCEL = 2;
	/* 安装包校验失败 */
	private static final int DOWNLOAD_VERIFY_FAIL = 4;

	/* 下载进度 */
	private int progress;

	private int lastRate = 0;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DOWNLOAD:
				// 设置进度条
				int progress = msg.arg1;
				// Every progress step is broadcast to listeners, whether or not a notification is
				// shown.
				sendBroadcastMessage(DOWNLOAD, progress);
				if (progress < 100) {
					if (mIsShowNoti) {
						RemoteViews contentView = mNotification.contentView;
						contentView.setTextViewText(R.id.tv_progress, progress + "%");
						contentView.setProgressBar(R.id.progressbar, 100, progress, false);
					}
				} else {
					Log.d(LOGTAG, "下载完毕!!!!!!!!!!!");
					// Reaching 100% reopens the setters for the next download and stops the
					// service.
					serviceIsStart = false;
					stopSelf();
				}
				if (mIsShowNoti) {
					mNotificationManager.notify(0, mNotification);
				}

				break;
			case DOWNLOAD_FINISH:// 下载完成
				mNotificationManager.cancel(0);
				stopSelf();
				// The download only counts as finished when verification passes. Listeners then
				// get status DOWNLOAD_FINISH with 100, or DOWNLOAD_VERIFY_FAIL with 0 and no
				// install.
				if (verifyDownloadedAPK() == true) {// md5验证通过
					sendBroadcastMessage(DOWNLOAD_FINISH, 100);
					if (mIsAutoInstall) {
						installApk();
					}
				} else {
					mNotificationManager.cancel(0);// 删除之前的状态栏
					sendBroadcastMessage(DOWNLOAD_VERIFY_FAIL, 0);
				}

				break;
			case DOWNLOAD_CANCEL:
				mNotificationManager.cancel(0);
				sendBroadcastMessage(DOWNLOAD_CANCEL, 0);
				break;
			case DOWNLOAD_FAIL:
				mRetryCount++;
				// As in the other service, three failures in a row end in a DOWNLOAD_FAIL
				// broadcast instead of another attempt.
				if (mRetryCount < 3) {
					startDownload();
				} else {
					mNotificationManager.cancel(0);
					sendBroadcastMessage(DOWNLOAD_FAIL, 0);
				}
				break;
			}
		};
	};

	/**
	 * 下载更新
	 */
	private Thread downLoadThread = null;

	private void downloadApk() {
		if (downLoadThread != null) {
			// Interrupts any earlier thread before a new worker replaces it in downLoadThread.
			downLoadThread.interrupt();
		}

		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Requests an uncompressed body so that the content length and the bytes read
				// agree for the percentage.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				int length = conn.getContentLength();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String apkFile = savePath + saveFileName;
				File ApkFile = new File(apkFile);
				try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(ApkFile)) {
					int count = 0;
					byte buf[] = new byte[5 * 1024];

					do {
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						Message msg = mHandler.obtainMessage();
						msg.what = DOWNLOAD;
						msg.arg1 = progress;
						// Sends at most one message per percentage point; lastRate is reset in
						// startDownload for each attempt.
						if (progress >= lastRate + 1) {
							mHandler.sendMessage(msg);
							lastRate = progress;
						}
						// End of stream is reached: DOWNLOAD_FINISH starts verification on the
						// handler, and canceled ends the loop.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							canceled = true;
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!canceled);// 点击取消就停止下载.
				}

			} catch (Exception e) {
				// Any exception, not only an I/O error, becomes DOWNLOAD_FAIL and so counts toward
				// the three attempts.
				Log.e(LOGTAG, "download apk "+ e.getMessage());
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}

		}
	};


	private void installApk() {
		try {
			// Installation is handed to UpdateAppUtils with the same combined path; any failure is
			// only printed.
			UpdateAppUtils.installPackage(mContext, savePath + saveFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*****
	 * 发送广播
	 */ 
	private void sendBroadcastMessage(int DownLoadStatus, int DownLoadProgress) {
		// The action includes the package name. DownLoadStatus carries the handler codes: 0
		// finish, 1 progress, 2 cancel, 3 fail, 4 verify fail. A local broadcast is delivered only
		// within this app's process.
		Intent intent = new Intent("DOWNLOAD_NOTIFICATION_PROGRESS." + getPackageName());
		intent.putExtra("DownLoadStatus", DownLoadStatus);
		intent.putExtra("DownLoadProgress", DownLoadProgress);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

}
