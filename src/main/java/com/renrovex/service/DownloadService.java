/*
 * Downloads an APK from the "url" extra of a start intent into the "path" directory, shows
 * progress in an ongoing notification, and then opens the package installer. onStartCommand passes
 * the intent to execStartDownload, which builds the notification and starts a worker thread. The
 * thread reports progress, completion and failure to mHandler, which updates the notification,
 * retries failed attempts and installs when the file is complete. A receiver registered in
 * onCreate and removed in onDestroy handles the notification's retry button. The progress,
 * lastRate and canceled fields are shared between the worker thread and the handler.
 */
package com.renrovex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renrovex.fatboy.MainActivity;
import com.renrovex.fatboy.Manifest;
import com.renrovex.fatboy.R;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	private static final String LOGTAG = LogUtil.makeLogTag(DownloadService.class);
	private String apkUrl;
	/**
	 * The leading slash lets savePath be a directory without a trailing slash, e.g. "/sdcard/x"
	 * becomes "/sdcard/x/fatboy_appfile.apk".
	 */
	private String saveFileName = "/fatboy_appfile.apk";
	private String savePath;
	/**
	 * Counts consecutive failed attempts; the handler gives up when it reaches 3, so one request
	 * makes at most three attempts before the retry button appears.
	 */
	private int mRetryCount = 0;
	/* 是否取消更新 */
	private boolean canceled;
	
	private Context mContext = this;
	/* 通知栏 */
	private NotificationManager mNotificationManager;
	Notification mNotification;
	private String mAppName;
	private Thread downLoadThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOGTAG, "是否执行了 onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOGTAG, "downloadservice ondestroy");
		// Notification id 0 is the only id this service uses, so this removes its single download
		// notification.
		mNotificationManager.cancel(0);
		unregisterMessageReceiver();
	}

	public boolean onUnbind(Intent intent) {
		Log.d(LOGTAG, "downloadservice onUnbind");
		return super.onUnbind(intent);
	}

	public void onRebind(Intent intent) {
		Log.d(LOGTAG, "downloadservice onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Must stay paired with unregisterMessageReceiver in onDestroy, because unregistering a
		// receiver that was never registered throws.
		registerMessageReceiver();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A restarted sticky service can be handed a null intent; that case starts nothing.
		if(intent!=null){
			Log.d(LOGTAG, "onStartCommand start");
			execStartDownload(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void execStartDownload(Intent intent) {
		// A second request that arrives while a download is running is dropped, together with its
		// url and path.
		if(downLoadThread!=null && downLoadThread.isAlive()){
			Log.d(LOGTAG, "onStartCommand downLoadThread is runing!");
		} else {
			apkUrl = intent.getStringExtra("url");
			savePath = intent.getStringExtra("path");
			// A new request starts its progress and retry count from zero, so counts left over
			// from an earlier download do not carry into it.
			progress = 0;
			mRetryCount = 0;
			setUpNotification();
			startDownload();
		}
	}
	
	private void startDownload(){
		// This is shared by the first attempt, the retry button and the handler's automatic
		// retries. Clearing canceled lets the read loop run again, and resetting lastRate lets
		// progress be reported again from 1%.
		canceled = false;
		lastRate = 0;
		downloadApk();
	}
	
	private void setUpNotification() {
		long when = System.currentTimeMillis();
		mNotification = new Notification(R.drawable.ic_launcher, "开始下载", when);
		// An ongoing notification cannot be swiped away by the user, so it stays until cancel(0)
		// is called.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification_layout);
		//获取app名称
		try {
			// Reads the app's label for the notification text and falls back to the package name
			// if the lookup fails.
			PackageInfo info=getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(),0);
			ApplicationInfo ai=info.applicationInfo;
			mAppName = ai.loadLabel(getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException  e) {
			mAppName = getPackageName();
		}
		
		contentView.setTextViewText(R.id.name, mAppName + " 正在下载...");
		mNotification.contentView = contentView;
		
		Intent rightIntent = new Intent();
		// The url and path travel with the retry broadcast so that the receiver can start a fresh
		// download if no notification exists.
		rightIntent.putExtra("url", apkUrl);
		rightIntent.putExtra("path", savePath);
		rightIntent.setAction("com.renrovex.DownloadService.RETRY_DOWNLOAD");
		
		// FLAG_UPDATE_CURRENT replaces the extras of any existing pending broadcast with request
		// code 0, so the button always carries the latest url and path.
		PendingIntent rightPendIntent = PendingIntent.getBroadcast(this, 0,
				rightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.retry_download, rightPendIntent);
		
		Intent appIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		
		mNotificationManager.notify(0, mNotification);
	}

	private void registerMessageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renrovex.DownloadService.RETRY_DOWNLOAD");
		// only senders holding the app's own signature permission (its notification's retry button) reach it
		this.registerReceiver(mMessageReceiver, filter, Manifest.permission.RETRY_DOWNLOAD, null);
	}

	private void unregisterMessageReceiver() {
		this.unregisterReceiver(mMessageReceiver);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renrovex.DownloadService.RETRY_DOWNLOAD".equals(action)) {
				// While a notification exists, the stored url and path are reused and the failed
				// layout is switched back to the downloading layout. Without a notification, the
				// broadcast's own extras start a new download.
				if(mNotification!=null){
					Log.d(LOGTAG, "BroadcastReceiver startDownload" );
					mRetryCount = 0;
					RemoteViews contentView = mNotification.contentView;
					contentView.setViewVisibility(R.id.progressbar, View.VISIBLE);
					contentView.setViewVisibility(R.id.retry_download, View.GONE);
					contentView.setTextViewText(R.id.name, mAppName + " 正在下载...");
					mNotificationManager.notify(0, mNotification);
					startDownload();
				} else {
					Log.d(LOGTAG, "BroadcastReceiver execStartDownload" );
					execStartDownload(intent);
				}
			} 
		}
	};

	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载完成 */
	private static final int DOWNLOAD_FINISH = 0;
	/* 下载取消 */
	private static final int DOWNLOAD_CANCEL = 2;
	/* 下载失败 */
	private static final int DOWNLOAD_FAIL = 3;

	/* 下载进度 */
	private int progress;

	private int lastRate = 0;
	
	/**
	 * Created along with the service on the main thread, so messages sent by the worker are
	 * handled where the notification and the Toast can be updated.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DOWNLOAD_FINISH:// 下载完成
				mNotificationManager.cancel(0);
				installApk();
				break;
			case DOWNLOAD:
				// 设置进度条
				int progress = msg.arg1;
				// A value of 100 only stops the service. Installation waits for the separate
				// DOWNLOAD_FINISH message, which is sent once the stream ends.
				if (progress < 100) {
					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.tv_progress, progress + "%");
					contentView.setProgressBar(R.id.progressbar, 100, progress, false);
				} else {
					Log.d(LOGTAG,"下载完毕!!!!!!!!!!!");
					stopSelf();
				}
				mNotificationManager.notify(0, mNotification);
				break;
			case DOWNLOAD_CANCEL:
				mNotificationManager.cancel(0);
				break;
			case DOWNLOAD_FAIL:
				mRetryCount++;
				// Trace: the first failure sets 1 and retries, the second sets 2 and retries, the
				// third sets 3 and shows the retry button instead.
				if(mRetryCount<3){
					startDownload();
				} else {
					Toast.makeText(mContext, mAppName + "更新失败，请检查网络是否正常！", Toast.LENGTH_LONG).show();
					RemoteViews contentView = mNotification.contentView;
					contentView.setViewVisibility(R.id.progressbar, View.GONE);
					contentView.setViewVisibility(R.id.retry_download, View.VISIBLE);
					contentView.setTextViewText(R.id.tv_progress, "");
					contentView.setTextViewText(R.id.name, mAppName + " 下载失败!");
					mNotificationManager.notify(0, mNotification);
				}
				break;
			}
		};
	};

	/**
	 * 下载更新
	 */
	private void downloadApk() {
		Log.d(LOGTAG, "downloadApk is start!");
		// Every attempt, including each retry, runs on a new thread.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Asks the server not to compress the body, so the content length matches the
				// bytes that read() returns.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				int length = conn.getContentLength();

				File file = new File(savePath);
				if (!file.exists()) {
					// Creates the whole directory chain if it is missing, before the output file
					// is opened.
					file.mkdirs();
				}
				String apkFile = savePath + saveFileName;
				File ApkFile = new File(apkFile);
				// Closes both streams when the loop exits, whether it finishes, is canceled or
				// fails.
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
						// Throttle: a message is sent only when progress rises by at least one
						// point. For example, with lastRate at 4, a progress of 4 is skipped and a
						// progress of 5 is sent, which caps the messages at about one per percent.
						if (progress >= lastRate + 1) {
							mHandler.sendMessage(msg);
							lastRate = progress;
						}
						// read() returns -1 at the end of the stream. Setting canceled here also
						// ends any later pass through the loop.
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

			} catch (IOException e) {
				e.printStackTrace();
				Log.e(LOGTAG, "download apk fail, "+e.getMessage());
				// Reports the failure to the handler, which either retries or switches the
				// notification to its failed state.
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}

		}
	};


	private void installApk() {
		File apkFile = new File(savePath + saveFileName);
		// If the file is missing, the method returns without telling the user.
		if (!apkFile.exists()) {
			return;
		}
		try{
			// 通过Intent安装APK文件
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Needed because this starts an activity from a Service context, which has no task of
			// its own.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
			mContext.startActivity(i);
		}catch(Exception e){
			Log.e(LOGTAG, "installApk fail,path="+ apkFile.toString());
			e.printStackTrace();
		}
	}

}
