/*
 * Lists the books that the local database records as downloads, and opens the download manager for
 * the tapped book, passing its id. getDownLoadData runs once in onCreate and turns each row object
 * into a BookList that also keeps the whole row as JSON text.
 */
package com.zalsato.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsato.R;
import com.zalsato.adapter.LocalBookAdapter;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DownLoadBookActivity extends Activity {

	private ListView downListView;

	private LocalBookAdapter downloadAdapter;

	private List<BookList> downloadlist = new ArrayList<BookList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_load_book);
		downListView = (ListView) findViewById(R.id.hitlist);
		downloadlist = getDownLoadData();
		downloadAdapter = new LocalBookAdapter(this, downloadlist);
		downListView.setAdapter(downloadAdapter);
		downListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position matches downloadlist because the adapter was given this same list.
				BookList bl = downloadlist.get(position);
				Intent intent = new Intent(DownLoadBookActivity.this, DownLoadManagerNewActivity.class);
				intent.putExtra("id", bl.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private List<BookList> getDownLoadData() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		List<JSONObject> jsonList = dbh.queryDownLoad();
		List<BookList> list = new ArrayList<BookList>();
		for (int i = 0; i < jsonList.size(); i++) {
			try {
				JSONObject row = jsonList.get(i);
 				BookList bookList = new BookList();
				bookList.setId(row.getString("id"));
				bookList.setName(row.getString("name"));
				// The row is kept as JSON text before "image" is read. The add comes last, so a
				// row lacking "id", "name" or "image" is skipped entirely.
				bookList.setJson(row.toString());
				bookList.setImage(row.getString("image"));
				list.add(bookList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
