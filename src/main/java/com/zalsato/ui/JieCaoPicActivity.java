/*
 * Shows one image loaded from the detail extra with PicUtil.getbitmap, with a progress dialog
 * until it arrives and a banner ad view added to adLayout. A worker thread stores the bitmap in a
 * field and messages a handler. The handler then sets the image on the ImageView and hides the
 * dialog on the main thread.
 */
package com.zalsato.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsato.R;
import com.zalsato.utils.AsyncImageLoader;
import com.zalsato.utils.PicUtil;
import com.zalsato.widget.MyProgressDialog;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;

public class JieCaoPicActivity extends Activity {

	private ImageView imageView;

	private Bitmap bitmap;
	private String detail;
	private Handler handler;
	private AsyncImageLoader asynImage=new AsyncImageLoader();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jie_cao_pic);
		imageView = (ImageView) findViewById(R.id.jiecaoimage);
		MyProgressDialog.show(JieCaoPicActivity.this, true, false);
		detail = getIntent().getStringExtra("detail");
		AdView adView = new AdView(this, AdSize.FIT_SCREEN);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.addView(adView);
		// the handler must exist before the loader thread can post to it
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageView.setImageBitmap(bitmap);
				MyProgressDialog.hideDialog();
			}
		};
		// Loading stays off the UI thread. bitmap is written before sendEmptyMessage, so the
		// handler reads the loaded value. The message code 0 is ignored.
		new Thread() {
			@Override
			public void run() {
				bitmap = PicUtil.getbitmap(detail);
				handler.sendEmptyMessage(0);
			};
		}.start();
	}

}
