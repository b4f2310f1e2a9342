/*
 * Lists finished downloads with a name, an episode counter, a seek bar and a delete button.
 * getView deletes an entry through DatabaseHelper.deleteTodownload and then drops it from the
 * list. changeItem finds rows through viewMap by id, and showDelete and hideDelete toggle the
 * delete button on every row inflated so far.
 */
package com.zalsato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.DownLoadBook;
import com.zalsato.service.MainService;
import com.zalsato.utils.AsynImageSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for finished downloads. Rows are recycled through convertView, and viewMap keeps each
 * row under the id it was last bound to.
 */
public class FinishedAdapter extends BaseAdapter {
	private List<DownLoadBook> bookList;
	private LayoutInflater mInflater;
	private Context context;
	private AsynImageSetter asynImage = new AsynImageSetter();
	private Map<String, View> viewMap = new HashMap<String, View>();
	/**
	 * Gains one button each time a row is inflated. Reused rows are not added again, so each row
	 * object appears once.
	 */
	private List<View> deleteList = new ArrayList<View>();
	private List<ViewHolder> views = new ArrayList<ViewHolder>();
	private MainService mainService = null;

	public FinishedAdapter(Context context, List<DownLoadBook> bookList) {
		this.bookList = bookList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public int getCount() {
		return bookList.size();
	}

	public Object getItem(int arg0) {
		return bookList.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		DownLoadBook rl = bookList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.finisheditem, null);
			holder = new ViewHolder();
			holder.downloadname = (TextView) convertView
					.findViewById(R.id.downloadname);
			holder.ep = (TextView) convertView.findViewById(R.id.ep);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);
			Button delete = (Button) convertView.findViewById(R.id.delete);
			deleteList.add(delete);
			holder.delete = delete;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty total is stored back as "0" so that Integer.valueOf can parse it.
		if (rl.getTotalnum().equals("")) {
			rl.setTotalnum("0");
		}
		// For example, currentep "2" and totalnum "5" give a bar at 2 of 5 and the text 2/5.
		holder.seekBar.setMax(Integer.valueOf(rl.getTotalnum()));
		holder.seekBar.setProgress(Integer.valueOf(rl.getCurrentep()));
		holder.ep.setText(rl.getCurrentep() + "/" + rl.getTotalnum());
		// A recycled row leaves the id it showed before and is kept under the one it shows now.
		viewMap.values().remove(convertView);
		viewMap.put(rl.getId(), convertView);
		// rebound on every call so a recycled row deletes the item it currently shows
		holder.delete.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The book is read at click time from the position captured when the row was
				// bound.
				DownLoadBook db = bookList.get(position);
				System.out.println(db.getName() + db.getId());
				DatabaseHelper dbh = new DatabaseHelper(context);
				dbh.deleteTodownload(db.getId());
				// Removal is by that position, so it relies on the list not changing between bind
				// and click.
				bookList.remove(position);
				viewMap.remove(db.getId());
				notifyDataSetChanged();
			}
		});
		// Name, episode and progress are refreshed on every bind; changeItem updates progress
		// between binds.
		holder.downloadname.setText(rl.getName() + " " + rl.getEp());
		return convertView;
	}

	/**
	 * New entries go to the top.
	 */
	public void addItem(DownLoadBook newItems) {
		bookList.add(0, newItems);
		notifyDataSetChanged();
	}

	/**
	 * Only a row currently kept in viewMap for this id is updated. Both numbers must parse as
	 * integers.
	 */
	public void changeItem(String id, String name, String num, String totalnum) {
		View view = viewMap.get(id);
		if (view != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			System.out.println("changeItem:" + num);
			holder.ep.setText(num + "/" + totalnum);
			System.out.println(holder.downloadname.getText());
			holder.seekBar.setMax(Integer.valueOf(totalnum));
			holder.seekBar.setProgress(Integer.valueOf(num));
		}
	}

	/**
	 * Drops the row mapped to this id and the first book with that id, then redraws.
	 */
	public void remove(String id) {
		viewMap.remove(id);
		for (int i = 0; i < bookList.size(); i++) {
			DownLoadBook db = bookList.get(i);
			if (db.getId().equals(id)) {
				bookList.remove(db);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Removes the first book with this id but leaves its entry in viewMap.
	 */
	public void add(String id) {
		for (int i = 0; i < bookList.size(); i++) {
			DownLoadBook db = bookList.get(i);
			if (db.getId().equals(id)) {
				bookList.remove(db);
				break;
			}
		}
		notifyDataSetChanged();

	}

	/**
	 * Found once when a row is inflated and then read back from the row's tag.
	 */
	private class ViewHolder {
		TextView downloadname;
		TextView ep;
		SeekBar seekBar;
		ImageButton play;
		ImageButton pause;
		Button delete;
	}

	/**
	 * Prints the id of the clicked view.
	 */
	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			System.out.println(vid);
		}
	}

	/**
	 * Shows the delete button on every inflated row, including rows currently off screen.
	 */
	public void showDelete() {
		for (int i = 0; i < deleteList.size(); i++) {
			deleteList.get(i).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the delete button on every inflated row.
	 */
	public void hideDelete() {
		for (int i = 0; i < deleteList.size(); i++) {
			deleteList.get(i).setVisibility(View.GONE);
		}
	}

}
