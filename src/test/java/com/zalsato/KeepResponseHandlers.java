package com.zalsato;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * loopj 1.4.4 posts a response to the main looper through a handler that holds the
 * AsyncHttpResponseHandler only weakly, and the screens keep no reference to theirs: a garbage
 * collection between the answer and the next idle of the main looper drops the callback. This
 * shadow keeps every response handler of a test reachable (use with @Config(shadows = ...)).
 */
@Implements(AsyncHttpResponseHandler.class)
public class KeepResponseHandlers {
	private static final List<Object> KEPT = new ArrayList<Object>();

	@RealObject
	private AsyncHttpResponseHandler real;

	@Implementation
	protected void __constructor__() {
		synchronized (KEPT) {
			KEPT.add(real);
		}
		Shadow.invokeConstructor(AsyncHttpResponseHandler.class, real);
	}

	@Resetter
	public static void reset() {
		synchronized (KEPT) {
			KEPT.clear();
		}
	}
}
