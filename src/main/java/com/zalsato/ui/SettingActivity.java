/*
 * Builds a settings screen of three rounded lists and routes taps by row position. Each list is
 * filled by a SimpleAdapter from a pair of parallel arrays of labels and drawable ids. The first
 * list opens DownLoadBookActivity or starts cache cleaning. The second opens the Umeng feedback
 * screen or a recommendation wall. The third opens NoResActivity or AboutActivity.
 */
package com.zalsato.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.service.MainService;
import com.zalsato.widget.CornerListView;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.youmi.android.diy.DiyManager;

public class SettingActivity extends BaseActivity {

	private TextView title;
	private CornerListView settingListView;
	private CornerListView settingListView2;
	private CornerListView settingListView3;

	/**
	 * Labels and icons are parallel arrays: index i of the names and the images gives row i, so
	 * both must have the same length and order.
	 */
	private String[] basicInfoNames = new String[] { "下载管理", "清空缓存" };
	private int[] basicInfoImages = new int[] {
			R.drawable.index_bardownsel,R.drawable.more_clear};

	private String[] basicInfoNames2 = new String[] { "意见反馈", "使用帮助"};
	private int[] basicInfoImages2 = new int[] {
			R.drawable.more_feedback, R.drawable.more_version};

	private String[] basicInfoNames3 = new String[] { "免责声明", "关于"};
	private int[] basicInfoImages3 = new int[] {
			R.drawable.index_barclasssel, R.drawable.more_about};

	private Thread clearCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		title = (TextView) findViewById(R.id.title);
		title.setText("设置");

		settingListView = (CornerListView) findViewById(R.id.settinglist);
		List<HashMap<String, Object>> data = getSetItems(basicInfoNames,
				basicInfoImages);

		// The from keys match the map keys of getSetItems; SimpleAdapter binds the String to the
		// TextView and binds the Integer drawable id to the ImageView as an image resource.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.setting_item_value, new String[] { "item", "value" },
				new int[] { R.id.tvitemname, R.id.imageView1 });
		settingListView.setAdapter(simpleAdapter);

		settingListView2 = (CornerListView) findViewById(R.id.settinglist2);
		List<HashMap<String, Object>> data2 = getSetItems(basicInfoNames2,
				basicInfoImages2);

		SimpleAdapter simpleAdapter2 = new SimpleAdapter(this, data2,
				R.layout.setting_item_value, new String[] { "item", "value" },
				new int[] { R.id.tvitemname, R.id.imageView1 });
		settingListView2.setAdapter(simpleAdapter2);
		
		settingListView3 = (CornerListView) findViewById(R.id.settinglist3);
		List<HashMap<String, Object>> data3 = getSetItems(basicInfoNames3,
				basicInfoImages3);

		SimpleAdapter simpleAdapter3 = new SimpleAdapter(this, data3,
				R.layout.setting_item_value, new String[] { "item", "value" },
				new int[] { R.id.tvitemname, R.id.imageView1 });
		settingListView3.setAdapter(simpleAdapter3);
		settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, which matches the index in basicInfoNames.
				switch (arg2) {
				case 0:
					Intent intent = new Intent(SettingActivity.this,
							DownLoadBookActivity.class);
					startActivity(intent);
					break;
				case 1:
					// A cleaning run already going in MainService is not started again; a tap
					// meanwhile does nothing, not even the toast.
					if (!MainService.isCleaning) {
						Toast.makeText(SettingActivity.this, "正在清理",
								Toast.LENGTH_SHORT).show();

						DatabaseHelper dbh = new DatabaseHelper(
								SettingActivity.this);
						// Strings queried from the database are handed to MainService.cleanCache,
						// which does the cleaning.
						List<String> list = dbh.queryNotCache();
						MainService.cleanCache(list);
					}
					break;
				}
			}
		});

		settingListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				switch (arg2) {
				case 0:
					FeedbackAgent agent = new FeedbackAgent(SettingActivity.this);  
					agent.startFeedbackActivity();
					break;
				case 2:
					DiyManager.showRecommendWall(SettingActivity.this);//显示推荐墙
					break;
				}
			}
		});
		
		settingListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				switch (arg2) {
				case 0:
					Intent intent = new Intent(SettingActivity.this,
							NoResActivity.class);
					startActivity(intent);
					break;
				case 1:
					Intent intent2 = new Intent(SettingActivity.this,
							AboutActivity.class);
					startActivity(intent2);
					break;
				}
			}
		});
	}

	/**
	 * Builds SimpleAdapter rows with String values under item and value. basicInfoRealValues needs
	 * at least as many entries as basicInfoNames, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public List<HashMap<String, String>> getSetItemsAndValues(
			String[] basicInfoNames, String[] basicInfoRealValues) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < basicInfoNames.length; i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("item", basicInfoNames[i]);
			hm.put("value", basicInfoRealValues[i]);
			list.add(hm);
		}
		return list;
	}

	/**
	 * Same row building, with drawable ids as the values. For example, the first pair of arrays
	 * gives two maps, and row 0 maps item to its label and value to R.drawable.index_bardownsel.
	 */
	public List<HashMap<String, Object>> getSetItems(String[] basicInfoNames,
			int[] basicInfoRealValues) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < basicInfoNames.length; i++) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("item", basicInfoNames[i]);
			hm.put("value", basicInfoRealValues[i]);
			list.add(hm);
		}
		return list;
	}

}
