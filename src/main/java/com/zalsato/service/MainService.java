/*
 * An Android service that queues episode downloads and turns worker messages into database updates
 * and broadcasts. downLoadImage and downLoadStoppedImage create workers, record them in the static
 * threadMap by episode link and submit them to a single-thread executor. Each worker reports
 * through the shared handler, whose what codes 4, 3, 2 and 1 mean started, page total, progress
 * and finished. Bound clients reach the service through LocalBinder, and cleanCache clears the
 * cache folder on its own thread while isCleaning is set.
 */
package com.zalsato.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.Episode;
import com.zalsato.ui.DownLoadManagerActivity;
import com.zalsato.utils.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MainService extends Service {
	/**
	 * Set on the calling thread before the cleaning thread starts; cleared when it ends, even
	 * after an exception.
	 */
	public static boolean isCleaning = false;

	/**
	 * Maps an episode link to its worker; a new download for the same link replaces the entry.
	 */
	public static Map<String, Object> threadMap = new HashMap<String, Object>();
	/**
	 * A single thread, so queued workers run strictly one after another, and a paused worker holds
	 * the thread so later ones wait.
	 */
	public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(1);
	public static boolean hengfu = true;
	public static Set<String> tag = new HashSet<String>();
	public static String alias = new String();

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the LocalBinder, whose getService hands the client this instance directly.
		return binder;
	};

	/**
	 * 用来获取serviceconnection的binder，返回当前的MainService
	 */
	public class LocalBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	private IBinder binder = new LocalBinder();
	DatabaseHelper dbh = new DatabaseHelper(this);

	/**
	 * Built on the thread that creates the service, so handleMessage runs on that thread's looper,
	 * one message at a time, in send order for each worker.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Each msg.obj is the map copy a worker made when sending, so reading it here does not
			// race with the worker.
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

			switch (msg.what) {
			// 下载完成
			case 1:
				// Marks the row for the link finished, broadcasts, then marks the episode finished
				// under its book id and name. A failed download (result false) is not marked; its
				// ended thread is dropped, so play starts it again from the stored page.
				if (!Boolean.TRUE.equals(result.get("result"))) {
					threadMap.remove(result.get("id"));
					break;
				}
				System.out.println("下载完成");
				dbh.updateOver(result.get("id").toString());
				updateOver(result);
				dbh.updateEpisodeOver(String.valueOf(result.get("comic")),
						String.valueOf(result.get("epname")));
				break;
			// 更新下载进度
			case 2:
				// num is the one-based count of pages saved so far; the broadcast goes out before
				// it is stored.
				changeStatus(result);
				dbh.updateCurrentEp(result.get("id").toString(), result
						.get("num").toString());
				break;
			// 更新总页数
			case 3:
				dbh.updateToDownLoad(result.get("id").toString(), result.get(
						"totalnum").toString());
				break;
			case 4:
				// At start num and totalnum are absent from the map, so those extras are the
				// string "null".
				startDownload(result);
			default:
				break;
			}
		}
	};

	protected void startDownload(HashMap<String, Object> result) {
		// All three broadcasts carry the same five extras as strings; receivers tell start,
		// progress and finish apart by action.
		Intent intent = new Intent("com.zalsato.startdownload");
		intent.putExtra("id", String.valueOf(result.get("id")));
		intent.putExtra("epname", String.valueOf(result.get("epname")));
		intent.putExtra("name", String.valueOf(result.get("name")));
		intent.putExtra("num", String.valueOf(result.get("num")));
		intent.putExtra("totalnum", String.valueOf(result.get("totalnum")));
		sendBroadcast(intent);
	}

	protected void updateOver(HashMap<String, Object> result) {
		Intent intent = new Intent("com.zalsato.downloadover");
		intent.putExtra("id", String.valueOf(result.get("id")));
		intent.putExtra("epname", String.valueOf(result.get("epname")));
		intent.putExtra("name", String.valueOf(result.get("name")));
		intent.putExtra("num", String.valueOf(result.get("num")));
		intent.putExtra("totalnum", String.valueOf(result.get("totalnum")));
		sendBroadcast(intent);
	}

	protected void changeStatus(HashMap<String, Object> result) {
		Intent intent = new Intent("com.test.intents.broadcast");
		intent.putExtra("id", String.valueOf(result.get("id")));
		intent.putExtra("epname", String.valueOf(result.get("epname")));
		intent.putExtra("name", String.valueOf(result.get("name")));
		intent.putExtra("num", String.valueOf(result.get("num")));
		intent.putExtra("totalnum", String.valueOf(result.get("totalnum")));
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// 下载漫画
	public void downLoadImage(final String id, final String name,
			List<Episode> eps) {

		// 倒序
		Collections.reverse(eps);

		// eps was reversed in place above, so the caller's list changes and episodes are queued
		// from its last item to its first; each episode's num becomes the worker's episode name.
		for (int i = 0; i < eps.size(); i++) {
			Episode ep = eps.get(i);
			DownLoadThread downLoadThread = new DownLoadThread(this, id, name,
					ep.getNum(), ep.getLink(), handler);
			threadMap.put(ep.getLink(), downLoadThread);
			executor.submit(downLoadThread);
		}

	}

	public void downLoadStoppedImage(final String id, final String link,
			final String epname, String json, int startIndex) {

		// Queued behind any running download and registered under link, replacing an earlier
		// worker for that link.
		StopedDownLoadThread downLoadThread = new StopedDownLoadThread(this,
				id, epname, link, json, startIndex, handler);
		threadMap.put(link, downLoadThread);
		executor.submit(downLoadThread);
	}

	public static void cleanCache(final List<String> list) {
		isCleaning = true;
		// Runs on a plain new thread, not the download executor, so clearing can overlap a running
		// download.
		new Thread() {
			public void run() {
				File file = new File("/mnt/sdcard/kmh");
				try {
					FileUtil.clearDirectory(file, list);
				} catch (Exception e) {
					e.printStackTrace();
				}
				isCleaning = false;
				System.out.println("end");
			};
		}.start();
	};

	/**
	 * Posts a notification under the given id, so a later call with the same id replaces it;
	 * tapping it opens DownLoadManagerActivity.
	 */
	private void showNotification(int id, String name,
			List<Episode> episodelist) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = name + "下载完成...";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = name;
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(this,
				DownLoadManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		mNotificationManager.notify(id, notification);
	}
}
