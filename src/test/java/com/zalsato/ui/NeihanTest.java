/*
 * Tests NeihanListActivity's paged joke list and JieCaoPicActivity. The list stores the last page
 * it loaded in the "history" preferences under its "name" extra, and the last button later loads
 * that stored page. A failed first load shows shibai with reload and last, and each of these must
 * fill the list exactly once when the server is back. A row opens JieCaoPicActivity, which
 * downloads its "detail" picture into the image below a banner holding one AdView.
 */
package com.zalsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.model.JieCaoList;
import com.zalsato.utils.URLUtils;

import net.youmi.android.banner.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NeihanTest {

	private static Intent jokes(String id) {
		// The "name" extra is shown as the title and is also the key the last page is stored under
		// in "history".
		return new Intent(RuntimeEnvironment.getApplication(), NeihanListActivity.class)
				.putExtra("url", id).putExtra("name", "搞笑");
	}

	/** Rows shown, without the footer. */
	private static int rows(ListView list) {
		// Returning -1 while no adapter is set keeps a wait for an exact row count false until
		// data arrives.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static View footer(ListView list) {
		// The footer is the last adapter position; its view is built on its own so a click can ask
		// for the next page.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void loadMoreRemembersThePageThatLastReloadsAndRowsOpenTheirPicture() throws Exception {
		TestSupport.backend();
		NeihanListActivity first = Robolectric.buildActivity(NeihanListActivity.class, jokes("gaoxiao")).setup().get();
		final ListView list = (ListView) first.findViewById(R.id.booklist);
		TestSupport.await(() -> rows(list) == 10);
		assertEquals("搞笑", ((TextView) first.findViewById(R.id.title)).getText().toString());
		footer(list).performClick();
		// Page two adds two jokes, so rows go from 10 to 12 and the stored page becomes 2.
		TestSupport.await(() -> rows(list) == 12);
		assertEquals(2, first.getSharedPreferences("history", Context.MODE_PRIVATE).getInt("搞笑", 0));

		// Opened again later, the list starts at page 1 and "last" swaps in the remembered page.
		NeihanListActivity again = Robolectric.buildActivity(NeihanListActivity.class, jokes("gaoxiao")).setup().get();
		final ListView list2 = (ListView) again.findViewById(R.id.booklist);
		TestSupport.await(() -> rows(list2) == 10);
		// Tapping last swaps the fresh page 1 for the stored page 2, which holds only its 2 rows,
		// and shows a toast with a custom view at CENTER_VERTICAL.
		again.findViewById(R.id.last).performClick();
		TestSupport.await(() -> rows(list2) == 2);
		assertNotNull(ShadowToast.getLatestToast().getView());
		assertEquals(Gravity.CENTER_VERTICAL, ShadowToast.getLatestToast().getGravity());
		assertEquals(2, again.getSharedPreferences("history", Context.MODE_PRIVATE).getInt("搞笑", 0));

		// The click goes through with a null view, so opening the picture depends on the position
		// only.
		list2.performItemClick(null, 0, 0);
		Intent pic = shadowOf(again).getNextStartedActivity();
		assertEquals(JieCaoPicActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals("11", pic.getStringExtra("id"));
		assertEquals("周一早上", pic.getStringExtra("name"));
		assertEquals(URLUtils.BASEURL + "/img/c3.png", pic.getStringExtra("image"));
		assertEquals(URLUtils.BASEURL + "/img/p2.png", pic.getStringExtra("detail"));
	}

	/** Reload, or the jump to the saved page, once the server is back; each tapped twice, both succeed. */
	@Test
	public void aFailedFirstLoadOffersReloadAndLastWhichThenListTheJokesOnce() throws Exception {
		String base = TestSupport.backend();
		for (int button : new int[] { R.id.reload, R.id.last }) {
			// The "/down" suffix makes the first load fail.
			URLUtils.BASEURL = base + "/down";
			NeihanListActivity screen = Robolectric.buildActivity(NeihanListActivity.class, jokes("lengxiao")).setup().get();
			final View shibai = screen.findViewById(R.id.shibai);
			final ListView list = (ListView) screen.findViewById(R.id.booklist);
			TestSupport.await(() -> shibai.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, list.getVisibility());

			URLUtils.BASEURL = base;
			// The activity's URL field is overwritten too, so the retried request reaches the
			// working servlet.
			ReflectionHelpers.setField(screen, "URL", base + "/NeiHanServlet.shtml");
			screen.findViewById(button).performClick();
			screen.findViewById(button).performClick();
			TestSupport.await(() -> list.getVisibility() == View.VISIBLE);
			// The sleep and idle let the second tap's response land, so exactly 3 rows and one
			// footer show that the jokes were not listed twice.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, shibai.getVisibility());
			assertEquals(3, rows(list));
			assertEquals(1, list.getFooterViewsCount());
			// Row 2's click must send that item's own id.
			list.performItemClick(null, 2, 2);
			assertEquals(((JieCaoList) list.getAdapter().getItem(2)).getId(),
					shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
		}
	}

	@Test
	public void thePictureNamedByDetailLoadsIntoTheImageWithTheAdBanner() throws Exception {
		TestSupport.backend();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JieCaoPicActivity.class)
				.putExtra("detail", URLUtils.BASEURL + "/img/p1.png");
		JieCaoPicActivity screen = Robolectric.buildActivity(JieCaoPicActivity.class, intent).setup().get();
		final ImageView image = (ImageView) screen.findViewById(R.id.jiecaoimage);
		TestSupport.await(() -> image.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		LinearLayout ad = (LinearLayout) screen.findViewById(R.id.adLayout);
		// The banner layout must hold exactly one child, an AdView.
		assertEquals(1, ad.getChildCount());
		assertSame(AdView.class, ad.getChildAt(0).getClass());
	}
}
