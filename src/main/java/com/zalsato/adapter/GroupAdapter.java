/*
 * Supplies the page pop-up's list with one row per string in the given list, each row inflated
 * from group_item_view with its groupItem text set to that string. Rows are recycled: the holder
 * stored in a view's tag lets a reused row skip the findViewById lookup.
 */
package com.zalsato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsato.R;

import java.util.List;

/**
 * Rows of the page pop-up: one page number per row, position i being page i + 1.
 */
public class GroupAdapter extends BaseAdapter {
	/**
	 * Kept by reference, so later changes to the caller's list show once the list view redraws.
	 */
	private List<String> list;
	private LayoutInflater mInflater;

	public GroupAdapter(List<String> list, Context context) {
		this.list = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the row id, so ids move when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the row layout's own root layout parameters are ignored
			// and the list view applies its own.
			convertView = mInflater.inflate(R.layout.group_item_view, null);
			holder = new ViewHolder();
			holder.groupItem = (TextView) convertView.findViewById(R.id.groupItem);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder in the tag, so only the text needs
			// updating.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.groupItem.setText(list.get(position));
		return convertView;
	}

	static class ViewHolder {
		TextView groupItem;
	}
}
