/*
 * Shows one comic chapter as a swipeable pager of page images. The chapter JSON comes from the
 * intent or from load(), and loadImage turns its "files" array into picQueue plus one
 * SelfImageView per page in mListViews, which the pager adapter shows. A page is decoded from the
 * cid+bid cache folder on external storage or downloaded on a background thread, and the result
 * comes back through handler with the page index in arg1. Touches on the pager go first to the
 * gesture and scale detectors for pan, zoom and overlay toggling, and the pager only gets the
 * events they let through. Overlay buttons crop and share, share, switch views, go back and open
 * the light and page-list pop-ups, and the volume keys step through pages.
 */
package com.zalsato.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.adapter.GroupAdapter;
import com.zalsato.utils.URLUtils;
import com.zalsato.utils.Utils;
import com.zalsato.widget.GestureDetector;
import com.zalsato.widget.ImageViewTouch;
import com.zalsato.widget.MyViewPager;
import com.zalsato.widget.ScaleGestureDetector;
import com.zalsato.widget.SelfImageView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.youmi.android.spot.SpotManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortPicActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView commentbtn, sharebtn, portbtn;
	private LinearLayout bottomlayer,pagebtn, shibai;
	private LinearLayout backpic, light;
	private FrameLayout picView;
	private TextView picpage, refresh;
	private ProgressBar progressBar;
	private RelativeLayout toplayer;
	private String jsonstr;                           //当前漫画的具体信息
	private LinkedList<String> picQueue = new LinkedList<String>(); //存放当前漫画的图片地址
	private int totalcount = 0;                       //当前漫画的总页数
	private int currentIndex = 0;                     //当前页的索引
	/**
	 * The PNG written by getImageToView from the cropped picture, which setShare then offers for
	 * sharing.
	 */
	private File head;
	
	private InputStream in;
	/**
	 * Mirrors whether the top and bottom layers are visible, so each tap toggle knows which way to
	 * go.
	 */
	private boolean showOverlayer = false;
	private String name;
	private String ep;

	private JSONObject json;
	/**
	 * filename holds the cache name the crop button works on; filename2 is the next page's name,
	 * fetched ahead by the first load when such a page exists.
	 */
	private String filename,filename2;
	/**
	 * bid and cid are read from the chapter JSON in loadImage, and together form the cache folder
	 * cid+bid+"cache"; before that they are null, and concatenation writes them as "null".
	 */
	private String bid;
	private String cid;
	
	private GestureDetector gestureDetector;
	
	final int RIGHT = 0;
	final int LEFT = 1;
	/**
	 * The current page's bitmap, read by share and by the crop size; the handler sets it only for
	 * messages whose arg1 equals currentIndex, while onPageSelected and fileExist set it on the UI
	 * thread.
	 */
	private Bitmap bitmap;
	/**
	 * The last path segment of the current page's name, as worked out in onPageSelected.
	 */
	String picpath = "";
	private MyViewPager viewpager;
	private boolean mControlsShow = false;
	/**
	 * Default decode options shared by every decode here, including those on loader threads.
	 */
	BitmapFactory.Options opts = new BitmapFactory.Options();
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	/**
	 * Built in init on the main thread; loader threads post their results to it.
	 */
	private Handler handler;
	private GestureDetector mGestureDetector;
	String appID = "YOUR_WEIXIN_APP_ID";
	String contentUrl = "http://app.mi.com/detail/62576";
	long startS = 0 , endS = 0;
	/**
	 * Created only on API level ECLAIR_MR1 or higher, and the touch listener repeats that test
	 * before using it.
	 */
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * When true, scroll and double-tap gestures are ignored.
	 */
	private boolean mPaused;
	/**
	 * When true, touch events bypass both gesture detectors.
	 */
	private boolean mOnPagerScoll = false;
	/**
	 * Set when a pinch begins and cleared 300 ms after it ends; while it is set, single-finger
	 * gestures are not fed and the pager gets no events.
	 */
	private boolean mOnScale = false;
	/**
	 * The page-list pop-up, built on the first showPageWindow call and reused afterwards.
	 */
	private PopupWindow pw;
	private PopupWindow lightPw; // the light pop-up's own window, so pw stays the page list's
	private SelfImageView iv;
	/**
	 * The cropped bitmap returned from the crop activity, which setShare hands to the share
	 * service.
	 */
	private Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before init, because init looks up every view by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_port);
		init();
	}

	private void init() {
		picView = (FrameLayout) findViewById(R.id.picview);
		picpage = (TextView) findViewById(R.id.picpage);
		bottomlayer = (LinearLayout) findViewById(R.id.bottomlayer);
		pagebtn = (LinearLayout) findViewById(R.id.pagebtn);
		toplayer = (RelativeLayout) findViewById(R.id.toplayer);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		commentbtn = (ImageView) findViewById(R.id.commentbtn);
		sharebtn = (ImageView) findViewById(R.id.sharebtn);
		portbtn = (ImageView) findViewById(R.id.portbtn);
		backpic = (LinearLayout)findViewById(R.id.backpic);
		light = (LinearLayout) findViewById(R.id.light);
		viewpager = (MyViewPager) findViewById(R.id.viewpager);
		shibai = (LinearLayout) findViewById(R.id.fail);
		refresh = (TextView) findViewById(R.id.reload);
		// A standalone view that is never added to the pager or to mListViews.
		iv = new SelfImageView(PortPicActivity.this);
		
		Intent intent = getIntent();
		// The intent must carry extras; if "json" is absent or empty, the chapter is fetched from
		// the server with the "id" and "bookId" extras instead.
		Bundle bundle = intent.getExtras();
		jsonstr = (String) bundle.get("json");
		currentIndex = bundle.getInt("currentIndex");
		name = bundle.getString("name");
		ep = bundle.getString("ep");
		
		// The handler is created before any loading starts, because both loadImage and load lead
		// to threads that post to it.
		handler  = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 1 ends the first load and hides the prompt. Any other value is a page
				// load, and a null bitmap there is replaced by the gray placeholder.
				// arg1 is the page a load was for and obj the bitmap it read, so a load that ends
				// after the reader moved on still lands on its own page; the bitmap field keeps
				// the current page's.
				Bitmap page = (Bitmap) msg.obj;
				if (msg.arg1 == currentIndex) {
					bitmap = page;
				}
				// Only the first-load thread sends what 1, and only after the loading prompt has
				// been on screen for at least three seconds.
				if (msg.what == 1) {
					Utils.hide(PortPicActivity.this);
					// Views are looked up by page index in mListViews, which loadImage has always
					// built before any loader posts here.
					SelfImageView dr = (SelfImageView) mListViews.get(msg.arg1);
					dr.setImageBitmapResetBase(page, true);
					dr.setHasBitmap(true);
					progressBar.setVisibility(View.GONE);
				}else {
					
					SelfImageView dr = (SelfImageView) mListViews.get(msg.arg1);
					if (null == dr) {
						dr = new SelfImageView(PortPicActivity.this);
						dr.setImageBitmapResetBase(page, true);
						dr.setHasBitmap(true);
						progressBar.setVisibility(View.GONE);
					}else {
						// A failed load shows the gray placeholder and returns before isJump is
						// cleared.
						if (null == page) {
							progressBar.setVisibility(View.GONE);
							page = BitmapFactory.decodeResource(getResources(), R.drawable.graypic);
							dr.setImageBitmapResetBase(page, true);
							dr.setHasBitmap(true);
							return;
						}
						dr.setImageBitmapResetBase(page, true);
						dr.setHasBitmap(true);
						progressBar.setVisibility(View.GONE);
					}
				}
				// Once a page is in place, later page changes go back to freeing only the pages
				// two steps away.
				isJump = false;
			}
		};
		// A chapter handed in by the caller is parsed at once; otherwise load() fetches it.
		if (jsonstr != null && !"".equals(jsonstr)) {
			
			try {
				json = new JSONObject(jsonstr);
				loadImage(json);
			} catch (JSONException e) {
				e.printStackTrace();
				// Not a chapter: the fail layout shows and the text is not handed on.
				jsonstr = null;
				shibai.setVisibility(View.VISIBLE);
			}
			
		}else {
			load();
		}
		
		
		// The overlay starts hidden, and taps on the page bring it up.
		hideOverlay();
		bottomlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showOverlay();
			}
		});
		
		commentbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The crop works on the cached file of the current page, using the same name rules
				// as the download. Until the page has its bitmap (or the chapter its pages) there
				// is no picture to crop.
				if (bitmap == null) {
					return;
				}
				filename = picQueue.get(currentIndex);
								
				if (filename.startsWith("http")) {
					int index  = filename.lastIndexOf("/");
					filename = filename.substring(index+1);
				}
								
				// Builds the same cache path the loaders write, for example
				// "/mnt/sdcard/kmh/127cache/" plus the name when cid is "12" and bid is "7".
				File temp = new File("/mnt/sdcard/kmh/" +cid+bid+"cache/" +filename);  
				// startPhotoZoom sizes its output from bitmap, which the check above has ensured
				// is present.
				startPhotoZoom(Uri.fromFile(temp));  	
			}
		});

		sharebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Shares whatever bitmap holds at the moment of the tap, which is the last page
				// delivered for the current index.
				mController.setShareMedia(new UMImage(PortPicActivity.this,
						bitmap));
				mController.openShare(PortPicActivity.this, false);
			}
		});
		
		portbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Hands the chapter JSON and current page to PicActivity and finishes, so going
				// back does not return here; nothing happens until the JSON is known.
				if (jsonstr != null && !"".equals(jsonstr)) {
					Intent intent = new Intent(PortPicActivity.this,
							PicActivity.class);
					intent.putExtra("json", jsonstr);
					intent.putExtra("currentIndex", currentIndex);
					startActivity(intent);
					finish();
				}
			}
		});
		
		backpic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		light.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showPopupWindow(arg0);
			}
		});
		
		// Retries the server fetch after the fail layout has been shown.
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				load();
			}
		});
		
		// Opens the page-number list; picking a page jumps the pager there.
		pagebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showPageWindow(arg0);
			}
		});
}
	
	private void hideOverlay() {
		// The flag is set together with the visibility changes, so the gesture toggles stay in
		// step with the screen.
		showOverlayer = false;
		toplayer.setVisibility(View.GONE);
		bottomlayer.setVisibility(View.GONE);
	}

	private void showOverlay() {
		showOverlayer = true;
		toplayer.setVisibility(View.VISIBLE);
		bottomlayer.setVisibility(View.VISIBLE);
	}
	
	// 获取完整图片地址的网络图片
		protected Bitmap getHttpImage(String path, String bid, String cid) {

			// The cache name is the last segment as given, spaces and all, as the crop looks it up.
			int index = path.lastIndexOf("/");
			// The cache name is taken before spaces are encoded, so lookups and the saved file
			// agree.
			String filename = path.substring(index+1);
			
			// Spaces are encoded only in the request URL, for example "a b.jpg" is requested as
			// "a%20b.jpg".
			if (path.contains(" ")) {
				path = path.replace(" ", "%20");
			}
			// Cache files live under "/mnt/sdcard/kmh/" + cid + bid + "cache/" plus the last path
			// segment. For example, cid "12" and bid "7" give the folder
			// "/mnt/sdcard/kmh/127cache/". Runs on loader threads, so the page is returned rather
			// than left in the shared field.
			Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" +cid+bid+"cache/"+filename, opts);
			if (null == bitmap) {
				// A new client is made for each call, since several loader threads can run at
				// once.
				HttpClient httpClient =  new DefaultHttpClient();
				HttpGet httpget = new HttpGet(path);
				// Every request sends a fixed desktop User-Agent; paths containing "dmzj" also get
				// a Referer built from bid and cid.
				httpget.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
				if (path.contains("dmzj")) {
					httpget.addHeader("Referer", "http://manhua.dmzj.com/"+bid+"/"+cid+".shtml");
				}
				
				try {
					HttpResponse responce = httpClient.execute(httpget);
					// Only a 200 answer is saved; any other status leaves bitmap null.
					if (responce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						HttpEntity entity = responce.getEntity();
						InputStream in = entity.getContent();
						// The download is written to the cache first and then decoded from disk,
						// so the returned bitmap matches what later cache lookups find; if the
						// save is skipped or fails, the decode returns null.
						savePicToDisk(in, "/mnt/sdcard/kmh/" +cid+bid+"cache/", filename);
						bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" +cid+bid+"cache/"+filename, opts);
					}
				} catch (Exception e) {
					// Any failure ends in a null return, which the handler turns into the gray
					// placeholder.
					e.printStackTrace();
				}
			}
			return bitmap;
		}
		
	    // 获取图片地址不完整的图片
		protected void getImage(String filename , String bid , String cid) {
						
			// Runs on loader threads, so the cache check keeps to its own bitmap.
			Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"+cid+bid+"cache/"+filename, opts);
			
			// The download happens only on a cache miss; the method returns nothing, so callers
			// decode the cache file themselves afterwards.
			if (null == bitmap) {
				
				if (filename.contains(" ")) {
					filename = filename.replace(" ", "%20");
				}
				HttpClient httpClient =  new DefaultHttpClient();
				// Tries hosts numbered 4, 5 and 6 in order and stops at the first 200 answer; if
				// host 4 fails and host 5 answers, host 6 is never asked.
				for (int i = 4; i <= 6; i++) {
					String url = "http://c"+i+".mangafiles.com/Files/Images/"+bid+"/"+cid+"/"+filename;
					HttpGet httpget = new HttpGet(url);
					httpget.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
					// The Referer's page number comes from currentIndex at the moment the request
					// is built, which can differ from the page being fetched once the reader has
					// moved on.
					httpget.addHeader("Referer", "http://www.imanhua.com/comic/"+bid+"/list_"+cid+".html?p="+(currentIndex+1));
					int resStatu = 0;
					try {
						HttpResponse responce = httpClient.execute(httpget);
						resStatu = responce.getStatusLine().getStatusCode();
						if (resStatu == HttpStatus.SC_OK) {
									
							HttpEntity entity = responce.getEntity();			
							InputStream in = entity.getContent();
						    // The name is decoded back so the cache file keeps its spaces,
						    // matching the decode the callers run afterwards.
						    filename = filename.replace("%20", " ");
							savePicToDisk(in, "/mnt/sdcard/kmh/" +cid+bid+"cache/", filename);

							return;
						}
					} catch (Exception e) {
						// A failed request moves on to the next host; if every host fails, no file
						// is written.
						e.printStackTrace();
					}
				}
			}
		}

		public Bitmap Bytes2Bimap(byte[] b) {  
			// An empty array gives null without decoding; other bytes go to the decoder, which
			// also returns null for data it cannot read.
			if (b.length != 0) {  
				return BitmapFactory.decodeByteArray(b, 0, b.length);  
			} else {  
				return null; 
			}	  
		}
	 
	/**
	 * 保存图片到本地
	 * 
	 * @param in
	 *            图片数据流
	 * @param dirPath
	 *            保存文件夹
	 * @param filePath
	 *            保存图片的名
	 * @return 总是返回 null
	 */
	private Bitmap savePicToDisk(InputStream in, String dirPath, String filePath) {
		
		try {
			File dir = new File(dirPath);
			String realPath = dirPath.concat(filePath);
			File file = new File(realPath);
			// Both paths are compared in canonical form: the folder must lie under
			// "/mnt/sdcard/kmh/" and the file inside the folder; for example the name "../x.jpg"
			// resolves to the kmh folder itself, outside the chapter folder, so nothing is
			// written.
			if (!isInside(new File("/mnt/sdcard/kmh/"), dir) || !isInside(dir, file)) {
				return null;
			}
			if (null == dir || !dir.exists()) {
				// Creates the chapter's cache folder the first time a page of that chapter is
				// saved.
				dir.mkdirs();
			}
			if (null == file || !file.exists()) {
				file.createNewFile();
			}

			try (FileOutputStream fos = new FileOutputStream(file)) {
				// Copies the stream through a 1 MB buffer until read returns -1.
				byte[] buf = new byte[1024 * 1024];
				int len = -1;
				while ((len = in.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fos.flush();
			} catch (IOException e) {
				// A copy broken off midway leaves no truncated page in the cache.
				file.delete();
				throw e;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				// The finally block closes the input stream on every path, including the early
				// return and a failed copy.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		// Adding a trailing separator stops sibling folders from matching; for example
		// "/mnt/sdcard/kmh2" does not count as inside "/mnt/sdcard/kmh". An IOException from
		// canonicalisation passes to the caller.
		return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

	private void setupOnTouchListeners(View rootView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			mScaleGestureDetector = new ScaleGestureDetector(this,
					new MyOnScaleGestureListener());
		}
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		View.OnTouchListener rootListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pan, tap and double-tap detection pause while a pinch is running, so a
				// two-finger gesture does not also scroll.
				if (!mOnScale && !mOnPagerScoll) {
					mGestureDetector.onTouchEvent(event);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1
						&& !mOnPagerScoll) {
					mScaleGestureDetector.onTouchEvent(event);
				}
				// 判断图片是否超出左右边缘
				final ImageViewTouch imageView = getCurrentImageView();
				// Maps the bitmap's bounds through the image matrix to find where it sits on
				// screen.
				if (null != imageView
						&& null != imageView.mBitmapDisplayed.getBitmap()
						&& !mOnScale) {
					final Matrix m = imageView.getImageViewMatrix();
					final RectF rect = new RectF(0, 0,
							imageView.mBitmapDisplayed.getBitmap().getWidth(),
							imageView.mBitmapDisplayed.getBitmap().getHeight());
					m.mapRect(rect);
					// 左右边缘
					if ((rect.right > imageView.getWidth() + 0.1)
							&& (rect.left < -0.1)) {
						return true;
					}
					try {
							viewpager.onTouchEvent(event);
					} catch (java.lang.ArrayIndexOutOfBoundsException e) {
						}
					}
				// Every event is reported as handled; the pager receives only the events forwarded
				// to it explicitly above.
				return true;
			}
		};

		rootView.setOnTouchListener(rootListener);

	}

	private ImageViewTouch getCurrentImageView() {
		// Reads the view at currentIndex from mListViews, which loadImage has built before this
		// listener is installed.
		return (ImageViewTouch) mListViews.get(currentIndex);
	}
	
	public void loadImage(JSONObject json) {
		try {
			mListViews = new ArrayList<View>();
			JSONArray jsonArray = json.getJSONArray("files");
			// One list entry and one view are created per element of "files", and each element's
			// string may be a bare file name or a full URL.
			totalcount = jsonArray.length();
			for (int i = 0; i < jsonArray.length(); i++) {
				
				picQueue.add(jsonArray.get(i).toString());

		    SelfImageView iv = new SelfImageView(PortPicActivity.this);
				
				mListViews.add(iv);
			}
			
			adapter = new MyViewPagerAdapter(mListViews);
			// The pager is set to the starting page before the change listener is attached, so
			// that first page is not loaded by onPageSelected but by the thread started further
			// down.
			viewpager.setAdapter(adapter);
			viewpager.setCurrentItem(currentIndex);
			viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
										
						@Override
						public void onPageSelected(int position) {
							currentIndex=position;
							// Shows a one-based label; for example position 4 in a 20-page chapter
							// shows "5 / 20".
							picpage.setText((position+1) + " /" + " "+String.valueOf(totalcount));
							progressBar.setVisibility(View.VISIBLE);
							// 释放掉前面第2页的图片
							int index = position - 2;
								
							if (!isJump ) {
								
								// On an ordinary swipe, only the pages two steps away are freed,
								// which keeps the current page and one neighbour on each side; at
								// position 5, pages 3 and 7 are freed.
								if (index >= 0) {
									SelfImageView dr = (SelfImageView) mListViews.get(index);
									if (null != dr && dr.isHasBitmap() ) {
										dr.setHasBitmap(false);
										dr.setImageBitmap(null);
										dr.mBitmapDisplayed.recycle();
										dr.clear();
									}
								}
								// 释放掉后面第2页的图片
								index = position + 2;
								if (index <= mListViews.size() - 1 && index > 0) {
									SelfImageView dr = (SelfImageView) mListViews.get(index);
									if (null != dr && dr.isHasBitmap()) {
										dr.setHasBitmap(false);
										dr.setImageBitmap(null);
										dr.mBitmapDisplayed.recycle();
										dr.clear();
									}
								}
							}else {
								
								// After a jump from the page list, every page except the new
								// current one is freed.
								for (int i = 0; i < mListViews.size(); i++) {
									
									if(i != currentIndex) {
										SelfImageView dr = (SelfImageView) mListViews.get(i);
										if (null != dr && dr.isHasBitmap()) {										
											dr.setHasBitmap(false);
											dr.setImageBitmap(null);
											dr.mBitmapDisplayed.recycle();
											dr.clear();
										}
									}
								}
							}

							SelfImageView iv = (SelfImageView) mListViews.get(position);
							// 存在bitmap就显示bitmap
							if (iv.isHasBitmap() && !isJump) {
								progressBar.setVisibility(View.GONE);
								return;
							}
							
							// The worker keeps its own name and page.
							final String filename = picQueue.get(position);
							if (filename == null || filename.equals("")) {
								// An empty name returns without loading, and the progress bar
								// stays visible.
								return;
							}
							else {
							picpath = filename;
							if (filename.startsWith("http")) {
								int indexx = filename.lastIndexOf("/");
								picpath = filename.substring(indexx + 1);
							} 
							// The cache is checked on the UI thread; a hit is posted straight to
							// the handler without starting a thread.
							bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"
									+ cid + bid + "cache/" + picpath, opts);
							if (null == bitmap) {
								new Thread() {
									public void run() {
										Bitmap bitmap;
										// Uses the same split as the first load, a full path for
										// bid "54" or names starting with "http", but does not
										// fetch the next page ahead.
										if ((bid.equals("54")) || filename.startsWith("http")) {
										
											bitmap = getHttpImage(filename,bid,cid);    // 完整地址的图片
										} else {
												getImage(filename ,bid, cid);  // 不完整地址的图片
											bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"+cid+bid+"cache/"+filename, opts);
										}
										// Always posts with what 0 and the page index, even when
										// bitmap is null.
										handler.obtainMessage(0, position, 0, bitmap).sendToTarget();
									};

								}.start();
							} else {
								handler.obtainMessage(0, position, 0, bitmap).sendToTarget();
							}
						}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Logs each scroll step to standard output.
			System.out.println(">>>>>>>>>>>>>>>>>> pagescrolled");
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	});
			// Sets the first label by hand, since the listener did not run for the starting page.
			picpage.setText((currentIndex+1) + " /" + " "+String.valueOf(totalcount));

			// Installs the detectors on the pager itself.
			setupOnTouchListeners(viewpager);
			
		// The worker keeps its own page and name.
		final int page = currentIndex;
		final String filename = picQueue.get(currentIndex);
		int index = currentIndex+1;
		// The next page is fetched ahead only when one exists; with 10 pages and currentIndex 9,
		// index 10 is past the last entry and filename2 stays null.
		if (picQueue.size()-1 >= index) {
			filename2 = picQueue.get(index);
		}
		// A chapter without "bid" or "cid" jumps to the catch below, and no first load is started.
		bid = json.getString("bid");
		cid = json.getString("cid");
		
		// fileExist also stores its result in bitmap; a cache miss shows the loading prompt and
		// records the start time.
		if (fileExist(filename) == null) {
			Utils.show(PortPicActivity.this);
			startS = System.currentTimeMillis();
		}

		new Thread() {

			public void run() {
				Bitmap bitmap;
				if ((bid.equals("54")) || filename.startsWith("http")) {
					bitmap = getHttpImage(filename, bid, cid);
				} else {
					// The next page is fetched ahead only in this branch.
					getImage(filename ,bid, cid);
					// 最后一页没有下一页
					if (filename2 != null) {
						getImage(filename2 ,bid, cid);
					}
					bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/"+cid+bid+"cache/"+filename, opts);
				}
				
				// Keeps the prompt up for at least three seconds in whole-second steps; a load
				// that took 1200 ms counts up to 2200 and then 3200, so the thread sleeps twice,
				// about two more seconds.
				if (startS != 0) {
					endS = System.currentTimeMillis();
					long time = endS -startS;
					// 加载提示至少显示3秒
					while(time<3000){
						try {
							sleep(1000);
							time += 1000;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = page;
					msg.obj = bitmap;
					handler.sendMessage(msg);
					return;
				}
				// A cached first page skips the prompt and is posted as an ordinary page message.
				handler.obtainMessage(0, page, 0, bitmap).sendToTarget();
			}
		}.start();
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private MyViewPagerAdapter adapter;
	/**
	 * One view per page index, shared with the adapter; the handler, the page listener and the
	 * touch code all index into it.
	 */
	List<View> mListViews;
	
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;// content

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是要显示的页面
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// When the pager drops a page, its displayed bitmap is recycled and the view cleared,
			// but the view stays in the list to be added again later.
			SelfImageView sv = (SelfImageView) mListViews.get(position);
			sv.mBitmapDisplayed.recycle();
			sv.clear();
			container.removeView(sv);// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			// Adds the list's own view for the position; its order within the container does not
			// affect the pager.
			container.addView(mListViews.get(position), 0);// 添加页卡
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}
			

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the views themselves, so identity is the match.
			return arg0 == arg1;
		}
	}
	public void load() {
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Sends the "id" and "bookId" intent extras as query parameters.
		params.put("id", getIntent().getStringExtra("id"));
		params.put("bookId", getIntent().getStringExtra("bookId"));
		httpClient.get(URLUtils.BASEURL + "/PicServlet.shtml", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						progressBar.setVisibility(View.VISIBLE);
					};

					@Override
					public void onSuccess(String response) {

						try {
						 json = new JSONObject(response);
							// jsonstr is set only after the answer parses, so the view-switch
							// button never forwards unparsable text.
							jsonstr = response;
						} catch (JSONException e) {
							e.printStackTrace();
							// An answer that is not a chapter fails like a failed request.
							onFailure(e);
							return;
						}
						// Builds the pages and starts the first load, then hides any earlier fail
						// layout.
						loadImage(json);
						shibai.setVisibility(View.GONE);
					};

					@Override
					public void onFinish() {

					}

					@Override
					public void onFailure(Throwable arg0) {
						super.onFailure(arg0);
						System.out.println("onFailure");
						shibai.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}

				});
	}
	@Override
	public void onClick(View arg0) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {		
			// 120 is the crop request from startPhotoZoom; a cancelled crop returns null data.
			case 120: 
				if (data != null) {// 用户没有取消裁剪
					getImageToView(data); 			
				}
				break;
			default:
				/** 使用SSO授权必须添加如下代码 */
				UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
				if(ssoHandler != null){
					ssoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
				break;
		}
	}
	
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(uri, "image/*");  
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪  
		intent.putExtra("crop", "true");  
		// outputX outputY : 裁剪图片宽高  
		intent.putExtra("outputX", bitmap.getWidth()/5);  
		intent.putExtra("outputY", bitmap.getHeight()/5); 
		// The cropped picture comes back inside the result extras under "data", which
		// getImageToView reads.
		intent.putExtra("return-data", true);  
		startActivityForResult(intent, 120);		
	}
	
	private void getImageToView(Intent data) {  
		Bundle extras = data.getExtras();  
		if (extras != null) {  
			photo = extras.getParcelable("data"); 
			try {
				String savePath = Environment.getExternalStorageDirectory().getPath() + "/kmh/share/";
				File file = new File(savePath);
				if (!file.exists()) {
				 file.mkdirs();
				}
				
				// The PNG is named cid+bid, for example "127.png" for cid "12" and bid "7", so
				// each new crop from the same chapter replaces the previous one.
				File target = new File(savePath+ cid + bid + ".png");
				if (!isInside(file, target)) {
					return;
				}
				head = target;
				FileOutputStream out = new FileOutputStream(head);
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				// Sharing opens only after the PNG has been written without error.
				setShare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private  Bitmap fileExist(String filename) {
		
		// Only names starting with "http:" are cut to their last segment; any other name is used
		// as it stands.
		if (null != filename && filename.startsWith("http:")) {
			int index = filename.lastIndexOf("/");
			String  s= filename.substring(index+1);
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid + "cache/" + s, opts);
		}else {
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/kmh/" + cid + bid + "cache/" + filename, opts);
		}
		// Returns the decode and also stores it in the bitmap field.
		return bitmap;
	}
	
	private void setShare(){
		mController.setShareMedia(new UMImage( this, photo));
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler( new QZoneSsoHandler(this , "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY"));
		mController.getConfig().supportQQPlatform(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY", "http://www.umeng.com/social");
		//支持分享到所有的平台
		mController.getConfig().setPlatforms(SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.QZONE,SHARE_MEDIA.QQ,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.TENCENT);
		 mController.getConfig()
	        .supportWXPlatform(this, appID, contentUrl)
	        .setWXTitle("漫画大全很不错");
		 mController.getConfig()
	        .supportWXCirclePlatform(this, appID, contentUrl)
	        .setCircleTitle("漫画大全还不错...");
		mController.getConfig().setSinaCallbackUrl( "https://api.weibo.com/oauth2/default.html");
		// Opens the share panel with the cropped photo set above.
		mController.openShare(PortPicActivity.this, false);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the ad manager's screen receiver before the activity is torn down.
		SpotManager.getInstance(PortPicActivity.this).unregisterSceenReceiver();
		super.onDestroy();
	}
	
	public void showPopupWindow(View parent) {  
		// The light pop-up is built once and kept in lightPw, apart from the page list's pw.
		PopupWindow pw = lightPw;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
        // 一个自定义的布局，作为显示的内容  
        if (pw == null) {  
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))  
                    .inflate(R.layout.subject_list, null);  
            int width = wm.getDefaultDisplay().getWidth();  
            // A 320-pixel-wide display gets a 150 by 200 pop-up; every other width gets 200 by
            // 300.
            if(width==320){  
                pw = new PopupWindow(view, 150, 200);  
            }else if(width==480){  
                pw = new PopupWindow(view, 200, 300);  
            }else{  
                pw = new PopupWindow(view, 200, 300);  
            }  
            lightPw = pw;
        }  
        pw.setFocusable(true);  
        // 设置点击窗口外边窗口消失  
        pw.setOutsideTouchable(true);  
        pw.setBackgroundDrawable(new BitmapDrawable());  
        // Centres the pop-up under its anchor; an anchor 100 wide and a pop-up 200 wide give xpos
        // -50.
        int xpos = parent.getWidth() / 2 - pw.getWidth() / 2;                
        // xpos为pop的x轴偏移量  
          
        Log.i("code", "wm.getDefaultDisplay().getWidth() :"                  
                + wm.getDefaultDisplay().getWidth() / 2);                    
        Log.i("code", "pw.getWidth() :" + pw.getWidth() / 2);                
        Log.i("code", xpos + "");                                            
        // 设置pop显示的位置，以parent的左下角开始，y轴偏移量为10个像素  
        pw.showAsDropDown(parent, xpos, 10);  
    }  
	
	public void showPageWindow(View parent) {  
		 // One-based labels, so a 12-page chapter lists "1" through "12".
		 List<String> pages = new ArrayList<String>();
	        for (int i = 0; i < picQueue.size(); i++) {
	        	pages.add("" + (i + 1));
			}
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
      // 一个自定义的布局，作为显示的内容  
      if (pw == null) {  
          View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))  
                  .inflate(R.layout.subject_list, null);  
          ListView lvGroup = (ListView) view.findViewById(R.id.lvGroup);  
		  GroupAdapter adapter = new GroupAdapter(pages,this);
          lvGroup.setAdapter(adapter);  
          lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
              @Override  
              public void onItemClick(AdapterView<?> arg0, View arg1,  
                      int position, long arg3) { 
            	  
            	  // isJump must be set before the page changes, so onPageSelected frees the other
            	  // pages and reloads this one.
            	  isJump = true;
            	  viewpager.setCurrentItem(position);
                  pw.dismiss();  
              }  
          });  
            
          int width = wm.getDefaultDisplay().getWidth();  
          // A 320-pixel-wide display gets 150 by 200, a 480-pixel-wide one 200 by 300, and
          // anything else 200 by 400.
          if(width==320){  
              pw = new PopupWindow(view, 150, 200);  
          }else if(width==480){  
              pw = new PopupWindow(view, 200, 300);  
          }else{  
              pw = new PopupWindow(view, 200, 400);  
          }  
      }  
      pw.setFocusable(true);  
      // 设置点击窗口外边窗口消失  
      pw.setOutsideTouchable(true);  
      pw.setBackgroundDrawable(new BitmapDrawable());  
      int xpos = parent.getWidth() / 2 - pw.getWidth() / 2;                
      Log.i("code", "wm.getDefaultDisplay().getWidth() :"                  
              + wm.getDefaultDisplay().getWidth() / 2);                    
      Log.i("code", "pw.getWidth() :" + pw.getWidth() / 2);                
      Log.i("code", xpos + "");                                            
      // 设置pop显示的位置，以parent的左下角开始，y轴偏移量为10个像素  
      pw.showAsDropDown(parent, xpos, 10);  
  }  
	
	/**
	 * Set by the page list before a jump and cleared by the handler once a page has been
	 * delivered.
	 */
	private boolean isJump;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean value;
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_UP:
		    // Volume up goes back a page; at the first page the decrement is undone and nothing
		    // moves, so 0 becomes -1 and is restored to 0.
		    if (--currentIndex < 0) {
		    	currentIndex ++;
		}else {
			viewpager.setCurrentItem(currentIndex);
		}
	        value = true;
	        break;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume down goes forward a page, with the same undo at the last page.
			if (++currentIndex >=picQueue.size()) {
		    	currentIndex --;
			}else {
				viewpager.setCurrentItem(currentIndex);
			}
	    	// Both volume keys report the event as handled, so the system volume does not change.
	    	value = true;
	        break;
	    default:
	        value = super.onKeyDown(keyCode, event);
	        break;
	    }
	    return value;
	}
	
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{
        //当屏幕检测到第一次触摸的时候执行
        @Override
        public boolean onDown(MotionEvent e) {
        	// Each first touch flips the overlay between shown and hidden.
        	if (showOverlayer) {
        		hideOverlay();
			}else {
				showOverlay();
			}
            return super.onDown(e);
        }

        //当双击时候执行
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	
        	Log.i("MyGesture", "onDoubleTap");
            Intent intent = new Intent(PortPicActivity.this, TouchImageActivity.class);
            // Opens the viewer on the cache path built from the raw page entry, without cutting a
            // full URL to its last segment.
            intent.putExtra("path", "/mnt/sdcard/kmh/"+cid+bid+"cache/"+picQueue.get(currentIndex));
            startActivity(intent);
            return super.onDoubleTap(e);
        }

        //双击手势中发生事件的时候执行
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
        	Log.i("MyGesture", "onDoubleTapEvent");
            return super.onDoubleTapEvent(e);
        }
    
    }
    
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// During a pinch, scrolls are consumed without panning.
			if (mOnScale) {
				return true;
			}

			if (mPaused) {
				return false;
			}
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// Pans by the negated distance, so the picture follows the finger, then keeps it
				// centred where it is smaller than the view.
				imageView.panBy(-distanceX, -distanceY);
				imageView.center(true, true);
				imageView.center(true, true);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap, which excludes the first tap of a double tap, flips the
			// overlay.
			if (showOverlayer) {
				hideOverlay();
			} else {
				showOverlay();
			}
			
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused) {
				return false;
			}
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// A picture fitted below its natural size toggles between 1 and 3: above 2 it
				// returns to 1, otherwise it zooms to 3 at the tap.
				if (imageView.mBaseZoom < 1.0f) {
					if (imageView.getScale() > 2.0f) {
						imageView.zoomTo(1.0f);
					} else {
						imageView.zoomToPoint(3.0f, e.getX(), e.getY());
					}
				} else if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2f) {
					imageView.zoomTo(imageView.mMinZoom);
				} else {
					imageView.zoomToPoint(imageView.mMaxZoom, e.getX(), e.getY());
				}
			}
			return true;
		}
	}

	public class MyOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * The last scale and focus point seen in onScale, used when the pinch ends.
		 */
		float currentScale;
		float currentMiddleX;
		float currentMiddleY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			final ImageViewTouch imageView = getCurrentImageView();
			if (null != imageView) {
				// A pinch that ends past the limits is animated back and stored clamped; with a
				// maximum of 4, a pinch ending at 5 settles at 4.
				if (currentScale > imageView.mMaxZoom) {
					imageView
							.zoomToNoCenterWithAni(currentScale
									/ imageView.mMaxZoom, 1f, currentMiddleX,
									currentMiddleY);
					currentScale = imageView.mMaxZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
							currentMiddleY);
				} else if (currentScale < imageView.mMinZoom) {
					imageView.zoomToNoCenterWithAni(currentScale,
							imageView.mMinZoom, currentMiddleX, currentMiddleY);
					currentScale = imageView.mMinZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
							currentMiddleY);
				} else {
					imageView.zoomToNoCenter(currentScale, currentMiddleX,
							currentMiddleY);
				}
				imageView.center(true, true);
				// The flag is cleared 300 ms after the pinch ends, so trailing touch events
				// neither pan nor turn the page.
				imageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mOnScale = false;
					}
				}, 300);
			}

		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {
			final ImageViewTouch imageView = getCurrentImageView();
			if (null != imageView) {
				// The new scale is the current scale times the step factor; 1.5 times 1.2 gives
				// 1.8, applied at the pinch's focus point only while the gesture is in progress.
				float ns = imageView.getScale() * detector.getScaleFactor();
				currentScale = ns;
				currentMiddleX = mx;
				currentMiddleY = my;
				if (detector.isInProgress()) {
					imageView.zoomToNoCenter(ns, mx, my);
				}
			}
			return true;
		}

	}
	
}
