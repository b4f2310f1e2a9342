/*
 * Shows a grid of books as the home screen. The grid is filled from a JSON array passed in the
 * intent's json extra, or, when that extra is absent or empty, from an HTTP GET to the HomeServlet
 * endpoint. Both paths turn the array into BookList items with parseBookListJson, then show the
 * grid and hide the failure layout. A failed request does the reverse, and the reload view
 * retries. Tapping a cell opens BookDetailActivity with that book's id, image and name, and both
 * search controls open SearchActivity.
 */
package com.zalsato.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.adapter.GridAdapter;
import com.zalsato.model.BookList;
import com.zalsato.utils.AsynImageSetter;
import com.zalsato.utils.ImageLoaderFactory;
import com.zalsato.utils.URLUtils;
import com.zalsato.widget.GridBoardLayout;
import com.zalsato.widget.MyProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

	private GridView gridview;
	private TextView refresh;
	private GridAdapter adapter;
	private LinearLayout shibai,searchla,searchview;
	/**
	 * Backs the grid and is indexed by position on tap. It is reassigned on every successful
	 * parse, so it must be the same list given to the current adapter.
	 */
	private List<BookList> list=new ArrayList<BookList>();
	private TextView titleTextView;
	private String json;
	private int window_width;
	private int window_height;
	private ScrollView sv;
	private List<View> views=new ArrayList<View>();
	private GridBoardLayout gridBoardLayout;
	private AsynImageSetter asynImage=ImageLoaderFactory.getImageSetter();
	private Button searchbtns;
	private ImageView closeSearch,searchbtn;
	private EditText searchtext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
	}
	@SuppressWarnings("deprecation")
	private void initView() {

		WindowManager manager = getWindowManager();
		// Screen size is captured once here and passed to each GridAdapter, along with the column
		// count read from R.string.gridnum.
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		searchbtn=(ImageView)findViewById(R.id.searchbtn);
		searchview=(LinearLayout)findViewById(R.id.searchview);
		searchla=(LinearLayout)findViewById(R.id.searchla);
		closeSearch=(ImageView)findViewById(R.id.closeSearch);
		titleTextView = (TextView) findViewById(R.id.title);
		searchbtns=(Button)findViewById(R.id.searchbtns);
		searchtext=(EditText)findViewById(R.id.searchtext);
		gridview = (GridView) findViewById(R.id.gridview);
		refresh = (TextView) findViewById(R.id.reload);
		shibai = (LinearLayout) findViewById(R.id.shibai);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				BookList bl = list.get(position);
				Intent intent = new Intent(HomeActivity.this,
						BookDetailActivity.class);
				intent.putExtra("id", bl.getId());
				intent.putExtra("image", bl.getImage());
				intent.putExtra("name", bl.getName());
				startActivity(intent);
			}
		});
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		searchla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HomeActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});
		searchbtns.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HomeActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});
		json=getIntent().getStringExtra("json");
		// A null or empty extra triggers a network load. Otherwise the passed JSON is used and no
		// request is made.
		if(json==null||"".equals(json)){
			load();
		}else{
			try{
				// gridnum is stored as a string resource and parsed. A non-numeric value throws
				// and is caught below, which leaves the grid without an adapter.
				int gridnum=Integer.valueOf(getResources().getString(R.string.gridnum));
				JSONArray jsonArray=new JSONArray(json);
				list=parseBookListJson(jsonArray);
				adapter = new GridAdapter(HomeActivity.this, window_width, window_height,gridnum);
				adapter.setList(list);
				gridview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				gridview.setVisibility(View.VISIBLE);
				shibai.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		titleTextView.setText("热门漫画");
	}
	public void load(){
		// Read before the request so the anonymous handler can capture it; Java requires such a
		// captured local to be effectively final.
		int gridnum=Integer.valueOf(getResources().getString(R.string.gridnum));
		AsyncHttpClient httpClient=new AsyncHttpClient();
		httpClient.get(URLUtils.BASEURL+"/HomeServlet.shtml", new JsonHttpResponseHandler(){
			
			@Override
			public void onStart() {
				// The dialog shown here is hidden in onFinish, which the handler calls after
				// either success or failure.
				MyProgressDialog.show(HomeActivity.this, true, true);
			}
			@Override
            public void onSuccess(JSONArray array) {
                list=parseBookListJson(array);
                // A new local adapter is built for each load; the adapter field is set only on the
                // json-extra path.
                GridAdapter adapter = new GridAdapter(HomeActivity.this, window_width, window_height,gridnum);
				adapter.setList(list);
				gridview.setAdapter(adapter);
				gridview.setVisibility(View.VISIBLE);
				shibai.setVisibility(View.GONE);
            }
            @Override  
            public void onFinish(){
            	MyProgressDialog.hideDialog();
            }
            @Override  
            public void onFailure(Throwable arg0){
                super.onFailure(arg0);
                gridview.setVisibility(View.GONE);
				shibai.setVisibility(View.VISIBLE);
            }
		});
	}
	
	/**
	 * Reads image, name and id from each object. An element missing any of these keys throws
	 * JSONException, which is logged, and that element is skipped. For example, three elements
	 * with one bad one give a two-item list in the original order. The outer catch stops any other
	 * error from escaping and returns what was parsed so far.
	 */
	private List<BookList> parseBookListJson(JSONArray array){
  		List<BookList> rllist=new ArrayList<BookList>();
  		Map<String, Object> map=new HashMap<String, Object>();    
  		try{
  			for(int i=0;i<array.length();i++){
  				BookList rl=new BookList();
  				try{
  					JSONObject object=array.getJSONObject(i);
  					rl.setImage(object.getString("image"));
  					rl.setName(object.getString("name"));
  					rl.setId(object.getString("id"));
  					map.put("image", object.getString("image"));
  					map.put("name", object.getString("name"));
  					map.put("id", object.getString("id"));
  					rllist.add(rl);
  				} catch (JSONException e) {
  					e.printStackTrace();
  				}
  			}
  		}catch(Exception e){
  			e.printStackTrace();
  		}
  		return rllist;
  	}
}
