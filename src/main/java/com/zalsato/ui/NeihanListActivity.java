/*
 * Shows a paged list of entries from NeiHanServlet for the "url" and "name" given in the extras,
 * and remembers for each name the last page reached in the "history" preferences. load() fetches
 * the page in params and shows it, or a retry panel on failure. The footer fetches the next page
 * and appends it, and last() jumps back to the saved page and replaces the list. All three share
 * params and URL, and parseJson also appends to the list field, which item clicks read by
 * position.
 */
package com.zalsato.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsato.R;
import com.zalsato.adapter.JieCaoAdapter;
import com.zalsato.model.JieCaoList;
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

public class NeihanListActivity extends BaseActivity {

	private ListView bookListView;
	private JieCaoAdapter pAdapter;
	private View footerView;
	private TextView loadmoretext, title;
	/**
	 * Page last fetched with success; the footer asks for the one after it and moves this value
	 * only on success.
	 */
	private int currentPage = 1;
	private LinearLayout shibai;
	private TextView refresh;
	private String type;
	private List<JieCaoList> list = new ArrayList<JieCaoList>();
	private View back;
	/**
	 * Shared by every request, each of which rewrites "page", so a retry through load() sends
	 * whichever page was put last.
	 */
	private RequestParams params;
	private String URL;
	private View layout;
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Key of the saved page in the preferences, and the title text.
	 */
	String name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neihan_list);
		preferences = getSharedPreferences("history", Context.MODE_PRIVATE);
		editor = preferences.edit();
		bookListView = (ListView) findViewById(R.id.booklist);

		// Inflated here but attached to the list only by LoadView after a successful load.
		footerView = getLayoutInflater().inflate(R.layout.loadmore, null);
		shibai = (LinearLayout) findViewById(R.id.shibai);
		loadmoretext = (TextView) footerView.findViewById(R.id.loadmoretext);
		title = (TextView) findViewById(R.id.title);

		pAdapter = new JieCaoAdapter(this, list);
		layout = getLayoutInflater().inflate(R.layout.custom_toast, null);

		back = (LinearLayout) findViewById(R.id.backpic);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 加载列表
		refresh = (TextView) findViewById(R.id.reload);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String url = bundle.getString("url");
		name = bundle.getString("name");
		params = new RequestParams();
		// The "url" extra is sent as the "id" query parameter.
		params.put("id", url);
		params.put("page", String.valueOf(currentPage));
		load();

		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// pos indexes straight into the list field, which parseJson keeps in the order the
				// rows were added.
				JieCaoList bl = list.get(pos);
				Intent intent = new Intent(NeihanListActivity.this, JieCaoPicActivity.class);
				intent.putExtra("id", bl.getId());
				intent.putExtra("image", bl.getImage());
				intent.putExtra("name", bl.getName());
				intent.putExtra("detail", bl.getDetail());
				startActivity(intent);
			}
		});

		// 加载更多
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With currentPage 2 this asks for page 3. currentPage becomes 3 and is saved only
				// once the page arrives, so after a failure the next click asks for page 3 again.
				params.put("page", String.valueOf(currentPage + 1));
				AsyncHttpClient http = new AsyncHttpClient();
				http.get(URL, params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						MyProgressDialog.show(NeihanListActivity.this, true, true);
					}

					@Override
					public void onSuccess(JSONArray jsonArray) {
						List<JieCaoList> list = parseJson(jsonArray);
						pAdapter.addItem(list);
						currentPage++;
						editor.putInt(name, currentPage);
						editor.commit();
					}

					@Override
					public void onFinish() {
						MyProgressDialog.hideDialog();
					}
				});
			}
		});
		findViewById(R.id.last).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				last();

			}
		});

		title.setText(name);

	}

	public void last() {
		// Falls back to page 1 when nothing was saved under this name.
		currentPage = preferences.getInt(name, 1);
		params.put("page", String.valueOf(currentPage));
		AsyncHttpClient http = new AsyncHttpClient();
		http.get(URL, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				MyProgressDialog.show(NeihanListActivity.this, true, true);
			}

			@Override
			public void onSuccess(JSONArray jsonArray) {

				// The field gets a list of its own: after a failed first load it is still the
				// adapter's, and parseJson and addItem would each add the page to it. The list is
				// shown as load() shows it.
				pAdapter.clear();
				list = new ArrayList<JieCaoList>();
				List<JieCaoList> list = parseJson(jsonArray);
				pAdapter.addItem(list);
				editor.putInt(name, currentPage);
				editor.commit();
				LoadView();
				bookListView.setVisibility(View.VISIBLE);
				shibai.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				MyProgressDialog.hideDialog();
				// onFinish runs after success or failure, so the list jumps to the top and the
				// custom toast shows either way.
				bookListView.setSelection(0);
				Toast toast = new Toast(NeihanListActivity.this);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();

			}
		});

	}

	private void load() {
		// URL is set here before any request. The footer and last() read it, so they rely on
		// load() having run first, as onCreate does.
		URL = URLUtils.BASEURL + "/NeiHanServlet.shtml";

		bookListView.setVisibility(View.GONE);
		AsyncHttpClient http = new AsyncHttpClient();
		http.get(URL, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// Pop Progress Dialog
				MyProgressDialog.show(NeihanListActivity.this, true, true);
			}

			/**
			 * 如果成功则将返回值显示出来
			 * 
			 * @param jsonArray
			 */
			@Override
			public void onSuccess(JSONArray jsonArray) {

				// parseJson has already added the rows to the old list field as well; the field
				// now points at the returned list.
				list = parseJson(jsonArray);
				LoadView();
				bookListView.setVisibility(View.VISIBLE);
				shibai.setVisibility(View.GONE);
			}

			/**
			 * 在访问完成之后，将进度条消除
			 */
			@Override
			public void onFinish() {
				MyProgressDialog.hideDialog();
			}

			/**
			 * 网络异常时显示加载失败界面
			 * 
			 * @param error
			 *            异常
			 */
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				bookListView.setVisibility(View.GONE);
				shibai.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Each element must be an object holding "image", "name", "detail" and "id"; one that fails is
	 * skipped with its trace printed, and the rest are still read. Every parsed item goes both
	 * into the returned list and into the list field.
	 */
	public List<JieCaoList> parseJson(JSONArray jsonArray) {
		List<JieCaoList> rllist = new ArrayList<JieCaoList>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JieCaoList rl = new JieCaoList();
				JSONObject object;
				try {
					object = jsonArray.getJSONObject(i);
					rl.setImage(object.getString("image"));
					rl.setName(object.getString("name"));
					rl.setDetail(object.getString("detail"));
					rl.setId(object.getString("id"));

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

	protected void LoadView() {
		// Only the first load that succeeds adds the footer, before setAdapter as older ListView
		// versions require.
		if (bookListView.getFooterViewsCount() == 0)
			bookListView.addFooterView(footerView);
		// The adapter is set again on every successful load.
		bookListView.setAdapter(pAdapter);
	}

}
