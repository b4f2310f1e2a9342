/*
 * Shows one category's books, fetched page by page from a server servlet. The intent's "type"
 * extra filters the request, and its "name" extra becomes the screen title. load() fetches the
 * first page and shows either the list or a failure panel. Tapping the list footer fetches the
 * next page and appends it through the adapter. Tapping a row opens the book's detail screen with
 * its id, image and name. Every parsed item is also appended to the list field, which row taps
 * index into.
 */
package com.zalsato.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.adapter.PaginationAdapter;
import com.zalsato.model.BookList;
import com.zalsato.utils.URLUtils;
import com.zalsato.widget.MyProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListActivity extends BaseActivity {

	private ListView bookListView;
	private String URL;
	private List<BookList> list = new ArrayList<BookList>();
	private PaginationAdapter pAdapter;
	private RequestParams params;
	/**
	 * Page number last requested and sent as the "page" parameter; it starts at 1.
	 */
	private int currentPage = 1;
	/**
	 * Failure panel shown in place of the list when load() fails; it holds the reload button.
	 */
	private LinearLayout shibai;
	private View footerView;
	private View back;
 	private TextView refresh;
	private TextView title;
	private TextView loadmoretext;
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list);

		bookListView = (ListView) findViewById(R.id.booklist);
		footerView = getLayoutInflater().inflate(R.layout.loadmore, null);
		shibai = (LinearLayout) findViewById(R.id.fail);
		loadmoretext = (TextView) footerView.findViewById(R.id.loadmoretext);
		title = (TextView) findViewById(R.id.title);
 		// The adapter wraps the list instance held by the field at this moment.
 		pAdapter = new PaginationAdapter(this, list);
		back = (LinearLayout) findViewById(R.id.backpic);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookListActivity.this.finish();
			}
		});
 		refresh = (TextView) findViewById(R.id.reload);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras, because getExtras returns null when there are
		// none and this line would then throw.
		String type = bundle.getString("type");
		String name = bundle.getString("name");
		params = new RequestParams();
		params.put("type", type);
		params.put("page", String.valueOf(currentPage));

		load();
		//ListView书籍排列
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the list field, which parseJson keeps appending to.
				BookList bl = list.get(position);
				Intent intent = new Intent(BookListActivity.this, BookDetailActivity.class);
				intent.putExtra("id", bl.getId());
				intent.putExtra("image", bl.getImage());
				intent.putExtra("name", bl.getName());
				startActivity(intent);
			}
		});

		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The counter advances before the request is sent, so page 1 is followed by page
				// 2; a failed request steps it back.
				params.put("page", String.valueOf(++currentPage));
				AsyncHttpClient httpClient = new AsyncHttpClient();
				httpClient.get(URL, params, new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						MyProgressDialog.show(BookListActivity.this, true, true);
					}

					@Override
					public void onSuccess(JSONArray jsonArray) {
						// parseJson has already appended these items to the list field, so row
						// taps reach them too.
						List<BookList> list = parseJson(jsonArray);
						pAdapter.addItem(list);
					}

					@Override
					public void onFinish() {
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
		//设置title
		title.setText(name);
	}

	private void load() {
		// Stored in a field so that footer requests go to the same endpoint.
		URL = URLUtils.BASEURL + "/MhzjKindServlet.shtml";
		// The list stays hidden while the request runs and is shown again only on success.
		bookListView.setVisibility(View.GONE);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.get(URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				MyProgressDialog.show(BookListActivity.this, true, true);
			}

			@Override
			public void onSuccess(JSONArray jsonArray) {
				// The field is replaced by the freshly parsed page; parseJson has already appended
				// the same items to the previous list instance.
				list = parseJson(jsonArray);
				bookListView.setVisibility(View.VISIBLE);
				shibai.setVisibility(View.GONE);
				// Attached on success only; LoadView adds the footer once even if two reloads succeed.
				LoadView();
			}

			@Override
			public void onFinish() {
				MyProgressDialog.hideDialog();
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				// The failure panel's reload button calls load() again with the current params.
				bookListView.setVisibility(View.GONE);
				shibai.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * Builds one BookList per array element from "image", "name" and "bookId". Each item goes both
	 * into the returned list and into the list field. An element that lacks a key is dropped and
	 * the rest are still parsed. For example, with three elements where the second has no
	 * "bookId", two items are returned.
	 */
	public List<BookList> parseJson(JSONArray jsonArray) {
		List<BookList> rllist = new ArrayList<BookList>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				BookList rl = new BookList();
				try {
					JSONObject object = jsonArray.getJSONObject(i);
					rl.setImage(object.getString("image"));
					rl.setName(object.getString("name"));
					rl.setId(object.getString("bookId"));
					rllist.add(rl);
					list.add(rl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any other failure, such as a null array, ends the loop and returns whatever was
			// parsed so far.
			e.printStackTrace();
		}
		return rllist;
	}

	protected void LoadView() {
		// The footer is added before setAdapter, which older ListView versions require, and only
		// by the first load that succeeds.
		if (bookListView.getFooterViewsCount() == 0)
			bookListView.addFooterView(footerView);
		// Setting the adapter again refreshes the list with the adapter's current items.
		bookListView.setAdapter(pAdapter);
	}

}
