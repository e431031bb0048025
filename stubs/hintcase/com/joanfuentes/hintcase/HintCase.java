// Stand-in for HintCase (com.joanfuentes:HintCase): a hint shown over the screen. show() adds an
// overlay to the root of the given view: the screen dimmed except around the target, the hint's
// content next to the target. A tap anywhere closes it and calls the OnClosedListener.
package com.joanfuentes.hintcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HintCase {

    public interface OnClosedListener {
        void onClosed();
    }

    private final View view;
    private View target;
    private Shape shape;
    private ShapeAnimator shapeInAnimator;
    private ShapeAnimator shapeOutAnimator;
    private ContentHolder contentHolder;
    private ContentHolderAnimator contentInAnimator;
    private ContentHolderAnimator contentOutAnimator;
    private OnClosedListener onClosedListener;

    public HintCase(View view) {
        this.view = view;
    }

    /** isTargetClickable is kept for the signature; taps on the target also close the hint. */
    public HintCase setTarget(View target, Shape shape, boolean isTargetClickable) {
        this.target = target;
        this.shape = shape;
        return this;
    }

    public HintCase setShapeAnimators(ShapeAnimator showAnimator, ShapeAnimator hideAnimator) {
        shapeInAnimator = showAnimator;
        shapeOutAnimator = hideAnimator;
        return this;
    }

    public HintCase setHintBlock(ContentHolder contentHolder, ContentHolderAnimator showAnimator,
                                 ContentHolderAnimator hideAnimator) {
        this.contentHolder = contentHolder;
        contentInAnimator = showAnimator;
        contentOutAnimator = hideAnimator;
        return this;
    }

    public HintCase setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
        return this;
    }

    public void show() {
        final ViewGroup root = (ViewGroup) view.getRootView();
        final RectF targetRect = new RectF();
        if (target != null) {
            int[] rootAt = new int[2];
            int[] targetAt = new int[2];
            root.getLocationInWindow(rootAt);
            target.getLocationInWindow(targetAt);
            targetRect.set(targetAt[0] - rootAt[0], targetAt[1] - rootAt[1],
                    targetAt[0] - rootAt[0] + target.getWidth(), targetAt[1] - rootAt[1] + target.getHeight());
        }
        Context context = root.getContext();
        final FrameLayout overlay = new FrameLayout(context);
        final View dim = new DimView(context, shape, targetRect);
        overlay.addView(dim, new FrameLayout.LayoutParams(-1, -1));
        View content = contentHolder != null ? contentHolder.getView(context, overlay) : null;
        if (content != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            // Below the target when it sits in the upper half of the screen, above it otherwise.
            boolean below = targetRect.centerY() < root.getHeight() / 2f;
            params.gravity = below ? Gravity.TOP : Gravity.BOTTOM;
            if (below) params.topMargin = (int) targetRect.bottom;
            else params.bottomMargin = (int) (root.getHeight() - targetRect.top);
            overlay.addView(content, params);
            if (contentInAnimator != null) contentInAnimator.animate(content, null);
        }
        if (shapeInAnimator != null) shapeInAnimator.animate(dim, null);
        final View shownContent = content;
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                overlay.setOnClickListener(null);
                Runnable close = new Runnable() {
                    @Override
                    public void run() {
                        root.removeView(overlay);
                        if (onClosedListener != null) onClosedListener.onClosed();
                    }
                };
                if (shownContent != null && contentOutAnimator != null) contentOutAnimator.animate(shownContent, null);
                if (shapeOutAnimator != null) shapeOutAnimator.animate(dim, close);
                else close.run();
            }
        });
        root.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
    }

    static void fade(View view, float fromAlpha, float toAlpha, Runnable onEnd) {
        view.setAlpha(fromAlpha);
        ViewPropertyAnimator animator = view.animate().alpha(toAlpha).setDuration(300);
        if (onEnd != null) animator.withEndAction(onEnd);
        animator.start();
    }

    /** Dims everything but the target's shape. */
    private static class DimView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Shape shape;
        private final RectF target;

        DimView(Context context, Shape shape, RectF target) {
            super(context);
            this.shape = shape;
            this.target = target;
            paint.setColor(Color.argb(190, 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (shape != null && !target.isEmpty()) shape.addOutline(path, target);
            canvas.drawPath(path, paint);
        }
    }
}
