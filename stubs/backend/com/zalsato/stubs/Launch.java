/*
 * The README's start command, not a test: under Robolectric, the app's host here, it starts the
 * stand-in backend, launches the app as Android does (MyApplication, then LogoActivity), follows
 * the splash into MainActivity and prints what the home tab shows.
 */
package com.zalsato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.TestSupport;
import com.zalsato.model.BookList;
import com.zalsato.ui.HomeActivity;
import com.zalsato.ui.LogoActivity;
import com.zalsato.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		String url = TestSupport.backend();
		System.out.println("backend: " + url);

		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Intent next;
		long end = System.currentTimeMillis() + 15000;
		while ((next = shadowOf(logo).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the splash did not move on");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tab).setup().get();

		System.out.println(((TextView) home.findViewById(R.id.title)).getText());
		ListAdapter books = ((GridView) home.findViewById(R.id.gridview)).getAdapter();
		for (int i = 0; books != null && i < books.getCount(); i++) {
			System.out.println("  " + ((BookList) books.getItem(i)).getName());
		}
	}
}
