// Stand-in for materialiconlib (net.steamcrafted:materialiconlib): the icons the app names. Each icon
// is a placeholder drawn in code, one distinct solid shape per icon.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Unlike the library's builder, which is obtained with with(context) and set up through setters
 * before build(), this stub has a private constructor and no public building API; only classes in
 * this package can reach drawable().
 */
public final class MaterialDrawableBuilder {

    public enum IconValue { ACCOUNT, CACHED, CALL_SPLIT, CANCEL, CHECK, SETTINGS, STAR, STAR_OUTLINE, WRENCH }

    private MaterialDrawableBuilder() {
    }

    /** A 24dp drawable of [icon] (a rounded square when null) painted in [color]. */
    static ShapeDrawable drawable(Context context, IconValue icon, int color) {
        ShapeDrawable drawable = new ShapeDrawable(shape(icon));
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        if (icon == IconValue.STAR_OUTLINE) {
            drawable.getPaint().setStyle(Paint.Style.STROKE);
            drawable.getPaint().setStrokeWidth(size / 12f);
        }
        return drawable;
    }

    private static Shape shape(IconValue icon) {
        if (icon == null) return new RoundRectShape(new float[]{6, 6, 6, 6, 6, 6, 6, 6}, null, null);
        switch (icon) {
            case ACCOUNT: return new OvalShape();
            case CACHED: return new ArcShape(30, 300);
            case CALL_SPLIT: return polygon(12, 3, 21, 21, 3, 21);
            case CANCEL: return polygon(5, 3, 12, 10, 19, 3, 21, 5, 14, 12, 21, 19, 19, 21, 12, 14, 5, 21, 3, 19, 10, 12, 3, 5);
            case CHECK: return polygon(3, 13, 5, 11, 9, 15, 19, 5, 21, 7, 9, 19);
            case SETTINGS: return polygon(8, 2, 16, 2, 22, 8, 22, 16, 16, 22, 8, 22, 2, 16, 2, 8);
            case WRENCH: return polygon(12, 2, 22, 12, 12, 22, 2, 12);
            default: // STAR, STAR_OUTLINE
                float[] points = new float[20];
                for (int i = 0; i < 10; i++) {
                    double angle = Math.toRadians(-90 + 36 * i);
                    float radius = i % 2 == 0 ? 10 : 4;
                    points[2 * i] = 12 + radius * (float) Math.cos(angle);
                    points[2 * i + 1] = 12 + radius * (float) Math.sin(angle);
                }
                return polygon(points);
        }
    }

    /** A closed polygon on a 24x24 grid from x,y pairs. */
    private static Shape polygon(float... xy) {
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close();
        return new PathShape(path, 24, 24);
    }
}
