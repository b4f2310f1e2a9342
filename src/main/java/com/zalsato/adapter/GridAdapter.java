/*
 * Feeds a grid of books, each cell showing a name and a cover loaded through the AsynImageSetter
 * from ImageLoaderFactory. Cell sizes come from the width and column count given to the
 * constructor. setList must run before the grid asks for views, because it sets both the list and
 * the inflater. Cells are cached by position and bound only when first built, so later list
 * changes do not reach a cell that already exists.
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
import com.zalsato.utils.AsynImageSetter;
import com.zalsato.utils.ImageLoaderFactory;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The adapter class for the grid view
 */
public class GridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<BookList> list;
	private Context context;
	private int mWidth, mHeight;
	private AsynImageSetter asynImage = ImageLoaderFactory.getImageSetter();
	private int gridnum;
	/**
	 * Cells keyed by position, with convertView ignored, so each position keeps the cell it first
	 * built.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();

	public GridAdapter(Context c, int mWidth, int mHeight, int gridnum) {
		context = c;
		this.mWidth = mWidth;
		this.mHeight = mHeight;
		this.gridnum = gridnum;
	}

	/**
	 * Besides setting the list, this obtains the inflater that getView and getCount depend on.
	 */
	public void setList(List<BookList> list) {
		this.list = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	public View getView(int index, View convertView, ViewGroup parent) {
		GridHolder holder;

		View itemView = viewMap.get(index);
		if (itemView == null) {
			itemView = mInflater.inflate(R.layout.homegrid, null);
			holder = new GridHolder();
			holder.appImage = (ImageView) itemView.findViewById(R.id.homeimage);
			holder.appName = (TextView) itemView.findViewById(R.id.homename);

			ViewGroup.LayoutParams params = holder.appImage.getLayoutParams();
			ViewGroup.LayoutParams appnameParams = holder.appName.getLayoutParams();
			// Columns are mWidth / gridnum wide with a 10-pixel margin. With mWidth 720 and
			// gridnum 3 this gives a width of 230, and the height is 240 * 16 / 12 = 320, using
			// the full column width.
			appnameParams.width = mWidth / gridnum - 10;
			params.width = mWidth / gridnum - 10;
			params.height = mWidth / gridnum * 16 / 12;
			holder.appImage.setLayoutParams(params);
			holder.appName.setLayoutParams(appnameParams);
			itemView.setTag(holder);
			viewMap.put(index, itemView);
		
			// Name and image are bound only when the cell is built.
			BookList info = list.get(index);
			// A null entry leaves the cell blank, with no name and no image request.
			if (info != null) {
				holder.appName.setText(info.getName());
				asynImage.showImageAsyn(holder.appImage, info.getImage(),
						R.drawable.graypic);

			}
		}

		return itemView;
	}

	private class GridHolder {
		ImageView appImage;
		TextView appName;

	}

	/**
	 * Fades an image in the first time its URI finishes loading. The static list makes each URI
	 * fade once across all instances.
	 */
	public static class ImageLoadingListenerImpl extends
			SimpleImageLoadingListener {
		public static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (bitmap != null) {
				ImageView imageView = (ImageView) view;
				boolean isFirstDisplay = !displayedImages.contains(imageUri);
				if (isFirstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
