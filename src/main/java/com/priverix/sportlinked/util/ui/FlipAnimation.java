package com.priverix.sportlinked.util.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * This class creates a basic 3D flip animation between two Views.
 * Halfway through, the first View is hidden and the second one is shown.
 */
public class FlipAnimation extends Animation {

    private View fromView;
    private View toView;

    private float pivotX;
    private float pivotY;

    private boolean forward = true;

    private Camera camera;

    /**
     * Creates a 3D flip animation between two Views.
     *
     * @param fromView View shown before the flip.
     * @param toView   View shown after the flip.
     */
    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;

        this.setDuration(500);
        this.setFillAfter(false);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Reverse the Animation
     */
    public void reverse() {
        // Swaps the views and turns off the negated angle. Call it before the animation starts.
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the view centre. Integer division drops the half pixel on odd sizes.
        this.pivotX = width / 2;
        this.pivotY = height / 2;
        this.camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float centerX = pivotX;
        float centerY = pivotY;
        Matrix matrix = t.getMatrix();

        // This reduces to 180 * interpolatedTime, so the angle runs from 0 to 180 degrees.
        float degrees = (float) (180.0 * Math.PI * interpolatedTime / Math.PI);
        //show back side
        if (0.5f <= interpolatedTime) {
            // In the second half the angle runs from -90 back to 0, so the new view is not
            // mirrored. Example: t = 0.75 gives 135 - 180 = -45.
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (forward)
            degrees = -degrees;

        camera.save();
        // Pushes the view back in proportion to the angle, up to 180 at the edge-on point
        // (|degrees| = 90), so it does not clip into the screen.
        camera.translate(0.0f, 0.0f, Math.abs(degrees) * 2);
        camera.getMatrix(matrix);

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the origin to the centre and back, so the rotation turns about the pivot rather
        // than the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

}
