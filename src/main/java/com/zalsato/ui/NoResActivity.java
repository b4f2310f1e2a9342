/*
 * Shows the disclaimer layout; the back icon finishes the activity and returns to the previous
 * screen.
 */
package com.zalsato.ui;

import android.os.Bundle;
import android.view.View;

import com.zalsato.R;

/**
 * 免责声明: a short disclaimer with a back button.
 */
public class NoResActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_res);

		findViewById(R.id.backpic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
