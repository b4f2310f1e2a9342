/*
 * Keeps the image placement in mMatrix, applied through the MATRIX scale type. init resets it to a
 * centred fit whenever the activity or the display area changes. onTouchEvent then moves it by
 * finger deltas in DRAG mode, or rescales it around the two-finger midpoint in ZOOM mode, between
 * the fit scale and three times that. After each change keepInArea shifts it with
 * ImageViewTouch.centerDelta so the image stays centred or edge to edge. A touch that lifts
 * without passing the touch slop goes to the activity.
 */
package com.zalsato.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.zalsato.ui.TouchImageActivity;

/**
 * 单指拖动、双指缩放的图片视图。图片先整张适应显示区域并居中，最多放大到 3 倍，
 * 拖动不会露出空边。没有拖动也没有第二根手指的点击交给 TouchImageActivity.onTouch 翻页。
 */
public class DragImageView extends ImageView {

	/**
	 * Touch modes: NONE ignores moves, DRAG pans with one finger, ZOOM scales with two.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// 相对适应大小的最大放大倍数
	private static final float MAX_ZOOM = 3f;

	private TouchImageActivity mActivity;
	/**
	 * 0 means not set; areaWidth and areaHeight then fall back to the view's own size.
	 */
	private int screen_W;
	private int screen_H;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	/**
	 * Scale at which the whole image fits the area; the lower bound of zooming and the base for
	 * MAX_ZOOM.
	 */
	private float mFitScale = 1f;

	private final int mTouchSlop;
	private int mode = NONE;
	/**
	 * Set once a drag passes the touch slop or a second finger lands, which stops the final lift
	 * from counting as a tap.
	 */
	private boolean mMoved;
	private float mStartX, mStartY;
	private float mLastX, mLastY;
	private float mStartSpan;
	/**
	 * Scale and matrix saved at pinch start; each move rescales from them, so the result is always
	 * mSavedScale * span / mStartSpan with no error building up frame by frame.
	 */
	private float mSavedScale;
	private float mMidX, mMidY;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		// Touch slop in pixels, already scaled for the screen density.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 设置接收点击的 Activity，并让当前图片重新适应显示区域（换图后调用）。
	 */
	public void setmActivity(TouchImageActivity activity) {
		mActivity = activity;
		init();
	}

	/**
	 * 显示区域宽度，变了就让图片重新适应。
	 */
	public void setScreen_W(int screen_W) {
		if (this.screen_W != screen_W) {
			this.screen_W = screen_W;
			init();
		}
	}

	/**
	 * 显示区域高度，变了就让图片重新适应。
	 */
	public void setScreen_H(int screen_H) {
		if (this.screen_H != screen_H) {
			this.screen_H = screen_H;
			init();
		}
	}

	// 显示区域：屏幕宽高还没设时用视图自己的大小
	private int areaWidth() {
		return screen_W > 0 ? screen_W : getWidth();
	}

	private int areaHeight() {
		return screen_H > 0 ? screen_H : getHeight();
	}

	// 整张图适应显示区域并居中
	private void init() {
		Drawable d = getDrawable();
		int areaW = areaWidth();
		int areaH = areaHeight();
		mode = NONE;
		// Without a drawable or known sizes the previous matrix stays; a later setter call runs
		// init again.
		if (d == null || areaW <= 0 || areaH <= 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		// Example: a 1000x2000 image in a 500x800 area gives min(0.5, 0.4) = 0.4, so it is drawn
		// 400x800 and shifted (500 - 400) / 2 = 50 pixels right.
		mFitScale = Math.min(areaW / w, areaH / h);
		mMatrix.reset();
		mMatrix.postScale(mFitScale, mFitScale);
		mMatrix.postTranslate((areaW - w * mFitScale) / 2f, (areaH - h * mFitScale) / 2f);
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		mMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			mMoved = false;
			mStartX = mLastX = event.getX();
			mStartY = mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() >= 2) {
				float span = span(event);
				// A zero span would make the later division by mStartSpan meaningless, so
				// coincident fingers don't start a zoom.
				if (span > 0) {
					mode = ZOOM;
					mMoved = true;
					mStartSpan = span;
					mSavedMatrix.set(mMatrix);
					mSavedScale = getScale();
					// The midpoint is fixed at pinch start, so the content under it stays put for
					// the whole pinch.
					mMidX = (event.getX(0) + event.getX(1)) / 2f;
					mMidY = (event.getY(0) + event.getY(1)) / 2f;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float x = event.getX();
				float y = event.getY();
				// Movement within the slop on both axes is ignored, so a slightly shaky tap still
				// reaches the activity.
				if (!mMoved && (Math.abs(x - mStartX) > mTouchSlop || Math.abs(y - mStartY) > mTouchSlop)) {
					mMoved = true;
				}
				if (mMoved) {
					mMatrix.postTranslate(x - mLastX, y - mLastY);
					keepInArea();
					setImageMatrix(mMatrix);
					mLastX = x;
					mLastY = y;
				}
			} else if (mode == ZOOM && event.getPointerCount() >= 2) {
				float span = span(event);
				if (span > 0) {
					// Example: with saved and fit scale 0.4, fingers spreading from 100 to 250
					// pixels give 0.4 * 250 / 100 = 1.0, below the 1.2 ceiling (3 x 0.4), so it is
					// kept.
					float scale = mSavedScale * span / mStartSpan;
					scale = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale));
					mMatrix.set(mSavedMatrix);
					// The factor is relative to the saved matrix, which already carries
					// mSavedScale.
					float delta = scale / mSavedScale;
					mMatrix.postScale(delta, delta, mMidX, mMidY);
					keepInArea();
					setImageMatrix(mMatrix);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 缩放结束，剩下的手指不再拖动，直到全部抬起
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG && !mMoved && mActivity != null) {
				mActivity.onTouch(event);
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	private static float span(MotionEvent event) {
		// Only pointers 0 and 1 are measured; any further fingers are ignored.
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	// 图片比显示区域小的方向上居中，大的方向上不露空边
	private void keepInArea() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		// Maps the drawable's bounds through the current matrix to find where the image lies on
		// screen.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float dx = ImageViewTouch.centerDelta(rect.left, rect.right, areaWidth());
		float dy = ImageViewTouch.centerDelta(rect.top, rect.bottom, areaHeight());
		mMatrix.postTranslate(dx, dy);
	}
}
