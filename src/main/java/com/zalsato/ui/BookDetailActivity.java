/*
 * Shows one book's details fetched from the server as JSON, lists its episodes as a grid of tiles,
 * and lets the user read, collect, or queue episodes for download. onCreate wires the views and
 * listeners, then load() requests the detail; parseBookListJson fills the shared rl and list, and
 * makeView turns list into tiles in views for the GridBoardLayout. The download dialog builds its
 * own tiles with makeDownLoadView, marks episodes already saved (from eps), and gathers new picks
 * in downEpisode. Confirmed picks are written through DatabaseHelper and handed to MainService,
 * whose reference arrives asynchronously through sc after binderService. Reading progress is
 * stored with addPreLook and read back by makeView to choose startEp.
 */
package com.zalsato.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookDetail;
import com.zalsato.model.Episode;
import com.zalsato.service.MainService;
import com.zalsato.utils.ImageLoaderFactory;
import com.zalsato.utils.PicUtil;
import com.zalsato.utils.URLUtils;
import com.zalsato.utils.Utils;
import com.zalsato.widget.GridBoardLayout;
import com.zalsato.widget.MyProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends BaseActivity {
	private ImageView bookimage, comment;
	private TextView bookname, bookauthor, bookstatus, bookstart, bookend, title, shengxu, listtext;
	private Button shoucang, start;
	private ImageButton xiazai;
	private BookDetail rl = new BookDetail();
	private AnimationDrawable animationDrawable;
	private LinearLayout shibai, back;
	private TextView bookcontent, refresh;
	private GridBoardLayout episode;
	/**
	 * Number of tile columns in both grids, parsed from a string resource in onCreate.
	 */
	private int epcount;
	/**
	 * Tiles of the main episode grid, rebuilt from list whenever the sort order is toggled.
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * Episodes in display order; parseBookListJson appends to it and the sort toggle reverses it
	 * in place.
	 */
	List<Episode> list = new ArrayList<Episode>();
	private LinearLayout content;
	/**
	 * Episode the start button opens; parseBookListJson defaults it to the last element of list
	 * and makeView replaces it with the last-read episode.
	 */
	private Episode startEp;
	/**
	 * Download dialog, built on the first download click and shown again on later clicks.
	 */
	private Dialog dialog = null;
	private List<View> downloadViews = new ArrayList<View>();
	/**
	 * Episodes picked in the download dialog but not yet queued; emptied once they are handed to
	 * the service.
	 */
	private List<Episode> downEpisode = new ArrayList<Episode>();
	private String id, name, image, bookId;
	/**
	 * Nums of episodes already stored for this book, filled from the database each time the
	 * download button is clicked.
	 */
	final List<String> eps = new ArrayList<String>();
	/**
	 * Raw detail response kept so parseDownLoadJson can rewrite its episodes array before it is
	 * saved.
	 */
	private JSONObject jsonDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		bookimage = (ImageView) findViewById(R.id.bookimage);
		bookname = (TextView) findViewById(R.id.bookname);
		bookauthor = (TextView) findViewById(R.id.bookauthor);
		bookstatus = (TextView) findViewById(R.id.bookstatus);
		bookstart = (TextView) findViewById(R.id.bookstart);
		bookend = (TextView) findViewById(R.id.bookend);
		title = (TextView) findViewById(R.id.title);
		shengxu = (TextView) findViewById(R.id.shengxu);
		listtext = (TextView) findViewById(R.id.listtext);
		shoucang = (Button) findViewById(R.id.shoucang);
		xiazai = (ImageButton) findViewById(R.id.xiazai);
		shibai = (LinearLayout) findViewById(R.id.shibai);
		bookcontent = (TextView) findViewById(R.id.bookcontent);
		episode = (GridBoardLayout) findViewById(R.id.episodelist);
		content = (LinearLayout) findViewById(R.id.content);
		// Integer.valueOf throws NumberFormatException here if the resource text is not a whole
		// number.
		epcount = Integer.valueOf(getResources().getString(R.string.epnum));
		start = (Button) findViewById(R.id.start);
		back = (LinearLayout) findViewById(R.id.backpic);
		// The banner is added only when the static MainService.hengfu flag is set.
		if (MainService.hengfu) {
			// 横幅广告条
			AdView adView = new AdView(this, AdSize.FIT_SCREEN);
			// 获取要嵌入广告条的布局
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
			// 将广告条加入到布局中
			adLayout.addView(adView);
		}
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Shown before the first request; load's onFinish closes it whether the request succeeds
		// or fails.
		MyProgressDialog.show(BookDetailActivity.this, true, true);

		refresh = (TextView) findViewById(R.id.reload);
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Repeats the same detail request that onCreate makes.
				load();
			}
		});
		shengxu.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("ResourceAsColor")
			public void onClick(View arg0) {
				// The label is toggled between its two texts and doubles as the record of the
				// current order.
				if (shengxu.getText().equals("升序")) {
					shengxu.setText("降序");
				} else {
					shengxu.setText("升序");
				}
				episode.removeAllViewsInLayout();
				// list is reversed first so makeView builds the tiles in the new order; with
				// episodes 1, 2, 3 the grid is rebuilt as 3, 2, 1.
				Collections.reverse(list);
				// Each old tile's parent row is emptied and detached so the rebuilt tiles start in
				// a clean grid.
				for (int i = 0; i < views.size(); i++) {
					View v = views.get(i);
					ViewGroup p = (ViewGroup) v.getParent();
					if (p != null) {
						p.removeAllViewsInLayout();
					}
					episode.removeView(p);
				}
				views.clear();
				// makeView reads the reading progress again, so the highlight and startEp follow
				// the reversed list.
				makeView(list, epcount, 10, views);
				episode.removeAllViews();
				episode.setView(views, epcount, 10);
			}
		});
		shoucang.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button text acts as the collected flag; load sets it when the book is
				// already stored, so later clicks do nothing.
				if (!"已收藏".equals(shoucang.getText())) {
					shoucang.setText("已收藏");
					DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
					SQLiteDatabase db = dbh.getWritableDatabase();
					dbh.addCollect(name, id, image, db);
					// This book's id joins the push tag set, and the whole set is sent to JPush
					// again under the fixed alias, slashes removed as MainActivity does.
					MainService.tag.add(id.replace("/", ""));
					JPushInterface.setAliasAndTags(BookDetailActivity.this, "sk", MainService.tag);
					PicUtil.saveFengmian(bookimage, image);
				}

			}
		});
		xiazai.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
				// A stored JSON string exists only for books that were queued for download before;
				// only then are its saved episode nums added to eps.
				String json = dbh.queryDownLoad(id);
				if (json != null && !"".equals(json)) {
					try {
						// Parsing serves as a check: a malformed string throws before any nums are
						// added.
						JSONObject obj = new JSONObject(json);
						List<Episode> epss = dbh.queryEpisodes(id);
						for (int i = 0; i < epss.size(); i++) {
							Episode ep = epss.get(i);
							eps.add(ep.getNum());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The dialog and its tiles are built once, so tile colours reflect eps as it stood
				// on the first click.
				if (dialog == null) {
					showPopupWindow();
				} else {
					dialog.show();
				}
			}
		});
		start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Runs only when at least one episode was parsed, which is also when startEp was
				// assigned.
				if (list.size() > 0) {
					final Episode ep = startEp;
					AsyncHttpClient httpClient = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("id", ep.getLink());
					params.put("bookId", bookId);
					// The page request sends the episode link and bookId, and the raw response is
					// passed on to TouchImageActivity as the "json" extra after progress is
					// recorded.
					httpClient.get(URLUtils.BASEURL + "/PicServlet.shtml", params, new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							MyProgressDialog.show(BookDetailActivity.this, true, true);
						}

						@Override
						public void onSuccess(final String response) {
							Intent intent = new Intent(BookDetailActivity.this, TouchImageActivity.class);
							intent.putExtra("json", response);
							DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
							SQLiteDatabase db = dbh.getWritableDatabase();
							dbh.addPreLook(name, ep.getNum(), image, id, db);
							PicUtil.saveFengmian(bookimage, image);
							MyProgressDialog.hideDialog();
							startActivity(intent);
						}

						@Override
						public void onFinish() {
							MyProgressDialog.hideDialog();
						}
					});
				}
			}
		});
		load();
		binderService();
	}

	protected void load() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Book id, name and cover come from the launching intent; bundle is null and throws here
		// if it was started without extras.
		id = bundle.getString("id");
		name = bundle.getString("name");
		title.setText("漫画详情");
		image = bundle.getString("image");
		final RequestParams params = new RequestParams();
		params.put("id", id);
		// Content stays hidden until a successful response fills it.
		content.setVisibility(View.GONE);
		final AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.get(URLUtils.BASEURL + "/BookDetailServlet.shtml", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				if (jsonObject != null) {
					jsonDetail = jsonObject;
					parseBookListJson(jsonObject);
					// The cover URL from the intent is preferred; otherwise IMAGEHEADURL is
					// prefixed to the image path from the response.
					if (!"".equals(image) && image != null) {
						ImageLoaderFactory.getImageSetter().showImageAsyn(bookimage, image, 0);
					} else {
						ImageLoaderFactory.getImageSetter().showImageAsyn(bookimage, URLUtils.IMAGEHEADURL + rl.getImage(), 0);
					}
					bookId = rl.getBookId();
					bookname.setText(rl.getName());
					// Eight spaces indent the first line of the summary.
					bookcontent.setText("        " + rl.getContent());
					bookauthor.setText(rl.getAuthor());
					bookstatus.setText(rl.getStatus());
					bookstart.setText(rl.getStartTime());
					bookend.setText(rl.getEndTime());
					listtext.setText("漫画列表");
					// Tiles are built only after parsing, so list already holds the episodes; 10
					// is the gap in dip.
					makeView(list, epcount, 10, views);
					episode.setView(views, epcount, 10);
					DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
					SQLiteDatabase db = dbh.getWritableDatabase();
					// The collected state is looked up by book name, not by id.
					if (dbh.queryCollect(name, db) > 0) {
						shoucang.setText("已收藏");
					}
					db.close();
					content.setVisibility(View.VISIBLE);
					shibai.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFinish() {
				// Runs after both success and failure, so the progress dialog shown in onCreate is
				// always closed.
				MyProgressDialog.hideDialog();
			}

			@Override
			public void onFailure(Throwable arg0) {
				super.onFailure(arg0);
				// Swaps the content for the failure panel.
				content.setVisibility(View.GONE);
				shibai.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Builds the download dialog at full screen width and 90% of screen height; for a
	 * 1280-pixel-tall display lp.height is 1152.
	 */
	public void showPopupWindow() {
		dialog = new Dialog(BookDetailActivity.this);
		View view = getLayoutInflater().inflate(R.layout.downlist, null);
		GridBoardLayout gb = (GridBoardLayout) view.findViewById(R.id.episodelist);
		Button button = (Button) view.findViewById(R.id.downloadbtn);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		lp.height = (int) (d.getHeight() * 0.9); // 高度
		lp.width = d.getWidth(); // 宽度

		dialogWindow.setAttributes(lp);

		// Tile size is derived from the dialog width, with an 8 dip gap, rather than from the
		// screen metrics makeView uses.
		makeDownLoadView(list, epcount, 8, downloadViews, lp.width);
		gb.setView(downloadViews, epcount, 8);
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On Wi-Fi the picks are queued at once; otherwise a confirmation dialog runs the
				// same steps.
				if (Utils.isWiFiActive(BookDetailActivity.this)) {
					final DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
					// Each pick is stored twice, as a book episode and as a download entry, with
					// an empty final argument.
					for (int i = 0; i < downEpisode.size(); i++) {
						Episode ep = downEpisode.get(i);
						dbh.addEpisode(id, ep.getNum(), ep.getLink(), "");
						dbh.addToDownLoad(id, ep.getLink(), name, ep.getNum(), "");
					}
					if (downEpisode.size() > 0) {
						// Runs after addEpisode, so queryEpisodes inside parseDownLoadJson already
						// sees the newly added episodes.
						String json = parseDownLoadJson(jsonDetail);
						dbh.addDownLoad(id, json);
						// mainService is set only once the binding started in binderService has
						// connected.
						mainService.downLoadImage(id, name, downEpisode);
						showNotification(name, downEpisode);
						downEpisode.clear();
					}
					dialog.dismiss();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
					builder.setMessage("处于3G状态可能耗费大量的流量，确定下载吗?");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							final DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
							for (int i = 0; i < downEpisode.size(); i++) {
								Episode ep = downEpisode.get(i);
								dbh.addEpisode(id, ep.getNum(), ep.getLink(), "");
								dbh.addToDownLoad(id, ep.getLink(), name, ep.getNum(), "");
							}
							if (downEpisode.size() > 0) {
								String json = parseDownLoadJson(jsonDetail);
								dbh.addDownLoad(id, json);
								mainService.downLoadImage(id, name, downEpisode);
								showNotification(name, downEpisode);
								downEpisode.clear();
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							// Cancelling also hides the download dialog, keeping it for reuse.
							dialog.hide();
						}
					});
					builder.create().show();
				}
			}
		});
	}

	/**
	 * Builds one tile per episode into views; tile side = (screen width − (count + 1) × dip ×
	 * density) / count, e.g. 720 pixels, 5 columns, 10 dip, density 2 gives (720 − 120) / 5 = 120
	 * pixels.
	 */
	public void makeView(List<Episode> list, int count, int dip, List<View> views) {
		// 从当前已阅读的话数 给start按钮赋值
		DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Progress is read once per build; every tile compares its num with the same value.
		String[] preLook = dbh.queryPreLook(name, db);
		final String epname = preLook[1];
		for (int i = 0; i < list.size(); i++) {
			final Episode ep = list.get(i);
			final LinearLayout newpopu = new LinearLayout(BookDetailActivity.this);
			newpopu.setOrientation(LinearLayout.VERTICAL);
			newpopu.setBackgroundResource(R.drawable.corner_white);

			// This local TextView shadows the name field, which is why the click handler uses
			// BookDetailActivity.this.name.
			final TextView name = new TextView(BookDetailActivity.this);
			name.setTextColor(getResources().getColor(R.color.textcolor));
			name.setText(list.get(i).getNum());
			name.setTextSize(15.0f);
			name.setGravity(Gravity.CENTER);
			name.setTag(i);
			// The episode recorded by queryPreLook as last read overrides the default startEp, and
			// it is highlighted. preLook[1] holds that episode's num.
			if (ep.getNum().equals(epname)) {
				start.setText("继续阅读");
				startEp = ep;
				newpopu.setBackgroundResource(R.drawable.corner_blue);
				name.setTextColor(Color.WHITE);
				newpopu.setClickable(false);
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = (int) (dm.widthPixels - (count + 1) * dip * dm.density) / count;
			newpopu.addView(name, new LinearLayout.LayoutParams(width, width));
			newpopu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping marks the tile, records it as the last-read episode, and opens the
					// reader with "id" and "bookId" extras instead of a prefetched "json".
					newpopu.setBackgroundResource(R.drawable.corner_blue);
					name.setTextColor(Color.WHITE);
					/** 阅读该章节 将阅读进度存入数据库 */
					Intent intent = new Intent(BookDetailActivity.this, TouchImageActivity.class);
					intent.putExtra("id", ep.getLink());
					intent.putExtra("bookId", bookId);
					DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
					SQLiteDatabase db = dbh.getWritableDatabase();
					dbh.addPreLook(BookDetailActivity.this.name, ep.getNum(), image, id, db);
					startActivity(intent);
				}
			});
			views.add(newpopu);
		}
	}

	/**
	 * Same tile layout as makeView but sized from the width passed in; 720 pixels, 5 columns, 8
	 * dip, density 2 gives (int) 624.0 / 5 = 124.
	 */
	public void makeDownLoadView(List<Episode> list, int count, int dip, List<View> views, int widthPixels) {
		for (int i = 0; i < list.size(); i++) {
			final Episode ep = list.get(i);
			final LinearLayout newpopu = new LinearLayout(BookDetailActivity.this);
			newpopu.setOrientation(LinearLayout.VERTICAL);
			newpopu.setBackgroundResource(R.drawable.corner_white);

			final TextView name = new TextView(BookDetailActivity.this);
			name.setTextColor(getResources().getColor(R.color.textcolor));
			name.setText(list.get(i).getNum());
			name.setTextSize(15.0f);
			name.setGravity(Gravity.CENTER);
			name.setTag(i);
			// Episodes already stored start blue.
			if (eps.contains(ep.getNum())) {
				newpopu.setBackgroundResource(R.drawable.corner_blue);
				name.setTextColor(Color.WHITE);
			}
			name.setPadding(5, 2, 5, 2);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = (int) (widthPixels - (count + 1) * dip * dm.density) / count;
			newpopu.addView(name, new LinearLayout.LayoutParams(width, width));
			newpopu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Stored episodes stay blue and never enter downEpisode; other tiles toggle
					// membership, matched against the Episode objects taken from list.
					if (eps.contains(ep.getNum())) {
						newpopu.setBackgroundResource(R.drawable.corner_blue);
						name.setTextColor(Color.WHITE);
					} else {
						if (!downEpisode.contains(ep)) {
							newpopu.setBackgroundResource(R.drawable.corner_blue);
							name.setTextColor(Color.WHITE);
							downEpisode.add(ep);
						} else {
							newpopu.setBackgroundResource(R.drawable.corner_white);
							name.setTextColor(getResources().getColor(R.color.textcolor));
							downEpisode.remove(ep);
						}
					}
				}
			});
			views.add(newpopu);
		}
	}

	/**
	 * Copies the detail fields into rl and appends each episode to list; a JSONException stops at
	 * the failing field but keeps what was parsed.
	 */
	private void parseBookListJson(JSONObject jsonObject) {
		try {
			try {
				rl.setImage(jsonObject.getString("image"));
				rl.setName(jsonObject.getString("name"));
				rl.setContent(jsonObject.getString("content"));
				rl.setAuthor(jsonObject.getString("author"));
				rl.setStatus(jsonObject.getString("status"));
				rl.setStartTime(jsonObject.getString("startTime"));
				rl.setEndTime(jsonObject.getString("endTime"));
				rl.setBookId(jsonObject.getString("bookId"));
				JSONArray jsonArray = jsonObject.getJSONArray("episodes");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject epJson = (JSONObject) jsonArray.get(i);
					Episode ep = new Episode();
					ep.setLink(epJson.getString("link"));
					ep.setNum(epJson.getString("num"));
					ep.setStatus(epJson.getString("status"));
					list.add(ep);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rl.setEpisodes(list);
			// With an empty list, get(-1) throws and the outer catch leaves startEp unchanged.
			startEp = list.get(list.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the episodes array in the given object with link/num pairs of every episode stored
	 * for this book and returns the JSON text; it changes jsonDetail itself.
	 */
	private String parseDownLoadJson(JSONObject jsonObject) {
		BookDetail rl = new BookDetail();
		// If a getString call throws, episode collection is skipped and the array stays empty.
		JSONArray jsonArrayDownLoad = new JSONArray();
		try {
			try {
				rl.setImage(jsonObject.getString("image"));
				rl.setName(jsonObject.getString("name"));
				rl.setContent(jsonObject.getString("content"));
				rl.setAuthor(jsonObject.getString("author"));
				rl.setStatus(jsonObject.getString("status"));
				rl.setStartTime(jsonObject.getString("startTime"));
				rl.setEndTime(jsonObject.getString("endTime"));
				DatabaseHelper dbh = new DatabaseHelper(BookDetailActivity.this);
				List<Episode> eps = dbh.queryEpisodes(id);
				for (int i = 0; i < eps.size(); i++) {
					Episode ep = eps.get(i);
					JSONObject object = new JSONObject();
					object.put("link", ep.getLink());
					object.put("num", ep.getNum());
					jsonArrayDownLoad.put(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Remove then put swaps the server's episode list for the locally stored one.
		jsonObject.remove("episodes");
		try {
			jsonObject.put("episodes", jsonArrayDownLoad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key closes the download dialog, if any, and finishes the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (dialog != null)
				dialog.cancel();
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Posts a notification tagged with the book id and number 1, so another download of the same
	 * book replaces it; tapping it opens DownLoadBookActivity.
	 */
	private void showNotification(String name, List<Episode> eps) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// 定义通知栏展现的内容信息

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "正在下载...";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		// 定义下拉通知栏时要展现的内容信息

		Context context = getApplicationContext();
		CharSequence contentTitle = "正在下载" + name;
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(BookDetailActivity.this, DownLoadBookActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(BookDetailActivity.this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
		mNotificationManager.notify(id, 1, notification);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in binderService.
		unbindService(sc);
	}

	/**
	 * Receives the service through its LocalBinder when the binding connects; a disconnect leaves
	 * the old reference in place.
	 */
	private ServiceConnection sc = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mainService = ((MainService.LocalBinder) service).getService();
		}
	};
	MainService mainService = null;

	private void binderService() {
		Intent intent = new Intent(this, MainService.class);
		// BIND_AUTO_CREATE starts MainService if it is not already running.
		bindService(intent, sc, Service.BIND_AUTO_CREATE);
	}
}
