/*
 * Fills a grid of categories, each cell an image resource and a label taken from a map with keys
 * "image" and "text". getView builds a cell once per index and stores it in viewMap, returning the
 * stored cell on later calls instead of using convertView. Cell size comes from the width passed
 * in and the column count read from the kindnum string resource.
 */
package com.zalsato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsato.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KindGridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Keyed by position. A stored cell keeps the image and text it was built with, even if the map
	 * at that index changes later.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private Context context;
	private int mWidth;
	private int mHeight;

	public KindGridAdapter(Context c, List<Map<String, Object>> list, int width, int height) {
		this.context = c;
		this.list = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWidth = width;
		mHeight = height;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int index) {
		return list.get(index);
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(final int index, View convertView, ViewGroup parent) {
		final Map<String, Object> map = list.get(index);
		View view = viewMap.get(index);
		if (view == null) {
			// kindnum must parse as an integer, or Integer.valueOf throws NumberFormatException.
			int kindnum = Integer.valueOf(context.getResources().getString(R.string.kindnum));
			view = mInflater.inflate(R.layout.kindlist, null);
			GridHolder holder = new GridHolder();
			holder.appImage = (ImageView) view.findViewById(R.id.kindlistimage);
			holder.appName = (TextView) view.findViewById(R.id.kindlisttext);

			// "image" must hold an Integer resource id and "text" a CharSequence, or these casts
			// throw ClassCastException.
			holder.appImage.setImageResource((Integer) map.get("image"));
			holder.appName.setText((CharSequence) map.get("text"));
			ViewGroup.LayoutParams appnameParams = holder.appName.getLayoutParams();
			// Worked example: width 720 and kindnum 4 give a label and image width of 720/4-10 =
			// 170 and an image height of 180*5/9 = 100, using integer arithmetic.
			appnameParams.width = mWidth / kindnum - 10;
			ViewGroup.LayoutParams params = holder.appImage.getLayoutParams();
			params.width = mWidth / kindnum - 10;
			params.height = mWidth / kindnum * 5 / 9;
			holder.appImage.setLayoutParams(params);
			holder.appName.setLayoutParams(appnameParams);
			view.setTag(holder);
			viewMap.put(index, view);

		}
		return view;
	}

	private class GridHolder {
		ImageView appImage;
		TextView appName;
	}

}
