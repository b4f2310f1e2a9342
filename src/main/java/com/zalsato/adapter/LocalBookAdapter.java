/*
 * Lists downloaded books, each row showing a name, a cover and a delete button. getView recycles
 * rows through a ViewHolder tag, points the delete button at the book now shown, and asks
 * AsyncImageLoader for the cover at URLUtils.IMAGEHEADURL plus the book's image path. Delete
 * removes the book's record through DatabaseHelper.deleteDownLoad, drops the entry from the list
 * and notifies so the rows rebind. The cover callback checks the ImageView's tag before drawing.
 */
package com.zalsato.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.utils.AsyncImageLoader;
import com.zalsato.utils.ImageCallback;
import com.zalsato.utils.URLUtils;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LocalBookAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private AsyncImageLoader asynImageLoader = new AsyncImageLoader();
	private List<BookList> bookList = null;
	private Context context;

	public LocalBookAdapter(Context context, List<BookList> bookList) {
		// Held by reference, so deletions remove entries from the caller's list.
		this.bookList = bookList;
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return bookList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final BookList rl = bookList.get(position);
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.localbook, null);
			holder = new ViewHolder();
			holder.bookname = (TextView) view.findViewById(R.id.kindlisttext);
			holder.iv = (ImageView) view.findViewById(R.id.mybookimage);
			holder.de = (ImageView) view.findViewById(R.id.delete);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// rebound on every call so a recycled row deletes the book it currently shows
		holder.de.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHelper dbh = new DatabaseHelper(context);
				dbh.deleteDownLoad(rl.getId());
				// Removes by index, using the position this row was last bound to;
				// notifyDataSetChanged then rebinds the visible rows with fresh positions.
				bookList.remove(position);
				notifyDataSetChanged();
			}
		});

		holder.bookname.setText(rl.getName());
		// The tag records the URL this row now wants, for the check in the callback below.
		holder.iv.setTag(URLUtils.IMAGEHEADURL + rl.getImage());
		holder.iv.setImageResource(R.drawable.graypic);

		asynImageLoader.loadDrawable(URLUtils.IMAGEHEADURL + rl.getImage(), holder.iv, new ImageCallback() {
			public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
				// A load can finish after the row was rebound to another book. For example, a row
				// bound to A is recycled for B; A's callback then arrives with A's URL while the
				// tag holds B's, so the callback is ignored.
				if (imageUrl.equals(imageView.getTag().toString())) {
					imageView.setImageBitmap(imageDrawable);
					FadeInBitmapDisplayer.animate(imageView, 200);
				}
			}
		});
		return view;

	}

	static class ViewHolder {
		ImageView iv;
		TextView bookname;
		ImageView de;
	}

	/**
	 * Fades in a loaded image the first time its URI completes, tracking shown URIs in a static
	 * list shared by all instances.
	 */
	private static class ImageLoadingListenerImpl extends SimpleImageLoadingListener {

		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
