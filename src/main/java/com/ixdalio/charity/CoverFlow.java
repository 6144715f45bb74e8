/*
 * Extends the platform Gallery so that each child is drawn through a 3D camera matrix. A child is
 * turned about its vertical axis, and pushed back, in proportion to how far its centre lies from
 * the gallery's centre. setGalleryImageWidth supplies the image size and count that the
 * transformation reads. updateLayout turns the transformation on.
 */
package com.ixdalio.charity;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * The campaign carousel: items beside the centre are turned away by their distance from it.
 */
public class CoverFlow extends Gallery {

	private final int MAX_ANGLE = 60;
	private final Camera mCamera = new Camera();
	private int mImageWidth;
	private int mImageHeight;
	private int mImageCount;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only keeps the values: it is called from the gallery fetch thread.
	 */
	public void setGalleryImageWidth(int width, int height, int count) {
		mImageWidth = width;
		mImageHeight = height;
		mImageCount = count;
	}

	public void updateLayout() {
		// Without static transformations enabled, the gallery never calls
		// getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
		setUnselectedAlpha(1.0f);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		// With fewer than two images, or no known width, false is returned and the child is drawn
		// untransformed.
		if (mImageCount < 2)
			return false;
		int width = mImageWidth > 0 ? mImageWidth : child.getWidth();
		if (width <= 0)
			return false;
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + child.getWidth() / 2;
		// Example: a centre of 240, a child centre of 290 and a width of 100 give (240-290)/100*60
		// = -30 degrees. A child 100 or more pixels away is clamped at ±60.
		float angle = (float) (centre - childCentre) / width * MAX_ANGLE;
		angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
		Matrix matrix = t.getMatrix();
		// One Camera serves every child, so its state is saved before each use and restored after.
		mCamera.save();
		// Depth grows with the turn: at 30 degrees and a height of 90, the child moves 30/60*90 =
		// 45 units back.
		mCamera.translate(0, 0, Math.abs(angle) / MAX_ANGLE * mImageHeight);
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// The pre and post translations move the pivot from the child's top-left corner to its
		// centre.
		matrix.preTranslate(-child.getWidth() / 2, -child.getHeight() / 2);
		matrix.postTranslate(child.getWidth() / 2, child.getHeight() / 2);
		return true;
	}
}
