/*
 * Tests MyBookActivity, the fourth tab, with favourites and recently viewed books written straight
 * into DatabaseHelper before the screen is built. Covers come from cover(), which saves a
 * solid-colour bitmap through PicUtil.saveFengmian under a unique URL, so a row's pixel shows
 * which saved file it loaded. The tests check the favourites list and, after tapping text2, the
 * recent list. They check row contents, the details intent, and delete removing the database
 * record and, for favourites, the push tag. They also cover view recycling and both lists being
 * read again on pause and resume.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.utils.FileUtil;
import com.zalsato.utils.PicUtil;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyBookTest {

	/**
	 * Each test instance builds its own helper on the Robolectric application and uses it to seed
	 * and query the database the screen reads.
	 */
	private final DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());

	/** The my-books tab as MainActivity opens it (MainActivity also registers the push tags). */
	private static ActivityController<MyBookActivity> myBooks() {
		TestSupport.backend();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("json", (String) null)).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button3)).setChecked(true);
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// The controller, not the activity, is returned so a test can pause and resume the same
		// screen.
		return Robolectric.buildActivity(MyBookActivity.class, tab).setup();
	}

	/** A fresh cover url whose cover of this colour is saved as the details screen saves it. */
	private static String cover(int colour) {
		// System.nanoTime in the URL gives each call its own cover file, so no cover from an
		// earlier call can be shown in its place.
		String image = "http://covers.test/" + System.nanoTime() + ".png";
		// Filling a 4x4 bitmap with one colour makes every pixel, including (1,1) read later,
		// equal that colour.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(bitmap);
		PicUtil.saveFengmian(view, image);
		// The saved cover file is removed when the JVM exits.
		FileUtil.getFengmianFile(image).deleteOnExit();
		return image;
	}

	/** Shows row 0 of the list, checks its name and cover and taps it; returns the details intent. */
	private static Intent showAndOpen(MyBookActivity my, View row, String name, int colour) {
		ListView list = (ListView) my.findViewById(R.id.listView);
		assertEquals(name, ((TextView) row.findViewById(R.id.kindlisttext)).getText().toString());
		ImageView iv = (ImageView) row.findViewById(R.id.mybookimage);
		// Pixel (1,1) matching the saved colour proves the row loaded that very cover file.
		assertEquals(colour, ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1));
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(my).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(name, detail.getStringExtra("name"));
		return detail;
	}

	@Test
	public void favouritesShowCoversOpenDetailsAndDeleteDropsTheirPushTag() {
		String image = cover(Color.RED);
		// The blue book is stored first and "书" second, so row 0 showing "书" means the newest
		// favourite is listed first.
		dbh.addCollect("另一本", "/13/", cover(Color.BLUE), dbh.getWritableDatabase());
		dbh.addCollect("书", "/12/", image, dbh.getWritableDatabase());
		MyBookActivity my = myBooks().get();
		ListView list = (ListView) my.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		Intent detail = showAndOpen(my, row, "书", Color.RED);
		assertEquals("/12/", detail.getStringExtra("id"));
		assertEquals(image, detail.getStringExtra("image"));

		// Deleting row 0 must drop it from the adapter and the database and re-register push tags
		// holding only the remaining book's "13".
		row.findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, dbh.queryCollect("书", dbh.getReadableDatabase()));
		assertEquals("sk", JPushInterface.alias);
		assertEquals(Collections.singleton("13"), JPushInterface.tags);
	}

	@Test
	public void aRecycledFavouriteRowShowsNoCoverOfTheBookBefore() {
		// This cover URL was never saved, so the row for "无图" has no file to show.
		dbh.addCollect("无图", "/14/", "http://covers.test/none.png", dbh.getWritableDatabase());
		dbh.addCollect("书", "/12/", cover(Color.RED), dbh.getWritableDatabase());
		ListView list = (ListView) myBooks().get().findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		ImageView iv = (ImageView) row.findViewById(R.id.mybookimage);
		assertEquals(Color.RED, ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1));
		// Passing row back as convertView must return the same view, rebound to "无图" and falling
		// back to the graypic resource instead of keeping the red cover.
		assertSame(row, list.getAdapter().getView(1, row, list));
		assertEquals("无图", ((TextView) row.findViewById(R.id.kindlisttext)).getText().toString());
		assertEquals(R.drawable.graypic, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void recentBooksShowCoversOpenDetailsByUrlAndDelete() {
		String image = cover(Color.GREEN);
		// One recent book is stored with the id "/3/"; tapping text2 switches the list from
		// favourites to recent books.
		dbh.addPreLook("少年", "305", image, "/3/", dbh.getWritableDatabase());
		MyBookActivity my = myBooks().get();
		my.findViewById(R.id.text2).performClick();
		ListView list = (ListView) my.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		Intent detail = showAndOpen(my, row, "少年", Color.GREEN);
		assertEquals("/3/", detail.getStringExtra("id"));
		assertEquals(image, detail.getStringExtra("image"));

		row.findViewById(R.id.delete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// Once the record is gone, queryPreLook returns an array whose first element is null.
		assertNull(dbh.queryPreLook("少年", dbh.getReadableDatabase())[0]);
	}

	@Test
	public void bothListsAreReadAgainWhenTheTabComesBack() {
		ActivityController<MyBookActivity> controller = myBooks();
		ListView list = (ListView) controller.get().findViewById(R.id.listView);
		// A favourite added after setup shows up only after pause and resume, so the list is read
		// from the database again on resume.
		assertEquals(0, list.getAdapter().getCount());
		dbh.addCollect("书", "/12/", cover(Color.RED), dbh.getWritableDatabase());
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());

		controller.get().findViewById(R.id.text2).performClick();
		// The recent list starts empty and is likewise read again on the next resume.
		assertEquals(0, list.getAdapter().getCount());
		dbh.addPreLook("少年", "305", cover(Color.GREEN), "/3/", dbh.getWritableDatabase());
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
	}
}
