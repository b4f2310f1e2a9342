/*
 * Tests the path from the splash screen into MainActivity and its tabs. LogoActivity hands the
 * home json, or an explicit null when the home request fails, to MainActivity, whose current tab
 * intent then starts HomeActivity. The tests also check that the radio buttons switch tabs and
 * that stored favourites appear in the JPushInterface statics once setup is done. They check that
 * a "tagName" extra picks the opening tab and that the back key goes through WebViewActivity,
 * whose result decides whether MainActivity finishes.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.BookList;
import com.zalsato.utils.URLUtils;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Reads, through the TabHost shadow, the intent of the tab now shown; that intent names the
	 * activity the tab would launch.
	 */
	private static Intent tabIntent(MainActivity main) {
		return shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	@Test
	public void splashHandsTheHomeJsonToMainAndHomeShowsTheBooks() throws Exception {
		TestSupport.backend();
		final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The splash starts its next screen only from posted work, so each poll moves the main
		// looper clock 100 ms on and then checks for a started activity. The one-element array
		// lets the lambda hand that intent out.
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (next[0] = shadowOf(logo).getNextStartedActivity()) != null;
		});
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// The extra must carry the home response, a json text with a "name" key.
		assertTrue(next[0].getStringExtra("json").contains("\"name\""));
		assertTrue(logo.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tabIntent(main)).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		assertTrue(grid.getAdapter().getCount() > 0);
		assertNotNull(((BookList) grid.getAdapter().getItem(0)).getName());
	}

	@Test
	public void splashMovesOnWithoutJsonWhenTheHomeRequestFails() throws Exception {
		TestSupport.backend();
		// This base URL makes the splash's home request fail.
		URLUtils.BASEURL = "http://127.0.0.1:9";
		final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (next[0] = shadowOf(logo).getNextStartedActivity()) != null;
		});
		// The key is still put with a null value, which is the no-json case HomeTest starts from.
		assertTrue(next[0].hasExtra("json"));
		assertNull(next[0].getStringExtra("json"));
	}

	@Test
	public void radioButtonsSwitchTabsAndFavouritesBecomePushTags() {
		TestSupport.backend();
		DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// One favourite with id "/12/" is stored before MainActivity is set up; afterwards the
		// alias is "sk" and the tag set holds just "12", the id without its slashes.
		dbh.addCollect("书", "/12/", "/c.png", dbh.getWritableDatabase());
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("json", (String) null)).setup().get();
		assertEquals("sk", JPushInterface.alias);
		assertEquals(Collections.singleton("12"), JPushInterface.tags);

		int[] buttons = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2,
				R.id.radio_button3, R.id.radio_button4 };
		Class<?>[] screens = { HomeActivity.class, KindActivity.class, SearchActivity.class,
				MyBookActivity.class, SettingActivity.class };
		// Walking from the last button to the first checks every tab's intent and ends back on the
		// home tab.
		for (int i = buttons.length - 1; i >= 0; i--) {
			((RadioButton) main.findViewById(buttons[i])).setChecked(true);
			assertEquals(screens[i].getName(), tabIntent(main).getComponent().getClassName());
		}
		// A fresh MainActivity given the "tagName" extra must open straight on TAB_SETTING.
		TabHost host = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("tagName", MainActivity.TAB_SETTING)).setup().get().getTabHost();
		assertEquals(MainActivity.TAB_SETTING, host.getCurrentTabTag());
	}

	@Test
	public void backOpensTheExitPageWhoseAnswerDecides() {
		TestSupport.backend();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("json", (String) null)).setup();
		MainActivity main = controller.get();
		// An ACTION_DOWN back event alone starts the exit page for a result.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent exit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WebViewActivity.class.getName(), exit.getComponent().getClassName());

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, exit).setup().get();
		page.findViewById(R.id.cancel).performClick();
		assertTrue(page.isFinishing());
		// receiveResult feeds the page's result code back into main, and the code that cancel
		// leaves must not finish it.
		shadowOf(main).receiveResult(exit, shadowOf(page).getResultCode(), null);
		assertTrue(!main.isFinishing());

		page = Robolectric.buildActivity(WebViewActivity.class, exit).setup().get();
		page.findViewById(R.id.sure).performClick();
		// Sure returns result code 1, and only that result makes main finish.
		assertEquals(1, shadowOf(page).getResultCode());
		shadowOf(main).receiveResult(exit, 1, null);
		assertTrue(main.isFinishing());
	}
}
