/*
 * Shows favourite books from DatabaseHelper.queryCollect or recently read ones from queryPreLook,
 * chosen by showRecent, which the two labels set. load reads the chosen list, installs a new
 * adapter for it and marks the matching label selected. onResume calls load, so coming back from a
 * book shows fresh data. A tapped row opens BookDetailActivity with its id, name and image.
 */
package com.zalsato.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsato.R;
import com.zalsato.adapter.FavBookAdapter;
import com.zalsato.adapter.RecentBookAdapter;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.model.RecentLook;

import java.util.List;

/**
 * My books tab: the favourite books or the recently read ones, one list at a time, switched by
 * the two labels. Both are read again each time the tab comes back.
 */
public class MyBookActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Each list holds what load last read; only the one matching showRecent is current, and the
	 * click handler indexes it by row position.
	 */
	private List<BookList> favList;
	private List<RecentLook> recentList;
	/**
	 * Starts false, so the favourites list shows first.
	 */
	private boolean showRecent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_book);

		listView = (ListView) findViewById(R.id.listView);
		findViewById(R.id.text1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecent = false;
				load();
			}
		});
		findViewById(R.id.text2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecent = true;
				load();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyBookActivity.this, BookDetailActivity.class);
				// The tapped position belongs to the list load last installed, so showRecent picks
				// the same list here.
				if (showRecent) {
					RecentLook rl = recentList.get(position);
					// For a recent book the stored url is sent as the id.
					intent.putExtra("id", rl.getUrl());
					intent.putExtra("name", rl.getName());
					intent.putExtra("image", rl.getImage());
				} else {
					BookList bl = favList.get(position);
					intent.putExtra("id", bl.getId());
					intent.putExtra("name", bl.getName());
					intent.putExtra("image", bl.getImage());
				}
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		// The two labels' selected states always mirror showRecent, exactly one selected.
		findViewById(R.id.text1).setSelected(!showRecent);
		findViewById(R.id.text2).setSelected(showRecent);
		if (showRecent) {
			recentList = dbh.queryPreLook(dbh.getReadableDatabase());
			listView.setAdapter(new RecentBookAdapter(this, recentList));
		} else {
			favList = dbh.queryCollect();
			listView.setAdapter(new FavBookAdapter(this, favList));
		}
	}
}
