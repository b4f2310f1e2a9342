/*
 * Lists a chapter's page names. The "json" extra supplies the "files" array and numeric bid and
 * cid, which are converted to strings and handed with the names to PicAdapter for the ListView.
 */
package com.zalsato.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.zalsato.R;
import com.zalsato.adapter.PicAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicListActivity extends BaseActivity {

	private ListView picList;
	private JSONObject json;
	private List<String> picnames = new ArrayList<String>();
	private PicAdapter pAdapter;
	private String bid, cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_list);
		picList = (ListView) findViewById(R.id.piclist);
		Bundle bundle = getIntent().getExtras();
		String jsonstr = (String) bundle.get("json");
		try {
			json = new JSONObject(jsonstr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray jsonArray = json.getJSONArray("files");
			for (int j = 0; j < jsonArray.length(); j++) {
				picnames.add(jsonArray.get(j).toString());
			}
			// bid and cid are read as ints here; a non-numeric value throws, the catch below logs
			// it, and the list is left without an adapter.
			bid = String.valueOf(json.getInt("bid"));
			cid = String.valueOf(json.getInt("cid"));
			pAdapter = new PicAdapter(this, picnames, bid, cid);
			picList.setAdapter(pAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
