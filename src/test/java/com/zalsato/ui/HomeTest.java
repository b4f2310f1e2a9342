/*
 * Drives HomeActivity under Robolectric against the backend from TestSupport.backend(), reaching
 * it the way MainActivity's first tab does. The tests cover the hot-book grid and its cover
 * downloads, the fail panel with its reload, and the intents for book details and search. Loads
 * are asynchronous, so checks poll with TestSupport.await. The failure test points the static
 * URLUtils.BASEURL at a dead port and later puts back the URL that backend() returned.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.utils.URLUtils;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** HomeActivity as MainActivity's first tab starts it when the splash brought no json. */
	private static HomeActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("json", (String) null)).setup().get();
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(HomeActivity.class, tab).setup().get();
	}

	/**
	 * Returns the RGB of the top-left pixel with the alpha byte masked off, or -1 while the
	 * ImageView holds anything but a BitmapDrawable, so a poll can wait for one particular
	 * downloaded cover.
	 */
	private static int color(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF : -1;
	}

	@Test
	public void withoutJsonTheHotBooksLoadAsGridCellsWhoseCoversArrive() throws Exception {
		TestSupport.backend();
		HomeActivity home = home();
		final GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Waiting for a first child means the adapter is set and rows are laid out before any
		// getChildAt call.
		TestSupport.await(() -> grid.getChildCount() > 0);
		assertEquals("热门漫画", ((TextView) home.findViewById(R.id.title)).getText().toString());
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals(Integer.parseInt(home.getString(R.string.gridnum)), grid.getNumColumns());
		assertEquals("星海之冠", ((TextView) grid.getChildAt(0).findViewById(R.id.homename)).getText().toString());
		final ImageView cover = (ImageView) grid.getChildAt(1).findViewById(R.id.homeimage);
		TestSupport.await(() -> color(cover) == 0x5cb85c); // c2.png replaces graypic
	}

	@Test
	public void aFailedLoadShowsTheFailPanelWhoseReloadBringsTheGridBack() throws Exception {
		String url = TestSupport.backend();
		// Binding port 0 takes a free port, and closing it at once leaves it with no listener, so
		// every home request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			URLUtils.BASEURL = "http://127.0.0.1:" + closed.getLocalPort();
		}
		HomeActivity home = home();
		final View grid = home.findViewById(R.id.gridview), fail = home.findViewById(R.id.shibai);
		TestSupport.await(() -> fail.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, grid.getVisibility());

		// The real base URL has to be back before reload is tapped, or the second request fails as
		// well.
		URLUtils.BASEURL = url;
		home.findViewById(R.id.reload).performClick();
		TestSupport.await(() -> grid.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, fail.getVisibility());
		assertEquals(9, ((GridView) grid).getAdapter().getCount());
	}

	@Test
	public void aCellOpensItsBookDetail() throws Exception {
		TestSupport.backend();
		HomeActivity home = home();
		final GridView grid = (GridView) home.findViewById(R.id.gridview);
		TestSupport.await(() -> grid.getChildCount() > 2);
		// Position 2 is the third book, and its id, name and cover URL must all travel in the
		// extras.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("/3/", detail.getStringExtra("id"));
		assertEquals("灵剑少年", detail.getStringExtra("name"));
		assertEquals(URLUtils.BASEURL + "/img/c3.png", detail.getStringExtra("image"));
	}

	@Test
	public void theSearchBoxAndButtonOpenSearch() {
		TestSupport.backend();
		HomeActivity home = home();
		// getNextStartedActivity consumes each intent, so each pass of the loop sees only the
		// activity its own click started.
		for (int id : new int[] { R.id.searchla, R.id.searchbtns }) {
			home.findViewById(id).performClick();
			assertEquals(SearchActivity.class.getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
