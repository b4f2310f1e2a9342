/*
 * Shows the splash layout while it starts the ad SDK, reads the "hengfu" online setting, shows an
 * interstitial ad and fetches the home data from HomeServlet. When that request ends, by success
 * or failure, the handler is posted with a delay of SPLASH_DISPLAY_LENGHT milliseconds; it then
 * opens MainActivity with the JSON text and closes the splash. The delay is read when the response
 * arrives, so an ad failure reported before then shortens the wait.
 */
package com.zalsato.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalsato.R;
import com.zalsato.service.MainService;
import com.zalsato.utils.HttpClient;
import com.zalsato.utils.URLUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import net.youmi.android.AdManager;
import net.youmi.android.dev.OnlineConfigCallBack;
import net.youmi.android.spot.SpotDialogListener;
import net.youmi.android.spot.SpotManager;

import org.json.JSONArray;

public class LogoActivity extends Activity {
	private int SPLASH_DISPLAY_LENGHT = 4000;
	private HttpClient http = new HttpClient();
	private String json;
	/**
	 * Any message opens the main screen. json is still null if the home request failed, so
	 * MainActivity then gets a null "json" extra.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Intent mainIntent = new Intent(LogoActivity.this, MainActivity.class);
			mainIntent.putExtra("json", json);
			LogoActivity.this.startActivity(mainIntent);
			LogoActivity.this.finish();
		}

	};

	String mykey = "hengfu";
	String defaultValue = null;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.activity_logo);
		AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", false);
		AdManager.getInstance(this).setEnableDebugLog(false);
		AdManager.getInstance(this).asyncGetOnlineConfig(mykey, new OnlineConfigCallBack() {

			@Override
			public void onGetOnlineConfigSuccessful(String key, String value) {
				// 获取在线参数成功
				if ("0".equals(value)) {

					// Only the value "0" turns the flag off; any other value, or a failed lookup,
					// leaves it as it was.
					MainService.hengfu = false;
				}
				System.out.println(key + "," + value);

			}

			@Override
			public void onGetOnlineConfigFailed(String key) {
				// 获取在线参数失败
				System.out.println("key");

			}
		});

		SpotManager.getInstance(this).loadSpotAds();
		SpotManager.getInstance(this).setSpotTimeout(5000);

		// 展示插屏广告
		SpotManager.getInstance(this).showSpotAds(this, new SpotDialogListener() {

			@Override
			public void onShowSuccess() {
				Log.i("YoumiAdDemo", "展示成功");
			}

			@Override
			public void onShowFailed() {
				// With no ad on screen, the splash waits 1000 ms instead of 4000 after the home
				// data arrives.
				SPLASH_DISPLAY_LENGHT = 1000;
				Log.i("YoumiAdDemo", "展示失败");
			}
		});
		// 加载首页数据后进入应用程序主界面

		load();

	}

	public void load() {
		AsyncHttpClient http = new AsyncHttpClient();
		http.get(URLUtils.BASEURL + "/HomeServlet.shtml", new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(JSONArray jsonArray) {
				json = jsonArray.toString();
				// json is set before the message is queued, so the handler always sees this
				// response.
				handler.sendEmptyMessageDelayed(0, SPLASH_DISPLAY_LENGHT);
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				handler.sendEmptyMessageDelayed(0, SPLASH_DISPLAY_LENGHT);
			}
		});
	}

	/**
	 * Activity关闭时，注销插屏广告的接收器
	 * */
	@Override
	protected void onDestroy() {
		// A splash left before its delay ran out does not open the main screen.
		handler.removeMessages(0);
		// 插屏
		SpotManager.getInstance(this).unregisterSceenReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// 插屏
		SpotManager.getInstance(this).disMiss(false);
		super.onStop();
	}

}
