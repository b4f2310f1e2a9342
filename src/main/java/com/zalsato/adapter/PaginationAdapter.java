/*
 * Shows pages of books, each row with a name and a cover fetched by AsyncImageLoader from the
 * book's image URL. Rows are recycled through a ViewHolder tag. Before each load the ImageView's
 * tag is set to the wanted URL and the placeholder is shown, and the callback draws the bitmap
 * with a fade only if the tag still matches. addItem appends a new page to the caller's list and
 * notifies so the list grows.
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
import com.zalsato.model.BookList;
import com.zalsato.utils.AsyncImageLoader;
import com.zalsato.utils.ImageCallback;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PaginationAdapter extends BaseAdapter {
	private List<BookList> bookList;
	private LayoutInflater mInflater;
	private AsyncImageLoader asynImageLoader = new AsyncImageLoader();
	/**
	 * Stores a row under the position where it was first inflated; recycled rows are not stored
	 * again under their new positions.
	 */
	private Map<Integer,View> viewMap = new HashMap<Integer,View>();

	public PaginationAdapter(Context context, List<BookList> bookList) {
		this.bookList = bookList;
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
	public View getView(int position, View view, ViewGroup parent) {
		final BookList rl = bookList.get(position);

		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.book_list_item, null);
			holder = new ViewHolder();
			holder.bookname = (TextView) view.findViewById(R.id.bookname);
			holder.ingtext = (TextView) view.findViewById(R.id.ingtext);
			holder.stats = (TextView) view.findViewById(R.id.stats);
			holder.iv = (ImageView) view.findViewById(R.id.booklistimage);
			holder.iv.setImageResource(R.drawable.graypic);
			view.setTag(holder);
			viewMap.put(position, view);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.bookname.setText(rl.getName());
		// Setting the tag and resetting the placeholder keep a recycled row from showing the
		// previous book's cover.
		holder.iv.setTag(rl.getImage());
		holder.iv.setImageResource(R.drawable.graypic);

		asynImageLoader.loadDrawable(rl.getImage(), holder.iv, new ImageCallback() {
			public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
				// Drops a late result: if the row was rebound in the meantime, the callback's URL
				// no longer equals the tag.
				if (imageUrl.equals(imageView.getTag().toString())) {
					imageView.setImageBitmap(imageDrawable);
					FadeInBitmapDisplayer.animate(imageView, 500);
				}
			}
		});
		return view;
	}

	public void addItem(List<BookList> newItems) {
		for (int i = 0; i < newItems.size(); i++) {
			bookList.add(newItems.get(i));
		}
		notifyDataSetChanged();
	}
	static class ViewHolder {
		ImageView iv;
		TextView bookname;
		TextView ingtext;
		TextView stats;
	}

	/**
	 * Fades in an image the first time its URI completes; the static list is shared across
	 * instances and only grows.
	 */
	public static class ImageLoadingListenerImpl extends SimpleImageLoadingListener {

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
