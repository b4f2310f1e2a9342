/*
 * Feeds a list with one row per JieCaoList item, showing its name and an image fetched by
 * Universal Image Loader's shared ImageLoader. getView inflates a row only when the list passes in
 * no recycled view, and keeps the row's child views in a ViewHolder tag. Each bind resets the
 * image to the gray placeholder and starts a load whose listener fades the picture in. addItem and
 * clear edit the list and then call notifyDataSetChanged so the rows are rebound.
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
import com.zalsato.model.JieCaoList;
import com.zalsato.utils.AsynImageSetter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JieCaoAdapter extends BaseAdapter {
	/**
	 * Held by reference, so addItem and clear change the caller's list too.
	 */
	private List<JieCaoList> itemList;
	private LayoutInflater mInflater;
	private AsynImageSetter asynImage = new AsynImageSetter();
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader;
	private List<View> viewList = new ArrayList<View>();
	private ImageLoadingListenerImpl mImageLoadingListenerImpl;

	public JieCaoAdapter(Context context, List<JieCaoList> itemList) {
		this.itemList = itemList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		// The gray placeholder covers loading, an empty URI and a failed load; results are cached
		// in memory and on disc and decoded at the exact target size.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.graypic).showImageForEmptyUri(R.drawable.graypic).showImageOnFail(R.drawable.graypic).cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		// One listener instance serves every row, and its record of shown URIs is static in any
		// case.
		mImageLoadingListenerImpl = new ImageLoadingListenerImpl();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final JieCaoList rl = itemList.get(position);
		ViewHolder holder = null;
		// A null view means there is nothing to recycle, so the row is inflated and its child
		// lookups are stored in the tag; otherwise the stored holder is reused.
		if (view == null) {
			view = mInflater.inflate(R.layout.jiecao_list_item, null);
			holder = new ViewHolder();
			holder.bookname = (TextView) view.findViewById(R.id.bookname);
			holder.ingtext = (TextView) view.findViewById(R.id.ingtext);
			holder.stats = (TextView) view.findViewById(R.id.stats);
			holder.iv = (ImageView) view.findViewById(R.id.booklistimage);
			holder.iv.setImageResource(R.drawable.graypic);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.bookname.setText(rl.getName());
		// The image is reset first so that a recycled row does not keep the previous item's
		// picture while the new one loads.
		holder.iv.setImageResource(R.drawable.graypic);

		mImageLoader.displayImage(rl.getImage(), holder.iv, mDisplayImageOptions, mImageLoadingListenerImpl);
		return view;

	}

	public void addItem(List<JieCaoList> newItems) {
		for (int i = 0; i < newItems.size(); i++) {
			itemList.add(newItems.get(i));
		}
		notifyDataSetChanged();
	}

	public void clear() {
		itemList.clear();
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView iv;
		TextView bookname;
		TextView ingtext;
		TextView stats;
	}

	private static class ImageLoadingListenerImpl extends SimpleImageLoadingListener {

		/**
		 * Static, so every listener instance shares this record and it outlives the adapter; it
		 * only grows, by one entry per distinct URI.
		 */
		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The fade runs only when a URI completes for the first time. For example,
				// scrolling away from a cover and back loads it again, but it then appears without
				// animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
