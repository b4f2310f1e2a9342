/*
 * Hosts the app's five tab screens and wires the bottom radio buttons to them. On creation it
 * checks for updates, syncs feedback, rebuilds the push tags in MainService.tag from the stored
 * collection and registers them, then adds the tabs. Only the home tab receives the "json" extra
 * that the splash passed in. The back key opens WebViewActivity for a result instead of closing,
 * and a result code of 1 finishes this activity.
 */
package com.zalsato.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.service.MainService;
import com.zalsato.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity {
	public static final String TAB_HOME = "TabHome";
	public static final String TAB_APP = "TabApp";
	public static final String TAB_MSG = "TabMSG";
	public static final String TAB_CONTACT = "TabContact";
	public static final String TAB_CONTACT_ALL = "TabContactAll";
	public static final String TAB_GROUP = "TabGroup";
	public static final String TAB_SETTING = "TabSetting";

	private TabHost mhost;
	private RadioGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/********** 友盟自动更新 ********************/
		Utils.isWiFiActive(this);
		UmengUpdateAgent.update(this); // 检测更新
		MobclickAgent.setDebugMode(false);
		MobclickAgent.updateOnlineConfig(this); // 在线更新
		
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		// JPush极光推送
		MainService.tag.clear();
		DatabaseHelper db = new DatabaseHelper(this);
		List<BookList> bl = db.queryCollect();
		for (int i = 0; i < bl.size(); i++) {
			String tag = bl.get(i).getId();
			// Every "/" is removed, so an id such as "a/b/" becomes the tag "ab".
			tag = tag.replace("/", "");
			MainService.tag.add(tag);
			System.out.println(tag);
		}

		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		
		// Registers the fixed alias "sk" together with the tags built above.
		JPushInterface.setAliasAndTags(this, "sk", MainService.tag);

		Intent intent = getIntent();
		// The launching intent must carry extras, as LogoActivity's does; otherwise getExtras()
		// returns null and this call throws.
		String json = intent.getExtras().getString("json");

		setContentView(R.layout.activity_main);

		mhost = this.getTabHost();
		TabHost.TabSpec ts1, ts2, ts3, ts4, ts5;

		ts1 = mhost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME);
		Intent intent1 = new Intent(this, HomeActivity.class);
		intent1.putExtra("json", json);
		ts1.setContent(intent1);
		mhost.addTab(ts1);

		ts2 = mhost.newTabSpec(TAB_MSG).setIndicator(TAB_MSG);
		ts2.setContent(new Intent(this, KindActivity.class));
		mhost.addTab(ts2);

		ts3 = mhost.newTabSpec(TAB_CONTACT_ALL).setIndicator(TAB_CONTACT_ALL);
		ts3.setContent(new Intent(this, SearchActivity.class));
		mhost.addTab(ts3);

		ts4 = mhost.newTabSpec(TAB_APP).setIndicator(TAB_APP);
		ts4.setContent(new Intent(this, MyBookActivity.class));
		mhost.addTab(ts4);

		ts5 = mhost.newTabSpec(TAB_SETTING).setIndicator(TAB_SETTING);
		ts5.setContent(new Intent(this, SettingActivity.class));
		mhost.addTab(ts5);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			// getString returns null when no "tagName" extra was given, which is the case for the
			// intent LogoActivity sends.
			String tagName = bundle.getString("tagName");
			mhost.setCurrentTabByTag(tagName);
		}

		group = (RadioGroup) this.findViewById(R.id.main_radio);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button id selects the tab added under the matching tag above; other ids are
				// ignored.
				switch (checkedId) {
				case R.id.radio_button0:
					mhost.setCurrentTabByTag(TAB_HOME);
					break;
				case R.id.radio_button1:
					mhost.setCurrentTabByTag(TAB_MSG);
					break;
				case R.id.radio_button2:
					mhost.setCurrentTabByTag(TAB_CONTACT_ALL);
					break;
				case R.id.radio_button3:
					mhost.setCurrentTabByTag(TAB_APP);
					break;
				case R.id.radio_button4:
					mhost.setCurrentTabByTag(TAB_SETTING);
					break;
				default:
					break;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private static Boolean isExit = false;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Every back event is consumed, both down and up, so the framework never closes the
		// activity on back by itself.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 返回键打开退出页面，由其结果决定是否关闭
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				// Only the first down event without repeats opens the exit page, so holding the
				// key does not stack pages.
				Intent intent = new Intent(this, WebViewActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.activity_open, 0);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not looked at, so a result of 1 from any activity started for a
		// result ends this one.
		if (1 == resultCode) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void exitBy2Click() {
		// The first press sets the flag and shows a hint. A second press within the 3000 ms window
		// finishes the activity; after that window the timer clears the flag.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			TimerTask mTimerTask = new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			};
			tExit.schedule(mTimerTask, 3000); // 3秒后取消退出状态
		} else {
			finish();
		}
	}

	/**
	 * 友盟回调函数
	 */

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause; the analytics agent expects both calls for
		// each visit.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
