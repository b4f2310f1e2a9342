/*
 * Runs a book search screen that switches between a list of past queries and a paged list of
 * results. A query can come from the Enter key, the search icon or a tapped history row. Each of
 * these sets currentPage to 1 and sends key and page to the search servlet. The response handlers
 * parse the JSON array into BookList items, record the query in the history list, build the result
 * list through LoadView and hide the history view. A tap on the "load more" footer fetches the
 * next page into the same adapter. The exit flag ties the back key to this state: back from
 * results returns to history, and back from history closes the screen.
 */
package com.zalsato.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.adapter.PaginationAdapter;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.utils.URLUtils;
import com.zalsato.widget.MyProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

	private ImageView search;
	private TextView searchtext;
	private ListView gridview;
	private LinearLayout searchview;
	private PaginationAdapter pAdapter;
	/**
	 * Page number last requested. A new search resets it to 1 and each footer tap raises it by one
	 * before the request, so the third tap after a search asks for page 4.
	 */
	private int currentPage = 1;
	private View footerView;
	/**
	 * Stops footerView from being added twice, since LoadView runs after every first-page search.
	 */
	private boolean addfoot = false;
	private ListView searchlistview;
	/**
	 * Query history loaded from DatabaseHelper; addSearch puts new queries at index 0, and this
	 * same list backs adapter, so changing it and calling notifyDataSetChanged refreshes the
	 * history rows.
	 */
	private List<String> searchlist = null;
	private ArrayAdapter< String> adapter;
	private View cleanView;
	private LinearLayout back;
	/**
	 * Books currently shown; parseBookListJson appends into it, and the result row click looks
	 * books up in it by position.
	 */
	private List<BookList> list = new ArrayList<BookList>();

	/**
	 * True while the history view is shown and false once results are shown; dispatchKeyEvent
	 * reads it to choose between returning to history and finishing.
	 */
	private boolean exit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		search = (ImageView) findViewById(R.id.search);
		searchtext = (TextView) findViewById(R.id.searchtext);
		searchlistview = (ListView) findViewById(R.id.searchlist);
		searchview = (LinearLayout) findViewById(R.id.searchview);
		back = (LinearLayout) findViewById(R.id.backpic);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SearchActivity.this.finish();

			}
		});
		searchtext.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) { // Enter key pressed
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden and the search sent only when the input method is
					// active; otherwise the Enter press is still consumed, but nothing is
					// searched.
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
						DatabaseHelper db = new DatabaseHelper(SearchActivity.this);
						db.addSearch(searchtext.getText().toString());
						AsyncHttpClient httpClient = new AsyncHttpClient();
				    	RequestParams params = new RequestParams();
				    	// RequestParams URL-encodes the typed text, so it is put in as typed.
				    	params.put("key", searchtext.getText().toString());
				    	// The assignment inside valueOf resets paging, so a new query always
				    	// starts at page 1.
				    	params.put("page", String.valueOf(currentPage = 1));
				    	httpClient.get(URLUtils.BASEURL+"/SearchServlet.shtml",params, new JsonHttpResponseHandler(){
				    		
				    		@Override
				    		public void onStart() {
				    			// called before request is started
				    			MyProgressDialog.show(SearchActivity.this, true, true);
				    			// Clearing the list and rebuilding the adapter before the response
				    			// arrives keeps rows of the previous query out of the new result.
				    			list.clear();
				    			pAdapter = new PaginationAdapter(SearchActivity.this, list);
				    		}
				    		
				    		// Parsing also appends each book to the field list, which pAdapter was
				    		// just built over; the field is then pointed at the returned list,
				    		// which holds the same books.
				    		public void onSuccess(JSONArray jsonArray) {
				    			list = parseBookListJson(jsonArray);
				    			
				    		}
				    		@Override
				    		public void onFinish() {
				    			// called when response completed
				    			exit = false;
				    			addSearch();
				    			LoadView();
				    			gridview.setVisibility(View.VISIBLE);
								searchview.setVisibility(View.GONE);
				    			MyProgressDialog.hideDialog();
				    		}
				    	});
					}
					return true;
				}
				return false;
			}
		});
		// Footer rows are inflated once and reused: footerView loads the next page and cleanView
		// erases the history.
		footerView = getLayoutInflater().inflate(R.layout.loadmore, null);
		cleanView = getLayoutInflater().inflate(R.layout.clean, null);
		cleanView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the stored history and the shown rows, then hides itself until
				// dispatchKeyEvent finds history again.
				DatabaseHelper db = new DatabaseHelper(SearchActivity.this);
				db.deleteSearch();
				searchlist.clear();
				adapter.clear();
				searchlistview.setAdapter(adapter);
				cleanView.setVisibility(View.GONE);
				
			}
		});
		// Runs before gridview is looked up; loadSearch touches only the history views, and
		// gridview is used later by the response callbacks.
		loadSearch();
		gridview = (ListView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position in gridview, which matches the index in list because no
				// header is added.
				BookList bl = list.get(arg2);
				Intent intent = new Intent(SearchActivity.this,
						BookDetailActivity.class);
				intent.putExtra("id", bl.getId());
				intent.putExtra("image", bl.getImage());
				intent.putExtra("name", bl.getName());
				startActivity(intent);
			}
		});

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatabaseHelper(SearchActivity.this).addSearch(searchtext.getText().toString());
				AsyncHttpClient httpClient = new AsyncHttpClient();
		    	RequestParams params = new RequestParams();
		    	params.put("key", searchtext.getText().toString());
		    	params.put("page", String.valueOf(currentPage = 1));
		    	httpClient.get(URLUtils.BASEURL+"/SearchServlet.shtml",params, new JsonHttpResponseHandler(){
		    		
		    		@Override
		    		public void onStart() {
		    			// called before request is started
		    			MyProgressDialog.show(SearchActivity.this, true, true);
		    			list.clear();
		    			pAdapter = new PaginationAdapter(SearchActivity.this, list);
		    		}
		    		
		    		public void onSuccess(JSONArray jsonArray) {
		    			list = parseBookListJson(jsonArray);
		    			
		    		}
		    		@Override
		    		public void onFinish() {
		    			// called when response completed
		    			exit = false;
		    			addSearch();
		    			gridview.setVisibility(View.VISIBLE);
						searchview.setVisibility(View.GONE);
						LoadView();
		    			
		    			MyProgressDialog.hideDialog();
		    		}
		    	});

			}
		});
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AsyncHttpClient httpClient = new AsyncHttpClient();
		    	RequestParams params = new RequestParams();
		    	params.put("key", searchtext.getText().toString());
		    	// Pre-increment: after a search has set 1, the first tap sends page 2.
		    	params.put("page", String.valueOf(++currentPage));
		    	httpClient.get(URLUtils.BASEURL+"/SearchServlet.shtml",params, new JsonHttpResponseHandler(){
		    		
		    		@Override
		    		public void onStart() {
		    			// called before request is started
		    			MyProgressDialog.show(SearchActivity.this, true, true);
		    		}
		    		
		    		public void onSuccess(JSONArray jsonArray) {
		    			// A local list shadows the field here. The page's books go to the adapter
		    			// through addItem, and parseBookListJson also appends them to the field
		    			// list.
		    			List<BookList> list = parseBookListJson(jsonArray);
		    			pAdapter.addItem(list);
		    		}
		    		@Override
		    		public void onFinish() {
		    			// called when response completed
		    			MyProgressDialog.hideDialog();
		    		}
		    		@Override
		    		public void onFailure(Throwable error) {
		    			super.onFailure(error);
		    			// The page was not loaded, so the next tap asks for it again.
		    			currentPage--;
		    		}
		    	});
			}

		});

		// The keyboard is requested for searchtext 300 ms after onCreate, from the timer's own
		// thread rather than the main thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) searchtext
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(searchtext, 0);
				// The one task has run; this ends the timer's thread.
				timer.cancel();
			}

		}, 300);

	}

	/**
	 * Fills the history list from the database and wires it so that a tapped entry becomes the
	 * query. The clear row is hidden when the history is empty. It is added as a footer before
	 * setAdapter, because older Android versions require footers to be added first.
	 */
	private void loadSearch() {
		DatabaseHelper db = new DatabaseHelper(SearchActivity.this);
		searchlist = db.querySearch();
		if(searchlist.size()==0)
			cleanView.setVisibility(View.GONE);
		adapter = new ArrayAdapter<String>(this,
				R.layout.searchresult, R.id.kindlisttext, searchlist);
		searchlistview.addFooterView(cleanView);
		searchlistview.setAdapter(adapter);
		searchlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String name = searchlist.get(arg2);
				// The tapped text replaces the field, so addSearch and later page requests read
				// the same query.
				searchtext.setText(name);
				AsyncHttpClient httpClient = new AsyncHttpClient();
		    	RequestParams params = new RequestParams();
		    	params.put("key", name);
		    	params.put("page", String.valueOf(currentPage = 1));
		    	httpClient.get(URLUtils.BASEURL+"/SearchServlet.shtml",params, new JsonHttpResponseHandler(){
		    		@Override
		    		public void onStart() {
		    			// called before request is started
		    			MyProgressDialog.show(SearchActivity.this, true, true);
		    			list.clear();
		    			pAdapter = new PaginationAdapter(SearchActivity.this, list);
		    		}
		    		
		    		public void onSuccess(JSONArray jsonArray) {
		    			list = parseBookListJson(jsonArray);
		    		}
		    		@Override
		    		public void onFinish() {
		    			// called when response completed
		    			exit = false;
		    			addSearch();
		    			LoadView();
		    			gridview.setVisibility(View.VISIBLE);
						searchview.setVisibility(View.GONE);
		    			MyProgressDialog.hideDialog();
		    		}
		    		@Override
		    	    public void onFailure(Throwable error) {
		    	        System.out.println("failure");
		    	    }
		    	});

			}
		});
	}
	/**
	 * Turns the response array into BookList items, reading image, name, lastTime (stored as
	 * status) and bookId. A malformed element is logged and skipped, so an array of five with one
	 * missing name yields four books. Each parsed book is also appended to the field list.
	 */
	private List<BookList> parseBookListJson(JSONArray jsonArray) {

		List<BookList> rllist = new ArrayList<BookList>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {

				BookList rl = new BookList();
				try {
					JSONObject object = jsonArray.getJSONObject(i);
					rl.setImage(object.getString("image"));
					rl.setName(object.getString("name"));
					rl.setStatus(object.getString("lastTime"));
					rl.setId(object.getString("bookId"));
					rllist.add(rl);
					list.add(rl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rllist;
	}

	/**
	 * Shows the result list. The footer is added once the list reaches 10 books, so 10 results
	 * show it and 9 do not. The adapter is set again afterwards so that the footer is included.
	 */
	protected void LoadView() {
		// show the "load more" footer once a full page of results is listed
		if (list.size() >= 10 && !addfoot) {
			gridview.addFooterView(footerView);
			addfoot = true;
		}
		gridview.setAdapter(pAdapter);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back key event is consumed here, including up events and repeats; only the first
		// down press acts.
		boolean isConsume = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if (!exit) {
					exit = true;
					searchtext.setText("");
					// The clear row is shown again only when there is history to clear.
					if(searchlist.size()>0)
					cleanView.setVisibility(View.VISIBLE);
					gridview.setVisibility(View.GONE);
					searchview.setVisibility(View.VISIBLE);
				} else {
					this.finish();
				}
			}
		} else {
			isConsume = super.dispatchKeyEvent(event);
		}
		return isConsume;
	}

	/**
	 * Puts the current query at the top of the shown history unless it is empty or already listed.
	 * Writing it to the database is done separately, before the request, by the Enter and
	 * search-icon paths.
	 */
	public void addSearch(){
		String content = searchtext.getText().toString();
		if(!searchlist.contains(content) && !"".equals(content)){
			searchlist.add(0, searchtext.getText().toString());
			adapter.notifyDataSetChanged();
		}
	}
}
