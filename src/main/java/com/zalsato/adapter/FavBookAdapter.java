/*
 * Shows favourite books, each with a cover read from a local file and a delete button. Decoded
 * covers are kept in a map of soft references keyed by the image string and reused until the
 * garbage collector clears them. Deleting a row removes the book's id, with slashes stripped, from
 * the shared MainService.tag collection. It then pushes the tags through JPushInterface under the
 * alias "sk", deletes the stored favourite by name and drops the item from the list.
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

import cn.jpush.android.api.JPushInterface;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.service.MainService;
import com.zalsato.utils.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FavBookAdapter extends BaseAdapter {
	private List<BookList> bookList = null;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	private Context context;
	private ImageLoadingListenerImpl mImageLoadingListenerImpl;
	/**
	 * Keyed by the book's image string. A soft reference lets memory pressure clear a bitmap
	 * without removing the map entry.
	 */
	private Map<String, SoftReference<Bitmap>> caches;

	public FavBookAdapter(Context context, List<BookList> bookList) {
		this.bookList = bookList;
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.graypic)
				.showImageForEmptyUri(R.drawable.graypic)
				.showImageOnFail(R.drawable.graypic).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.build();
		mImageLoadingListenerImpl = new ImageLoadingListenerImpl();
		caches = new HashMap<String, SoftReference<Bitmap>>();
	}

	public int getCount() {
		return bookList.size();
	}

	public Object getItem(int arg0) {
		return bookList.get(arg0);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final BookList rl = bookList.get(position);
		Bitmap bitmap = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.localbook, null);
			holder = new ViewHolder();
			holder.bookname = (TextView) convertView
					.findViewById(R.id.kindlisttext);

			holder.iv = (ImageView) convertView.findViewById(R.id.mybookimage);
			holder.de = (ImageView) convertView.findViewById(R.id.delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A new listener is set on every bind so that a reused row deletes the book it now shows.
		// The listener keeps the position and book from this bind.
		holder.de.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tags use the id with every slash removed, so an id "a/b" removes the tag "ab".
				MainService.tag.remove(rl.getId().replace("/", ""));
				JPushInterface.setAliasAndTags(context, "sk",
						MainService.tag);
				DatabaseHelper dbh = new DatabaseHelper(context);
				// The stored favourite is removed by name, not by id.
				dbh.deleteCollect(rl.getName());
				// Removal goes by the position captured at bind time, so it relies on the list
				// staying unchanged until the click.
				bookList.remove(position);
				notifyDataSetChanged();
			}
		});
		holder.bookname.setText(rl.getName());
		// A recycled row may still show another book's cover; the placeholder stays where no
		// bitmap is set below.
		holder.iv.setImageResource(R.drawable.graypic);
		if (rl.getImage() != null) {
			// A cache hit needs no file access.
			if (caches.containsKey(rl.getImage())) {
				SoftReference<Bitmap> rf = caches.get(rl.getImage());
				bitmap = rf.get();
				// A cleared entry is removed here, but the file is read again only on a later
				// getView. This pass sets no bitmap and the placeholder shows.
				if (bitmap == null) {
					caches.remove(rl.getImage());
				}
			} else {
				// 如果缓存中不含有对应的项
				File cacheFile = FileUtil.getFengmianFile(rl.getImage());
				// If there is no cover file, nothing is cached and the placeholder shows.
				if (cacheFile != null) {
					if (cacheFile.exists()) {
						// 判断文件是否已经存在，存在则直接加入缓存，
						try {
							// decodeFile returns null for a file it cannot decode. A reference to
							// null is then cached, the next getView removes it, and only the call
							// after that reads the file again.
							bitmap = BitmapFactory.decodeFile(cacheFile
									.getCanonicalPath());
							caches.put(rl.getImage(),
									new SoftReference<Bitmap>(bitmap));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The bitmap comes from a live cache entry or a fresh decode. Without one, the
			// placeholder set above stays.
			if (bitmap != null) {
				holder.iv.setImageBitmap(bitmap);
			}
		}
		return convertView;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Holds the row's views; it is stored as the row's tag so a reused row skips findViewById.
	 */
	static class ViewHolder {
		TextView bookname;
		ImageView iv;
		ImageView de;
	}

	/**
	 * Fades an image in the first time its URI finishes loading. displayedImages is static, so
	 * each URI fades only once across all instances.
	 */
	private static class ImageLoadingListenerImpl extends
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
