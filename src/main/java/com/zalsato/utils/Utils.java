/*
 * Static helpers: one reports whether a Wi-Fi network is connected and asks the user to open Wi-Fi
 * settings when no network is active; the other two show or dismiss a SpotManager spot ad.
 */
package com.zalsato.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.youmi.android.spot.SpotDialogListener;
import net.youmi.android.spot.SpotManager;

public class Utils {
	
	/**
	 * Returns true only when some network whose type name is exactly "WIFI" reports connected;
	 * returns false when the ConnectivityManager is null or nothing matches.
	 */
	public static boolean isWiFiActive(final Context context) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			// With no active network, a dialog offers the system Wi-Fi picker. show() does not
			// block, so the scan below still runs and usually returns false.
			if (networkInfo == null){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("网络不可用!");
				builder.setTitle("提示");
				builder.setPositiveButton("设置",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									// 设置网络
									intent.setComponent(new ComponentName(
											"com.android.settings",
											"com.android.settings.wifi.WifiPickerActivity"));
									context.startActivity(intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
									// Nothing to do; pressing the button closes the dialog.
									return ;
								
							}
						});
				builder.create().show();
			}

			NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo ni : infos) {
					if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void hide(Context context) {
		SpotManager.getInstance(context).disMiss(true);
	}

	public static void show(Context context){
		// Both callbacks only log the outcome under this tag; nothing else reacts to success or
		// failure.
		SpotManager.getInstance(context).showSpotAds(context,new SpotDialogListener() {
			/**
			 * 展示成功的回调
			 */
			@Override
			public void onShowSuccess() {
				Log.i("YoumiAdDemo", "展示成功");
			}

			/**
			 * 展示失败的回调
			 */
			@Override
			public void onShowFailed() {
				Log.i("YoumiAdDemo", "展示失败");
			}
		});
	}
	
}
