/*
 * Gives each child of this Gallery a 3D look by rotating it about the Y axis according to how far
 * its center lies from the gallery's content center. The constructors turn on static
 * transformations so that the framework calls getChildStaticTransformation for each child, and
 * onSizeChanged caches the center it compares against. The angle is scaled by the child's width
 * and clamped to mMaxRotationAngle. transformImageBitmap then builds the child's matrix with one
 * shared Camera, shifting it along z and rotating it around the image center.
 */
package com.lanbera.sis_20.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 画廊界面自定义控件
 */
public class GalleryView extends Gallery {

	// 变换的矩阵
	private Camera mCamera = new Camera();

	// Y轴的角度
	private int mMaxRotationAngle = 0;

	// 缩放
	private int mMaxZoom = -120;

	public GalleryView(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int mMaxRotationAngle) {
		this.mMaxRotationAngle = mMaxRotationAngle;
	}

	public int getMaxZoom() {
		return mMaxZoom;
	}

	public void setMaxZoom(int mMaxZoom) {
		this.mMaxZoom = mMaxZoom;
	}

	/**
	 * Midpoint of the area inside the horizontal padding; for example, a width of 720 with 20 px
	 * padding on each side gives 680 / 2 + 20 = 360.
	 */
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Until the first size change this field stays 0, so children are measured against the
		// left edge.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);

		// The child is cast to ImageView on both branches, so every child must be an ImageView.
		if (childCenter == mCoveflowCenter) {
			transformImageBitmap((ImageView) child, t, 0);
		} else {
			// The angle grows with the offset measured in child widths. With a maximum of 60 and a
			// child 200 wide centered 100 px left of center, it is 100 / 200 × 60 = 30; at 300 px
			// it would be 90 and is clamped to 60. With the default maximum of 0, every angle is
			// 0.
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
			}
			transformImageBitmap((ImageView) child, t, rotationAngle);
		}

		return true;
	}

	private void transformImageBitmap(ImageView child, Transformation t, int rotationAngle) {
		// The Camera is shared by all children, so the save/restore pair undoes this child's
		// translations and rotation before the next child.
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);

		mCamera.translate(0.0f, 0.0f, -20.0f);
		// The extra z shift is mMaxZoom plus the angle, for example −120 + 30 = −90. It is skipped
		// when the angle reaches the maximum, and that includes the default case of 0 < 0.
		if (rotation < mMaxRotationAngle) {
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.0));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Pre- and post-translating by half the size makes the rotation pivot on the image center.
		// The half sizes come from the layout params, so they land on the center only when those
		// params hold pixel sizes.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
		mCamera.restore();
	}

	private int mCoveflowCenter;
}
