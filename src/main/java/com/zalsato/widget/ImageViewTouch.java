/*
 * Displays a bitmap through the product of two matrices: setBaseMatrix fits and centres the bitmap
 * in the view, and mSuppMatrix holds the user's zoom and pan on top. Every change edits one of
 * them and then pushes getImageViewMatrix() to the view. zoomTo, zoomToPoint, panBy and center
 * adjust the user part. An animated zoom first sets the final scale with zoomToNoCenterValue, then
 * plays zoomToNoCenterWithAni. The base matrix is recomputed on layout changes and whenever
 * setImageBitmapResetBase supplies a bitmap.
 */
package com.zalsato.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片视图。显示矩阵由两部分组成：mBaseMatrix 让整张图适应视图并居中，
 * mSuppMatrix 记录用户的缩放和拖动。getScale() 只是 mSuppMatrix 的缩放，1 即适应视图。
 */
public class ImageViewTouch extends ImageView {

	/**
	 * 当前显示的图片，setImageBitmap 和 setImageBitmapResetBase 都会更新它。
	 */
	public final BitmapHolder mBitmapDisplayed = new BitmapHolder(null);

	/**
	 * 适应视图时图片像素到屏幕的比例，小于 1 表示图片被缩小显示。
	 */
	public float mBaseZoom = 1f;
	/**
	 * getScale() 的下限，1 即整张图适应视图。
	 */
	public float mMinZoom = 1f;
	/**
	 * getScale() 的上限，每次算适应矩阵时重新计算。
	 */
	public float mMaxZoom = 3f;

	// 动画时长，和 PortPicActivity 缩放结束后 300ms 的等待一致
	private static final int ZOOM_ANIMATION_DURATION = 300;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Scratch result of getImageViewMatrix, reused so no Matrix is created per call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array for reading values out of a matrix.
	 */
	private final float[] mMatrixValues = new float[9];

	/**
	 * Only read and written through its two accessors; nothing else in this class uses it.
	 */
	private boolean mHasBitmap = false;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public boolean isHasBitmap() {
		return mHasBitmap;
	}

	public void setHasBitmap(boolean hasBitmap) {
		mHasBitmap = hasBitmap;
	}

	/**
	 * 换图但保留当前的缩放和拖动。
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmapDisplayed.setBitmap(bm);
		// The base matrix is left as computed for the previous bitmap; only
		// setImageBitmapResetBase or a layout change recomputes it.
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 换图并按新图重新算适应矩阵。resetSupp 为 true 时同时清掉用户的缩放和拖动。
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		super.setImageBitmap(bitmap);
		mBitmapDisplayed.setBitmap(bitmap);
		if (resetSupp) {
			// With the user matrix cleared, the display matrix becomes the fit alone.
			mSuppMatrix.reset();
		}
		setBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 去掉图片并清掉所有缩放，图片本身不回收。
	 */
	public void clear() {
		// With a null bitmap setBaseMatrix returns early, leaving the base matrix as identity.
		setImageBitmapResetBase(null, true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 视图在设图片之后才有大小，布局时重新适应
		if (changed) {
			setBaseMatrix();
			setImageMatrix(getImageViewMatrix());
		}
	}

	// 整张图适应视图并居中；视图还没有大小或没有图片时为单位矩阵
	private void setBaseMatrix() {
		mBaseMatrix.reset();
		mBaseZoom = 1f;
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		// Example: a 600x1200 bitmap in a 480x800 view gives min(0.8, 0.667) = 0.667, drawn
		// 400x800 and shifted 40 pixels right; mMaxZoom becomes max(3, 1.5) = 3.
		float scale = Math.min(viewWidth / w, viewHeight / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		mBaseZoom = scale;
		// 至少能放大 3 倍，且至少能放大到图片原始像素大小
		mMaxZoom = Math.max(3f, 1f / scale);
	}

	/**
	 * 当前图片到视图的完整矩阵（适应矩阵加用户缩放拖动）。返回的对象会被下次调用覆盖。
	 */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the user matrix after the fit, so pans in mSuppMatrix are in view
		// pixels.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * 用户缩放倍数，1 即适应视图。
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// Reads only the x scale; x and y stay equal because every scale applied here is uniform.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * 平移图片，不做边界检查。
	 */
	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 把图片拉回视图内：在某个方向上比视图小就居中，比视图大就去掉露出的空边。
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The full matrix is used, so the rectangle is the bitmap's bounds in view pixels.
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0;
		float deltaY = 0;
		if (horizontal) {
			deltaX = centerDelta(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			deltaY = centerDelta(rect.top, rect.bottom, getHeight());
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	/** How far to move [start, end] so it is centred when shorter than viewSize, else leaves no empty edge. */
	static float centerDelta(float start, float end, int viewSize) {
		// Example: content 200 long starting at 50 in a 300 view gives (300 - 200) / 2 - 50 = 0;
		// content 500 long starting at 20 gives -20, pulling its left edge back to 0.
		float length = end - start;
		if (length < viewSize) {
			return (viewSize - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	// 以 (centerX, centerY) 为中心把用户缩放设为 scale，只改矩阵
	private void zoomAround(float scale, float centerX, float centerY) {
		// Turns the absolute target into a step: at scale 2, zooming to 3 posts a factor of 1.5.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
	}

	/**
	 * 以视图中心缩放到 scale，然后居中。
	 */
	public void zoomTo(float scale) {
		zoomAround(scale, getWidth() / 2f, getHeight() / 2f);
		center(true, true);
	}

	/**
	 * 以 (x, y) 为中心缩放到 scale（该点下的内容不动），然后居中。
	 */
	public void zoomToPoint(float scale, float x, float y) {
		zoomAround(scale, x, y);
		center(true, true);
	}

	/**
	 * 以 (centerX, centerY) 为中心缩放到 scale，不限制倍数也不居中。
	 */
	public void zoomToNoCenter(float scale, float centerX, float centerY) {
		zoomAround(scale, centerX, centerY);
		// Not clamped to mMinZoom or mMaxZoom and not centred, so the caller must keep the scale
		// in range.
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 与 zoomToNoCenterWithAni 配合：立即把缩放设为最终值，过渡由视图动画显示。
	 */
	public void zoomToNoCenterValue(float scale, float centerX, float centerY) {
		zoomToNoCenter(scale, centerX, centerY);
	}

	/**
	 * 以 (centerX, centerY) 为轴心播放视图缩放动画，从 fromScale 倍到 toScale 倍。
	 * 倍数相对于视图当前的显示，所以先设最终缩放，再从“旧缩放/最终缩放”动画到 1。
	 */
	public void zoomToNoCenterWithAni(float fromScale, float toScale, float centerX, float centerY) {
		// ABSOLUTE pivots are measured in this view's pixels.
		ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
				Animation.ABSOLUTE, centerX, Animation.ABSOLUTE, centerY);
		animation.setDuration(ZOOM_ANIMATION_DURATION);
		startAnimation(animation);
	}
}
