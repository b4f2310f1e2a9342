/*
 * Shows the download records for one id taken from the launching intent. A DownLoadAdapter
 * displays them and is updated by progress, start and completion broadcasts. Tapping a row deletes
 * it in edit mode. Outside edit mode, a finished record opens TouchImageActivity with episode JSON
 * from the database, and any other record goes to changePlay on the adapter. The receiver
 * registered in onCreate and the adapter are released in onDestroy.
 */
package com.zalsato.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsato.R;
import com.zalsato.adapter.DownLoadAdapter;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.DownLoadBook;

import java.util.ArrayList;
import java.util.List;

public class DownLoadManagerNewActivity extends Activity{
	private ListView downListView;
	private DownLoadAdapter downloadAdapter;
	private List<DownLoadBook> downloadlist=new ArrayList<DownLoadBook>();
	/**
	 * All three actions are registered in onCreate. The first and last share their strings with
	 * DownLoadManagerActivity, and only this screen handles START_DOWNLOAD.
	 */
	String DOWNLOAD_RECEIVED="com.test.intents.broadcast";
	String START_DOWNLOAD="com.zalsato.startdownload";
	String DOWNLOAD_OVER_RECEIVED="com.zalsato.downloadover";
	private LinearLayout back;
	private Button editBtn;
	private boolean isEdit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_load_manager_new);
		editBtn=(Button)findViewById(R.id.editbtn);
		back=(LinearLayout)findViewById(R.id.backpic);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		Intent intent=getIntent();
		// The starting intent must carry extras with an id. If there are no extras, getExtras()
		// returns null and this line throws.
		String id=intent.getExtras().getString("id");
		downListView=(ListView)findViewById(R.id.hitlist);
		downloadlist=getDownLoadData(id);
		downloadAdapter=new DownLoadAdapter(this,downloadlist);
		downListView.setAdapter(downloadAdapter);
		downListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes downloadlist directly, which assumes the adapter shows its rows
				// in the same order as this list.
				DownLoadBook bl=downloadlist.get(position);
				if(isEdit){
					downloadAdapter.deleteItem(bl);
				}else{
					// isOver is compared as a string, matching the "true"/"false" flag used by the
					// download queries. A null value would throw here.
					if(bl.getIsOver().equals("true")){
						DatabaseHelper dbh=new DatabaseHelper(DownLoadManagerNewActivity.this);
						// The episode JSON is fetched by record id and handed to the viewer as the
						// json extra.
						String json=dbh.queryEpisode(bl.getId());
						Intent intent=new Intent(DownLoadManagerNewActivity.this, TouchImageActivity.class);
						intent.putExtra("json", json);
						startActivity(intent);
					}else{
						downloadAdapter.changePlay(bl);
					}
				}
				
			}
		});
		editBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Besides switching the adapter's delete controls, isEdit decides whether a row
				// tap deletes the record or opens or plays it.
				if(!isEdit){
					editBtn.setText("完成");
					isEdit=true;
					downloadAdapter.showDelete();
				}else{
					editBtn.setText("编辑");
					isEdit=false;
					downloadAdapter.hideDelete();
				}
				
			}
		});
		receiver=new MyBroadcastReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(DOWNLOAD_RECEIVED);
		filter.addAction(DOWNLOAD_OVER_RECEIVED);
		filter.addAction(START_DOWNLOAD);
		registerReceiver(receiver, filter);
	};
	private List<DownLoadBook> getDownLoadData(String id){
		DatabaseHelper dbh=new DatabaseHelper(this);
		return dbh.queryDownLoadById(id);
	}
	private MyBroadcastReceiver receiver;
	public class MyBroadcastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(DOWNLOAD_RECEIVED)){
				String current=intent.getExtras().get("num").toString();
				String epname=intent.getExtras().getString("epname").toString();
				String totalnum=intent.getExtras().getString("totalnum").toString();
				String id=intent.getExtras().getString("id").toString();
				System.out.println("receive:"+epname+" "+id);
				downloadAdapter.changeItem(id,epname,current,totalnum);
			}
			// A start notice carries only an id, which is forwarded to the adapter's start.
			if(intent.getAction().equals(START_DOWNLOAD)){
				String id=intent.getExtras().getString("id").toString();
				downloadAdapter.start(id);
			}
			// Completion notice: the record is marked finished by id through setFinished.
			if(intent.getAction().equals(DOWNLOAD_OVER_RECEIVED)){
				String current=intent.getExtras().get("num").toString();
				String epname=intent.getExtras().getString("epname").toString();
				String name=intent.getExtras().getString("name").toString();
				String totalnum=intent.getExtras().getString("totalnum").toString();
				String id=intent.getExtras().getString("id").toString();
				downloadAdapter.setFinished(id);
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate and with the adapter's bind to MainService.
		unregisterReceiver(receiver);
		downloadAdapter.unbind();
	}
}
