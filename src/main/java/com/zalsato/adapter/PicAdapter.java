/*
 * Feeds a list view of picture file names, showing each picture from a cache folder on the SD
 * card. When a picture is not in the cache, getView starts a background thread that downloads it
 * over HTTP, writes it to that folder through savePicToDisk, decodes it and posts the bitmap to a
 * Handler built in getView. The ImageView's tag holds the file name, so a download that finishes
 * after its row was reused is dropped. addItem appends names and refreshes the list.
 */
package com.zalsato.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalsato.R;
import com.zalsato.utils.AsynImageSetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PicAdapter extends BaseAdapter{

	/**
	 * The caller's own list object, so the names appended by addItem also show up in the list the
	 * caller holds.
	 */
	private List<String> picList;
	private LayoutInflater mInflater;
	/**
	 * bid and cid are used only as the two path segments before the file name in the download URL,
	 * and in its Referer header.
	 */
	private String bid;
	private String cid;
	private AsynImageSetter asynImage = new AsynImageSetter();
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private List<View> viewList = new ArrayList<View>();
	static class ViewHolder{
		ImageView iv;
	}
	
	public PicAdapter(Context context,List<String> picList,String bid,String cid){
		this.picList = picList;
		this.mInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bid = bid;
		this.cid = cid;
	}
	@Override
	public int getCount() {
		return picList.size();
	}

	@Override
	public Object getItem(int position) {
		return picList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final String filename = picList.get(position);
		View tmp = null;
		final ViewHolder holder;
		// A new row gets its holder stored as its tag once; a recycled row brings its holder back,
		// so findViewById runs only at inflation.
		if(view == null){
			tmp = mInflater.inflate(R.layout.picitem, null);
			holder = new ViewHolder();
			holder.iv = (ImageView)tmp.findViewById(R.id.picimage);
			tmp.setTag(holder);
			viewMap.put(position, tmp);
		}else{
			tmp = view;
			holder = (ViewHolder) tmp.getTag();
		}
		// The row's picture name, so a download that ends after the row was reused for another
		// picture leaves it alone.
		holder.iv.setTag(filename);
		// Built on the thread running getView, so handleMessage runs there and may touch the
		// ImageView; the worker posts the row's own bitmap.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(filename.equals(holder.iv.getTag())) holder.iv.setImageBitmap((Bitmap) msg.obj);
			}
		};
		// Gives null when the file is absent or cannot be decoded, and that null is what starts a
		// download.
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/cache/" + filename);
		// Download the picture in the background and show it once it is on disk
		if(bitmap==null) new Thread(){
			@Override
			public void run() {
				// Blocks this worker for the whole request and copy. If the download failed or was
				// rejected, the decode gives null, and the row gets a null bitmap if it still
				// shows this name.
				getImage(filename, bid, cid);
				handler.obtainMessage(0, BitmapFactory.decodeFile("/mnt/sdcard/kmh/cache/" + filename)).sendToTarget();
			}
		}.start();
		
		// When nothing is cached this sets null, which clears the picture a recycled row was still
		// showing until the download arrives.
		holder.iv.setImageBitmap(bitmap);
		return tmp;
	}
	
	/**
	 * Appends in order and refreshes the view once, after the last name.
	 */
	public void addItem(List<String> newItem){

		for(int i=0;i<newItem.size();i++){
			picList.add(newItem.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	protected void getImage(String imagename,String bid,String cid) {
		if(imagename.contains(" ")){
			imagename=imagename.replace(" ", "%20");
		}
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://c5.mangafiles.com/Files/Images/"+bid+"/"+cid+"/"+imagename);
		httpget.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
		httpget.addHeader("Referer","http://www.imanhua.com/comic/"+bid+"/list_"+cid+".html");
		try {
			
			HttpResponse responce = httpClient.execute(httpget);
			
			// Only a 200 response is written to the cache. Any other status, or any exception,
			// leaves the cache as it was.
			if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream in = responce.getEntity().getContent();

				imagename = imagename.replace("%20", " ");
				savePicToDisk(in,"/mnt/sdcard/kmh/cache/",imagename);

				}
			} catch (Exception e) {

		}

	}
	/**
	 * Returns null for an empty array instead of handing a zero length to the decoder.
	 */
	public Bitmap Bytes2Bimap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		else {
			return null;
		}
	}
	/**
	 * Copies the stream into dirPath + filePath, creating the directory first. The two strings are
	 * joined as they are, so dirPath must end with a separator.
	 */
	private Bitmap savePicToDisk(InputStream in,String dirPath,String filePath) {
		File dir = new File(dirPath);
		if(dir ==null || !dir.exists()){
			dir.mkdirs();
		}
		
		File file = new File(dirPath+filePath);
		
	    try{
			// The resolved file must sit under the cache directory. A name such as "../x.jpg"
			// resolves outside it, so the method returns before anything is written, and the
			// finally block still closes the stream.
			if(!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)){
				return null;
			}
			if(file ==null || !file.exists()){
				file.createNewFile();
			}
	        try(FileOutputStream fos=new FileOutputStream(file)){

	            // The buffer is 1 MiB per call, and each pass writes only the ch bytes just read.
	            byte[] buf=new byte[1024*1024];
	            int ch=-1;
	            while((ch=in.read(buf))!=-1)
	            {
	                fos.write(buf, 0, ch);
	            }
	            fos.flush();
	        }catch (IOException e) {
	            // A copy broken off midway leaves no partial picture in the cache.
	            file.delete();
	            throw e;
	        }
	    }catch (IOException e) {
	            e.printStackTrace();
	        }finally
	        {
	        	// Closes the input stream on every path, including the early return after the path
	        	// check.
	        	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    // Every path ends here with null; getImage ignores the result and getView reads the file
	    // from disk instead.
	    return null;
	    }
}
