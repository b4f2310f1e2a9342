/*
 * Builds the kind grid from three arrays read at the same index: the icon and name fill a cell,
 * and the key and name go with the tap. Each cell becomes a map with "image" and "text" entries
 * handed to KindGridAdapter.
 */
package com.zalsato.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalsato.R;
import com.zalsato.adapter.KindGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kinds tab: the kinds of comics as a grid. A kind opens BookListActivity with its key as "type".
 * The keys, names and icons are parallel arrays.
 */
public class KindActivity extends BaseActivity {

	/**
	 * kindTypes, kindNames and kindImages must keep the same length and order, because one grid
	 * position indexes all three.
	 */
	private String[] kindTypes = new String[] { "rbmh", "gtmh", "ommh", "dlmh", "snrx", "wxgd",
			"jjty", "kbyl", "zttl", "gaoxiao" };
	private String[] kindNames = new String[] { "日本漫画", "港台漫画", "欧美漫画", "大陆漫画", "少年热血",
			"武侠格斗", "竞技体育", "恐怖灵异", "侦探推理", "搞笑漫画" };
	private int[] kindImages = new int[] { R.drawable.rbmh, R.drawable.gtmh, R.drawable.ommh,
			R.drawable.dlmh, R.drawable.snrx, R.drawable.wxgd, R.drawable.jjty, R.drawable.kbyl,
			R.drawable.zttl, R.drawable.gaoxiao };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kind);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The loop runs over kindNames, so kindImages needs at least as many entries.
		for (int i = 0; i < kindNames.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", kindImages[i]);
			map.put("text", kindNames[i]);
			list.add(map);
		}
		GridView gridView = (GridView) findViewById(R.id.gridview);
		// The column count is read from a string resource, so it can differ per configuration;
		// Integer.valueOf throws NumberFormatException if the resource is not a plain integer.
		gridView.setNumColumns(Integer.valueOf(getString(R.string.kindnum)));
		gridView.setAdapter(new KindGridAdapter(this, list,
				getResources().getDisplayMetrics().widthPixels, 0));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the arrays directly, which holds because the list was built
				// in array order.
				Intent intent = new Intent(KindActivity.this, BookListActivity.class);
				intent.putExtra("type", kindTypes[position]);
				intent.putExtra("name", kindNames[position]);
				startActivity(intent);
			}
		});
	}
}
