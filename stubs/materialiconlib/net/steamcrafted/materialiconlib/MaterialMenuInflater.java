// Stand-in for materialiconlib (net.steamcrafted:materialiconlib): inflates a menu with the host's
// menu inflater and tints the items' icons with the default colour.
package net.steamcrafted.materialiconlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.MenuRes;

public final class MaterialMenuInflater {

    private final Context context;
    private int defaultColor = Color.BLACK;

    private MaterialMenuInflater(Context context) {
        this.context = context;
    }

    public static MaterialMenuInflater with(Context context) {
        return new MaterialMenuInflater(context);
    }

    public MaterialMenuInflater setDefaultColor(int color) {
        defaultColor = color;
        return this;
    }

    public void inflate(@MenuRes int menuRes, Menu menu) {
        MenuInflater inflater = context instanceof Activity
                ? ((Activity) context).getMenuInflater() : new MenuInflater(context);
        // Only icons that the menu XML already sets get tinted; the library's materialIcon item
        // attributes, which the real inflater turns into icons, are not read here.
        inflater.inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) icon.mutate().setTint(defaultColor);
        }
    }
}
