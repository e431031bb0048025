// Stand-in for PhotoView 2 (com.github.chrisbanes:PhotoView): gives an ImageView zoom and pan. Pinch
// scales it (1x to 4x), a double tap toggles 2x and back, and a drag moves it while zoomed.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {

    private final ImageView imageView;

    @SuppressLint("ClickableViewAccessibility")
    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoom(PhotoViewAttacher.this.imageView.getScaleX() * detector.getScaleFactor());
                        return true;
                    }
                });
        final GestureDetector gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Toggles between 1x and 2x; PhotoView instead steps through its medium
                        // (1.75x by default) and maximum scale.
                        zoom(PhotoViewAttacher.this.imageView.getScaleX() > 1 ? 1 : 2);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        ImageView view = PhotoViewAttacher.this.imageView;
                        if (view.getScaleX() <= 1) return false;
                        view.setTranslationX(view.getTranslationX() - distanceX);
                        view.setTranslationY(view.getTranslationY() - distanceY);
                        return true;
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Scales and moves the whole view, clamped to 1x–4x; PhotoView changes the image matrix inside
     * the view, 1x–3x by default.
     */
    private void zoom(float scale) {
        scale = Math.max(1, Math.min(4, scale));
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        if (scale == 1) {
            imageView.setTranslationX(0);
            imageView.setTranslationY(0);
        }
    }
}
