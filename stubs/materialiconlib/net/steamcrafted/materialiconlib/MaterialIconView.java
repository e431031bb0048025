// Stand-in for materialiconlib (net.steamcrafted:materialiconlib): an ImageView showing one of the
// placeholder icons of MaterialDrawableBuilder. Without an icon or android:src it shows a rounded square.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaterialIconView extends ImageView {

    private MaterialDrawableBuilder.IconValue icon;
    private int color = Color.BLACK;

    public MaterialIconView(Context context) {
        this(context, null);
    }

    public MaterialIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getDrawable() == null) setIcon(null);
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        this.icon = icon;
        setImageDrawable(MaterialDrawableBuilder.drawable(getContext(), icon, color));
    }

    public void setColor(int color) {
        this.color = color;
        setIcon(icon);
    }
}
