/*
 * Lists recently viewed books, each row with a name, a cover and a delete button. A cover comes
 * from a PNG on the SD card named after the hash of its image URL. If that file is missing, the
 * shared image loader fetches the cover, showing a gray placeholder meanwhile and fading the image
 * in the first time its URL appears. Delete removes the book's database record by name and its
 * entry from the list, then refreshes the view.
 */
package com.zalsato.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.RecentLook;
import com.zalsato.utils.AsynImageSetter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecentBookAdapter extends BaseAdapter{
	
	/**
	 * The caller's list; a delete click removes entries from it directly.
	 */
	private List<RecentLook> bookList = null;
	private LayoutInflater mInflater;
	private AsynImageSetter asynImage = new AsynImageSetter();
	private ImageLoader mImageLoader;
	private ImageLoadingListenerImpl mImageLoadingListenerImpl;
	private DisplayImageOptions mDisplayImageOptions;
	private Context context;
	static class ViewHolder{
		TextView bookname;
		ImageView iv;
		ImageView de;
	}
	
	public RecentBookAdapter(Context context,List<RecentLook> bookList){
		this.bookList = bookList;
		this.context = context;
		this.mInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mImageLoader = ImageLoader.getInstance();
		// Shows graypic while loading, for an empty URI and on failure. Images are cached in
		// memory and on disk and scaled exactly to the view.
		this.mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.graypic)
		.showImageForEmptyUri(R.drawable.graypic)
		.showImageOnFail(R.drawable.graypic)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		this.mImageLoadingListenerImpl = new ImageLoadingListenerImpl();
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
		ViewHolder holder;
		final RecentLook rl = bookList.get(position);
		if(view == null){
			view = mInflater.inflate(R.layout.localbook, null);
			holder = new ViewHolder();
			holder.bookname=(TextView)view.findViewById(R.id.kindlisttext);
			holder.iv = (ImageView)view.findViewById(R.id.mybookimage);
			holder.de = (ImageView)view.findViewById(R.id.delete);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		
		// The listener is replaced on every bind, so the rl and position it captures belong to the
		// book this row shows now.
		holder.de.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatabaseHelper dbh = new DatabaseHelper(context);
				dbh.deletePrelook(rl.getName());
				// Removing at a position shifts every later book up by one, and the refresh
				// rebinds rows so their listeners capture the new positions.
				bookList.remove(position);
				RecentBookAdapter.this.notifyDataSetChanged();
			}
		});
		
		holder.bookname.setText(rl.getName());
		Bitmap bitmap = null;
		// A recycled row may still show another book's cover; a book without an image URL keeps
		// this placeholder.
		holder.iv.setImageResource(R.drawable.graypic);
		if(rl.getImage()!=null){
			
				// Prefer the locally cached cover, otherwise load it from its URL
				try {
					
					// The file name is the URL string's hashCode, so a hash of -12345 reads
					// "-12345.png". A missing file, or an exception that gets printed, leaves
					// bitmap null and sends the cover to the loader.
					bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/fengmian/"
							+ (rl.getImage() == null ? "" : rl.getImage()
									.hashCode()) + ".png", null);
	                
	                
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (bitmap != null) {
					holder.iv.setImageBitmap(bitmap);
				}else{
		                	
					// Fills holder.iv asynchronously and then calls the listener.
					mImageLoader.displayImage(rl.getImage(), holder.iv, mDisplayImageOptions, mImageLoadingListenerImpl);
				
				}

		}
		return view;
	}
	
	private static class ImageLoadingListenerImpl extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter instance. URIs are only ever added, so each one
		 * fades in at most once while the class stays loaded.
		 */
		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap is skipped; otherwise the 500 ms fade runs only on a URI's first
			// display.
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
