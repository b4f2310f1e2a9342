/*
 * Shows two lists of download records loaded through DatabaseHelper: finished records, queried
 * with "true", go into a FinishedAdapter, and pending records, queried with "false", go into both
 * DownLoadAdapter and OperateAdapter. An edit button toggles delete controls on the operate list.
 * A broadcast receiver registered in onCreate passes progress and completion updates to the
 * download adapter by record id. The receiver and both adapters are released in onDestroy, which
 * relies on onCreate having set all three.
 */
package com.zalsato.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsato.R;
import com.zalsato.adapter.DownLoadAdapter;
import com.zalsato.adapter.FinishedAdapter;
import com.zalsato.adapter.OperateAdapter;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.model.DownLoadBook;
import com.zalsato.model.RecentLook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadManagerActivity extends BaseActivity{
	/**
	 * Pending records. The same list reference is passed to both DownLoadAdapter and
	 * OperateAdapter when they are built.
	 */
	private List<DownLoadBook> downloadlist=new ArrayList<DownLoadBook>();
	private DownLoadAdapter downloadAdapter;
	private FinishedAdapter finishedAdapter;
	private OperateAdapter operateAdapter;
	private ListView downListView;
	private List<DownLoadBook> finishedList=new ArrayList<DownLoadBook>();
	private List<BookList> bookList;
	private ListView operateView;
	private Button editBtn;
	private LinearLayout back;
	/**
	 * Tracks whether delete controls are showing; only editBtn's click handler flips it.
	 */
	private boolean isEdit=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadmanager);
		editBtn=(Button)findViewById(R.id.editbtn);
		back=(LinearLayout)findViewById(R.id.backpic);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		downListView=(ListView)findViewById(R.id.hitlist);
		
		operateView=(ListView)findViewById(R.id.operate);
		// The completion flag is passed as a string: "true" selects finished records and "false"
		// selects pending ones.
		finishedList=getDownLoadData("true");
		finishedAdapter=new FinishedAdapter(this, finishedList);
		downloadlist=getDownLoadData("false");
		downloadAdapter=new DownLoadAdapter(this, downloadlist);
		
		operateAdapter=new OperateAdapter(this,downloadlist);
		// A delete in the operate list changes the shared list, so the download list is refreshed too.
		operateAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				downloadAdapter.notifyDataSetChanged();
			}
		});
		operateView.setAdapter(operateAdapter);
		downListView.setAdapter(downloadAdapter);
		downListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				System.out.println("click");
				
			}
		});
		operateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
			}
		});
		editBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap flips isEdit and the button label together, so they stay in step. For
				// example, the first tap shows the deletes and sets the label to 完成, and the
				// second tap hides them and restores 编辑.
				if(!isEdit){
					editBtn.setText("完成");
					isEdit=true;
					operateAdapter.showDelete();
				}else{
					editBtn.setText("编辑");
					isEdit=false;
					operateAdapter.hideDelete();
				}
				
			}
		});
		// Both the progress and the completion actions go to this receiver. onDestroy unregisters
		// it through this field, so the field must be set before teardown.
		receiver=new MyBroadcastReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(DOWNLOAD_RECEIVED);
		filter.addAction(DOWNLOAD_OVER_RECEIVED);
		registerReceiver(receiver, filter);
	};
	/**
	 * Builds one map per recently viewed record, with keys text and num. A map equal to one
	 * already added is skipped, so two records with the same name and number give one entry. A
	 * record that throws while being read is logged and skipped, and the loop goes on.
	 */
	private List<Map<String, Object>> getFinished(){
		DatabaseHelper dbh=new DatabaseHelper(this);
		SQLiteDatabase db=dbh.getReadableDatabase();
		List<RecentLook> recentList=dbh.queryPreLook(db);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < recentList.size(); i++) {
				try{
				RecentLook bl = recentList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text", bl.getName());
				map.put("num", bl.getNum());
				if (!list.contains(map)) {
					list.add(map);
				}
				 }catch(Exception e){
			 		e.printStackTrace();
			 	}
			}
		 return list;
	}
	/**
	 * Works like getFinished but over collected books, with keys text, url (set to the book id)
	 * and image. It also stores the raw query result in bookList. Equal maps are dropped, and an
	 * exception from any record propagates to the caller.
	 */
	private List<Map<String, Object>> getData() {
		DatabaseHelper dbh=new DatabaseHelper(this);
		SQLiteDatabase db=dbh.getReadableDatabase();
		bookList=dbh.queryCollect();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < bookList.size(); i++) {
				BookList bl = bookList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text", bl.getName());
				map.put("url", bl.getId());
				map.put("image", bl.getImage()) ;
				if (!list.contains(map)) {
					list.add(map);
				}
				 }
		 return list;
	}
	/**
	 * Opens a new DatabaseHelper on each call and returns whatever queryToDownLoad gives for the
	 * flag.
	 */
	private List<DownLoadBook> getDownLoadData(String isover){
		DatabaseHelper dbh=new DatabaseHelper(this);
		return dbh.queryToDownLoad(isover);
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	private MyBroadcastReceiver receiver;
	/**
	 * These two actions are the ones added to the filter in onCreate. DownLoadManagerNewActivity
	 * declares the same strings.
	 */
	String DOWNLOAD_RECEIVED="com.test.intents.broadcast";
	String DOWNLOAD_OVER_RECEIVED="com.zalsato.downloadover";
	public class MyBroadcastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress update. num is read with get() and toString(), so it may arrive as any
			// type, while the other extras are read as strings. A missing extra throws
			// NullPointerException. The id, episode name, current count and total count go to
			// changeItem.
			if(intent.getAction().equals(DOWNLOAD_RECEIVED)){
				String current=intent.getExtras().get("num").toString();
				String epname=intent.getExtras().getString("epname").toString();
				String totalnum=intent.getExtras().getString("totalnum").toString();
				String id=intent.getExtras().getString("id").toString();
				System.out.println("receive:"+epname+" "+id);
				downloadAdapter.changeItem(id,epname,current,totalnum);
			}
			// Completion notice: the record with this id is marked finished through setFinished.
			if(intent.getAction().equals(DOWNLOAD_OVER_RECEIVED)){
				String current=intent.getExtras().get("num").toString();
				String epname=intent.getExtras().getString("epname").toString();
				String name=intent.getExtras().getString("name").toString();
				String totalnum=intent.getExtras().getString("totalnum").toString();
				String id=intent.getExtras().getString("id").toString();
				DownLoadBook db=new DownLoadBook();
				db.setId(id);db.setCurrentep(current);
				db.setTotalnum(totalnum);
				db.setName(name);
				db.setEp(epname);
				downloadAdapter.setFinished(id);
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate. Both adapters are unbound on the same
		// teardown.
		unregisterReceiver(receiver);
		operateAdapter.unbind();
		downloadAdapter.unbind();
	};
}
